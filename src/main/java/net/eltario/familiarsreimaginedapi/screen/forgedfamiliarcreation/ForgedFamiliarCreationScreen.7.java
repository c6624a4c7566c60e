package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.MovementType;
import net.eltario.familiarsreimaginedapi.familiars.forged.client.ForgedFamiliarClientUtil;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.client.RequestFamiliarListPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.CreateForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.DeleteForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.UpdateForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SaveServerCustomizationsPacket;
import net.eltario.familiarsreimaginedapi.screen.components.MultiLineEditBox;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

public class ForgedFamiliarCreationScreen extends Screen {

    // UI Components
    private List<ResourceLocation> forgedFamiliarList = new ArrayList<>();
    private ForgedFamiliarScrollPanel forgedScrollPanel;
    private ResourceLocation selectedForgedFamiliar = null;
    private EntityType<?> selectedEntityType = null;
    private EntityType<?> lastAutoScaledEntity = null;

    // Dropdown state
    private boolean isEntityDropdownOpen = false;
    private boolean isSoundDropdownOpen = false;

    // Input fields
    private EditBox displayNameBox;
    private MultiLineEditBox descriptionBox;

    // Buttons
    private Button rarityButton;
    private Button deleteButton;
    private Button createButton;

    // Rarity and delete confirmation
    private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;
    private boolean showDeleteConfirmation = false;
    private long deleteConfirmationTime = 0L;

    // Settings state
    private float currentScale = 0.7F;
    private float currentMenuScale = 1.0F;
    private int currentButtonScale = 15;
    private int currentButtonYOffset = 0;
    private int currentYOffset = 0;
    private boolean currentUsePositionSync = true;
    private boolean currentShowNameTag = true;
    private ResourceLocation currentAmbientSoundId = null;

    // Attribute values
    private double currentHealth = -1.0;
    private double currentSpeed = -1.0;
    private double currentDamage = -1.0;
    private double currentAttackSpeed = -1.0;
    private double currentArmor = -1.0;
    private double currentKnockback = -1.0;
    private double currentFallDamage = -1.0;
    private double currentInvulnerable = -1.0;
    private double currentFireImmunity = -1.0;
    private double currentNoGravity = -1.0;
    private double currentCombat = -1.0;

    // Equipment settings
    private double currentUseDefaultEquipment = 0.0;
    private AggressionLevel currentAggressionLevel = AggressionLevel.PASSIVE;
    private String currentSelectedAttackGoal = "";
    private String currentCustomEquipmentSlot = "NONE";
    private Map<String, ItemStack> customEquipmentItems = new HashMap<>();

    // Movement settings
    private MovementType currentMovementType = MovementType.WALKING;

    // Inventory settings
    private boolean currentHasInventory = false;
    private int currentInventorySlots = 9;

    // Pickable settings
    private boolean currentIsPickable = false;
    private float currentPickableOffsetX = 0.0F;
    private float currentPickableOffsetY = 1.5F;
    private float currentPickableOffsetZ = 0.0F;

    // Rideable settings
    private boolean currentIsRideable = false;
    private float currentRideableOffsetX = 0.0F;
    private float currentRideableOffsetY = 0.0F;
    private float currentRideableOffsetZ = 0.0F;

    // Preservation state
    private String preservedDisplayName = "";
    private String preservedDescription = "";

    // Screen reference
    private final Screen parentScreen;

    // State tracking
    private boolean changesMade = false;

