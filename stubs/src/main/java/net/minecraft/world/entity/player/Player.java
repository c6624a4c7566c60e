// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Host;
import java.util.List;
import java.util.UUID;

public abstract class Player extends LivingEntity {
    private static final EntityType<Player> TYPE = EntityType.Builder.<Player>m_20704_((type, level) -> null, null)
            .m_20699_(0.6F, 1.8F).m_20712_("player");

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private CompoundTag shoulderEntityLeft = new CompoundTag();
    private CompoundTag shoulderEntityRight = new CompoundTag();

    public int f_36078_;

    /**
     * Unlike Minecraft's Player, whose constructor needs a level, spawn position, rotation and
     * game profile, this stub can be built with neither level nor profile; with no profile setUUID
     * is skipped, and m_7755_ then gives "Player" instead of the profile name.
     */
    protected Player() {
        this(null, null);
    }

    /** Host-side: a player in the level, named and identified by its profile. */
    public Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) {
            setUUID(profile.getId());
        }
    }

    @Override
    protected AttributeSupplier.Builder defaultAttributes() {
        return livingAttributes()
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.1D)
                .add(Attributes.f_22283_)
                .add(Attributes.f_22286_);
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return new TextComponent(gameProfile == null ? "Player" : gameProfile.getName());
    }

    // What the player sees and hears

    public void m_6352_(Component p0, UUID p1) {
        Host.say("chat", p0.getString());
    }

    public void m_5661_(Component p0, boolean p1) {
        Host.say(p1 ? "action bar" : "chat", p0.getString());
    }

    public void m_5496_(SoundEvent p0, float p1, float p2) {
        if (p0 != null) {
            Host.say("sound", String.valueOf(p0.getRegistryName()));
        }
    }

    public boolean m_7500_() {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    // Experience, food, inventory and shoulders

    public void m_6749_(int p0) {
        f_36078_ = Math.max(0, f_36078_ + p0);
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot p0) {
        return inventory.getItem(p0);
    }

    @Override
    public void m_8061_(EquipmentSlot p0, ItemStack p1) {
        inventory.setItem(p0, p1 == null ? ItemStack.f_41583_ : p1);
    }

    @Override
    public ItemStack m_21206_() {
        return inventory.offhand.get(0);
    }

    public CompoundTag m_36331_() {
        return shoulderEntityLeft;
    }

    public CompoundTag m_36332_() {
        return shoulderEntityRight;
    }

    public void m_36362_(CompoundTag p0) {
        shoulderEntityLeft = p0;
    }

    public void m_36364_(CompoundTag p0) {
        shoulderEntityRight = p0;
    }

    // Body

    @Override
    public EntityDimensions m_6972_(Pose p0) {
        return TYPE.m_20680_();
    }

    @Override
    public float getEyeHeightAccess(Pose p0, EntityDimensions p1) {
        return p1.f_20378_ * 0.9F;
    }

    @Override
    protected void collectDrops(List<ItemStack> drops) {
        drops.addAll(inventory.removeAll());
    }

    /** Host-side: a dead player comes back with full health and no effects (the launcher moves it to spawn). */
    public void respawn() {
        revive();
    }

    // Saving

    @Override
    public void m_7380_(CompoundTag p0) {
        super.m_7380_(p0);
        p0.m_128405_("XpLevel", f_36078_);
        p0.m_128365_("Inventory", inventory.save());
        p0.m_128365_("ShoulderEntityLeft", shoulderEntityLeft.m_6426_());
        p0.m_128365_("ShoulderEntityRight", shoulderEntityRight.m_6426_());
    }

    @Override
    public void m_7378_(CompoundTag p0) {
        super.m_7378_(p0);
        f_36078_ = p0.m_128451_("XpLevel");
        if (p0.m_128441_("Inventory")) {
            inventory.load(p0.m_128469_("Inventory"));
        }
        if (p0.m_128441_("ShoulderEntityLeft")) {
            shoulderEntityLeft = p0.m_128469_("ShoulderEntityLeft");
        }
        if (p0.m_128441_("ShoulderEntityRight")) {
            shoulderEntityRight = p0.m_128469_("ShoulderEntityRight");
        }
    }
}
