package net.eltario.familiarsreimaginedapi.entity.client.render;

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
public class ForgedFamiliarShoulderLayer<T extends Player> extends
    RenderLayer<T, PlayerModel<T>> {
  // * Caching
  private final Map<String, Entity> cachedEntities = new HashMap<>();

  public ForgedFamiliarShoulderLayer(RenderLayerParent<T, PlayerModel<T>> pRenderer) {
    super(pRenderer);
  }
  // *

  // * Rendering
  @Override
  public void m_6494_(PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight,
                      T pLivingEntity, float pLimbSwing, float pLimbSwingAmount,
                      float pPartialTicks, float pAgeInTicks, float pNetHeadYaw,
                      float pHeadPitch) {
    // Always render left shoulder
    renderShoulderEntity(pMatrixStack, pBuffer, pPackedLight, pLivingEntity, pPartialTicks, true);

    // Always render right shoulder
    renderShoulderEntity(pMatrixStack, pBuffer, pPackedLight, pLivingEntity, pPartialTicks, false);
  }

  private void renderShoulderEntity(PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight,
                                    T pLivingEntity, float pPartialTicks, boolean pLeftShoulder) {
    // The left shoulder reads the first shoulder tag and the right shoulder the second; the two
    // sides never share a tag.
    CompoundTag shoulderTag = pLeftShoulder ? pLivingEntity.m_36331_() : pLivingEntity.m_36332_();
    // One cache slot per player and side, keyed by the player's UUID plus "_left" or "_right", so
    // both shoulders of many players stay independent.
    String cacheKey = pLivingEntity.m_142081_().toString() + "_" + (pLeftShoulder ? "left" : "right");

    // An empty tag, or one without a forged familiar id, means nothing to draw; any cached entity
    // for this slot is dropped and discarded.
    if (shoulderTag.m_128456_() || !shoulderTag.m_128441_("ForgedFamiliarId")) {
      // Remove from cache if no entity
      Entity cached = cachedEntities.remove(cacheKey);
      if (cached != null) {
        cached.m_146870_();
      }
      return;
    }

    String currentFamiliarId = shoulderTag.m_128461_("ForgedFamiliarId");

    // Check if we need to invalidate cache
    Entity cachedEntity = cachedEntities.get(cacheKey);
    if (cachedEntity != null) {
      // Check if familiar type changed
      CompoundTag cachedTag = new CompoundTag();
      // The cached entity is saved into a fresh tag only to read back its familiar id; if that
      // save omits the key, the read yields an empty string, never equal to a non-empty current
      // id, so the entity is rebuilt.
      cachedEntity.m_20240_(cachedTag);
      String cachedFamiliarId = cachedTag.m_128461_("ForgedFamiliarId");

      if (!currentFamiliarId.equals(cachedFamiliarId)) {
        // Familiar changed, remove old cached entity
        cachedEntities.remove(cacheKey);
        cachedEntity.m_146870_();
      }
    }

    // Without an entity type id no entity can be created, so the shoulder is skipped while any
    // cache entry is kept.
    String entityTypeId = shoulderTag.m_128461_("id");
    if (entityTypeId.isEmpty()) {
      return;
    }
    String familiarIdString = shoulderTag.m_128461_("ForgedFamiliarId");
    ResourceLocation familiarId = new ResourceLocation(familiarIdString);
    ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
    // An unregistered familiar id draws nothing, since scale and offsets come from its metadata.
    if (metadata == null) {
      return;
    }

    Entity entity = cachedEntities.get(cacheKey);
    if (entity == null) {
      EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(new ResourceLocation(entityTypeId));
      if (entityType == null) {
        return;
      }

      // The entity is created in the player's level and only lives in this cache, so it is never
      // ticked by the world.
      entity = entityType.m_20615_(pLivingEntity.f_19853_);
      if (entity == null) {
        return;
      }

      // Loading the whole shoulder tag carries the stored appearance and the forged familiar id
      // that the cache check above compares against.
      entity.m_20258_(shoulderTag);
      if (entity instanceof Mob) {
        ((Mob) entity).m_21557_(true);
      }

      // Later frames reuse this entity until the familiar id changes or the shoulder is emptied.
      cachedEntities.put(cacheKey, entity);
    }

    // Use metadata scale only
    float scale = metadata.getScale();

    // Every transform below is pushed here and popped in the finally block, so a render failure
    // cannot leave the player's pose stack unbalanced.
    pMatrixStack.m_85836_();
    try {
      // Position shoulder entity directly on player's shoulder
      double baseX = pLeftShoulder ? 0.4 : -0.4; // Shoulder width
      double baseY = pLivingEntity.m_6047_() ? -1.6 : -1.8; // Higher on shoulder
      double baseZ = 0.0;

      // Apply pickable position offsets from the tag if available (from preview) or from metadata
      float pickableOffsetX = shoulderTag.m_128441_("PreviewPickableOffsetX") ? shoulderTag.m_128457_("PreviewPickableOffsetX") : metadata.getPickableOffsetX();
      float pickableOffsetY = shoulderTag.m_128441_("PreviewPickableOffsetY") ? shoulderTag.m_128457_("PreviewPickableOffsetY") : metadata.getPickableOffsetY();
      float pickableOffsetZ = shoulderTag.m_128441_("PreviewPickableOffsetZ") ? shoulderTag.m_128457_("PreviewPickableOffsetZ") : metadata.getPickableOffsetZ();

      // The X offset is mirrored on the left shoulder so one offset value places the familiar
      // symmetrically on either side, e.g. offset 0.1 gives -0.5 on the right and 0.3 on the left.
      double xOffset = baseX + (pLeftShoulder ? -pickableOffsetX : pickableOffsetX);
      double yOffset = baseY + pickableOffsetY;
      double zOffset = baseZ + pickableOffsetZ;

      pMatrixStack.m_85837_(xOffset, yOffset, zOffset);

      // Rotate entity to face same direction as player
      float headBodyDiff = pLivingEntity.m_6080_() - pLivingEntity.m_146908_();
      // Adding the head-body yaw difference turns the familiar with the player's head rather than
      // only the body.
      pMatrixStack.m_85845_(Vector3f.f_122225_.m_122240_(180.0F + headBodyDiff));

      // Flip for shoulder rendering
      pMatrixStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F));

      // Update entity animations without physics
      entity.m_6034_(pLivingEntity.m_20185_(), pLivingEntity.m_20186_(), pLivingEntity.m_20189_());
      // Setting the old position equal to the new one stops the renderer interpolating between
      // stale positions.
      entity.f_19854_ = entity.m_20185_();
      entity.f_19855_ = entity.m_20186_();
      entity.f_19856_ = entity.m_20189_();

      // Update tick count for animations
      entity.f_19797_ = pLivingEntity.f_19797_;

      // Reset entity rotations so orientation comes from the pose stack only
      entity.m_146922_(0.0f);
      // Old rotation values are zeroed too, because partial-tick interpolation would otherwise
      // blend toward a leftover angle.
      entity.f_19859_ = 0.0f;
      entity.m_146926_(0.0f);
      entity.f_19860_ = 0.0f;

      // Force body and head rotations to match so entity doesn't rotate independently
      if (entity instanceof LivingEntity livingEntity) {
        livingEntity.f_20883_ = 0.0f; // body stays at 0 (facing forward)
        livingEntity.f_20884_ = 0.0f; // body$old stays at 0
        livingEntity.f_20885_ = 0.0f; // head stays at 0
        livingEntity.f_20886_ = 0.0f; // head$old stays at 0
      }

      // Reset movement distance values
      entity.f_19787_ = 0.0f;
      entity.f_19867_ = 0.0f;

      // Check if we're in forged preview mode and apply metadata scale
      Screen currentScreen = Minecraft.m_91087_().f_91080_;
      boolean isForgedPreview = currentScreen instanceof ForgedFamiliarCreationScreen;
      if (isForgedPreview) {
        // The metadata scale applies only while the creation screen is open; in the world the
        // familiar draws at its natural size.
        pMatrixStack.m_85841_(scale, scale, scale);
      }

      EntityRenderDispatcher renderManager = Minecraft.m_91087_().m_91290_();
      // Offsets and rotation are already in the pose stack, so the entity renders at the local
      // origin with zero yaw.
      renderManager.m_114384_(entity, 0, 0, 0, 0, pPartialTicks, pMatrixStack, pBuffer, pPackedLight);

    } finally {
      pMatrixStack.m_85849_();
    }
  }
}
