/*
 * Holds one familiar's settings: ids, display and menu layout values, textures and skins, a
 * captured entity tag, movement and sound options, eleven double stats, aggression and attack
 * goal, equipment, pick and ride offsets, and inventory size. Every field is final except
 * useGeckoLibRender and the three transient fields behind the registry check. decode and fromNBT
 * both rebuild instances through the constructor, so network and saved data get the same null
 * defaults, collection copies and inventory clamp. encode and decode must write and read the same
 * fields in the same order, while toNBT and fromNBT work by key and fill defaults for absent keys.
 * isValid checks entityTypeId against the Forge entity registry and caches the answer.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

import org.jetbrains.annotations.Nullable;

public class ForgedFamiliarMetadata {
    private final ResourceLocation familiarId;
    private final ResourceLocation entityTypeId;
    private final String displayName;
    private final FamiliarRarity rarity;
    private final FamiliarSizeCategory sizeCategory;
    private final float scale;
    private final float menuScale;
    private final int buttonScale;
    private final int buttonYOffset;
    private final int yOffset;
    private final String description;
    private final ResourceLocation capturedTexture;
    /**
     * No caller can reach this list. The constructor fills it into a new ArrayList and
     * getAdditionalSkins hands out another one, so edits on either side never reach this object.
     * encode and toNBT both write it in list order.
     */
    private final List<ResourceLocation> additionalSkins;
    private final boolean isGeckoLib;
    /**
     * Set from the m_6426_ result of the argument, or to a fresh empty CompoundTag when the
     * argument is null. getCapturedEntityNBT and toNBT also go through m_6426_ instead of passing
     * this field out directly.
     */
    private final CompoundTag capturedEntityNBT;
    private final boolean usePositionSync;
    private final MovementType movementType;
    private final boolean showNameTag;
    private final ResourceLocation ambientSoundId;
    
    /**
     * The eleven stat doubles are stored as given. fromNBT supplies -1.0 for any stat key missing
     * from the tag, so code reading these values may see -1.0 from partial tags.
     */
    private final double health;
    private final double speed;
    private final double damage;
    private final double attackSpeed;
    private final double armor;
    private final double knockback;
    private final double fallDamage;
    private final double invulnerable;
    private final double fireImmunity;
    private final double noGravity;
    private final double combat;
    /**
     * Never null after construction, because a null argument becomes GUARDING. encode and toNBT
     * both store it by name(). Renaming a constant therefore stops fromNBT from reading tags saved
     * under the old name, and breaks decode when the two ends differ.
     */
    private final AggressionLevel aggressionLevel;
    private final String selectedAttackGoal;
    
    private final boolean useDefaultEquipment;
    /**
     * Maps a slot name to a stack. The constructor copies the map into a new HashMap, so later
     * changes to the caller's map are not seen. The stacks themselves are the same objects,
     * because only the map is copied. encode and toNBT emit entries in HashMap iteration order.
     */
    private final Map<String, ItemStack> customEquipment;
    
    private final boolean isPickable;
    private final float pickableOffsetX;
    private final float pickableOffsetY;
    private final float pickableOffsetZ;
    
    private final boolean isRideable;
    private final float rideableOffsetX;
    private final float rideableOffsetY;
    private final float rideableOffsetZ;
    
    private final boolean hasInventory;
    /**
     * Always within 0 to 54 once constructed, whatever decode or fromNBT supplies.
     */
    private final int inventorySize;
    
    private boolean useGeckoLibRender = true;
    
    // Cached result of the entity type registry check, refreshed after VALIDATION_CACHE_MS
    private transient Boolean isValid = null;
    /**
     * Holds the message from the last failed lookup. It is read only through
     * getInvalidationReason, which hides it unless the cached result is false.
     */
    private transient String invalidationReason = null;
    /**
     * Wall-clock millis of the last check run by isValid. A value of 0 makes the next isValid call
     * look up the registry again.
     */
    private transient long lastValidationTime = 0;
    /**
     * Length of the window in which isValid returns the cached answer without touching the
     * registry.
     */
    private static final long VALIDATION_CACHE_MS = 5000;
    
    /**
     * Both decode and fromNBT end here. Null is replaced for sizeCategory, movementType,
     * aggressionLevel, selectedAttackGoal, additionalSkins, customEquipment and capturedEntityNBT,
     * and inventorySize is clamped. Other references are stored as given, including the ids,
     * displayName, description, capturedTexture and rarity. ambientSoundId may stay null.
     */
    public ForgedFamiliarMetadata(
            ResourceLocation familiarId,
            ResourceLocation entityTypeId,
            String displayName,
            FamiliarRarity rarity,
            FamiliarSizeCategory sizeCategory,
            float scale,
            float menuScale,
            int buttonScale,
            int buttonYOffset,
            int yOffset,
            String description,
            ResourceLocation capturedTexture,
            List<ResourceLocation> additionalSkins,
            boolean isGeckoLib,
            CompoundTag capturedEntityNBT,
            boolean usePositionSync,
            MovementType movementType,
            boolean showNameTag,
            @Nullable ResourceLocation ambientSoundId,
            double health,
            double speed,
            double damage,
            double attackSpeed,
            double armor,
            double knockback,
            double fallDamage,
            double invulnerable,
            double fireImmunity,
            double noGravity,
            double combat,
            AggressionLevel aggressionLevel,
            String selectedAttackGoal,
            boolean useDefaultEquipment,
            Map<String, ItemStack> customEquipment,
            boolean isPickable,
            float pickableOffsetX,
            float pickableOffsetY,
            float pickableOffsetZ,
            boolean isRideable,
            float rideableOffsetX,
            float rideableOffsetY,
            float rideableOffsetZ,
            boolean hasInventory,
            int inventorySize
            ) {
        this.familiarId = familiarId;
        this.entityTypeId = entityTypeId;
        this.displayName = displayName;
        this.rarity = rarity;
        // A null size category becomes MEDIUM, the same default fromNBT uses when the key is
        // absent.
        this.sizeCategory = sizeCategory != null ? sizeCategory : FamiliarSizeCategory.MEDIUM;
        this.scale = scale;
        this.menuScale = menuScale;
        this.buttonScale = buttonScale;
        this.buttonYOffset = buttonYOffset;
        this.yOffset = yOffset;
        this.description = description;
        this.capturedTexture = capturedTexture;
        this.additionalSkins = additionalSkins != null ? new ArrayList<>(additionalSkins) : new ArrayList<>();
        this.isGeckoLib = isGeckoLib;
        this.capturedEntityNBT = capturedEntityNBT != null ? capturedEntityNBT.m_6426_() : new CompoundTag();
        this.usePositionSync = usePositionSync;
        // A null movement type becomes WALKING. encode calls movementType.ordinal() and toNBT
        // calls name(), and both need a non-null value, so this default matters for every later
        // write.
        this.movementType = movementType != null ? movementType : MovementType.WALKING;
        this.showNameTag = showNameTag;
        this.ambientSoundId = ambientSoundId;
        
        this.health = health;
        this.speed = speed;
        this.damage = damage;
        this.attackSpeed = attackSpeed;
        this.armor = armor;
        this.knockback = knockback;
        this.fallDamage = fallDamage;
        this.invulnerable = invulnerable;
        this.fireImmunity = fireImmunity;
        this.noGravity = noGravity;
        this.combat = combat;
        this.aggressionLevel = aggressionLevel != null ? aggressionLevel : AggressionLevel.GUARDING;
        // Null becomes the empty string, which is also fromNBT's value for a missing key, so
        // encode and toNBT always have a string to write.
        this.selectedAttackGoal = selectedAttackGoal != null ? selectedAttackGoal : "";
        
        this.useDefaultEquipment = useDefaultEquipment;
        this.customEquipment = customEquipment != null ? new HashMap<>(customEquipment) : new HashMap<>();
        
        this.isPickable = isPickable;
        this.pickableOffsetX = pickableOffsetX;
        this.pickableOffsetY = pickableOffsetY;
        this.pickableOffsetZ = pickableOffsetZ;
        
        this.isRideable = isRideable;
        this.rideableOffsetX = rideableOffsetX;
        this.rideableOffsetY = rideableOffsetY;
        this.rideableOffsetZ = rideableOffsetZ;
        
        this.hasInventory = hasInventory;
        // Clamped to 0..54 slots
        this.inventorySize = Math.max(0, Math.min(54, inventorySize));
    }
    
    public ResourceLocation getFamiliarId() {
        return familiarId;
    }
    
    public ResourceLocation getEntityTypeId() {
        return entityTypeId;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public FamiliarRarity getRarity() {
        return rarity;
    }
    
    public FamiliarSizeCategory getSizeCategory() {
        return sizeCategory;
    }
    
    public float getScale() {
        return scale;
    }
    
    public float getMenuScale() {
        return menuScale;
    }
    
    public int getButtonScale() {
        return buttonScale;
    }
    
    public int getButtonYOffset() {
        return buttonYOffset;
    }
    
    public int getYOffset() {
        return yOffset;
    }
    
    public String getDescription() {
        return description;
    }
    
    public ResourceLocation getCapturedTexture() {
        return capturedTexture;
    }
    
    /**
     * Returns a new ArrayList on each call, so callers may sort or edit it without touching this
     * object's skins.
     */
    public List<ResourceLocation> getAdditionalSkins() {
        return new ArrayList<>(additionalSkins);
    }
    
    public boolean isGeckoLib() {
        return isGeckoLib;
    }
    
    public CompoundTag getCapturedEntityNBT() {
        return capturedEntityNBT.m_6426_();
    }
    
    public boolean isUsingPositionSync() {
        return usePositionSync;
    }
    
    public MovementType getMovementType() {
        return movementType;
    }
    
    public boolean shouldShowNameTag() {
        return showNameTag;
    }
    
    /**
     * May return null. The constructor accepts null, fromNBT leaves it null for a missing or
     * unparsable key, and encode and toNBT write it only when present.
     */
    @Nullable
    public ResourceLocation getAmbientSoundId() {
        return ambientSoundId;
    }
    
    public double getHealth() {
        return health;
    }
    
    public double getSpeed() {
        return speed;
    }
    
    public double getDamage() {
        return damage;
    }
    
    public double getAttackSpeed() {
        return attackSpeed;
    }
    
    public double getArmor() {
        return armor;
    }
    
    public double getKnockback() {
        return knockback;
    }
    
    public double getFallDamage() {
        return fallDamage;
    }
    
    public double getInvulnerable() {
        return invulnerable;
    }
    
    public double getFireImmunity() {
        return fireImmunity;
    }
    
    public double getNoGravity() {
        return noGravity;
    }
    
    public double getCombat() {
        return combat;
    }
    
    public AggressionLevel getAggressionLevel() {
        return aggressionLevel;
    }
    
    public String getSelectedAttackGoal() {
        return selectedAttackGoal;
    }
    
    public boolean shouldUseDefaultEquipment() {
        return useDefaultEquipment;
    }
    
    /**
     * Returns a new HashMap on each call, so adding or removing slots in the result leaves this
     * object unchanged. The ItemStack values are still shared with the stored map.
     */
    public Map<String, ItemStack> getCustomEquipment() {
        return new HashMap<>(customEquipment);
    }
    
    public boolean isPickable() {
        return isPickable;
    }
    
    public float getPickableOffsetX() {
        return pickableOffsetX;
    }
    
    public float getPickableOffsetY() {
        return pickableOffsetY;
    }
    
    public float getPickableOffsetZ() {
        return pickableOffsetZ;
    }
    
    public boolean isRideable() {
        return isRideable;
    }
    
    public float getRideableOffsetX() {
        return rideableOffsetX;
    }
    
    public float getRideableOffsetY() {
        return rideableOffsetY;
    }
    
    public float getRideableOffsetZ() {
        return rideableOffsetZ;
    }
    
    public boolean hasInventory() {
        return hasInventory;
    }
    
    public int getInventorySize() {
        return inventorySize;
    }
    
    /**
     * Returns the cached registry result when one exists and is under VALIDATION_CACHE_MS old;
     * otherwise it looks up the registry again and restamps the time. Example: a check at t=1000
     * ms is reused for a call at t=5999, since the elapsed 4999 is below 5000, but is redone at
     * t=6000. The first call always looks up, because isValid starts null.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        if (isValid != null && (now - lastValidationTime) < VALIDATION_CACHE_MS) {
            return isValid;
        }
        
        validateEntityType();
        // The stamp is the time read at the start of this call, so the window is measured from
        // when the call began.
        lastValidationTime = now;
        // validateEntityType has just set the field to true or false, so the unboxing here has a
        // value to work on.
        return isValid;
    }
    
    /**
     * Runs no lookup of its own; it reports the outcome of the most recent check. It returns null
     * before any check and after a successful one, and the stored message only when the cached
     * result is false. Call isValid or revalidate first for a current answer.
     */
    public String getInvalidationReason() {
        return (isValid == null || isValid) ? null : invalidationReason;
    }
    
    /**
     * Forces an immediate lookup regardless of the cache. lastValidationTime is left at 0 instead
     * of the current time, so the next isValid call sees an elapsed time far above 5000 ms. That
     * call looks up the registry once more before the cache applies again.
     */
    public void revalidate() {
        isValid = null;
        lastValidationTime = 0;
        validateEntityType();
    }
    
    /**
     * Shared by isValid and revalidate. It sets isValid and invalidationReason together, so
     * getInvalidationReason never pairs a true result with a stale message.
     */
    private void validateEntityType() {
        EntityType<?> type = ForgeRegistries.ENTITIES.getValue(entityTypeId);
        // Only a null return from the registry marks the familiar invalid, and the reason text
        // embeds entityTypeId.
        if (type == null) {
            isValid = false;
            invalidationReason = "Entity type '" + entityTypeId + "' no longer exists (mod removed?)";
        } else {
            isValid = true;
            invalidationReason = null;
        }
    }
    
    /**
     * Writes every field except useGeckoLibRender and the validation cache. decode reads the
     * identical sequence, so adding, removing or reordering a write here needs the same change
     * there. Otherwise every later field is read from the wrong bytes. The order differs from the
     * constructor's: customEquipment and additionalSkins come last.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(familiarId);
        buf.m_130085_(entityTypeId);
        buf.m_130070_(displayName);
        buf.m_130068_(rarity);
        buf.m_130068_(sizeCategory);
        buf.writeFloat(scale);
        buf.writeFloat(menuScale);
        buf.writeInt(buttonScale);
        buf.writeInt(buttonYOffset);
        buf.writeInt(yOffset);
        buf.m_130070_(description);
        buf.m_130085_(capturedTexture);
        buf.writeBoolean(isGeckoLib);
        buf.m_130079_(capturedEntityNBT);
        buf.writeBoolean(usePositionSync);
        // Sent as the ordinal, so both ends must declare the MovementType constants in the same
        // order; decode indexes values() with it.
        buf.writeInt(movementType.ordinal());
        buf.writeBoolean(showNameTag);
        // A presence flag comes first so decode knows whether an id follows. Null is never written
        // as an id.
        buf.writeBoolean(ambientSoundId != null);
        if (ambientSoundId != null) {
            buf.m_130085_(ambientSoundId);
        }
        buf.writeDouble(health);
        buf.writeDouble(speed);
        buf.writeDouble(damage);
        buf.writeDouble(attackSpeed);
        buf.writeDouble(armor);
        buf.writeDouble(knockback);
        buf.writeDouble(fallDamage);
        buf.writeDouble(invulnerable);
        buf.writeDouble(fireImmunity);
        buf.writeDouble(noGravity);
        buf.writeDouble(combat);
        // Sent as the constant name. decode resolves it with valueOf, so the enum constants must
        // match by name on both ends.
        buf.m_130070_(aggressionLevel.name());
        buf.m_130070_(selectedAttackGoal);
        buf.writeBoolean(useDefaultEquipment);
        buf.writeBoolean(isPickable);
        buf.writeFloat(pickableOffsetX);
        buf.writeFloat(pickableOffsetY);
        buf.writeFloat(pickableOffsetZ);
        buf.writeBoolean(isRideable);
        buf.writeFloat(rideableOffsetX);
        buf.writeFloat(rideableOffsetY);
        buf.writeFloat(rideableOffsetZ);
        buf.writeBoolean(hasInventory);
        buf.writeInt(inventorySize);
        // A count prefix comes first, then one slot-name and stack pair per entry, in HashMap
        // iteration order. decode reads exactly this many pairs.
        buf.writeInt(customEquipment.size());
        for (Map.Entry<String, ItemStack> entry : customEquipment.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.m_130055_(entry.getValue());
        }
        // A count prefix comes first, then each skin id in list order, which decode rebuilds in
        // the same order.
        buf.writeInt(additionalSkins.size());
        for (ResourceLocation skin : additionalSkins) {
            buf.m_130085_(skin);
        }
    }
    
    /**
     * Reads fields in exactly the order encode writes them and passes them to the constructor,
     * which reapplies its defaults, copies and the 0..54 clamp. The buffer must hold one complete
     * encode output at its read position, since there is no field count or marker to resynchronise
     * on.
     */
    public static ForgedFamiliarMetadata decode(FriendlyByteBuf buf) {
        ResourceLocation familiarId = buf.m_130281_();
        ResourceLocation entityTypeId = buf.m_130281_();
        String displayName = buf.m_130277_();
        FamiliarRarity rarity = buf.m_130066_(FamiliarRarity.class);
        FamiliarSizeCategory sizeCategory = buf.m_130066_(FamiliarSizeCategory.class);
        float scale = buf.readFloat();
        float menuScale = buf.readFloat();
        int buttonScale = buf.readInt();
        int buttonYOffset = buf.readInt();
        int yOffset = buf.readInt();
        String description = buf.m_130277_();
        ResourceLocation capturedTexture = buf.m_130281_();
        boolean isGeckoLib = buf.readBoolean();
        CompoundTag capturedEntityNBT = buf.m_130260_();
        boolean usePositionSync = buf.readBoolean();
        // The int is used directly as an index into values(). A number outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException out of decode.
        MovementType movementType = MovementType.values()[buf.readInt()];
        boolean showNameTag = buf.readBoolean();
        // Reads the id only when the preceding flag is true, mirroring encode; otherwise the value
        // is null.
        ResourceLocation ambientSoundId = buf.readBoolean() ? buf.m_130281_() : null;
        double health = buf.readDouble();
        double speed = buf.readDouble();
        double damage = buf.readDouble();
        double attackSpeed = buf.readDouble();
        double armor = buf.readDouble();
        double knockback = buf.readDouble();
        double fallDamage = buf.readDouble();
        double invulnerable = buf.readDouble();
        double fireImmunity = buf.readDouble();
        double noGravity = buf.readDouble();
        double combat = buf.readDouble();
        // valueOf throws IllegalArgumentException for a name that matches no constant, and decode
        // does not catch it.
        AggressionLevel aggressionLevel = AggressionLevel.valueOf(buf.m_130277_());
        String selectedAttackGoal = buf.m_130277_();
        boolean useDefaultEquipment = buf.readBoolean();
        boolean isPickable = buf.readBoolean();
        float pickableOffsetX = buf.readFloat();
        float pickableOffsetY = buf.readFloat();
        float pickableOffsetZ = buf.readFloat();
        boolean isRideable = buf.readBoolean();
        float rideableOffsetX = buf.readFloat();
        float rideableOffsetY = buf.readFloat();
        float rideableOffsetZ = buf.readFloat();
        boolean hasInventory = buf.readBoolean();
        int inventorySize = buf.readInt();
        int equipmentCount = buf.readInt();
        Map<String, ItemStack> customEquipment = new HashMap<>();
        for (int i = 0; i < equipmentCount; i++) {
            String slot = buf.m_130277_();
            // Unlike fromNBT, decode keeps every stack it reads, with no m_41619_ check, so this
            // map can hold entries fromNBT would drop.
            ItemStack item = buf.m_130267_();
            customEquipment.put(slot, item);
        }
        int skinCount = buf.readInt();
        List<ResourceLocation> additionalSkins = new ArrayList<>();
        for (int i = 0; i < skinCount; i++) {
            additionalSkins.add(buf.m_130281_());
        }
        
        return new ForgedFamiliarMetadata(familiarId, entityTypeId, displayName, rarity, sizeCategory,
                scale, menuScale, buttonScale, buttonYOffset, yOffset, description, capturedTexture,
                additionalSkins, isGeckoLib, capturedEntityNBT, usePositionSync, movementType, showNameTag,
                ambientSoundId, health, speed, damage, attackSpeed, armor, knockback, fallDamage,
                invulnerable, fireImmunity, noGravity, combat, aggressionLevel, selectedAttackGoal,
                useDefaultEquipment, customEquipment, isPickable, pickableOffsetX, pickableOffsetY,
                pickableOffsetZ, isRideable, rideableOffsetX, rideableOffsetY, rideableOffsetZ, hasInventory, inventorySize);
    }
    
    /**
     * Builds a keyed tag of every field except useGeckoLibRender and the validation cache. Ids and
     * enums go in as strings, and fromNBT parses them back by key, so key names matter but their
     * order does not. An extra sourceMod entry holds entityTypeId.m_135827_(), and fromNBT never
     * reads it.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("familiarId", familiarId.toString());
        tag.m_128359_("entityTypeId", entityTypeId.toString());
        tag.m_128359_("displayName", displayName);
        tag.m_128359_("rarity", rarity.name());
        tag.m_128359_("sizeCategory", sizeCategory.name());
        tag.m_128350_("scale", scale);
        tag.m_128350_("menuScale", menuScale);
        tag.m_128405_("buttonScale", buttonScale);
        tag.m_128405_("buttonYOffset", buttonYOffset);
        tag.m_128405_("yOffset", yOffset);
        tag.m_128359_("description", description);
        tag.m_128359_("capturedTexture", capturedTexture.toString());
        tag.m_128379_("isGeckoLib", isGeckoLib);
        // Stores the m_6426_ result instead of the field, the same step the constructor and getter
        // apply to this tag.
        tag.m_128365_("capturedEntityNBT", capturedEntityNBT.m_6426_());
        tag.m_128379_("usePositionSync", usePositionSync);
        tag.m_128359_("movementType", movementType.name());
        tag.m_128379_("showNameTag", showNameTag);
        // The key is written only for a non-null id. fromNBT treats a missing key as null, so the
        // round trip keeps null.
        if (ambientSoundId != null) {
            tag.m_128359_("ambientSoundId", ambientSoundId.toString());
        }
        tag.m_128347_("health", health);
        tag.m_128347_("speed", speed);
        tag.m_128347_("damage", damage);
        tag.m_128347_("attackSpeed", attackSpeed);
        tag.m_128347_("armor", armor);
        tag.m_128347_("knockback", knockback);
        tag.m_128347_("fallDamage", fallDamage);
        tag.m_128347_("invulnerable", invulnerable);
        tag.m_128347_("fireImmunity", fireImmunity);
        tag.m_128347_("noGravity", noGravity);
        tag.m_128347_("combat", combat);
        tag.m_128359_("aggressionLevel", aggressionLevel.name());
        tag.m_128359_("selectedAttackGoal", selectedAttackGoal);
        tag.m_128379_("useDefaultEquipment", useDefaultEquipment);
        tag.m_128379_("isPickable", isPickable);
        tag.m_128350_("pickableOffsetX", pickableOffsetX);
        tag.m_128350_("pickableOffsetY", pickableOffsetY);
        tag.m_128350_("pickableOffsetZ", pickableOffsetZ);
        tag.m_128379_("isRideable", isRideable);
        tag.m_128350_("rideableOffsetX", rideableOffsetX);
        tag.m_128350_("rideableOffsetY", rideableOffsetY);
        tag.m_128350_("rideableOffsetZ", rideableOffsetZ);
        tag.m_128379_("hasInventory", hasInventory);
        tag.m_128405_("inventorySize", inventorySize);
        CompoundTag customEquipmentTag = new CompoundTag();
        for (Map.Entry<String, ItemStack> entry : customEquipment.entrySet()) {
            // Each slot name becomes a key whose value is what m_41739_ produces on a fresh
            // CompoundTag. fromNBT reads these back with ItemStack.m_41712_.
            customEquipmentTag.m_128365_(entry.getKey(), entry.getValue().m_41739_(new CompoundTag()));
        }
        tag.m_128365_("customEquipment", customEquipmentTag);
        ListTag skinsList = new ListTag();
        for (ResourceLocation skin : additionalSkins) {
            // Skins are stored as strings in list order, and fromNBT parses each one separately.
            skinsList.add(StringTag.m_129297_(skin.toString()));
        }
        tag.m_128365_("additionalSkins", skinsList);
        tag.m_128359_("sourceMod", entityTypeId.m_135827_());
        return tag;
    }
    
    /**
     * Rebuilds an instance from a toNBT tag and tolerates tags lacking optional keys by using
     * defaults. Some keys are read with no presence check: familiarId, entityTypeId, displayName,
     * rarity, scale, yOffset, description, capturedTexture, isGeckoLib and capturedEntityNBT. The
     * result goes through the constructor, so its null defaults, copies and inventory clamp apply
     * here too.
     */
    public static ForgedFamiliarMetadata fromNBT(CompoundTag tag) {
        ResourceLocation familiarId = new ResourceLocation(tag.m_128461_("familiarId"));
        ResourceLocation entityTypeId = new ResourceLocation(tag.m_128461_("entityTypeId"));
        String displayName = tag.m_128461_("displayName");
        // valueOf is called without a try, so an unknown rarity name throws
        // IllegalArgumentException out of fromNBT. sizeCategory on the next line behaves the same
        // when its key is present.
        FamiliarRarity rarity = FamiliarRarity.valueOf(tag.m_128461_("rarity"));
        FamiliarSizeCategory sizeCategory = tag.m_128441_("sizeCategory") ? FamiliarSizeCategory.valueOf(tag.m_128461_("sizeCategory")) : FamiliarSizeCategory.MEDIUM;
        float scale = tag.m_128457_("scale");
        // Defaults for absent keys are menuScale 1.0, buttonScale 15 and buttonYOffset 0. A
        // present key is used as stored, even when it is zero.
        float menuScale = tag.m_128441_("menuScale") ? tag.m_128457_("menuScale") : 1.0f;
        int buttonScale = tag.m_128441_("buttonScale") ? tag.m_128451_("buttonScale") : 15;
        int buttonYOffset = tag.m_128441_("buttonYOffset") ? tag.m_128451_("buttonYOffset") : 0;
        int yOffset = tag.m_128451_("yOffset");
        String description = tag.m_128461_("description");
        ResourceLocation capturedTexture = new ResourceLocation(tag.m_128461_("capturedTexture"));
        boolean isGeckoLib = tag.m_128471_("isGeckoLib");
        CompoundTag capturedEntityNBT = tag.m_128469_("capturedEntityNBT");
        
        List<ResourceLocation> additionalSkins = new ArrayList<>();
        if (tag.m_128441_("additionalSkins")) {
            // Each entry is parsed on its own. An entry whose ResourceLocation construction throws
            // is logged and skipped, and the rest are kept in order. Example: three entries with
            // the second one bad give a two-element list.
            ListTag skinsList = tag.m_128437_("additionalSkins", 8);
            for (int i = 0; i < skinsList.size(); i++) {
                try {
                    additionalSkins.add(new ResourceLocation(skinsList.m_128778_(i)));
                } catch (Exception e) {
                    FamiliarsModLogger.logWarning("[ForgedMetadata] Invalid skin path: " + skinsList.m_128778_(i));
                }
            }
        }
        
        // Missing usePositionSync and showNameTag keys default to true, unlike the later boolean
        // options, which default to false.
        boolean usePositionSync = tag.m_128441_("usePositionSync") ? tag.m_128471_("usePositionSync") : true;
        MovementType movementType = MovementType.WALKING;
        if (tag.m_128441_("movementType")) {
            try {
                // An unrecognised movement name is swallowed without logging and leaves WALKING. A
                // bad value here never aborts loading, unlike rarity or aggressionLevel.
                movementType = MovementType.valueOf(tag.m_128461_("movementType"));
            } catch (Exception e) {
            }
        }
        boolean showNameTag = tag.m_128441_("showNameTag") ? tag.m_128471_("showNameTag") : true;
        ResourceLocation ambientSoundId = null;
        if (tag.m_128441_("ambientSoundId")) {
            try {
                // A failing id is logged and ambientSoundId stays null, the same value an absent
                // key gives.
                ambientSoundId = new ResourceLocation(tag.m_128461_("ambientSoundId"));
            } catch (Exception e) {
                FamiliarsModLogger.logWarning("[ForgedMetadata] Invalid ambient sound ID: " + tag.m_128461_("ambientSoundId"));
            }
        }
        // Each stat falls back to -1.0 when its key is absent. A present key is read as stored,
        // including 0.0.
        double health = tag.m_128441_("health") ? tag.m_128459_("health") : -1.0;
        double speed = tag.m_128441_("speed") ? tag.m_128459_("speed") : -1.0;
        double damage = tag.m_128441_("damage") ? tag.m_128459_("damage") : -1.0;
        double attackSpeed = tag.m_128441_("attackSpeed") ? tag.m_128459_("attackSpeed") : -1.0;
        double armor = tag.m_128441_("armor") ? tag.m_128459_("armor") : -1.0;
        double knockback = tag.m_128441_("knockback") ? tag.m_128459_("knockback") : -1.0;
        double fallDamage = tag.m_128441_("fallDamage") ? tag.m_128459_("fallDamage") : -1.0;
        double invulnerable = tag.m_128441_("invulnerable") ? tag.m_128459_("invulnerable") : -1.0;
        double fireImmunity = tag.m_128441_("fireImmunity") ? tag.m_128459_("fireImmunity") : -1.0;
        double noGravity = tag.m_128441_("noGravity") ? tag.m_128459_("noGravity") : -1.0;
        double combat = tag.m_128441_("combat") ? tag.m_128459_("combat") : -1.0;
        // Unlike movementType, a present but unknown aggression name is not caught, so valueOf's
        // IllegalArgumentException leaves fromNBT. An absent key gives GUARDING.
        AggressionLevel aggressionLevel = tag.m_128441_("aggressionLevel") ? AggressionLevel.valueOf(tag.m_128461_("aggressionLevel")) : AggressionLevel.GUARDING;
        String selectedAttackGoal = tag.m_128441_("selectedAttackGoal") ? tag.m_128461_("selectedAttackGoal") : "";
        boolean useDefaultEquipment = tag.m_128441_("useDefaultEquipment") ? tag.m_128471_("useDefaultEquipment") : false;
        boolean isPickable = tag.m_128441_("isPickable") ? tag.m_128471_("isPickable") : false;
        float pickableOffsetX = tag.m_128441_("pickableOffsetX") ? tag.m_128457_("pickableOffsetX") : 0.0f;
        float pickableOffsetY = tag.m_128441_("pickableOffsetY") ? tag.m_128457_("pickableOffsetY") : 0.0f;
        float pickableOffsetZ = tag.m_128441_("pickableOffsetZ") ? tag.m_128457_("pickableOffsetZ") : 0.0f;
        boolean isRideable = tag.m_128441_("isRideable") ? tag.m_128471_("isRideable") : false;
        float rideableOffsetX = tag.m_128441_("rideableOffsetX") ? tag.m_128457_("rideableOffsetX") : 0.0f;
        float rideableOffsetY = tag.m_128441_("rideableOffsetY") ? tag.m_128457_("rideableOffsetY") : 0.0f;
        float rideableOffsetZ = tag.m_128441_("rideableOffsetZ") ? tag.m_128457_("rideableOffsetZ") : 0.0f;
        boolean hasInventory = tag.m_128441_("hasInventory") ? tag.m_128471_("hasInventory") : false;
        // A missing inventorySize gives 15. Any stored value is clamped to 0..54 by the
        // constructor, so a saved 99 loads as 54.
        int inventorySize = tag.m_128441_("inventorySize") ? tag.m_128451_("inventorySize") : 15;
        Map<String, ItemStack> customEquipment = new HashMap<>();
        if (tag.m_128441_("customEquipment")) {
            CompoundTag customEquipmentTag = tag.m_128469_("customEquipment");
            for (String key : customEquipmentTag.m_128431_()) {
                ItemStack item = ItemStack.m_41712_(customEquipmentTag.m_128469_(key));
                // Slots whose rebuilt stack has m_41619_ true are left out of the map; all others
                // are stored under their slot name.
                if (!item.m_41619_()) {
                    customEquipment.put(key, item);
                }
            }
        }
        
        return new ForgedFamiliarMetadata(familiarId, entityTypeId, displayName, rarity, sizeCategory,
                scale, menuScale, buttonScale, buttonYOffset, yOffset, description, capturedTexture,
                additionalSkins, isGeckoLib, capturedEntityNBT, usePositionSync, movementType, showNameTag,
                ambientSoundId, health, speed, damage, attackSpeed, armor, knockback, fallDamage,
                invulnerable, fireImmunity, noGravity, combat, aggressionLevel, selectedAttackGoal,
                useDefaultEquipment, customEquipment, isPickable, pickableOffsetX, pickableOffsetY, pickableOffsetZ,
                isRideable, rideableOffsetX, rideableOffsetY, rideableOffsetZ, hasInventory, inventorySize);
    }
}
