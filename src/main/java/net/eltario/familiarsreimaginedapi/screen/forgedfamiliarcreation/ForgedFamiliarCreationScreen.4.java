package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;

public class ForgedFamiliarCreationScreen extends Screen {

    private ResourceLocation selectedForgedFamiliar = null;

    private boolean isEntityDropdownOpen = false;
    private EntityType<?> selectedEntityType = null;
    private boolean isSoundDropdownOpen = false;
    private boolean isAttackGoalDropdownOpen = false;
    private boolean isPickablePreviewOpen = false;
    private Button pickableXButton;
    private Button pickableYButton;
    private Button pickableZButton;
    private boolean isRideablePreviewOpen = false;
    private Button rideableXButton;
    private Button rideableYButton;
    private Button rideableZButton;
    private float currentScale = 0.7f;
    private boolean currentUsePositionSync = true;

    private boolean isCustomEquipmentDropdownOpen = false;
    private boolean currentIsPickable = false;
    private float currentPickableOffsetX = 0.0f;
    private float currentPickableOffsetY = 1.5f;
    private float currentPickableOffsetZ = 0.0f;
    private float currentRideableOffsetX = 0.0f;
    private float currentRideableOffsetY = 0.0f;
    private float currentRideableOffsetZ = 0.0f;
    private boolean showingPlayerPreview = false;
    private boolean pickableManuallySet = false;

    private float rideablePreviewZoom = 1.0f;
    private float rideablePreviewDragX = 0.0f;
    private float rideablePreviewDragY = 0.0f;

