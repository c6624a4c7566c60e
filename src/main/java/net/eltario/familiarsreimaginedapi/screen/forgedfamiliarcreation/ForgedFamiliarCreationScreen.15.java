package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.entity.custom.SimpleFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;

public class ForgedFamiliarCreationScreen extends Screen {
    private List<EntityType<?>> allEntityTypes = new ArrayList<>();
    private ForgedFamiliarScrollPanel forgedScrollPanel;
    private ResourceLocation selectedForgedFamiliar = null;
    private boolean isEntityDropdownOpen = false;
    private List<EntityType<?>> dropdownEntityList = new ArrayList<>();
    private int dropdownScrollOffset = 0;
    private boolean isSoundDropdownOpen = false;
    private boolean isAttackGoalDropdownOpen = false;

    private int currentButtonScale = 15;
    private int currentButtonYOffset = 0;
    private boolean currentUsePositionSync = true;
    private UUID registeredPreviewEntityUUID = null;

    public class ForgedFamiliarButton extends Button {
        private final ResourceLocation familiarId;
        private final boolean isAddButton;
        private LivingEntity cachedEntity = null;

        public ForgedFamiliarButton(int x, int y, int width, int height, ResourceLocation familiarId, boolean isAddButton) {
            super(x, y, width, height, TextComponent.f_131282_, button -> {
                // The add button resets the creation state first, then toggles the entity
                // dropdown; opening it refills the list from all entity types and scrolls it back
                // to the top.
                if (isAddButton) {
                    prepareForNewFamiliarCreation();
                    isEntityDropdownOpen = !isEntityDropdownOpen;
                    if (isEntityDropdownOpen) {
                        // Reset position sync to default whenever the dropdown is opened
                        currentUsePositionSync = true;
                        dropdownEntityList.clear();
                        dropdownEntityList.addAll(allEntityTypes);
                        dropdownScrollOffset = 0;
                    }
                } else {
                    selectForgedFamiliar(familiarId);
                }
            });
            this.familiarId = familiarId;
            this.isAddButton = isAddButton;
        }

        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            // Hover highlight and tooltips are suppressed while any dropdown is open, because the
            // dropdown draws over these buttons.
            boolean shouldHighlight = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen;

            if (isAddButton) {
                int bgColor = shouldHighlight ? 0xFF4A4A4A : 0xFF2B2B2B;
                m_93172_(poseStack, f_93620_, f_93621_, f_93620_ + f_93618_, f_93621_ + f_93619_, bgColor);
                m_93172_(poseStack, f_93620_, f_93621_, f_93620_ + f_93618_, f_93621_ + 1, 0xFF000000);
                m_93172_(poseStack, f_93620_, f_93621_ + f_93619_ - 1, f_93620_ + f_93618_, f_93621_ + f_93619_, 0xFF000000);
                m_93172_(poseStack, f_93620_, f_93621_, f_93620_ + 1, f_93621_ + f_93619_, 0xFF000000);
                m_93172_(poseStack, f_93620_ + f_93618_ - 1, f_93621_, f_93620_ + f_93618_, f_93621_ + f_93619_, 0xFF000000);
            }

            if (isAddButton) {
                // The "+" is centered vertically by assuming a font height of 8.
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "+", f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, 0x55FF55);
            } else if (familiarId != null) {
                ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
                FamiliarRarity rarity = FamiliarRarity.COMMON;
                if (metadata != null) {
                    // Missing metadata or a null rarity both fall back to COMMON, which picks the
                    // border texture.
                    rarity = metadata.getRarity() != null ? metadata.getRarity() : FamiliarRarity.COMMON;
                }
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

                ResourceLocation forgedIcon = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/forged_familiar_icon.png");
                RenderSystem.m_157456_(0, forgedIcon);
                RenderSystem.m_69478_();
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                RenderSystem.m_69461_();
                renderEntityIcon(poseStack);

                ResourceLocation borderOverlay = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/borders/" + rarity.name().toLowerCase() + "_border.png");
                // The border is drawn only when a texture for that rarity exists, so a rarity
                // without one shows just the base icon.
                if (Minecraft.m_91087_().m_91098_().m_7165_(borderOverlay)) {
                    RenderSystem.m_157456_(0, borderOverlay);
                    m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                }
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }

