package net.eltario.familiarsreimaginedapi.entity.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LerpingModel;
import net.minecraft.world.entity.LivingEntity;
import net.eltario.familiarsreimaginedapi.entity.custom.SimpleFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarAdminMode;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * * Simple familiar renderer that renders the wrapped entity in place of the shell entity
 *
 * <p><b>This is a client-only class.</b></p>
 */
public class SimpleFamiliarRenderer extends EntityRenderer<SimpleFamiliarEntity> {

    // * Rotation Animation Constants
    /**
     * * Full rotation duration in milliseconds
     * * 4000ms = 4 seconds per 360-degree rotation
     *   - Adjust this value to control turntable speed
     */
    private static final long ROTATION_PERIOD_MS = 4000;

    // * Locked Entity Constants
    /**
     * * Texture overlay for locked/undiscovered familiars
     *
     * <p>Applied when the player hasn't unlocked the familiar yet.</p>
     */
    private static final ResourceLocation LOCKED_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/entity/familiars/familiar_locked.png");
    
    public SimpleFamiliarRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius used when the shell itself is rendered, which happens in the fallback
        // paths.
        this.f_114477_ = 0.3f; // * Shadow radius for simple entity
    }
    
    /**
     * Calculate continuous turntable rotation based on system time.
     *
     * @return Current rotation angle in degrees (0-360, repeating smoothly every 4s)
     */
    private float calculateTurntableRotation() {
        // *  Get current time using system milliseconds for smooth continuous rotation
        // *  Independent of game tick rate to ensure consistent speed
        long currentTime = System.currentTimeMillis();

        // *  Calculate position in rotation cycle
        long timeInCycle = currentTime % ROTATION_PERIOD_MS;

        // *  Convert to rotation progress (0.0 to 1.0)
        double progress = (double) timeInCycle / ROTATION_PERIOD_MS;

        // *  Convert progress to degrees (0-360)
        return (float) (progress * 360.0);
    }
    
    /**
     * Sync inventory mode rotations from shell to wrapped entity.
     * Allows drag input to control wrapped entity orientation.
     *
     * @param wrapper The SimpleFamiliarEntity containing drag rotations
     * @param wrapped The wrapped living entity to sync rotations to
     */
    private void syncInventoryRotations(SimpleFamiliarEntity wrapper, LivingEntity wrapped) {
        // Both the current and old values are copied, so partial-tick interpolation on the wrapped
        // entity matches the shell exactly.
        wrapped.f_20883_ = wrapper.f_20883_;
        wrapped.f_20884_ = wrapper.f_20884_;
        wrapped.m_146922_(wrapper.m_146908_());
        wrapped.f_19859_ = wrapper.f_19859_;
        wrapped.m_146926_(wrapper.m_146909_());
        wrapped.f_19860_ = wrapper.f_19860_;
        wrapped.f_20885_ = wrapper.f_20885_;
        wrapped.f_20886_ = wrapper.f_20886_;
    }

    @Override
    public void m_7392_(SimpleFamiliarEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // This method is called for the shell entity, but we render the wrapped entity instead

        // Check if wrapped familiar is locked
        UUID ownerUUID = entity.getFamOwnerUUID();
        // With an unknown owner or familiar id the lock check is skipped and the familiar renders
        // unlocked here, unlike the texture lookup below, which locks when the owner is unknown.
        ResourceLocation familiarId = entity.getFamiliarId();
        boolean isLocked = false;

        // Locked only if owner and familiar are known and the familiar is not unlocked
        // Admin mode bypasses lock for creative preview
        if (ownerUUID != null && familiarId != null && !FamiliarAdminMode.isAdminMode()
                && !FamiliarUnlockManager.getInstance().isFamiliarUnlocked(ownerUUID, familiarId)) {
            isLocked = true;
        }

        LivingEntity wrappedEntity = entity.getRenderReference();
        if (wrappedEntity == null) {
            // No wrapped entity means the shell renders itself with its own texture lookup.
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        try {
            // ! Get renderer for wrapped entity
            EntityRenderer<? super LivingEntity> wrappedRenderer =
                Minecraft.m_91087_().m_91290_().m_114382_(wrappedEntity);

            // If locked, render with the locked texture
            if (isLocked && wrappedRenderer != null) {
                // The locked path repeats the whole setup, so changes to positioning, rotation or
                // scale below must be mirrored in renderWithLockedTexture.
                renderWithLockedTexture(wrappedRenderer, wrappedEntity, entity, entityYaw, partialTicks,
                        poseStack, buffer, packedLight);
                return;
            }

            if (wrappedRenderer == null) {
                FamiliarsModLogger.logWarning("[SimpleFamiliarRenderer] No renderer found for wrapped entity: " +
                    wrappedEntity.m_6095_().getRegistryName());
                super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
                return;
            }

            // * Sync shell entity state to wrapped entity
            wrappedEntity.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            // Zeroing motion keeps the wrapped entity from drifting or facing along a velocity
            // between frames.
            wrappedEntity.m_20334_(0, 0, 0);

            // * Copy interpolation data for smooth rendering
            wrappedEntity.f_19854_ = entity.m_20185_();
            wrappedEntity.f_19855_ = entity.m_20186_();
            wrappedEntity.f_19856_ = entity.m_20189_();

            // Clear entity lerping model state
            if (wrappedEntity instanceof LerpingModel) {
                ((LerpingModel) wrappedEntity).m_142115_().clear();
            }

            // * Familiar always renders upright
            boolean synced = true;

            // * Sync inventory mode rotations for drag input (always sync when in inventory mode)
            if (entity.isInInventoryMode()) {
                syncInventoryRotations(entity, wrappedEntity);
                // Mirror lower body to top body for inventory mode to match entity rendering
                wrappedEntity.f_20884_ = wrappedEntity.f_20883_;
                // Old values are set equal to current ones so dragging shows no interpolation lag
                // between frames.
                wrappedEntity.f_19859_ = wrappedEntity.m_146908_();
                wrappedEntity.f_19860_ = wrappedEntity.m_146909_();
                wrappedEntity.f_20886_ = wrappedEntity.f_20885_;
            }

            float renderScale = entity.getRenderScale();
            // The turntable rotation and scale are pushed here and always popped, even when the
            // wrapped renderer throws.
            poseStack.m_85836_();
            try {
                // * Apply turntable animation outside inventory mode
                if (!entity.isInInventoryMode() && synced) {
                    // Reset all rotation values to 0 for north-facing direction
                    // This ensures consistent orientation for turntable display
                    entity.m_146922_(0.0f);
                    // Shell rotations are zeroed as well, so state left from inventory-mode
                    // dragging cannot carry into turntable display.
                    entity.m_146926_(0.0f);
                    entity.f_19859_ = 0.0f;
                    entity.f_19860_ = 0.0f;
                    entity.f_20883_ = 0.0f; // Body lower rotation
                    entity.f_20884_ = 0.0f; // Body lower rotation old

                    // Reset player tracking variables that could play back rotation
                    entity.f_20885_ = 0.0f; // Head top rotation
                    entity.f_20886_ = 0.0f; // Head top rotation old

                    // Reset wrappedEntity rotation values to 0 for consistent north-facing orientation
                    wrappedEntity.m_146922_(0.0f);
                    wrappedEntity.m_146926_(0.0f);
                    wrappedEntity.f_19859_ = 0.0f;
                    wrappedEntity.f_19860_ = 0.0f;
                    wrappedEntity.f_20883_ = 0.0f; // Body lower rotation
                    wrappedEntity.f_20884_ = 0.0f; // Body lower rotation old

                    // Reset player tracking variables that could play back rotation
                    wrappedEntity.f_20885_ = 0.0f; // Head top rotation
                    wrappedEntity.f_20886_ = 0.0f; // Head top rotation old

                    // Apply continuous turntable rotation around Y-axis
                    // Rotates the entire entity model smoothly
                    float turntableRotation = calculateTurntableRotation();
                    // All facing in turntable mode comes from this time-based rotation, e.g. 1000
                    // ms into the 4000 ms cycle gives 90 degrees.
                    poseStack.m_85845_(Vector3f.f_122225_.m_122240_(turntableRotation));
                }

                // Scale is applied after the rotation, so the model shrinks or grows about the
                // entity's own origin.
                poseStack.m_85841_(renderScale, renderScale, renderScale);

                // In inventory mode, render in north-facing direction (yaw = 0)
                // In turntable mode, always use 0 to prevent velocity-based facing
                float renderYaw = entity.isInInventoryMode() ? 0.0f : (synced ? 0.0f : entityYaw);

                wrappedRenderer.m_7392_(wrappedEntity, renderYaw, partialTicks,
                    poseStack, buffer, packedLight);

            } finally {
                poseStack.m_85849_();
            }

        } catch (Exception e) {
            // Any failure falls back to drawing the shell so the entity never disappears entirely.
            FamiliarsModLogger.logError("[SimpleFamiliarRenderer] Error rendering wrapped entity", e);
            // * Fallback to shell rendering
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        }
    }

    /**
     * * Render wrapped entity with applied locked texture overlay
     *
     * <p>Replaces every requested render type with one using the locked texture.</p>
     *
     * @param renderer The wrapped entity's renderer
     * @param wrappedEntity The entity to render
     * @param entity The shell entity
     * @param entityYaw The entity yaw rotation
     * @param partialTicks Partial tick time
     * @param poseStack The pose stack
     * @param buffer The multi-buffer source
     * @param packedLight The packed light value
     */
    private void renderWithLockedTexture(EntityRenderer<? super LivingEntity> renderer,
                                         LivingEntity wrappedEntity,
                                         SimpleFamiliarEntity entity,
                                         float entityYaw,
                                         float partialTicks,
                                         PoseStack poseStack,
                                         MultiBufferSource buffer,
                                         int packedLight) {
        // Set up the entity state same as normal rendering
        boolean synced = true;

        wrappedEntity.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        wrappedEntity.m_20334_(0, 0, 0);
        wrappedEntity.f_19854_ = entity.m_20185_();
        wrappedEntity.f_19855_ = entity.m_20186_();
        wrappedEntity.f_19856_ = entity.m_20189_();

        // Clear entity lerping model state
        if (wrappedEntity instanceof LerpingModel) {
            ((LerpingModel) wrappedEntity).m_142115_().clear();
        }

        // * Sync inventory mode rotations for drag input (always sync when in inventory mode)
        if (entity.isInInventoryMode()) {
            syncInventoryRotations(entity, wrappedEntity);
            // Mirror lower body to top body for inventory mode to match entity rendering
            wrappedEntity.f_20884_ = wrappedEntity.f_20883_;
            wrappedEntity.f_19859_ = wrappedEntity.m_146908_();
            wrappedEntity.f_19860_ = wrappedEntity.m_146909_();
            wrappedEntity.f_20886_ = wrappedEntity.f_20885_;
        }

        float renderScale = entity.getRenderScale();
        poseStack.m_85836_();
        try {
            // * Apply turntable animation outside inventory mode
            if (!entity.isInInventoryMode() && synced) {
                // Reset all rotation values to 0 for north-facing direction
                // This ensures consistent orientation for turntable display
                entity.m_146922_(0.0f);
                entity.m_146926_(0.0f);
                entity.f_19859_ = 0.0f;
                entity.f_19860_ = 0.0f;
                entity.f_20883_ = 0.0f; // Body lower rotation
                entity.f_20884_ = 0.0f; // Body lower rotation old

                // Reset player tracking variables that could play back rotation
                entity.f_20885_ = 0.0f; // Head top rotation
                entity.f_20886_ = 0.0f; // Head top rotation old

                // Reset wrappedEntity rotation values to 0 for consistent north-facing orientation
                wrappedEntity.m_146922_(0.0f);
                wrappedEntity.m_146926_(0.0f);
                wrappedEntity.f_19859_ = 0.0f;
                wrappedEntity.f_19860_ = 0.0f;
                wrappedEntity.f_20883_ = 0.0f; // Body lower rotation
                wrappedEntity.f_20884_ = 0.0f; // Body lower rotation old

                // Reset player tracking variables that could play back rotation
                wrappedEntity.f_20885_ = 0.0f; // Head top rotation
                wrappedEntity.f_20886_ = 0.0f; // Head top rotation old

                // Apply continuous turntable rotation around Y-axis
                // Rotates the entire entity model smoothly
                float turntableRotation = calculateTurntableRotation();
                poseStack.m_85845_(Vector3f.f_122225_.m_122240_(turntableRotation));
            }
            poseStack.m_85841_(renderScale, renderScale, renderScale);

            // Create a buffer source that will apply the locked texture
            // Every requested render type is replaced by one built from the locked texture
            final MultiBufferSource lockedBufferSource = renderType -> {
                // The incoming render type is ignored; every layer, including overlays, is drawn
                // as an entity cutout with the locked texture.
                RenderType lockedRenderType = RenderType.m_110458_(LOCKED_TEXTURE);
                return buffer.m_6299_(lockedRenderType);
            };

            // Render with locked texture applied
            try {
                float renderYaw = entity.isInInventoryMode() ? 0.0f : (synced ? 0.0f : entityYaw);
                renderer.m_7392_(wrappedEntity, renderYaw, partialTicks,
                    poseStack, lockedBufferSource, packedLight);
            } catch (Exception e) {
                FamiliarsModLogger.logError("[SimpleFamiliarRenderer] Error rendering locked entity", e);
                // Fallback to normal rendering
                float renderYaw = entity.isInInventoryMode() ? 0.0f : (synced ? 0.0f : entityYaw);
                // If the locked draw fails, the same entity is drawn with its real textures, so in
                // that case a locked familiar is shown unlocked.
                renderer.m_7392_(wrappedEntity, renderYaw, partialTicks,
                    poseStack, buffer, packedLight);
            }

        } finally {
            poseStack.m_85849_();
        }
    }
    
    @Override
    public ResourceLocation m_5478_(SimpleFamiliarEntity entity) {
        UUID ownerUUID = entity.getFamOwnerUUID();
        ResourceLocation familiarId = entity.getFamiliarId();

        // * Return locked texture if no owner
        if (ownerUUID == null) {
            // Without an owner the unlock state cannot be checked, so the locked texture is used.
            return LOCKED_TEXTURE;
        }

        // * Get wrapped entity
        LivingEntity wrappedEntity = entity.getRenderReference();
        if (wrappedEntity == null) {
            return LOCKED_TEXTURE;
        }

        // * Get the wrapped entity's renderer
        EntityRenderer<? super LivingEntity> wrappedRenderer = null;
        try {
            wrappedRenderer = Minecraft.m_91087_().m_91290_().m_114382_(wrappedEntity);
        } catch (Exception e) {
            FamiliarsModLogger.logError("[SimpleFamiliarRenderer] Error getting renderer for wrapped entity", e);
            return LOCKED_TEXTURE;
        }

        if (wrappedRenderer == null) {
            return LOCKED_TEXTURE;
        }

        // * Admin bypass shows wrapped texture for preview
        if (FamiliarAdminMode.isAdminMode()) {
            try {
                // Admin mode shows the real texture whatever the unlock state.
                return wrappedRenderer.m_5478_(wrappedEntity);
            } catch (Exception e) {
                FamiliarsModLogger.logError("[SimpleFamiliarRenderer] Error getting texture for wrapped entity", e);
                return LOCKED_TEXTURE;
            }
        }

        // * Check unlock status via FamiliarUnlockManager
        if (familiarId != null) {
            boolean isUnlocked = FamiliarUnlockManager.getInstance().isFamiliarUnlocked(ownerUUID, familiarId);
            if (!isUnlocked) {
                return LOCKED_TEXTURE;
            }
        }

        // * Return wrapped entity's actual texture by using the renderer's texture method
        try {
            // Every failure in this method resolves to the locked texture rather than propagating.
            return wrappedRenderer.m_5478_(wrappedEntity);
        } catch (Exception e) {
            FamiliarsModLogger.logError("[SimpleFamiliarRenderer] Error getting texture for wrapped entity", e);
            return LOCKED_TEXTURE;
        }
    }
}
