// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

// A flat level: solid ground below y = 0, air above, and the entities.
public abstract class Level implements BlockGetter {
    private static final BlockState AIR = new BlockState(false);
    private static final BlockState GROUND = new BlockState(true);
    private static final AABB BELOW_GROUND = new AABB(-3.0E7, -64, -3.0E7, 3.0E7, 0, 3.0E7);

    private final boolean clientSide;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long dayTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46468_() {
        return dayTime;
    }

    // As with Forge, an entity joins only if no listener cancels its EntityJoinLevelEvent.
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    // Entities in the level; removed ones are dropped on the way.
    public List<Entity> allEntities() {
        entities.values().removeIf(Entity::m_213877_);
        return new ArrayList<>(entities.values());
    }

    public Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    // A negative distance means no limit.
    public Player m_45930_(Entity from, double maxDistance) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Entity entity : allEntities()) {
            if (entity instanceof Player player) {
                double distance = player.m_20280_(from);
                if (distance < best) {
                    best = distance;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return pos.m_123342_() < 0 ? GROUND : AIR;
    }

    public boolean m_45756_(Entity entity, AABB area) {
        // Only the ground below y = 0 collides here; Minecraft also checks block shapes and
        // entities.
        return !area.intersects(BELOW_GROUND);
    }
}