        private void renderEntityIcon(PoseStack poseStack) {
            ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
            if (metadata == null) return;

            // The entity is built once per button and kept; if building it throws, nothing is
            // cached and the next frame tries again.
            if (cachedEntity == null) {
                EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
                if (entityType != null) {
                    try {
                        Entity entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
                        if (entity instanceof LivingEntity) {
                            cachedEntity = (LivingEntity) entity;
                            if (cachedEntity instanceof Mob) {
                                Mob mob = (Mob) cachedEntity;
                                // finalizeSpawn is called with the client level cast to
                                // ServerLevelAccessor; any exception from this lands in the catch
                                // below and skips the icon for this frame.
                                mob.m_6518_((ServerLevelAccessor) mob.f_19853_, mob.f_19853_.m_6436_(mob.m_142538_()), MobSpawnType.COMMAND, null, null);
                            }
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }

            if (cachedEntity != null) {
                int centerX = f_93620_ + f_93618_ / 2;
                int baseYOffset = 5;

                FamiliarSizeCategory sizeCategory = metadata.getSizeCategory();
                int categoryYOffset = sizeCategory.getYOffsetAdjustment(ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW);
                int centerY = f_93621_ + f_93619_ / 2 + baseYOffset + categoryYOffset;

                // The selected familiar previews the scale and offset being edited, so its icon
                // follows the edit before anything is saved; the others use their stored metadata.
                boolean isSelected = familiarId.equals(selectedForgedFamiliar);
                int baseButtonScale = isSelected ? currentButtonScale : metadata.getButtonScale();
                int baseButtonYOffset = isSelected ? currentButtonYOffset : metadata.getButtonYOffset();

                float categoryScaleMultiplier = sizeCategory.getScaleMultiplier(ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW);
                // Truncates toward zero, e.g. scale 15 with a multiplier of 0.75 gives 11.
                int scaledButtonScale = (int) (baseButtonScale * categoryScaleMultiplier);
                int scaledButtonYOffset = baseButtonYOffset;

                int inset = 2;
                int buttonLeft = f_93620_ + inset;
                int buttonTop = f_93621_ + inset;
                int buttonRight = f_93620_ + f_93618_ - inset;
                int buttonBottom = f_93621_ + f_93619_ - inset;

                ForgedFamiliarScrollPanel panel = forgedScrollPanel;
                int panelLeft = panel != null ? panel.f_93620_ : buttonLeft;
                int panelTop = panel != null ? panel.f_93621_ : buttonTop;
                int panelRight = panel != null ? panel.f_93620_ + panel.m_5711_() : buttonRight;
                int panelBottom = panel != null ? panel.f_93621_ + panel.m_93694_() : buttonBottom;

                // The icon clip is the overlap of the button (inset by 2) and the scroll panel, so
                // an icon scrolled partly out of the panel is cut at the panel edge.
                int finalLeft = Math.max(buttonLeft, panelLeft);
                int finalTop = Math.max(buttonTop, panelTop);
                int finalRight = Math.min(buttonRight, panelRight);
                int finalBottom = Math.min(buttonBottom, panelBottom);

                double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
                int scissorX = (int) (finalLeft * guiScale);
                // GUI y counts down from the top while the scissor box counts up from the bottom
                // of the framebuffer, so the bottom edge is flipped against the scaled window
                // height. Example: window height 240, bottom 200, scale 2 gives y = (240 - 200) *
                // 2 = 80.
                int scissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - finalBottom) * guiScale);
                int scissorWidth = (int) ((finalRight - finalLeft) * guiScale);
                int scissorHeight = (int) ((finalBottom - finalTop) * guiScale);

                // A button scrolled fully outside the panel gives an empty or negative overlap;
                // then the scissor is left as it was and no entity is drawn.
                if (scissorWidth > 0 && scissorHeight > 0) {
                    RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

                    float entityHeight = cachedEntity.m_20206_();
                    // Moves the entity down by half its scaled height so its middle, not its feet,
                    // lands near the button center, e.g. height 2.0 at scale 11 gives 11 pixels.
                    int autoCenterYOffset = (int) (entityHeight * scaledButtonScale * 0.5f);

                    poseStack.m_85836_();
                    try {
                        if (cachedEntity instanceof LivingEntity) {
                            LivingEntity livingEntity = (LivingEntity) cachedEntity;
                            // Yaw 180 and every previous-tick rotation set to the same value turn
                            // the icon to face the viewer and stop it blending between angles.
                            livingEntity.m_146922_(180.0F);
                            livingEntity.m_146926_(0.0F);
                            livingEntity.f_19859_ = 180.0F;
                            livingEntity.f_19860_ = 0.0F;
                            livingEntity.f_20883_ = 180.0F;
                            livingEntity.f_20884_ = 180.0F;
                            livingEntity.f_20885_ = 180.0F;
                            livingEntity.f_20886_ = 180.0F;
                        }
                        // Failures while rendering the icon are swallowed so one bad entity type
                        // does not break drawing the whole screen.
                        InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + scaledButtonYOffset, scaledButtonScale, 45.0F, -10.0F, cachedEntity);
                    } catch (Exception e) {

                    }
                    poseStack.m_85849_();

                    // The scissor is set back to the whole panel after the icon so the buttons
                    // drawn later are still clipped to the panel rather than to this icon.
                    if (panel != null) {
                        double panelScale = Minecraft.m_91087_().m_91268_().m_85449_();
                        int panelScissorX = (int) (panel.f_93620_ * panelScale);
                        int panelScissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - (panel.f_93621_ + panel.m_93694_())) * panelScale);
                        int panelScissorWidth = (int) (panel.m_5711_() * panelScale);
                        int panelScissorHeight = (int) (panel.m_93694_() * panelScale);
                        RenderSystem.m_69488_(panelScissorX, panelScissorY, panelScissorWidth, panelScissorHeight);
                    }
                }
            }
        }

        public void m_7428_(PoseStack poseStack, int mouseX, int mouseY) {
            if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen) {
                return;
            }
            if (isAddButton) {
                Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent("Forge a Familiar"), mouseX, mouseY);
            } else if (familiarId != null) {
                Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent(familiarId.m_135815_()), mouseX, mouseY);
            }
        }

        @Override
        public void m_7435_(SoundManager soundManager) {
            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
        }
    }

    private void registerPreviewEntity() {
        // Any earlier registration is removed first, so at most one preview summon is registered
        // at a time.
        unregisterPreviewEntity();

        if (selectedForgedFamiliar == null || f_96541_.f_91074_ == null) {
            return;
        }

        SimpleFamiliarEntity previewEntity = ForgedFamiliarCreationRenderHelper.getCachedPreviewEntity();
        if (previewEntity == null) {
            return;
        }

        LivingEntity ref = previewEntity.getRenderReference();
        if (ref == null) {
            return;
        }

        // Register the preview's render reference as a summon of the local player
        DynamicForgedFamiliarRegistry.registerSummon(ref, f_96541_.f_91074_.m_142081_(), selectedForgedFamiliar);
        ref.m_6210_();
        // The UUID is kept so unregistering only touches the reference that was registered, even
        // if the cached preview entity was replaced in the meantime.
        registeredPreviewEntityUUID = ref.m_142081_();
    }

    /**
     * Does nothing if nothing was registered. The stored UUID is cleared even when the preview or
     * its reference is gone, so a stale registration is not retried.
     */
    private void unregisterPreviewEntity() {
        if (registeredPreviewEntityUUID != null) {
            SimpleFamiliarEntity previewEntity = ForgedFamiliarCreationRenderHelper.getCachedPreviewEntity();
            if (previewEntity != null) {
                LivingEntity ref = previewEntity.getRenderReference();
                if (ref != null && ref.m_142081_().equals(registeredPreviewEntityUUID)) {
                    DynamicForgedFamiliarRegistry.unregisterSummon(ref);
                    ref.m_6210_();
                }
            }
            registeredPreviewEntityUUID = null;
        }
    }

    @Override
    public void m_7379_() {
        // Unregistering comes before the parent close so the summon entry is gone before the
        // screen closes; menu settings are saved afterwards.
        unregisterPreviewEntity();

        super.m_7379_();
        ClientMenuSettings.getInstance().save();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        unregisterPreviewEntity();
        // Removed is also reached without going through onClose, so the preview is unregistered
        // here too before the entity cache is cleared.
        ForgedFamiliarCreationRenderHelper.clearEntityCache();
    }

    private void renderEntityWithPassengers(PoseStack poseStack, LivingEntity vehicle, int guiX, int guiY, int renderScale, float mouseXOffset, float mouseYOffset, float partialTick) {
        EntityRenderDispatcher dispatcher = f_96541_.m_91290_();
        MultiBufferSource.BufferSource buffer = f_96541_.m_91269_().m_110104_();

        // All rotation fields are saved here and restored after drawing, because the recursive
        // render overwrites them to face forward.
        float oldBodyRot = vehicle.f_20883_;
        float oldYRot = vehicle.m_146908_();
        float oldXRot = vehicle.m_146909_();
        float oldHeadRot = vehicle.f_20885_;
        float oldBodyRotO = vehicle.f_20884_;
        float oldYRotO = vehicle.f_19859_;
        float oldXRotO = vehicle.f_19860_;
        float oldHeadRotO = vehicle.f_20886_;

        poseStack.m_85836_();
        // Same transform as the inventory entity preview: pushed toward the viewer, z mirrored,
        // then scaled, so the model is drawn in front of the GUI.
        poseStack.m_85837_(guiX, guiY, 1050.0D);
        poseStack.m_85841_(1.0F, 1.0F, -1.0F);
        poseStack.m_85837_(0.0D, 0.0D, 1000.0D);
        poseStack.m_85841_(renderScale, renderScale, renderScale);

        // atan limits the tilt from mouse offset to under ±20 degrees × π/2, so far cursor
        // positions do not spin the model.
        Quaternion pitchRotation = Vector3f.f_122223_.m_122240_((float) Math.atan(mouseYOffset / 40.0F) * 20.0F);
        Quaternion yawRotation = Vector3f.f_122225_.m_122240_((float) Math.atan(mouseXOffset / 40.0F) * -20.0F);

        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F));
        poseStack.m_85845_(pitchRotation);
        poseStack.m_85845_(yawRotation);

        // Previous-tick rotations are set equal to the current ones so the partial tick cannot
        // blend in an old angle.
        vehicle.f_20884_ = vehicle.f_20883_;
        vehicle.f_19859_ = vehicle.m_146908_();
        vehicle.f_19860_ = vehicle.m_146909_();
        vehicle.f_20886_ = vehicle.f_20885_;

        int fullBright = 0xF000F0;
        renderEntityRecursive(poseStack, buffer, dispatcher, vehicle, 0, 0, 0, partialTick, fullBright);

        // The buffered vertices are flushed before rotations are restored, since the draw is not
        // finished until then.
        buffer.m_109911_();

        vehicle.f_20883_ = oldBodyRot;
        vehicle.m_146922_(oldYRot);
        vehicle.m_146926_(oldXRot);
        vehicle.f_20885_ = oldHeadRot;
        vehicle.f_20884_ = oldBodyRotO;
        vehicle.f_19859_ = oldYRotO;
        vehicle.f_19860_ = oldXRotO;
        vehicle.f_20886_ = oldHeadRotO;

        poseStack.m_85849_();
    }

    private void renderEntityRecursive(PoseStack poseStack, MultiBufferSource buffer, EntityRenderDispatcher dispatcher, Entity entity, double offsetX, double offsetY, double offsetZ, float partialTick, int packedLight) {
        if (entity instanceof LivingEntity) {
            LivingEntity le = (LivingEntity) entity;
            le.f_20883_ = 180.0F;
            le.m_146922_(180.0F);
            le.m_146926_(0.0F);
            le.f_20885_ = 180.0F;
            le.f_20884_ = le.f_20883_;
            le.f_19859_ = le.m_146908_();
            le.f_19860_ = le.m_146909_();
            le.f_20886_ = le.f_20885_;
        } else {
            entity.m_146922_(180.0F);
            entity.m_146926_(0.0F);
            entity.f_19859_ = entity.m_146908_();
            entity.f_19860_ = entity.m_146909_();
        }

        // The light passed in is ignored; every entity and passenger is drawn full-bright.
        packedLight = 0xF000F0;

        // Front-facing shader lights for the entity render
        Lighting.m_166384_();
        RenderSystem.m_157450_(new com.mojang.math.Vector3f(0.0f, 0.0f, 1.0f), new com.mojang.math.Vector3f(0.0f, 0.0f, 1.0f));

        dispatcher.m_114384_(entity, offsetX, offsetY, offsetZ, entity.m_146908_(), partialTick, poseStack, buffer, packedLight);

        // The lighting is set back to the standard GUI item lighting after each draw so later GUI
        // rendering is not lit by the entity setup.
        Lighting.m_84931_();

        // Passengers are placed by their world offset from the vehicle, added to the vehicle's
        // render offset, so nested riders stack correctly.
        for (Entity passenger : entity.m_20197_()) {
            double deltaX = passenger.m_20185_() - entity.m_20185_();
            double deltaY = passenger.m_20186_() - entity.m_20186_();
            double deltaZ = passenger.m_20189_() - entity.m_20189_();
            renderEntityRecursive(poseStack, buffer, dispatcher, passenger, offsetX + deltaX, offsetY + deltaY, offsetZ + deltaZ, partialTick, packedLight);
        }
    }
}
