// Stand-in for the game's input and renderer: console verbs for drawing one frame (`render`). Nothing is
// rasterised: the frame's draws are recorded and printed per render type and texture.
package stubs.launcher.game;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderLivingEvent;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.entity.verity.rendering.VerityRenderer;
import varmite.verity.environment.items.VerityItem;
import varmite.verity.environment.items.client.VerityItemRenderer;

final class RenderVerbs {
    /** Light at full sky and block brightness. */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /** Frames are drawn at the end of the latest tick. */
    private static final float PARTIAL_TICK = 1.0F;

    private static final VerityRenderer VERITY_RENDERER = new VerityRenderer();
    private static final BlockEntityWithoutLevelRenderer VERITY_ITEM_RENDERER = new VerityItemRenderer();

    private RenderVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
        verbs.put("render", RenderVerbs::render);
    }

    /**
     * One frame of the client level, seen from the local player with the camera at the world origin:
     * each other living entity through Forge's render event and its renderer, each dropped item and the
     * held item through their item renderer.
     */
    private static void render(Game game, String rest) {
        Minecraft minecraft = game.minecraft();
        Frame frame = new Frame();
        PoseStack poseStack = new PoseStack();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity == minecraft.f_91074_) continue;
            poseStack.m_85836_();
            // This translates by the entity's absolute position, whereas the game's dispatcher
            // subtracts the camera position first.
            poseStack.m_85837_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            if (entity instanceof LivingEntity living) {
                RenderLivingEvent.Pre<?, ?> event = new RenderLivingEvent.Pre<>(living, PARTIAL_TICK, poseStack, frame, FULL_BRIGHT);
                // Only Verity entities get a renderer here, so other living entities see only the
                // Forge event.
                if (!game.forgeBus().post(event) && living instanceof VerityEntity verity) {
                    VERITY_RENDERER.m_7392_(verity, verity.m_146908_(), PARTIAL_TICK, poseStack, frame, FULL_BRIGHT);
                }
            } else if (entity instanceof ItemEntity item) {
                drawItem(item.m_32055_(), ItemDisplayContext.GROUND, poseStack, frame);
            }
            poseStack.m_85849_();
        }
        // The held item is drawn with no hand or camera transform, unlike the game's first-person
        // renderer.
        drawItem(game.host().m_21205_(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, poseStack, frame);
        frame.print();
    }

    /** Items with their own renderer; any other item is drawn by the game's item models, which are not recorded. */
    private static void drawItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, Frame frame) {
        if (stack.m_41720_() instanceof VerityItem) {
            VERITY_ITEM_RENDERER.m_108829_(stack, context, poseStack, frame, FULL_BRIGHT, OverlayTexture.f_118083_);
        }
    }

    /** The buffers of one frame: what each render type received. */
    private static final class Frame implements MultiBufferSource {
        private final Map<String, Draw> draws = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return draws.computeIfAbsent(type.toString(), key -> new Draw());
        }

        void print() {
            if (draws.isEmpty()) Game.out().println("[render] nothing drawn");
            draws.forEach((type, draw) -> Game.out().println("[render] " + type + ": " + draw));
        }
    }

    /**
     * Vertices of one render type, four to a quad: their bounds, their colours, and where the middle of
     * the texture (uv 0.5, 0.5) was drawn, if a vertex carries it.
     */
    private static final class Draw implements VertexConsumer {
        private final Vector3f min = new Vector3f(Float.MAX_VALUE);
        private final Vector3f max = new Vector3f(-Float.MAX_VALUE);
        private final TreeSet<String> colours = new TreeSet<>();
        private final Vector3f position = new Vector3f();
        private Vector3f middle;
        private int vertices;
        private float u;
        private float v;

        @Override
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            pose.transformPosition(x, y, z, position);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            colours.add(String.format("%02x%02x%02x", red, green, blue));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        /**
         * Overlay, light and normal are dropped here, whereas the game's buffers write them into
         * each vertex.
         */
        @Override
        public VertexConsumer m_86008_(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int light) {
            return this;
        }

        @Override
        public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
            vertices++;
            min.min(position);
            max.max(position);
            if (middle == null && Math.abs(u - 0.5F) < 1.0E-3F && Math.abs(v - 0.5F) < 1.0E-3F) middle = new Vector3f(position);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d quads, x %.2f..%.2f y %.2f..%.2f z %.2f..%.2f, colour %s%s",
                    vertices / 4, min.x, max.x, min.y, max.y, min.z, max.z, String.join(" ", colours),
                    middle == null ? "" : String.format(Locale.ROOT, ", texture middle at (%.2f, %.2f, %.2f)", middle.x, middle.y, middle.z));
        }
    }
}