    /**
     * Builds the pickable toggle and registers it on the screen. The button's own press action is
     * empty because all click handling lives in the overridden mouse handler.
     */
    private Button createPickableButton(int x, int y, int size) {
        Button button = new Button(
                x, y,
                size, size,
                new TextComponent("Pick"),
                btn -> { /* no-op; custom rendering and click handling below */ }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean canBePickable = false;

                EntityType<?> entityType = selectedEntityType;
                // Falls back to the entity type stored with the selected forged familiar when no
                // type was picked on this screen. If neither is known, the button stays
                // unpickable.
                if (entityType == null && selectedForgedFamiliar != null) {
                    ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                    if (meta != null) {
                        entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                    }
                }
                if (entityType != null) {
                    float entityHeight = entityType.m_20680_().f_20378_;
                    // Carrying is allowed only when the scaled model height is at most half a
                    // block. For example, a 0.6-tall entity at the default scale 0.7 gives 0.42
                    // and qualifies, while at scale 1.0 it does not.
                    canBePickable = (entityHeight * currentScale) <= 0.5F;
                }

                // Hover highlighting is suppressed while any dropdown or the preview panel is
                // open, so the button does not look clickable under an overlay.
                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen && !isPickablePreviewOpen;
                String texturePath;

                // Position sync overrides everything: while it is on, or the entity is too tall to
                // carry, the button always shows the off texture, whatever currentIsPickable
                // holds.
                if (currentUsePositionSync || !canBePickable) {
                    texturePath = "xp_button_off.png";
                } else {
                    if (currentIsPickable) {
                        texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                        texturePath = isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                    }
                }
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, size, size, size, size);
                // The "P" label is drawn only when position sync is off, since the button does
                // nothing useful while sync is on.
                if (!currentUsePositionSync) {
                    int textWidth = f_96547_.m_92895_("P");
                    // The label is centred horizontally from the measured width. Vertically it
                    // assumes an 8-pixel-tall font: (size - 8) / 2.
                    f_96547_.m_92883_(poseStack, "P", f_93620_ + (size - textWidth) / 2, f_93621_ + (size - 8) / 2, 0xFFFFFF);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Clicks are ignored while any dropdown is open. The pickable preview panel is not
                // part of this check, so a right-click can close the panel it opened.
                if (this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen) {
                    boolean canBePickable = false;

                    EntityType<?> entityType = selectedEntityType;
                    if (entityType == null && selectedForgedFamiliar != null) {
                        ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                        if (meta != null) {
                            entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                        }
                    }
                    if (entityType != null) {
                        float entityHeight = entityType.m_20680_().f_20378_;
                        canBePickable = (entityHeight * currentScale) <= 0.5F;
                    }
                    // Returning false lets the click fall through to other widgets, so a too-tall
                    // entity never toggles the flag or plays a sound.
                    if (!canBePickable) return false;

                    if (button == 0) {
                        currentIsPickable = !currentIsPickable;
                        // Marks the choice as made by the user, so later automatic pickable
                        // updates can tell it apart from a default.
                        pickableManuallySet = true;
                        SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                        soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                        return true;
                    } else if (button == 1) {
                        // Right-click opens the offset panel only when pickable is already on.
                        // Otherwise the click is not consumed.
                        if (currentIsPickable) {
                            openPickablePreviewPanel();
                            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        // Registering here makes the screen render the button and route input to it, so callers
        // must not add it a second time.
        this.m_142416_(button);
        return button;
    }

    /**
     * Toggles the pickable offset panel. The flag is flipped first, so a second call reaches the
     * close path, which also resets the flag and removes the buttons.
     */
    private void openPickablePreviewPanel() {
        isPickablePreviewOpen = !isPickablePreviewOpen;
        if (!isPickablePreviewOpen) {
            closePickablePreviewPanel();
            return;
        }
        int centralX = f_96543_ / 2;
        // The panel row sits 70 pixels below the screen centre. The X, Y and Z buttons are spaced
        // 20 apart around centralX, so with buttonSize 20 they touch edge to edge.
        int centralY = f_96544_ / 2 + 70;
        int buttonSize = 20;
        int spacing = 20;
        // Each click nudges an offset by 0.05. Left-click adds and right-click subtracts, with no
        // clamping, so offsets can grow without bound in either direction.
        float step = 0.05f;
        pickableXButton = new Button(centralX - spacing - buttonSize / 2, centralY, buttonSize, buttonSize, new TextComponent("X"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                int textWidth = f_96547_.m_92895_("X");
                f_96547_.m_92883_(poseStack, "X", f_93620_ + (f_93618_ - textWidth) / 2, f_93621_ + (f_93619_ - 8) / 2, 0xFF0000);
            }
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Requires the button to be active, visible and under the cursor, so clicks
                // elsewhere are not consumed.
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        currentPickableOffsetX += step;
                    } else if (button == 1) {
                        currentPickableOffsetX -= step;
                    }
                    // Plays the press sound by hand, because this override bypasses the default
                    // click handling that would normally play it.
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        pickableYButton = new Button(centralX - buttonSize / 2, centralY, buttonSize, buttonSize, new TextComponent("Y"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                int textWidth = f_96547_.m_92895_("Y");
                f_96547_.m_92883_(poseStack, "Y", f_93620_ + (f_93618_ - textWidth) / 2, f_93621_ + (f_93619_ - 8) / 2, 0x5555FF);
            }
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        currentPickableOffsetY += step;
                    } else if (button == 1) {
                        currentPickableOffsetY -= step;
                    }
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        pickableZButton = new Button(centralX + spacing - buttonSize / 2, centralY, buttonSize, buttonSize, new TextComponent("Z"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                int textWidth = f_96547_.m_92895_("Z");
                f_96547_.m_92883_(poseStack, "Z", f_93620_ + (f_93618_ - textWidth) / 2, f_93621_ + (f_93619_ - 8) / 2, 0x00FF00);
            }
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        currentPickableOffsetZ += step;
                    } else if (button == 1) {
                        currentPickableOffsetZ -= step;
                    }
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        // Every open adds three new buttons. This relies on the close path having removed the
        // previous ones, or duplicates would stack on the screen.
        this.m_142416_(pickableXButton);
        this.m_142416_(pickableYButton);
        this.m_142416_(pickableZButton);
        // Shows the player preview while the pickable offsets are being edited. The close path
        // clears it again.
        showingPlayerPreview = true;
    }

    /**
     * Removing the buttons and nulling the fields keeps the next open from finding stale widgets.
     * The null checks make repeated closes harmless.
     */
    private void closePickablePreviewPanel() {
        if (pickableXButton != null) {
            this.m_169411_(pickableXButton);
            pickableXButton = null;
        }
        if (pickableYButton != null) {
            this.m_169411_(pickableYButton);
            pickableYButton = null;
        }
        if (pickableZButton != null) {
            this.m_169411_(pickableZButton);
            pickableZButton = null;
        }
        isPickablePreviewOpen = false;
        showingPlayerPreview = false;
    }

    /**
     * Unlike the pickable panel, the flag is set only after the already-open check, so closing
     * always goes through closeRideablePreviewPanel.
     */
    private void openRideablePreviewPanel() {
        // Toggle behavior: If already open, close it
        if (isRideablePreviewOpen) {
            closeRideablePreviewPanel();
            return;
        }

        isRideablePreviewOpen = true;

        // Calculate positions for the control buttons
        int centralX = f_96543_ / 2;
        // Uses the same row position and spacing as the pickable panel. Having both panels open at
        // once would place their buttons on top of each other.
        int centralY = f_96544_ / 2 + 70;
        int buttonSize = 20;
        int spacing = 20;
        float step = 0.05f;

        // X Offset Button
        rideableXButton = new Button(centralX - spacing - buttonSize / 2, centralY, buttonSize, buttonSize,
                new TextComponent("X"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Use the standard texture
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);

                // Draw text on top of button with no scaling
                poseStack.m_85836_();
                // Pushing the text forward in z keeps the label drawn over the button texture. The
                // matching pop below restores the pose, so later widgets are not shifted.
                poseStack.m_85837_(0, 0, 200); // Higher Z-index for text

                int textWidth = f_96547_.m_92895_("X");
                f_96547_.m_92883_(poseStack, "X", f_93620_ + (f_93618_ - textWidth) / 2,
                        f_93621_ + (f_93619_ - 8) / 2, 0xFF0000);

                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Holding Shift switches the step from 0.05 to a whole block (1.0), so coarse and
                // fine adjustment share one button.
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Shift held uses a larger step
                    float adjustStep = Screen.m_96638_() ? 1.0f : step;

                    if (button == 0) {
                        currentRideableOffsetX += adjustStep;
                    } else if (button == 1) {
                        currentRideableOffsetX -= adjustStep;
                    }

                    // Update the preview with new values
                    updatePreviewMetadata();

                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };

        // Y Offset Button
        rideableYButton = new Button(centralX - buttonSize / 2, centralY, buttonSize, buttonSize,
                new TextComponent("Y"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);

                // Draw text on top of button with no scaling
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200); // Higher Z-index for text

                int textWidth = f_96547_.m_92895_("Y");
                f_96547_.m_92883_(poseStack, "Y", f_93620_ + (f_93618_ - textWidth) / 2,
                        f_93621_ + (f_93619_ - 8) / 2, 0x5555FF);

                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // oldValue is captured but never read afterwards.
                    float oldValue = currentRideableOffsetY;

                    // Shift held uses a larger step
                    float adjustStep = Screen.m_96638_() ? 1.0f : step;

                    if (button == 0) {
                        currentRideableOffsetY += adjustStep;
                    } else if (button == 1) {
                        currentRideableOffsetY -= adjustStep;
                    }

                    // Update the preview with new values
                    updatePreviewMetadata();

                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };

        // Z Offset Button
        rideableZButton = new Button(centralX + spacing - buttonSize / 2, centralY, buttonSize, buttonSize,
                new TextComponent("Z"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);

                // Draw text on top of button with no scaling
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200); // Higher Z-index for text

                int textWidth = f_96547_.m_92895_("Z");
                f_96547_.m_92883_(poseStack, "Z", f_93620_ + (f_93618_ - textWidth) / 2,
                        f_93621_ + (f_93619_ - 8) / 2, 0x00FF00);

                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Shift held uses a larger step
                    float adjustStep = Screen.m_96638_() ? 1.0f : step;

                    if (button == 0) {
                        currentRideableOffsetZ += adjustStep;
                    } else if (button == 1) {
                        currentRideableOffsetZ -= adjustStep;
                    }

                    // Update the preview with new values
                    updatePreviewMetadata();

                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };

        // Add all buttons to the screen
        this.m_142416_(rideableXButton);
        this.m_142416_(rideableYButton);
        this.m_142416_(rideableZButton);
    }

    /**
     * Closing also resets zoom and drag, so the next time the panel opens the preview starts from
     * its default view. The offsets themselves are kept.
     */
    private void closeRideablePreviewPanel() {
        // Remove all rideable preview control buttons
        if (rideableXButton != null) {
            this.m_169411_(rideableXButton);
            rideableXButton = null;
        }

        if (rideableYButton != null) {
            this.m_169411_(rideableYButton);
            rideableYButton = null;
        }

        if (rideableZButton != null) {
            this.m_169411_(rideableZButton);
            rideableZButton = null;
        }

        isRideablePreviewOpen = false;
        rideablePreviewZoom = 1.0f;
        rideablePreviewDragX = 0;
        rideablePreviewDragY = 0;
    }
}
