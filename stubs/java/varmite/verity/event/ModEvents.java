// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.event;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import varmite.verity.VerityConfig;
import varmite.verity.VerityMod;
import varmite.verity.entity.ModEntities;
import varmite.verity.entity.VerityState;
import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.llm.AiManager;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.ModItems;
import varmite.verity.environment.items.VerityVariants;
import varmite.verity.network.KarmaSyncS2CPacket;
import varmite.verity.network.ModMessages;

@Mod.EventBusSubscriber(modid = VerityMod.MOD_ID)
public class ModEvents {
    private static final String FIRST_JOIN_TAG = "VerityFirstJoin";
    private static final String TUTORIAL = "Place your Verity on a block and talk to her in chat.";
    /** How far in front of the player a placed Verity stands. */
    private static final double PLACE_DISTANCE = 1.5;
    /** How fast a thrown Verity leaves the hand, in blocks a tick. */
    private static final double THROW_SPEED = 0.8;

    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        if (!VerityState.hasSpawned) return;
        VerityEntity verity = VerityState.verityEntity;
        String message = event.getRawText();
        if (VerityConfig.REQUIRE_VERITY.get() && !message.toLowerCase(Locale.ROOT).contains("verity")) return;
        AiManager.queryAI(verity, message, event.getPlayer());
    }

    /** An empty hand picks a placed Verity back up as its item. */
    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        if (event.getLevel().m_5776_() || !(event.getTarget() instanceof VerityEntity verity)
                || !player.m_21120_(event.getHand()).m_41619_()) {
            return;
        }
        ItemStack stack = new ItemStack(ModItems.VERITY_ITEM.get());
        stack.m_41784_().m_128359_("VerityVariant", verity.getVariant());
        player.m_150109_().m_36054_(stack);
        verity.m_146870_();
        if (VerityState.verityEntity == verity) {
            VerityState.verityEntity = null;
            VerityState.hasSpawned = false;
        }
    }

    /** The held Verity item is placed in front of the player. */
    @SubscribeEvent
    public static void onPlayerBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (level.m_5776_() || !stack.m_150930_(ModItems.VERITY_ITEM.get())) return;
        VerityEntity verity = ModEntities.VERITY_ENTITY.get().m_20615_(level);
        double yaw = Math.toRadians(player.m_146908_());
        verity.m_6034_(player.m_20185_() - Math.sin(yaw) * PLACE_DISTANCE, player.m_20186_(),
                player.m_20189_() + Math.cos(yaw) * PLACE_DISTANCE);
        verity.setVariant(VerityVariants.fromStack(stack));
        level.m_7967_(verity);
        stack.m_41764_(stack.m_41613_() - 1);
        VerityState.verityEntity = verity;
        VerityState.hasSpawned = true;
    }

    /** A Verity item used in the air is thrown: it leaves the hand at eye height and screams while it flies. */
    @SubscribeEvent
    public static void rightClickAir(PlayerInteractEvent.RightClickItem event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (level.m_5776_() || !stack.m_150930_(ModItems.VERITY_ITEM.get())) return;
        VerityEntity verity = ModEntities.VERITY_ENTITY.get().m_20615_(level);
        verity.setVariant(VerityVariants.fromStack(stack));
        verity.m_6034_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        Vec3 look = player.m_20252_(1.0F);
        verity.m_20256_(new Vec3(look.f_82479_ * THROW_SPEED, look.f_82480_ * THROW_SPEED + 0.2, look.f_82481_ * THROW_SPEED));
        verity.getPersistentData().m_128379_("WasThrown", true);
        level.m_7967_(verity);
        stack.m_41764_(stack.m_41613_() - 1);
        VerityState.verityEntity = verity;
        VerityState.hasSpawned = true;
        AiAPI.playTTS("Aaaaah!", player, verity);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ModMessages.sendToPlayer(new KarmaSyncS2CPacket((int) WorldSpawnData.get(player.m_284548_()).verityKarma), player);
        onPlayerFirstJoin(player);
    }

    private static void onPlayerFirstJoin(Player player) {
        if (player.getPersistentData().m_128471_(FIRST_JOIN_TAG)) return;
        player.getPersistentData().m_128379_(FIRST_JOIN_TAG, true);
        player.m_213846_(Component.m_237113_(TUTORIAL));
    }

    /** A hurt Verity says so and the world loses a point of karma. */
    @SubscribeEvent
    public static void onVerityTakeDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof VerityEntity verity) || !(verity.m_9236_() instanceof ServerLevel level)) return;
        if (!(level.m_45930_(verity, 16.0) instanceof ServerPlayer player)) return;
        send("[hurt] Ouch!", player);
        AiAPI.playTTS("[hurt] Ouch!", player, verity);
        updateAndSyncKarma(player, -1.0F);
    }

    /** A dropped Verity item never despawns. */
    @SubscribeEvent
    public static void onDespawn(ItemExpireEvent event) {
        ItemEntity item = event.getEntity();
        if (item.m_32055_().m_150930_(ModItems.VERITY_ITEM.get())) event.setCanceled(true);
    }

    /** Forgets the world's Verity once it is gone. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        VerityEntity verity = VerityState.verityEntity;
        if (verity != null && verity.m_213877_()) {
            VerityState.verityEntity = null;
            VerityState.hasSpawned = false;
        }
    }

    /** Any Verity that enters a server level, loaded or spawned, becomes the world's Verity. */
    @SubscribeEvent
    public static void entitySpawnEvent(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof VerityEntity verity)) return;
        VerityState.verityEntity = verity;
        VerityState.hasSpawned = true;
    }

    public static void updateAndSyncKarma(ServerPlayer player, float delta) {
        WorldSpawnData data = WorldSpawnData.get(player.m_284548_());
        setAndSyncKarma(player, data.verityKarma + delta);
    }

    public static void setAndSyncKarma(ServerPlayer player, float value) {
        WorldSpawnData data = WorldSpawnData.get(player.m_284548_());
        data.verityKarma = Math.max(0.0F, Math.min(WorldSpawnData.MAX_KARMA, value));
        data.m_77762_();
        ModMessages.sendToPlayer(new KarmaSyncS2CPacket((int) data.verityKarma), player);
    }

    /** Shows a line from the Verity in the player's chat. */
    public static void send(String message, Player player) {
        player.m_213846_(Component.m_237113_("<" + VerityConfig.VERITY_CUSTOM_NAME.get() + "> " + message));
    }
}
