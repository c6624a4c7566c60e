/*
 * Draws forged-familiar display entities on a player's left and right shoulders from the player's
 * shoulder NBT tags. Each frame the render entry calls renderShoulderEntity for the left side and
 * then the right. Each call reads that side's tag, checks ForgedFamiliarRegistry for metadata, and
 * reuses or builds a display entity. That entity is created from the tag's "id" entity type,
 * loaded from the tag and kept in cachedEntities. The map is the only state carried between
 * frames: a side's entry is dropped when its tag loses ForgedFamiliarId or names a different
 * familiar. All transforms run inside one push/pop pair, and the metadata scale is applied only
 * while ForgedFamiliarCreationScreen is open.
 */
package net.eltario.familiarsreimaginedapi.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation.ForgedFamiliarCreationScreen;

@OnlyIn(Dist.CLIENT)
public class ForgedFamiliarShoulderLayer<T extends Player> extends RenderLayer<T, PlayerModel<T>> {
    /**
     * Keys are the string form of the player's m_142081_() value plus "_left" or "_right", so each
     * player and side has at most one cached entity.
     */
    private final Map<String, Entity> cachedEntities = new HashMap<>();
    
    public ForgedFamiliarShoulderLayer(RenderLayerParent<T, PlayerModel<T>> pRenderer) {
        super(pRenderer);
    }
    
    /**
     * Both sides draw on the same pose stack; each side pushes and pops its own transforms, so the
     * right side starts from the same matrix as the left.
     */
    @Override
    public void m_6494_(PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight, T pLivingEntity,
                      float pLimbSwing, float pLimbSwingAmount, float pPartialTicks, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
        // Render left shoulder
        renderShoulderEntity(pMatrixStack, pBuffer, pPackedLight, pLivingEntity, pPartialTicks, true);
        
        // Render right shoulder
        renderShoulderEntity(pMatrixStack, pBuffer, pPackedLight, pLivingEntity, pPartialTicks, false);
    }
    
    private void renderShoulderEntity(PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight, 
                                   T pLivingEntity, float pPartialTicks, boolean pLeftShoulder) {
        // Get shoulder NBT compound
        CompoundTag shoulderTag = pLeftShoulder ? pLivingEntity.m_36331_() : pLivingEntity.m_36332_();
        
        // Unique key per player + side to avoid cross-contamination
        String cacheKey = pLivingEntity.m_142081_().toString() + "_" + (pLeftShoulder ? "left" : "right");
        
        
        // Empty => remove cached & exit
        if (shoulderTag.m_128456_() || !shoulderTag.m_128441_("ForgedFamiliarId")) {
            // Removing the entry and calling m_146870_ on it means an empty or non-forged shoulder
            // leaves no entity behind for that side.
            Entity cached = cachedEntities.remove(cacheKey);
            if (cached != null) {
                cached.m_146870_(); 
            }
            return;
        }
        
        String currentFamiliarId = shoulderTag.m_128461_("ForgedFamiliarId");
        Entity cachedEntity = cachedEntities.get(cacheKey);
        // The id is read back by saving the cached entity into a fresh tag. When it differs from
        // the shoulder tag's id, the stale entity is dropped so the create branch below rebuilds
        // it from the current tag.
        if (cachedEntity != null) {
            CompoundTag cachedTag = new CompoundTag();
            cachedEntity.m_20240_(cachedTag);
            String cachedFamiliarId = cachedTag.m_128461_("ForgedFamiliarId");
            if (!currentFamiliarId.equals(cachedFamiliarId)) {
                // drop the stale entity first
                cachedEntities.remove(cacheKey);
                cachedEntity.m_146870_();
            }
        }

        // Get display entity id from the tag
        String entityTypeId = shoulderTag.m_128461_("id");
        // Returning here skips drawing, but any entity already cached for this side stays in the
        // map.
        if (entityTypeId.isEmpty()) {
            return; // invalid tag, don't render
        }
        
        // Get familiar metadata from registry
        String familiarIdString = shoulderTag.m_128461_("ForgedFamiliarId");
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        // With no metadata the side is not drawn at all, and any cached entity is left in place.
        if (metadata == null) {
            return; // invalid metadata, don't render
        }
        
        // Cached or create
        Entity entity = cachedEntities.get(cacheKey);
        // The shoulder tag is loaded only when the entity is first created. Later tag changes that
        // keep the same ForgedFamiliarId do not reach the cached entity.
        if (entity == null) {
            // Resolve the registered entity type
            EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(new ResourceLocation(entityTypeId));
            if (entityType == null) {
                return; // invalid entity type, don't render
            }
            
            // Create the entity instance
            entity = entityType.m_20615_(pLivingEntity.f_19853_);
            if (entity == null) {
                return; // couldn't create entity instance
            }
            
            // Load the NBT data into the entity
            entity.m_20258_(shoulderTag);
            
            // Disable AI for the display entity
            if (entity instanceof Mob mob) {
                mob.m_21557_(true); // No AI
            }
            
            // Cache for reuse (isolated per player)
            cachedEntities.put(cacheKey, entity);
        }
        
        // The scale is read for every draw but used only in the preview branch further down.
        float scale = metadata.getScale();
        
        // Apply position transformations
        pMatrixStack.m_85836_();
        try {
            // Standard shoulder offset
            double baseX = pLeftShoulder ? 0.4 : -0.4;
            double baseY = pLivingEntity.m_6047_() ? -1.6 : -1.8;
            double baseZ = 0;
            
            // Custom offsets from NBT, falling back to the metadata
            float pickableOffsetX = shoulderTag.m_128441_("PreviewPickableOffsetX") ? 
                    shoulderTag.m_128457_("PreviewPickableOffsetX") : metadata.getPickableOffsetX();
            float pickableOffsetY = shoulderTag.m_128441_("PreviewPickableOffsetY") ? 
                    shoulderTag.m_128457_("PreviewPickableOffsetY") : metadata.getPickableOffsetY();
            float pickableOffsetZ = shoulderTag.m_128441_("PreviewPickableOffsetZ") ? 
                    shoulderTag.m_128457_("PreviewPickableOffsetZ") : metadata.getPickableOffsetZ();
            
            // Apply offsets to position
            double xOffset = baseX + (pLeftShoulder ? -pickableOffsetX : pickableOffsetX);
            double yOffset = baseY + pickableOffsetY;
            double zOffset = baseZ + pickableOffsetZ;
            
            // Move to the player's shoulder
            pMatrixStack.m_85837_(xOffset, yOffset, zOffset);
            
            // Apply body rotation + flip upright
            float headBodyDiff = pLivingEntity.m_6080_() - pLivingEntity.m_146908_();
            // Yaw is 180 plus the difference of the two player angles. For example, 30 and 10 give
            // 180 + 20 = 200 degrees.
            pMatrixStack.m_85845_(Vector3f.f_122225_.m_122240_(180.0F + headBodyDiff)); // yaw
            pMatrixStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F));                 // flip upright
            
