// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import standin.Host;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public abstract class Entity {
    private static final EntityDimensions DEFAULT_DIMENSIONS = EntityDimensions.m_20395_(0.6F, 1.8F);

    private final EntityType<?> type;
    private int id;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private double motionX;
    private double motionY;
    private double motionZ;
    private float yRot;
    private float xRot;
    private boolean onGround = true;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private Entity.RemovalReason removalReason;
    private boolean addedToWorld;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Component customName;
    private boolean customNameVisible;
    private CompoundTag persistentData;
    private EntityDimensions dimensions;
    private float eyeHeight;

    public float f_19787_;

    public float f_19789_;

    public float f_19793_ = 0.6F;

    public boolean f_19794_;

    /** Seeds the entities' randoms in the order they are made, so that a run of the host repeats itself. */
    private static final Random SEEDS = new Random(0);

    public Random f_19796_ = new Random(SEEDS.nextLong());

    public int f_19797_;

    public SynchedEntityData f_19804_;

    public boolean f_19812_;

    public Level f_19853_;

    public double f_19854_;

    public double f_19855_;

    public double f_19856_;

    public float f_19859_;

    public float f_19860_;

    public float f_19867_;

    protected Entity() {
        this(null, null);
    }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        this.dimensions = m_6972_(Pose.STANDING);
        this.eyeHeight = eyeHeightFor(Pose.STANDING, dimensions);
    }

    protected void m_8097_() {
    }

    /**
     * Empty here; the game's Entity refreshes its size when the synced pose changes, which this
     * stub never needs because m_20089_ is fixed.
     */
    public void m_7350_(EntityDataAccessor<?> p0) {
    }

    // Identity

    public int m_142049_() {
        return id;
    }

    /** Host-side: the level gives the entity its id when it is added (m_7967_). */
    public void setId(int id) {
        this.id = id;
    }

    public UUID m_142081_() {
        return uuid;
    }

    /** Host-side: a player's UUID comes from its profile. */
    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public String m_20078_() {
        ResourceLocation key = type == null ? null : type.getRegistryName();
        return key == null ? null : key.toString();
    }

    public Component m_7755_() {
        if (customName != null) {
            return customName;
        }
        return type == null ? new TextComponent(getClass().getSimpleName()) : new TranslatableComponent(type.descriptionId());
    }

    public void m_6593_(Component p0) {
        customName = p0;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean p0) {
        customNameVisible = p0;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Whether the entity may use commands of the level: no entity but a player may. */
    public boolean m_20310_(int p0) {
        return false;
    }

    public MinecraftServer m_20194_() {
        return f_19853_ == null ? null : f_19853_.m_142572_();
    }

    // Life and removal

    public boolean m_6084_() {
        return removalReason == null;
    }

    public void m_146870_() {
        m_142687_(Entity.RemovalReason.DISCARDED);
    }

    /**
     * The game passes the removal on to the level's callback; here the first reason is only
     * recorded, riders are put off and the vehicle is left, with no level callback.
     */
    public void m_142687_(Entity.RemovalReason p0) {
        if (removalReason == null) {
            removalReason = p0;
        }
        m_19877_();
        m_8127_();
    }

    public boolean m_146910_() {
        return removalReason != null;
    }

    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    /** Host-side: called by the level when it takes the entity in. */
    public void onAddedToWorld() {
        addedToWorld = true;
    }

    /** Host-side: called by the level when it lets the entity go. */
    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    // Position, motion and rotation

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_142538_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void m_6034_(double p0, double p1, double p2) {
        x = p0;
        y = p1;
        z = p2;
    }

    public void m_7678_(double p0, double p1, double p2, float p3, float p4) {
        m_6034_(p0, p1, p2);
        f_19854_ = p0;
        f_19855_ = p1;
        f_19856_ = p2;
        m_146922_(p3);
        m_146926_(p4);
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_6021_(double p0, double p1, double p2) {
        m_7678_(p0, p1, p2, yRot, xRot);
    }

    public Vec3 m_20184_() {
        return new Vec3(motionX, motionY, motionZ);
    }

    public void m_20334_(double p0, double p1, double p2) {
        motionX = p0;
        motionY = p1;
        motionZ = p2;
    }

    public void m_20256_(Vec3 p0) {
        m_20334_(p0.f_82479_, p0.f_82480_, p0.f_82481_);
    }

    public void m_6478_(MoverType p0, Vec3 p1) {
        move(p1.f_82479_, p1.f_82480_, p1.f_82481_);
    }

    /**
     * Moves by the given amount. Only the blocks below stop the entity (it lands on the top of the first solid
     * block it would fall into); sideways and upwards nothing is in its way.
     */
    private void move(double dx, double dy, double dz) {
        x += dx;
        z += dz;
        double target = y + dy;
        boolean landed = false;
        if (dy < 0.0D && f_19853_ != null) {
            for (int by = (int) Math.floor(y) - (isWhole(y) ? 1 : 0); by >= (int) Math.floor(target); by--) {
                if (solidAt(by)) {
                    target = by + 1.0D;
                    landed = true;
                    break;
                }
            }
        }
        if (dy < 0.0D) {
            f_19789_ += (float) (y - target);
        }
        y = target;
        onGround = f_19853_ == null ? onGround && dy == 0.0D : landed || dy <= 0.0D && standsOnBlock();
        if (onGround) {
            if (motionY < 0.0D) {
                motionY = 0.0D;
            }
            float distance = f_19789_;
            f_19789_ = 0.0F;
            if (distance > 0.0F) {
                m_142535_(distance, 1.0F, DamageSource.f_19315_);
            }
        }
    }

    private static boolean isWhole(double value) {
        return Math.abs(value - Math.rint(value)) < 1.0E-7D;
    }

    private boolean solidAt(int blockY) {
        return !f_19853_.m_8055_(new BlockPos((int) Math.floor(x), blockY, (int) Math.floor(z))).m_60795_();
    }

    /** Whether the feet rest on the top of a solid block. */
    private boolean standsOnBlock() {
        return isWhole(y) && solidAt((int) Math.rint(y) - 1);
    }

    /** Leaves the ground upwards (a jump); gravity brings the entity down again. */
    void leaveGround(double upwards) {
        onGround = false;
        motionY = upwards;
        f_19812_ = true;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean p0) {
        onGround = p0;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float p0) {
        yRot = p0;
    }

    public void m_146926_(float p0) {
        xRot = p0;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight, z);
    }

    public Vec3 m_20299_(float p0) {
        return new Vec3(f_19854_ + (x - f_19854_) * p0, f_19855_ + (y - f_19855_) * p0 + eyeHeight, f_19856_ + (z - f_19856_) * p0);
    }

    public double m_20275_(double p0, double p1, double p2) {
        double dx = x - p0;
        double dy = y - p1;
        double dz = z - p2;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity p0) {
        return m_20275_(p0.x, p0.y, p0.z);
    }

    public double m_20270_(Entity p0) {
        return Math.sqrt(m_20280_(p0));
    }

    // Size

    public EntityDimensions m_6972_(Pose p0) {
        return type == null ? DEFAULT_DIMENSIONS : type.m_20680_();
    }

    public Pose m_20089_() {
        // Always standing here; the game reads the pose from synced data, so crouching, swimming
        // and sleeping never change size or eye height in this stub.
        return Pose.STANDING;
    }

    /** The eye height for a pose and size; living entities answer through getEyeHeightAccess. */
    float eyeHeightFor(Pose pose, EntityDimensions size) {
        return size.f_20378_ * 0.85F;
    }

    public void m_6210_() {
        Pose pose = m_20089_();
        EntityDimensions newSize = m_6972_(pose);
        EntityEvent.Size event = new EntityEvent.Size(this, pose, dimensions, newSize, eyeHeight, eyeHeightFor(pose, newSize));
        Host.FORGE_BUS.post(event);
        dimensions = event.getNewSize();
        eyeHeight = event.getNewEyeHeight();
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public AABB m_142469_() {
        double half = dimensions.f_20377_ / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.f_20378_, z + half);
    }

    // Riding

    public boolean m_7998_(Entity p0, boolean p1) {
        // The force flag p1 is ignored. The game uses it to skip its canRide and passenger-limit
        // checks, which this stub does not have, so any mount that would not form a loop is tried.
        if (p0 == this || p0 == vehicle || p0 == null) {
            return false;
        }
        for (Entity e = p0.vehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        EntityMountEvent event = new EntityMountEvent(this, p0, f_19853_, true);
        Host.FORGE_BUS.post(event);
        if (event.isCanceled()) {
            return false;
        }
        if (vehicle != null) {
            m_8127_();
        }
        vehicle = p0;
        p0.passengers.add(this);
        p0.m_7332_(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle == null) {
            return;
        }
        EntityMountEvent event = new EntityMountEvent(this, vehicle, f_19853_, false);
        Host.FORGE_BUS.post(event);
        if (event.isCanceled() && m_6084_()) {
            return;
        }
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public void m_19877_() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.m_8127_();
        }
    }

    /** Host-side: the client's copy of a player rides what the server's player rides (without joining its passengers). */
    public void mirrorVehicle(Entity vehicle) {
        this.vehicle = vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public List<Entity> m_20197_() {
        return Collections.unmodifiableList(new ArrayList<>(passengers));
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public void m_7332_(Entity p0) {
        if (passengers.contains(p0)) {
            p0.m_6034_(x, y + m_6048_() + p0.m_6049_(), z);
        }
    }

    public double m_6048_() {
        return dimensions.f_20378_ * 0.75D;
    }

    public double m_6049_() {
        return 0.0D;
    }

    // Flags

    public void m_20242_(boolean p0) {
        noGravity = p0;
    }

    public void m_20331_(boolean p0) {
        invulnerable = p0;
    }

    /** Whether the entity ignores this damage: invulnerable ones only feel the void. */
    boolean isInvulnerableTo(DamageSource source) {
        // The game also ignores every hit on a removed entity and lets a creative-mode player's
        // damage through the flag; here only the invulnerable flag and the void count.
        return invulnerable && source != DamageSource.f_19317_;
    }

    public int m_6062_() {
        return 300;
    }

    public void m_20301_(int p0) {
        airSupply = p0;
    }

    /**
     * This and the next three always answer false here, where the game reads water contact,
     * swimming and sprinting from the world and the entity's shared flags.
     */
    public boolean m_20069_() {
        return false;
    }

    public boolean m_5842_() {
        return false;
    }

    public boolean m_6069_() {
        return false;
    }

    public boolean m_20142_() {
        return false;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** Host-side: the launcher holds the sneak key for the player (interact ... sneak). */
    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /**
     * This follows the sneak key here, where the game answers from the crouching pose.
     */
    public boolean m_6047_() {
        return shiftKeyDown;
    }

    public boolean m_6060_() {
        // The game also checks fire immunity and, on a client, the synced burning flag; here only
        // the fire ticks count.
        return remainingFireTicks > 0;
    }

    public int m_20094_() {
        return remainingFireTicks;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public void m_20254_(int p0) {
        // There is no armor dampening here: in the game, a living target's fire protection
        // shortens the new time before it is compared with what is left.
        remainingFireTicks = Math.max(remainingFireTicks, p0 * 20);
    }

    public int m_146888_() {
        return ticksFrozen;
    }

    public void m_146917_(int p0) {
        ticksFrozen = p0;
    }

    public int m_146891_() {
        return 140;
    }

    public boolean m_142535_(float p0, float p1, DamageSource p2) {
        return false;
    }

    public boolean m_7307_(Entity p0) {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public Packet<?> m_5654_() {
        // Null here; the game's Entity leaves this abstract, so that each entity type supplies its
        // own spawn packet.
        return null;
    }

    // Ticking

    public void m_8119_() {
        // The game's base tick does no movement, since living entities move in their own ticks;
        // here every entity without a vehicle falls and slides by its motion.
        m_6075_();
        if (vehicle == null) {
            moveByMotion();
        } else {
            f_19789_ = 0.0F;
        }
        for (Entity passenger : new ArrayList<>(passengers)) {
            m_7332_(passenger);
        }
    }

    public void m_6075_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        // Of the game's base-tick work, only burning is done here: there is no lava, water,
        // freezing or void handling, and fire immunity is not checked.
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) {
                burn();
            }
            remainingFireTicks--;
        }
    }

    /** One second of burning; living entities take fire damage. */
    void burn() {
    }

    private void moveByMotion() {
        if (f_19853_ != null && onGround && motionY <= 0.0D) {
            onGround = standsOnBlock();
        }
        if (!noGravity && !onGround) {
            motionY -= 0.08D;
        }
        if (motionX == 0.0D && motionY == 0.0D && motionZ == 0.0D) {
            return;
        }
        move(motionX, motionY, motionZ);
        double friction = onGround && !noGravity ? 0.546D : 0.91D;
        motionX = Math.abs(motionX) < 0.003D ? 0.0D : motionX * friction;
        motionY = Math.abs(motionY) < 0.003D ? 0.0D : motionY * 0.98D;
        motionZ = Math.abs(motionZ) < 0.003D ? 0.0D : motionZ * friction;
    }

    // Saving

    public CompoundTag m_20240_(CompoundTag p0) {
        // The game saves Pos and Motion as lists of three doubles, yaw and pitch as a Rotation
        // list, and CustomName as a JSON component; this stub writes compounds with X, Y and Z,
        // separate Yaw and Pitch, and plain-text names.
        p0.m_128365_("Pos", vector(x, y, z));
        p0.m_128365_("Motion", vector(motionX, motionY, motionZ));
        p0.m_128350_("Yaw", yRot);
        p0.m_128350_("Pitch", xRot);
        p0.m_128350_("FallDistance", f_19789_);
        p0.m_128405_("Fire", remainingFireTicks);
        p0.m_128405_("Air", airSupply);
        p0.m_128379_("OnGround", onGround);
        p0.m_128379_("Invulnerable", invulnerable);
        p0.m_128405_("TicksFrozen", ticksFrozen);
        p0.m_128362_("UUID", uuid);
        if (customName != null) {
            p0.m_128359_("CustomName", customName.getString());
        }
        if (customNameVisible) {
            p0.m_128379_("CustomNameVisible", true);
        }
        if (noGravity) {
            p0.m_128379_("NoGravity", true);
        }
        if (persistentData != null) {
            p0.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(p0);
        return p0;
    }

    public void m_20258_(CompoundTag p0) {
        if (p0.m_128441_("Pos")) {
            CompoundTag pos = p0.m_128469_("Pos");
            m_6034_(pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"));
            f_19854_ = x;
            f_19855_ = y;
            f_19856_ = z;
        }
        if (p0.m_128441_("Motion")) {
            CompoundTag motion = p0.m_128469_("Motion");
            m_20334_(motion.m_128459_("X"), motion.m_128459_("Y"), motion.m_128459_("Z"));
        }
        if (p0.m_128441_("Yaw")) {
            m_146922_(p0.m_128457_("Yaw"));
            m_146926_(p0.m_128457_("Pitch"));
            f_19859_ = yRot;
            f_19860_ = xRot;
        }
        f_19789_ = p0.m_128457_("FallDistance");
        remainingFireTicks = p0.m_128451_("Fire");
        if (p0.m_128441_("Air")) {
            m_20301_(p0.m_128451_("Air"));
        }
        if (p0.m_128441_("OnGround")) {
            onGround = p0.m_128471_("OnGround");
        }
        invulnerable = p0.m_128471_("Invulnerable");
        ticksFrozen = p0.m_128451_("TicksFrozen");
        if (p0.m_128403_("UUID")) {
            uuid = p0.m_128342_("UUID");
        }
        if (p0.m_128441_("CustomName")) {
            customName = new TextComponent(p0.m_128461_("CustomName"));
        }
        customNameVisible = p0.m_128471_("CustomNameVisible");
        noGravity = p0.m_128471_("NoGravity");
        if (p0.m_128441_("ForgeData")) {
            persistentData = p0.m_128469_("ForgeData").m_6426_();
        }
        m_7378_(p0);
    }

    public void m_7380_(CompoundTag p0) {
    }

    public void m_7378_(CompoundTag p0) {
    }

    private static CompoundTag vector(double x, double y, double z) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        return tag;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        /**
         * Only DISCARDED exists here; the game also has reasons for killing, unloading and
         * changing dimension.
         */
        DISCARDED;
    }
}
