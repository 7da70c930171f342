// Stand-in for the game's input: console verbs for what a player does with a Verity in the world
// (`use block|air|entity`, `drop`, `pickup`, `slot <n>`, `hurt`, `respawn`), what the world shows of it, and the
// world's entities kept in <run>/world/entities.dat from one start to the next.
package stubs.launcher.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;

final class WorldVerbs {
    /** The inventory screen each player clicks in with `slot`; it keeps what the cursor carries. */
    private static final Map<Player, PlayerMenu> MENUS = new HashMap<>();

    private WorldVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
        verbs.put("use", WorldVerbs::use);
        verbs.put("drop", (game, rest) -> drop(game));
        verbs.put("pickup", (game, rest) -> pickup(game));
        verbs.put("slot", WorldVerbs::slot);
        verbs.put("hurt", (game, rest) -> hurt(game));
        verbs.put("respawn", (game, rest) -> respawn(game));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, EntityJoinLevelEvent.class, WorldVerbs::showJoin);
    }

    /** Right-clicks with the held item: on a block in front of the player, in the air, or on the nearest entity. */
    private static void use(Game game, String target) {
        ServerPlayer player = game.actor();
        switch (target) {
            case "block" -> act(game, player, () -> game.forgeBus().post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND)));
            case "air" -> act(game, player, () -> game.forgeBus().post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
            case "entity" -> {
                Entity entity = nearest(game, player, each -> !(each instanceof Player) && !(each instanceof ItemEntity), "entity to use");
                act(game, player, () -> game.forgeBus().post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity)));
            }
            default -> throw new IllegalArgumentException("use block|air|entity");
        }
    }

    /** Drops one of the held item, as the drop key does: Forge first asks the item whether it may leave the hand. */
    private static void drop(Game game) {
        ServerPlayer player = game.actor();
        act(game, player, () -> {
            ItemStack held = player.m_21205_();
            if (held.m_41619_() || !held.m_41720_().onDroppedByPlayer(held, player)) return;
            ItemStack one = held.m_41777_();
            one.m_41764_(1);
            held.m_41764_(held.m_41613_() - 1);
            player.m_36176_(one, true);
        });
    }

    /** The player touches the nearest dropped item, which picks it up if it may. */
    private static void pickup(Game game) {
        ServerPlayer player = game.actor();
        ItemEntity item = (ItemEntity) nearest(game, player, each -> each instanceof ItemEntity, "dropped item");
        act(game, player, () -> item.m_6123_(player));
    }

    /** Clicks slot n of the player's open inventory: 0-35 the inventory, 36-62 the ender chest. */
    private static void slot(Game game, String rest) {
        ServerPlayer player = game.actor();
        int index = Integer.parseInt(rest);
        if (index < 0 || index >= PlayerMenu.SIZE) throw new IllegalArgumentException("slot 0-" + (PlayerMenu.SIZE - 1));
        game.server().execute(() -> {
            PlayerMenu menu = MENUS.computeIfAbsent(player, PlayerMenu::new);
            menu.m_150399_(index, 0, ClickType.PICKUP, player);
            Game.out().println("[slot " + index + " " + player.m_36316_().getName() + "] " + describe(menu.m_38853_(index).m_7993_())
                    + ", carried: " + describe(menu.m_142621_()));
        });
    }

    /** The player hits the nearest living thing that isn't a player. */
    private static void hurt(Game game) {
        ServerPlayer player = game.actor();
        LivingEntity entity = (LivingEntity) nearest(game, player, each -> each instanceof LivingEntity && !(each instanceof Player), "entity to hurt");
        // Only the event is posted, so the entity's health does not change, unlike a real hit in
        // the game, which deals the damage.
        game.server().execute(() -> game.forgeBus().post(new LivingDamageEvent(entity)));
    }

    /** The player respawns, as after a death; what they carry stays, as with keepInventory. */
    private static void respawn(Game game) {
        ServerPlayer player = game.actor();
        // Only the event is posted: the same player stays where it is, whereas the game makes a
        // new player at its respawn point before firing it.
        act(game, player, () -> game.forgeBus().post(new PlayerEvent.PlayerRespawnEvent(player)));
    }

    /** Does it on the server, then shows the player's inventory as it now is. */
    private static void act(Game game, ServerPlayer player, Runnable action) {
        game.server().execute(() -> {
            action.run();
            List<String> items = new ArrayList<>();
            List<ItemStack> inventory = player.m_150109_().f_35974_;
            for (int slot = 0; slot < inventory.size(); slot++) {
                if (!inventory.get(slot).m_41619_()) items.add(slot + ": " + describe(inventory.get(slot)));
            }
            Game.out().println("[inventory " + player.m_36316_().getName() + "] " + (items.isEmpty() ? "empty" : String.join(", ", items)));
        });
    }

    /**
     * Any distance counts here: the nearest match is taken however far away it is, whereas in the
     * game a player reaches only things a few blocks off.
     */
    private static Entity nearest(Game game, Player player, Predicate<Entity> kind, String what) {
        return game.level().allEntities().stream().filter(kind).min(Comparator.comparingDouble(player::m_20280_))
                .orElseThrow(() -> new IllegalArgumentException("No " + what + " here"));
    }

    /** What the game shows of a stack: its count and its name, a custom name before the item's own. */
    private static String describe(ItemStack stack) {
        if (stack.m_41619_()) return "empty";
        String name = stack.m_41788_() ? stack.m_41783_().m_128469_("display").m_128461_("Name") : stack.m_41720_().m_7626_(stack).getString();
        return stack.m_41613_() + " " + name;
    }

    /** Shows each thing that comes into the server's world, and where. */
    private static void showJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().m_5776_() || entity instanceof Player) return;
        String kind = entity.getClass().getSimpleName();
        String name = entity instanceof ItemEntity item ? describe(item.m_32055_()) : entity.m_7755_().getString();
        Game.out().println(String.format(Locale.ROOT, "[world] %s at (%.1f, %.1f, %.1f)",
                kind.equals(name) ? kind : kind + " \"" + name + "\"", entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
    }

    // ---- the world's entities, kept as the game keeps them in its chunks ----

    static void loadEntities(ServerLevel level, Path file) {
        if (!Files.exists(file)) return;
        try {
            ListTag entities = NbtIo.m_128937_(file.toFile()).m_128437_("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                CompoundTag tag = entities.m_128728_(i);
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(tag.m_128461_("id")));
                if (type == null) continue;
                Entity entity = type.m_20615_(level);
                entity.m_20258_(tag);
                level.m_7967_(entity);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps every entity of a registered type; players and dropped items are not kept. */
    static void saveEntities(ServerLevel level, Path file) {
        ListTag entities = new ListTag();
        for (Entity entity : level.allEntities()) {
            ForgeRegistries.ENTITY_TYPES.getEntries().stream().filter(entry -> entry.getValue() == entity.m_6095_()).findFirst()
                    .ifPresent(entry -> {
                        CompoundTag tag = entity.m_20240_(new CompoundTag());
                        tag.m_128359_("id", entry.getKey().m_135782_().toString());
                        entities.add(tag);
                    });
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Entities", entities);
        try {
            NbtIo.m_128944_(root, file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player's inventory screen with the ender chest below it. */
    private static final class PlayerMenu extends AbstractContainerMenu {
        static final int SIZE = 63;

        PlayerMenu(Player player) {
            for (int slot = 0; slot < 36; slot++) addSlot(new Slot(player.m_150109_(), slot));
            for (int slot = 0; slot < 27; slot++) addSlot(new Slot(player.m_36327_(), slot));
        }
    }
}
