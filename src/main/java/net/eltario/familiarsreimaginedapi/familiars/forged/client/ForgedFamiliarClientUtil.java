/*
 * Builds client-side entity instances for forged familiars and captures a ForgedFamiliarMetadata
 * template from an entity type. Both paths create a temporary entity with EntityType.m_20615_ on
 * Minecraft.m_91087_().f_91073_. `createRenderInstance` reapplies stored NBT to such an entity and
 * returns it. `captureFromEntityType` reads the size category, the renderer texture and whether
 * the renderer is a GeoEntityRenderer. It also saves the entity's NBT minus transient keys, calls
 * m_146870_ on the entity, and wraps the results with the caller's settings.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.MovementType;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

@OnlyIn(Dist.CLIENT)
public class ForgedFamiliarClientUtil {
    
    /**
     * Returns null when the type id is not in ForgeRegistries.ENTITIES, when the created entity is
     * not a LivingEntity, or when creation throws. A failure while applying NBT is only logged as
     * a warning, and the entity is still returned without that data.
     */
    public static LivingEntity createRenderInstance(ForgedFamiliarMetadata metadata) {
        EntityType<?> type = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
        if (type == null) return null;
        
        try {
            Entity entity = type.m_20615_(Minecraft.m_91087_().f_91073_);
            if (!(entity instanceof LivingEntity)) return null;
            
            LivingEntity livingEntity = (LivingEntity) entity;
            
            CompoundTag capturedNBT = metadata.getCapturedEntityNBT();
            // NBT is applied only when m_128456_ reports false, so an empty capture leaves the
            // fresh entity as created.
            if (!capturedNBT.m_128456_()) {
                try {
                    livingEntity.m_20258_(capturedNBT);
                } catch (Exception e) {
                    FamiliarsModLogger.logWarning("[ForgedClientUtil] Failed to apply NBT: " + e.getMessage());
                }
            }
            
            return livingEntity;
            
        } catch (Exception e) {
            FamiliarsModLogger.logError("[ForgedClientUtil] Failed to create render instance", e);
            return null;
        }
    }
    
    /**
     * The unchecked warning comes from casting the wildcard renderer to
     * EntityRenderer<LivingEntity> below.
     */
    @SuppressWarnings("unchecked")
    public static ForgedFamiliarMetadata captureFromEntityType(
            ResourceLocation familiarId,
            EntityType<?> entityType,
            String displayName,
            FamiliarRarity rarity,
            float scale,
            float menuScale,
            int buttonScale,
            int buttonYOffset,
            int yOffset,
            String description,
            boolean usePositionSync,
            MovementType movementType,
            boolean showNameTag,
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
            boolean useDefaultEquipment,
            Map<String, ItemStack> customEquipment,
            boolean isPickable,
            float pickableOffsetX,
            float pickableOffsetY,
            float pickableOffsetZ,
            boolean isRideable,
            float rideableOffsetX,
            float rideableOffsetY,
            float rideableOffsetZ
    ) {
        ResourceLocation entityTypeId = ForgeRegistries.ENTITIES.getKey(entityType);
        
        // Defaults used when the created entity is not a LivingEntity: null texture, not GeckoLib,
        // empty NBT and MEDIUM size. The skin list stays empty on every path.
        ResourceLocation capturedTexture = null;
        boolean isGeckoLib = false;
        CompoundTag capturedNBT = new CompoundTag();
        List<ResourceLocation> additionalSkins = new ArrayList<>();
        FamiliarSizeCategory sizeCategory = FamiliarSizeCategory.MEDIUM;
        
        try {
            Entity entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
            if (entity instanceof LivingEntity livingEntity) {
                sizeCategory = FamiliarSizeCategory.detectFromEntity(livingEntity);
                
                EntityRenderer<?> renderer = Minecraft.m_91087_()
                        .m_91290_()
                        .m_114382_(livingEntity);
                
                // The renderer lookup yields a wildcard type, so the texture call needs this cast
                // to accept a LivingEntity.
                EntityRenderer<LivingEntity> typedRenderer = (EntityRenderer<LivingEntity>) renderer;
                capturedTexture = typedRenderer.m_5478_(livingEntity);
                isGeckoLib = renderer instanceof GeoEntityRenderer;
                
                // Strip transient combat/health state from the captured template
                livingEntity.m_20240_(capturedNBT);
                // Removes six keys (health, attributes, hurt and death timers, absorption) so the
                // stored template carries no live combat state into instances built from it.
                capturedNBT.m_128473_("Health");
                capturedNBT.m_128473_("Attributes");
                capturedNBT.m_128473_("HurtTime");
                capturedNBT.m_128473_("HurtByTimestamp");
                capturedNBT.m_128473_("DeathTime");
                capturedNBT.m_128473_("AbsorptionAmount");
                
                // m_146870_ is called on the temporary entity once its texture, size and NBT have
                // been read.
                livingEntity.m_146870_();
                
                FamiliarsModLogger.logInfo("[ForgedClientUtil] Captured data from " + entityTypeId);
                FamiliarsModLogger.logInfo("  - Texture: " + capturedTexture);
                FamiliarsModLogger.logInfo("  - GeckoLib: " + isGeckoLib);
                FamiliarsModLogger.logInfo("  - Size Category: " + sizeCategory);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logError("[ForgedClientUtil] Failed to capture entity data", e);
            // The pig texture is a fallback only when capture throws; a non-living entity leaves
            // the texture null instead.
            capturedTexture = new ResourceLocation("minecraft", "textures/entity/pig/pig.png");
        }
        
        // The ambient sound is suggested from the entity type alone, outside the try, so it is
        // filled in even when capture fails.
        ResourceLocation ambientSoundId = ForgedFamiliarRegistry.suggestAmbientSound(entityType);
        
        // Arguments are positional; the literal "", false and 15 are the same for every capture,
        // and all other values come from the parameters or the capture above.
        return new ForgedFamiliarMetadata(
                familiarId,
                entityTypeId,
                displayName,
                rarity,
                sizeCategory,
                scale,
                menuScale,
                buttonScale,
                buttonYOffset,
                yOffset,
                description,
                capturedTexture,
                additionalSkins,
                isGeckoLib,
                capturedNBT,
                usePositionSync,
                movementType,
                showNameTag,
                ambientSoundId,
                health,
                speed,
                damage,
                attackSpeed,
                armor,
                knockback,
                fallDamage,
                invulnerable,
                fireImmunity,
                noGravity,
                combat,
                aggressionLevel,
                "",
                useDefaultEquipment,
                customEquipment,
                isPickable,
                pickableOffsetX,
                pickableOffsetY,
                pickableOffsetZ,
                isRideable,
                rideableOffsetX,
                rideableOffsetY,
                rideableOffsetZ,
                false,
                15
        );
    }
}
