// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final double GRAVITY = 0.04;
    private static final double DRAG = 0.98;

    private final int id = NEXT_ID.incrementAndGet();
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean removed;
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    protected float width = 0.6F;
    protected float height = 1.8F;
    /**
     * Set once from the starting height, 1.8 × 0.85 = 1.53; Minecraft recomputes eye height when
     * the size changes.
     */
    protected float eyeHeight = height * 0.85F;
    protected final SynchedEntityData entityData;
    public int f_19797_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.entityData = new SynchedEntityData(this);
        m_8097_();
    }

    protected void m_8097_() {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    // Moves by its motion and falls, slowed by the air, onto the level's flat ground at y = 0, where it stops.
    public void m_8119_() {
        f_19797_++;
        if (m_20096_() && deltaMovement.f_82480_ <= 0 && deltaMovement.m_165925_() == 0) return;
        x += deltaMovement.f_82479_;
        y += deltaMovement.f_82480_;
        z += deltaMovement.f_82481_;
        deltaMovement = y <= 0 ? new Vec3(0, 0, 0)
                : new Vec3(deltaMovement.f_82479_ * DRAG, (deltaMovement.f_82480_ - GRAVITY) * DRAG, deltaMovement.f_82481_ * DRAG);
        y = Math.max(y, 0);
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    // Writes what this stand-in keeps (UUID, Forge data, custom name, position, facing) and then the subclass data.
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        // Plain text here; Minecraft stores the custom name as JSON text.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        // Floats under separate keys lose double precision; Minecraft saves Pos as a list of
        // doubles and Rotation as a list.
        tag.m_128350_("PosX", (float) x);
        tag.m_128350_("PosY", (float) y);
        tag.m_128350_("PosZ", (float) z);
        tag.m_128350_("Yaw", yRot);
        m_7380_(tag);
        return tag;
    }

    // Reads what this stand-in keeps and then the subclass data.
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("CustomName", 8)) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        if (tag.m_128441_("PosX")) m_7678_(tag.m_128457_("PosX"), tag.m_128457_("PosY"), tag.m_128457_("PosZ"), tag.m_128457_("Yaw"), 0);
        m_7378_(tag);
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public SynchedEntityData m_20088_() {
        return entityData;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        xRot = pitch;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yaw) {
        // Keeps any value; Minecraft ignores a yaw that is not finite.
        this.yRot = yaw;
    }

    // Yaw 0 looks towards +Z and yaw 90 towards -X; positive pitch looks down.
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored; Minecraft blends the previous and current rotation by it.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public boolean m_20096_() {
        // True at or below y 0; Minecraft sets this flag from block collisions.
        return y <= 0;
    }

    public float m_20206_() {
        return height;
    }

    public AABB m_20191_() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component m_7755_() {
        // Falls back to the class's simple name, where Minecraft gives the entity type's
        // translated name.
        return customName != null ? customName : Component.m_237113_(getClass().getSimpleName());
    }

    public void m_146870_() {
        removed = true;
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }

    @Override
    public void m_213846_(Component message) {
    }
}