    // Button factory methods
    private void createBackButton(int centerX, int centerY) {
        int buttonSize = 16;
        int backButtonX = centerX - 286;
        int backButtonY = centerY - 122;

        Button backButton = new Button(backButtonX, backButtonY, buttonSize, buttonSize,
                new TextComponent("<<"), button -> {
            // The save request is sent only when something was created, updated or deleted in this
            // screen.
            if (changesMade) {
                ModNetworking.INSTANCE.sendToServer(new SaveServerCustomizationsPacket());
            }
            if (parentScreen != null) {
                // Returning to the server settings menu also requests a fresh familiar list so
                // that menu shows the current familiars.
                if (parentScreen instanceof FamiliarsServerSettingsMenu) {
                    ModNetworking.INSTANCE.sendToServer(new RequestFamiliarListPacket());
                }
                this.f_96541_.m_91152_(parentScreen);
            } else {
                // With no parent screen the screen simply closes.
                this.m_7379_();
            }
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Hover is suppressed while a dropdown is open, so a dropdown drawn over the
                // button does not trigger its highlight or tooltip.
                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
                ResourceLocation texture = isHovered
                        ? new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png")
                        : new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "<<",
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        0xFFFFFF);

                if (isHovered) {
                    poseStack.m_85836_();
                    // The tooltip is pushed 400 units forward so it is drawn above the other
                    // widgets and then the pose is restored.
                    poseStack.m_85837_(0, 0, 400);
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent("Back"), mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        this.m_142416_(backButton);
    }

    private void createDeleteButton(int centerX, int centerY) {
        int buttonSize = 16;
        int deleteButtonX = centerX + 81;
        int deleteButtonY = centerY - 114;

        deleteButton = new Button(deleteButtonX, deleteButtonY, buttonSize, buttonSize,
                new TextComponent("X"), button -> {
            // Without a selection the press only plays a low-pitched failure sound.
            if (selectedForgedFamiliar == null) {
                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12209_, 1.0F, 0.5F);
                return;
            }

            if (!showDeleteConfirmation) {
                showDeleteConfirmation = true;
                deleteConfirmationTime = System.currentTimeMillis();
                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12490_, 1.0F, 1.0F);
            } else if (System.currentTimeMillis() - deleteConfirmationTime <= 3000L) {
                // The local registry entry is removed before the server is told, so the refreshed
                // list below no longer shows the deleted familiar even before the server answers.
                ForgedFamiliarRegistry.removeForgedFamiliar(selectedForgedFamiliar);

                ModNetworking.INSTANCE.sendToServer(new DeleteForgedFamiliarPacket(selectedForgedFamiliar));

                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12018_, 1.0F, 0.8F);

                // The preview entity is dropped before the selection is cleared, while it can
                // still be found through the old selection.
                unregisterPreviewEntity();
                selectedForgedFamiliar = null;
                selectedEntityType = null;
                lastAutoScaledEntity = null;

                closePickablePreviewPanel();
                closeRideablePreviewPanel();

                displayNameBox.m_94144_("");
                descriptionBox.setValue("");
                preservedDisplayName = "";
                preservedDescription = "";

                showDeleteConfirmation = false;
                changesMade = true;

                // The list rebuild is deferred to the client thread queue rather than run inside
                // the click handler, because it removes and re-adds a widget of this screen.
                Minecraft.m_91087_().m_6937_(this::refreshForgedFamiliarList);
            }
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Active state is recomputed every frame from the selection, so the button greys
                // out and stops reacting whenever nothing is selected.
                this.f_93623_ = selectedForgedFamiliar != null;

                boolean isHovered = this.m_198029_() && this.f_93623_ && !isEntityDropdownOpen && !isSoundDropdownOpen;
                ResourceLocation texture;

                if (!this.f_93623_) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
                } else if (isHovered) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
                } else {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                }

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                int textColor = 0xFFFFFF;
                // The confirmation window is also enforced here: once 3000 ms pass, the flag is
                // cleared each frame, so the next press starts a fresh confirmation instead of
                // deleting.
                if (showDeleteConfirmation && System.currentTimeMillis() - deleteConfirmationTime <= 3000L) {
                    textColor = 0xFF0000;
                } else {
                    showDeleteConfirmation = false;
                }

                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "X",
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        textColor);
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        this.m_142416_(deleteButton);
    }

    private void createCreateButton(int centerX, int centerY) {
        int confirmX = centerX - 26;
        int confirmY = centerY + 98;

        // The label is fixed when the button is built, so it shows Save only if the button is
        // created while a familiar is selected.
        String buttonText = selectedForgedFamiliar != null ? "Save" : "Create";

        createButton = new Button(confirmX, confirmY, 52, 20,
                new TextComponent(buttonText), btn -> {
            createForgedFamiliar();
        });
        this.m_142416_(createButton);
    }

    /**
     * Create or update the forged familiar with current settings
     */
    private void createForgedFamiliar() {
        if (selectedEntityType == null && selectedForgedFamiliar == null) {
            this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12209_, 1.0F, 0.5F);
            return;
        }

        String displayName = displayNameBox.m_94155_().trim();
        // The placeholder text counts as empty, so a name left at its hint is rejected.
        if (displayName.isEmpty() || displayName.equals("Name...")) {
            this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12209_, 1.0F, 0.5F);
            return;
        }

        String description = descriptionBox.getValue();
        // The placeholder description is stored as an empty string.
        if (description.equals("Description...")) {
            description = "";
        }

        if (selectedForgedFamiliar != null) {
            updateExistingForgedFamiliar(displayName, description);
        } else {
            createNewForgedFamiliar(displayName, description);
        }
    }

    /**
     * Create a brand new forged familiar
     */
    private void createNewForgedFamiliar(String displayName, String description) {
        // Reached only with a selected entity type, since the caller returns early when both the
        // entity type and the selection are null.
        ResourceLocation entityTypeId = ForgeRegistries.ENTITIES.getKey(selectedEntityType);
        String entityName = entityTypeId.m_135815_();
        long timestamp = System.currentTimeMillis();
        // The id combines the entity path with the current millisecond time, so two familiars
        // forged from the same entity type get distinct ids; two creations in the same millisecond
        // would collide.
        ResourceLocation familiarId = new ResourceLocation("familiarsreimaginedapi", "forged_" + entityName + "_" + timestamp);

        ForgedFamiliarMetadata metadata = ForgedFamiliarClientUtil.captureFromEntityType(
            familiarId,
            selectedEntityType,
            displayName,
            selectedRarity,
            currentScale,
            currentMenuScale,
            currentButtonScale,
            currentButtonYOffset,
            currentYOffset,
            description,
            currentUsePositionSync,
            currentMovementType,
            currentUsePositionSync ? false : currentShowNameTag,
            currentHealth,
            currentSpeed,
            currentDamage,
            currentAttackSpeed,
            currentArmor,
            currentKnockback,
            currentFallDamage,
            currentInvulnerable,
            currentFireImmunity,
            currentNoGravity,
            currentCombat,
            currentAggressionLevel,
            currentUseDefaultEquipment >= 0.5,
            currentCustomEquipmentSlot.equals("NONE") ? new HashMap<>() : customEquipmentItems,
            currentIsPickable,
            currentPickableOffsetX,
            currentPickableOffsetY,
            currentPickableOffsetZ,
            currentIsRideable,
            currentRideableOffsetX,
            currentRideableOffsetY,
            currentRideableOffsetZ
        );

        // Add ambient sound if configured
        if (currentAmbientSoundId != null) {
            metadata = new ForgedFamiliarMetadata(
                metadata.getFamiliarId(),
                metadata.getEntityTypeId(),
                metadata.getDisplayName(),
                metadata.getRarity(),
                metadata.getSizeCategory(),
                metadata.getScale(),
                metadata.getMenuScale(),
                currentButtonScale,
                currentButtonYOffset,
                metadata.getYOffset(),
                metadata.getDescription(),
                metadata.getCapturedTexture(),
                metadata.getAdditionalSkins(),
                metadata.isGeckoLib(),
                metadata.getCapturedEntityNBT(),
                metadata.isUsingPositionSync(),
                metadata.getMovementType(),
                metadata.shouldShowNameTag(),
                currentAmbientSoundId,
                currentHealth,
                currentSpeed,
                currentDamage,
                currentAttackSpeed,
                currentArmor,
                currentKnockback,
                currentFallDamage,
                currentInvulnerable,
                currentFireImmunity,
                currentNoGravity,
                currentCombat,
                currentAggressionLevel,
                currentSelectedAttackGoal,
                currentUseDefaultEquipment >= 0.5,
                currentCustomEquipmentSlot.equals("NONE") ? new HashMap<>() : customEquipmentItems,
                currentIsPickable,
                currentPickableOffsetX,
                currentPickableOffsetY,
                currentPickableOffsetZ,
                currentIsRideable,
                currentRideableOffsetX,
                currentRideableOffsetY,
                currentRideableOffsetZ,
                currentHasInventory,
                currentInventorySlots
            );
        }

        // Register on client
        ForgedFamiliarRegistry.registerForgedFamiliar(metadata, null);

        // Send to server
        ModNetworking.INSTANCE.sendToServer(new CreateForgedFamiliarPacket(metadata));

        // Play success sound
        this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12275_, 1.0F, 1.2F);
        changesMade = true;

        // Reset UI for next creation
        selectedEntityType = null;
        lastAutoScaledEntity = null;
        displayNameBox.m_94144_("");
        descriptionBox.setValue("");
        preservedDisplayName = "";
        preservedDescription = "";
        currentScale = 0.7F;
        currentMenuScale = 1.0F;
        currentYOffset = 0;
        selectedRarity = FamiliarRarity.COMMON;
        currentUsePositionSync = true;
        currentAmbientSoundId = null;
        customEquipmentItems.clear();
        currentCustomEquipmentSlot = "NONE";
        // The rarity button label is set again because the rarity was reset to common just above.
        rarityButton.m_93666_(new TextComponent(getRarityLetter(selectedRarity)));

        // Clear preview entity and cached render entities
        unregisterPreviewEntity();
        // Cached render entities are cleared so the next preview is not drawn from the familiar
        // just created.
        ForgedFamiliarCreationRenderHelper.clearEntityCache();

        // Refresh the list
        Minecraft.m_91087_().m_6937_(() -> refreshForgedFamiliarList());
    }

    /**
     * Update an existing forged familiar
     */
    private void updateExistingForgedFamiliar(String displayName, String description) {
        // A selected id with no registry entry leaves the save silently ignored.
        ForgedFamiliarMetadata oldMetadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
        if (oldMetadata == null) return;

        ForgedFamiliarMetadata updatedMetadata = new ForgedFamiliarMetadata(
            selectedForgedFamiliar,
            oldMetadata.getEntityTypeId(),
            displayName,
            selectedRarity,
            oldMetadata.getSizeCategory(),
            currentScale,
            currentMenuScale,
            currentButtonScale,
            currentButtonYOffset,
            currentYOffset,
            description,
            oldMetadata.getCapturedTexture(),
            oldMetadata.getAdditionalSkins(),
            oldMetadata.isGeckoLib(),
            oldMetadata.getCapturedEntityNBT(),
            currentUsePositionSync,
            currentMovementType,
            currentUsePositionSync ? false : currentShowNameTag,
            currentAmbientSoundId != null ? currentAmbientSoundId : oldMetadata.getAmbientSoundId(),
            currentHealth,
            currentSpeed,
            currentDamage,
            currentAttackSpeed,
            currentArmor,
            currentKnockback,
            currentFallDamage,
            currentInvulnerable,
            currentFireImmunity,
            currentNoGravity,
            currentCombat,
            currentAggressionLevel,
            currentSelectedAttackGoal,
            currentUseDefaultEquipment >= 0.5,
            currentCustomEquipmentSlot.equals("NONE") ? new HashMap<>() : customEquipmentItems,
            currentIsPickable,
            currentPickableOffsetX,
            currentPickableOffsetY,
            currentPickableOffsetZ,
            currentIsRideable,
            currentRideableOffsetX,
            currentRideableOffsetY,
            currentRideableOffsetZ,
            currentHasInventory,
            currentInventorySlots
        );

        ModNetworking.INSTANCE.sendToServer(new UpdateForgedFamiliarPacket(updatedMetadata));

        this.f_96541_.f_91074_.m_5496_(SoundEvents.f_11871_, 1.0F, 1.0F);
        changesMade = true;

        // Update local registry
        ForgedFamiliarRegistry.registerForgedFamiliar(updatedMetadata, null);
    }

    /**
     * Update the local registry entry of the selected familiar with the current pickable offsets,
     * rideable and inventory values. Nothing is sent to the server.
     */
    private void updatePreviewMetadata() {
        if (selectedForgedFamiliar == null) {
            return;
        }

        ForgedFamiliarMetadata oldMetadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
        if (oldMetadata == null) return;

        // Preserve existing values, only update pickable offsets, rideable and inventory values
        ForgedFamiliarMetadata updatedMetadata = new ForgedFamiliarMetadata(
            selectedForgedFamiliar,
            oldMetadata.getEntityTypeId(),
            oldMetadata.getDisplayName(),
            oldMetadata.getRarity(),
            oldMetadata.getSizeCategory(),
            oldMetadata.getScale(),
            oldMetadata.getMenuScale(),
            oldMetadata.getButtonScale(),
            oldMetadata.getButtonYOffset(),
            oldMetadata.getYOffset(),
            oldMetadata.getDescription(),
            oldMetadata.getCapturedTexture(),
            oldMetadata.getAdditionalSkins(),
            oldMetadata.isGeckoLib(),
            oldMetadata.getCapturedEntityNBT(),
            oldMetadata.isUsingPositionSync(),
            oldMetadata.getMovementType(),
            oldMetadata.shouldShowNameTag(),
            oldMetadata.getAmbientSoundId(),
            oldMetadata.getHealth(),
            oldMetadata.getSpeed(),
            oldMetadata.getDamage(),
            oldMetadata.getAttackSpeed(),
            oldMetadata.getArmor(),
            oldMetadata.getKnockback(),
            oldMetadata.getFallDamage(),
            oldMetadata.getInvulnerable(),
            oldMetadata.getFireImmunity(),
            oldMetadata.getNoGravity(),
            oldMetadata.getCombat(),
            oldMetadata.getAggressionLevel(),
            oldMetadata.getSelectedAttackGoal(),
            oldMetadata.shouldUseDefaultEquipment(),
            oldMetadata.getCustomEquipment(),
            oldMetadata.isPickable(),
            currentPickableOffsetX,
            currentPickableOffsetY,
            currentPickableOffsetZ,
            currentIsRideable,
            currentRideableOffsetX,
            currentRideableOffsetY,
            currentRideableOffsetZ,
            currentHasInventory,
            currentInventorySlots
        );

        // Update local registry only
        ForgedFamiliarRegistry.registerForgedFamiliar(updatedMetadata, null);
    }

    /**
     * Public method to allow other classes to refresh the forged familiar list
     */
    public void refreshForgedFamiliarListExternal() {
        refreshForgedFamiliarList();
    }

    /**
     * Refresh the list of forged familiars
     */
    private void refreshForgedFamiliarList() {
        // The list is rebuilt from scratch on each call, so entries removed from the registry
        // disappear.
        forgedFamiliarList.clear();

        // Only valid forged familiars from ForgedFamiliarRegistry
        Map<ResourceLocation, ForgedFamiliarMetadata> forgedFamiliars = ForgedFamiliarRegistry.getValidFamiliars();
        forgedFamiliarList.addAll(forgedFamiliars.keySet());

        // Sorting by the full id string keeps the order stable between refreshes instead of
        // following map order.
        forgedFamiliarList.sort(Comparator.comparing(ResourceLocation::toString));

        // The old panel is removed before a new one is added, otherwise each refresh would stack
        // another panel on the screen.
        if (forgedScrollPanel != null) {
            this.m_169411_(forgedScrollPanel);
        }

        // Recreate the scroll panel
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        // The panel sits in the left window, centred 202 px left of the screen centre; with the
        // 138 by 200 size its top-left is 67 px left of and 90 px above that window centre.
        int windowCenterX = centerX - 202;
        int windowCenterY = centerY;
        forgedScrollPanel = new ForgedFamiliarScrollPanel(
                138,
                200,
                windowCenterX - 69 + 2,
                windowCenterY - 100 + 10,
                forgedFamiliarList
        );
        this.m_142416_(forgedScrollPanel);
    }
}