            // Sync + freeze entity state so it doesn't animate
            entity.m_6034_(pLivingEntity.m_20185_(), pLivingEntity.m_20186_(), pLivingEntity.m_20189_());
            entity.f_19854_ = entity.m_20185_();
            entity.f_19855_ = entity.m_20186_();
            entity.f_19856_ = entity.m_20189_();
            entity.f_19797_ = pLivingEntity.f_19797_; // follow the player's tick count
            // Rotations and their previous values are all zeroed, so the pose comes only from the
            // matrix transforms above.
            entity.m_146922_(0.0F);
            entity.f_19859_ = 0.0F;
            entity.m_146926_(0.0F);
            entity.f_19860_ = 0.0F;
            
            if (entity instanceof LivingEntity le) {
                le.f_20883_ = 0.0F;
                le.f_20884_ = 0.0F;
                le.f_20885_ = 0.0F;
                le.f_20886_ = 0.0F;
            }
            entity.f_19787_ = 0.0F;
            entity.f_19867_ = 0.0F;
            
            // <<< APPLY DISPLAY SCALE ONLY IN PREVIEW >>>
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            boolean isForgedPreview = currentScreen instanceof ForgedFamiliarCreationScreen;
            // Outside the creation screen the familiar is drawn at unit scale, whatever the
            // metadata holds.
            if (isForgedPreview) {
                pMatrixStack.m_85841_(scale, scale, scale); // Apply familiar display scale
            }
            
            // Get the entity render dispatcher
            EntityRenderDispatcher renderManager = Minecraft.m_91087_().m_91290_();
            
            // Render
            renderManager.m_114384_(
                entity,
                0.0D, 0.0D, 0.0D,
                0.0F,
                pPartialTicks,
                pMatrixStack,
                pBuffer,
                pPackedLight
            );
        } finally {
            // The pop sits in finally to balance the push before the try, so a failing render
            // cannot leave the matrix shifted for later layers.
            pMatrixStack.m_85849_();
        }
    }
}
