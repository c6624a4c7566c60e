package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;
import net.eltario.familiarsreimaginedapi.screen.components.MultiLineEditBox;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;

public class ForgedFamiliarCreationScreen extends Screen {

	private List<EntityType<?>> allEntityTypes = new ArrayList<>();

	private ResourceLocation selectedForgedFamiliar = null;
	private boolean isEntityDropdownOpen = false;
	private int dropdownScrollOffset = 0;
	private String searchText = "";
	private boolean searchBarFocused = false;

	// Entity type selection
	private EntityType<?> selectedEntityType = null;
	private EntityType<?> hoveredDropdownEntity = null;
	private EntityType<?> lastAutoScaledEntity = null;

	// Description box
	private MultiLineEditBox descriptionBox;

	// Rarity selection
	private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;

	private final FamiliarsMenuRenderMethods familiarsMenuRenderMethods;

	// Sound selection
	private boolean isSoundDropdownOpen = false;
	private List<ForgedSoundLibrary.SoundEntry> dropdownSoundList = new ArrayList<>();
	private int soundDropdownScrollOffset = 0;
	private String soundSearchText = "";
	private boolean soundSearchBarFocused = false;
	private ForgedSoundLibrary.SoundEntry hoveredDropdownSound = null;

	// Attack goal selection
	private boolean isAttackGoalDropdownOpen = false;
	private int attackGoalDropdownScrollOffset = 0;
	private String attackGoalSearchText = "";
	private boolean attackGoalSearchBarFocused = false;

	// Rideable preview state
	private boolean isRideablePreviewOpen = false;

	private boolean isInventoryPreviewOpen = false;
	private float currentMenuScale = 1.0F;
	private int currentYOffset = 0;
	private String currentSelectedAttackGoal = "";
	private List<String> availableAttackGoals = new ArrayList<>();

	// Custom equipment selection
	private String currentCustomEquipmentSlot = "NONE";
	private Map<String, ItemStack> customEquipmentItems = new HashMap<>();
	private boolean isCustomEquipmentDropdownOpen = false;
	private List<Item> dropdownItemList = new ArrayList<>();
	private int customEquipmentDropdownScrollOffset = 0;
	private String customEquipmentSearchText = "";
	private boolean customEquipmentSearchBarFocused = false;

	private int currentInventorySlots = 9;

	// Pickable (shoulder) offsets used in the player preview
	private float currentPickableOffsetX = 0.0F;
	private float currentPickableOffsetY = 1.5F;
	private float currentPickableOffsetZ = 0.0F;
	private boolean showingPlayerPreview = false;

	private PreviewRiderEntity cachedPreviewRider = null;
	private float rideablePreviewZoom = 1.0F;
	private float rideablePreviewDragX = 0.0F;
	private float rideablePreviewDragY = 0.0F;

	@Override
	public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
		// Update description box cursor blinking
		if (descriptionBox != null) {
			descriptionBox.tick();
		}

		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		int windowCenterX = centerX - 202;
		int windowCenterY = centerY;
		int unlockWindowX = centerX + 202;

		// Render tiled background for whole screen
		ForgedFamiliarCreationRenderHelper.renderTiledBackground(poseStack, this.f_96543_, this.f_96544_);

		// Render entity preview window BEHIND (static background)
		ForgedFamiliarCreationRenderHelper.renderBackgroundWindow(poseStack, centerX, centerY);

		// Set up scissor test for entity preview clipping
		// Window is 256x256, centered at centerX, centerY
		int windowWidth = 256;
		int windowHeight = 256;
		int windowX = centerX - windowWidth / 2;
		int windowY = centerY - windowHeight / 2;

		// Inset the clipped area from the top and bottom
		int scissorInsetY = 34;
		int scissorWindowY = windowY + scissorInsetY;
		// Both insets come off the height, so 256 minus 2 times 34 leaves 188 visible rows for the
		// preview.
		int scissorWindowHeight = windowHeight - scissorInsetY * 2;

		// Adjust Y for OpenGL (origin at bottom left)
		// GUI coords -> screen coords (account for guiScale)
		double guiScale = this.f_96541_.m_91268_().m_85449_();
		int scissorX = (int)(windowX * guiScale);
		// The scissor rectangle is given in window pixels with the origin at the bottom left, so
		// the top edge of the clipped area is flipped against the framebuffer height. For a
		// 256-tall window at guiScale 2, the clip is 188 GUI pixels tall (256 minus 34 top and
		// bottom), or 376 pixels on screen.
		int scissorY = (int)(this.f_96541_.m_91268_().m_85442_() - (scissorWindowY + scissorWindowHeight) * guiScale);
		int scissorWidth = (int)(windowWidth * guiScale);
		int scissorHeight = (int)(scissorWindowHeight * guiScale);
		RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

		// Player preview mode: render actual player with shoulder entity
		if (showingPlayerPreview && selectedForgedFamiliar != null && f_96541_.f_91074_ != null) {
			Player player = f_96541_.f_91074_;
			ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);

			if (metadata != null) {
				// Build NBT from shoulder template
				CompoundTag shoulderTag = new CompoundTag();
				shoulderTag.m_128359_("id", metadata.getEntityTypeId().toString());
				shoulderTag.m_128359_("ForgedFamiliarId", selectedForgedFamiliar.toString());
				// Apply preview pickable offsets
				shoulderTag.m_128350_("PreviewPickableOffsetX", currentPickableOffsetX);
				shoulderTag.m_128350_("PreviewPickableOffsetY", currentPickableOffsetY);
				shoulderTag.m_128350_("PreviewPickableOffsetZ", currentPickableOffsetZ);

				// Apply all captured NBT from the template
				CompoundTag capturedNBT = metadata.getCapturedEntityNBT();
				if (!capturedNBT.m_128456_()) {
					// Captured template keys are copied after id and the offsets, so a captured
					// key with the same name replaces the earlier value.
					for (String key : capturedNBT.m_128431_()) {
						shoulderTag.m_128365_(key, capturedNBT.m_128423_(key));
					}
				}

				// Snapshot original left shoulder entity
				CompoundTag originalLeft = player.m_36331_().m_6426_();

				// The restore only runs if nothing throws before it; an exception from setting the
				// shoulder tag skips straight to the outer catch without restoring.
				try {
					// Set shoulder entity to preview familiar
					player.m_36362_(shoulderTag);

					// Render player model with shoulder entity - centered on GUI
					poseStack.m_85836_();
					// The inner catch keeps a failed model render from skipping the pop of the
					// pose stack and the shoulder restore below it.
					try {
						// Force a fixed facing direction
						player.m_146922_(180.0F);
						player.m_146926_(0.0F);
						player.f_19859_ = 180.0F;
						player.f_19860_ = 0.0F;

						// Also force body and head rotation
						player.f_20883_ = 180.0F;
						player.f_20884_ = 180.0F;
						player.f_20885_ = 180.0F;
						player.f_20886_ = 180.0F;

						int renderY = centerY + 55;
						int renderScale = 60;
						// Let InventoryScreen handle the mouse-following rotation
						InventoryScreen.m_98850_(
							centerX,
							renderY,
							renderScale,
							(float) (centerX - mouseX),
							(float) (centerY - mouseY),
							player
						);
					} catch (Exception e) {
						System.out.println("[ForgedFamiliarCreationScreen] Player render failed: " +
							e.getClass().getSimpleName() + " - " + e.getMessage());
					}
					poseStack.m_85849_();

					// Restore original shoulder entity
					player.m_36362_(originalLeft);

				} catch (Exception e) {
					System.out.println("[ForgedFamiliarCreationScreen] Shoulder accessor failed: " +
						e.getClass().getSimpleName() + " - " + e.getMessage());
				}
			}
		} else if (isRideablePreviewOpen && selectedForgedFamiliar != null && f_96541_.f_91074_ != null && f_96541_.f_91073_ != null) {
			// Create or reuse preview rider entity (always mirror current skin)
			if (cachedPreviewRider == null) {
				// One rider is built lazily and reused across frames; only its appearance and pose
				// are refreshed each frame.
				cachedPreviewRider = new PreviewRiderEntity(f_96541_.f_91073_);
			}
			// Update appearance from current player each frame so skin changes reflect
			cachedPreviewRider.copyAppearanceFrom(f_96541_.f_91074_);
			cachedPreviewRider.setForceSittingPose(true); // Enable sitting pose override

			Player player = cachedPreviewRider;
			ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);

			if (metadata != null) {
				poseStack.m_85836_();
				try {
					// Apply drag offset to center position
					int renderX = (int)(centerX + rideablePreviewDragX);
					int renderY = (int)(centerY + 35 + rideablePreviewDragY);

					// Create mount entity from metadata
					EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
					if (entityType != null && f_96541_.f_91073_ != null) {
						// A new vehicle is created, registered, ridden and discarded on every
						// frame the rideable preview is open.
						Entity rawEntity = entityType.m_20615_(f_96541_.f_91073_);
						if (rawEntity instanceof LivingEntity) {
							LivingEntity vehicle = (LivingEntity) rawEntity;

							// Position entity at origin for GUI rendering
							vehicle.m_6034_(0, 0, 0);

							// Tag the vehicle with the forged familiar id and scale
							vehicle.getPersistentData().m_128359_("ForgedFamiliarId", selectedForgedFamiliar.toString());
							vehicle.getPersistentData().m_128350_("ForgedFamiliarScale", metadata.getScale());

							// Register with DynamicForgedFamiliarRegistry so the familiar's data is applied
							// Use a fake owner UUID for preview
							UUID dummyOwner = UUID.randomUUID();
							DynamicForgedFamiliarRegistry.registerSummon(vehicle, dummyOwner, selectedForgedFamiliar);

							// Dimensions are refreshed after the familiar data is registered, so
							// the scale tag written above is taken into account.
							vehicle.m_6210_(); // Refresh dimensions

							// Make player ride the vehicle in the preview
							player.m_7998_(vehicle, true);
							vehicle.m_7332_(player);

							// Reset movement animation values
							player.f_19787_ = 0;
							player.f_19867_ = 0;
							player.f_20924_ = 0;
							player.f_20923_ = 0;
							player.f_20925_ = 0;

							// Render using proper GUI rendering method like other forged familiar renderers
							float forgedScale = metadata.getScale();
							// With forged scale 1.5 and zoom 2, the render scale is (int)(20 times
							// 1.5 times 2), which is 60.
							int renderScale = (int)(20.0f * forgedScale * rideablePreviewZoom); // Reduced scale for rideable preview

							renderEntityWithPassengers(poseStack, vehicle, renderX, renderY, renderScale, centerX - mouseX, centerY - mouseY, partialTick);
							// The passenger is detached and the registration removed before
							// discarding, so neither the rider nor the registry keeps a link to
							// the discarded vehicle.
							player.m_8127_(); // Remove player passenger

							// Unregister from DynamicForgedFamiliarRegistry
							DynamicForgedFamiliarRegistry.unregisterSummon(vehicle);

							vehicle.m_146870_(); // Remove the preview-created entity
						}
					}
				} catch (Exception e) {
					// Silently ignore errors during preview rendering
				}
				poseStack.m_85849_();
			}
		}
		else if (selectedForgedFamiliar != null) {
			// Render entity with any captured entity overrides applied
			ForgedFamiliarCreationRenderHelper.renderForgedFamiliarEntityWithOverrides(poseStack, selectedForgedFamiliar, centerX, centerY, (int)(currentMenuScale * 12), currentYOffset, mouseX, mouseY);
		} else if (hoveredDropdownEntity != null) {
			// Show preview when hovering over entities in dropdown
			ForgedFamiliarCreationRenderHelper.renderSelectedEntityType(poseStack, hoveredDropdownEntity, centerX, centerY, (int)(currentMenuScale * 12), currentYOffset, mouseX, mouseY);
		} else if (selectedEntityType != null) {
			// Render regular entity model for selected EntityType
			ForgedFamiliarCreationRenderHelper.renderSelectedEntityType(poseStack, selectedEntityType, centerX, centerY, (int)(currentMenuScale * 12), currentYOffset, mouseX, mouseY);
		}

		// Disable scissor test after entity preview
		RenderSystem.m_69471_();

		// Render scrollable list window IN FRONT
		ForgedFamiliarCreationRenderHelper.renderScrollableWindow(poseStack, windowCenterX, windowCenterY);

		// Render foreground buttons window on top of scrollable window
		ForgedFamiliarCreationRenderHelper.renderUnlockUIWindow(poseStack, unlockWindowX, centerY);

		// Render foreground window
		ForgedFamiliarCreationRenderHelper.renderForegroundWindow(poseStack, centerX, centerY);

		// Render "Forged Familiars" title in the window
		m_93208_(poseStack, this.f_96547_, "Forged Familiars", windowCenterX + 1, windowCenterY - 115, 0xFFD700);

		// Render description box with light border
		renderDescriptionBoxCustom(poseStack);

		// Determine which entity we're hovering over
		if (isEntityDropdownOpen) {
			// This first pass only finds the hovered entity so the auto-scaling below can use it
			// this frame; the list is filtered again for drawing later.
			List<EntityType<?>> filteredList = allEntityTypes;
			if (!searchText.isEmpty()) {
				String searchLower = searchText.toLowerCase();
				filteredList = allEntityTypes.stream()
					.filter(type -> {
						ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
						// The registry key is used without a null check, so every type in the list
						// must be registered.
						return id.toString().toLowerCase().contains(searchLower) ||
							ForgedFamiliarCreationRenderHelper.formatEntityName(id).toLowerCase().contains(searchLower);
					})
					.collect(Collectors.toList());
			}

			// Track hover for preview (same logic as renderEntityDropdown)
			int dropdownX = windowCenterX - 69;
			int dropdownY = windowCenterY - 100;
			int searchBarHeight = 20;
			int itemHeight = 20;
			int listStartY = dropdownY + searchBarHeight;
			int maxVisibleItems = 10;
			int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
			int visibleHeight = visibleItems * itemHeight;
			int scrollbarWidth = 6;

			hoveredDropdownEntity = null;
			// The scroll offset is in pixels; with offset 45 and 20-pixel rows, the first visible
			// row is data index 2, drawn 5 pixels above the list top.
			for (int i = 0; i < maxVisibleItems && (i * itemHeight + dropdownScrollOffset) < (filteredList.size() * itemHeight); i++) {
				int dataIndex = (i * itemHeight + dropdownScrollOffset) / itemHeight;
				if (dataIndex >= filteredList.size()) break;

				int itemY = listStartY + (i * itemHeight) - (dropdownScrollOffset % itemHeight);

				// The hover area is 139 pixels wide minus the 6-pixel scrollbar and a 4-pixel gap,
				// so hovering the scrollbar picks no entity.
				boolean isHovered = mouseX >= dropdownX && mouseX < dropdownX + 139 - scrollbarWidth - 4
					&& mouseY >= itemY && mouseY < itemY + itemHeight;

				if (isHovered) {
					hoveredDropdownEntity = filteredList.get(dataIndex);
					break;
				}
			}
		} else {
			hoveredDropdownEntity = null;
		}

		// Auto-adjust rendering for selected/hovered entity types
		if (selectedEntityType == null && selectedForgedFamiliar == null) {
			// Auto-scaling runs once per newly hovered entity and only while nothing is selected,
			// so a selection keeps its own scale and offset.
			if (hoveredDropdownEntity != null && hoveredDropdownEntity != lastAutoScaledEntity) {
				// Apply auto-scaling
				applyAutoScaleForEntity(hoveredDropdownEntity);
				lastAutoScaledEntity = hoveredDropdownEntity;
			} else if (hoveredDropdownEntity == null && lastAutoScaledEntity != null) {
				// Reset when not hovering anything
				currentMenuScale = 1.0f;
				currentYOffset = 0;
				lastAutoScaledEntity = null;
			}
		}

		// Render attribute info box
		renderAttributeInfoBox(poseStack, centerX, centerY);

		// Render widgets FIRST (buttons, search bars) so dropdowns render on top
		super.m_6305_(poseStack, mouseX, mouseY, partialTick);

		// Render entity dropdown overlay FIRST (so other dropdowns render on top)
		if (isEntityDropdownOpen) {
			// Filter entities based on search text
			List<EntityType<?>> filteredList = allEntityTypes;
			if (!searchText.isEmpty()) {
				String searchLower = searchText.toLowerCase();
				filteredList = allEntityTypes.stream()
					.filter(type -> {
						ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
						return id.toString().toLowerCase().contains(searchLower) ||
							ForgedFamiliarCreationRenderHelper.formatEntityName(id).toLowerCase().contains(searchLower);
					})
					.collect(Collectors.toList());
			}

			// The value from the drawn dropdown replaces the hover found above, so the
			// auto-scaling pass and the drawn list can briefly disagree.
			hoveredDropdownEntity = ForgedFamiliarCreationRenderHelper.renderEntityDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY, filteredList, dropdownScrollOffset, this.f_96547_, searchText, searchBarFocused);
		} else {
			hoveredDropdownEntity = null;
		}

		// Render sound dropdown overlay
		if (isSoundDropdownOpen) {
			// Filter sounds based on search text
			List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
			if (!soundSearchText.isEmpty()) {
				String searchLower = soundSearchText.toLowerCase();
				filteredList = dropdownSoundList.stream()
					.filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
					.collect(Collectors.toList());
			}

			hoveredDropdownSound = ForgedFamiliarCreationRenderHelper.renderSoundDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY, filteredList, soundDropdownScrollOffset, this.f_96547_, soundSearchText, soundSearchBarFocused, this);
		} else {
			hoveredDropdownSound = null;
		}

		// Render attack goal dropdown overlay (on top of sound dropdown)
		if (isAttackGoalDropdownOpen) {
			List<String> filteredList = availableAttackGoals;
			if (!attackGoalSearchText.isEmpty()) {
				String searchLower = attackGoalSearchText.toLowerCase();
				filteredList = availableAttackGoals.stream()
					.filter(goal -> goal.toLowerCase().contains(searchLower))
					.collect(Collectors.toList());
			}

			ForgedFamiliarCreationRenderHelper.renderAttackGoalDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY,
				filteredList, attackGoalDropdownScrollOffset, this.f_96547_, attackGoalSearchText, attackGoalSearchBarFocused, currentSelectedAttackGoal);
		}

		// Render custom equipment dropdown overlay
		if (isCustomEquipmentDropdownOpen) {
			List<Item> filteredList = dropdownItemList;
			if (!customEquipmentSearchText.isEmpty()) {
				String searchLower = customEquipmentSearchText.toLowerCase();
				filteredList = dropdownItemList.stream()
					.filter(item -> {
						ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
						return itemId != null && itemId.toString().toLowerCase().contains(searchLower);
					})
					.collect(Collectors.toList());
			}

			ForgedFamiliarCreationRenderHelper.renderCustomEquipmentDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY,
				filteredList, customEquipmentDropdownScrollOffset, this.f_96547_, customEquipmentSearchText, customEquipmentSearchBarFocused,
				customEquipmentItems.get(currentCustomEquipmentSlot), this.f_96541_);
		}

		// Render rarity border and stars around the background window
		ForgedFamiliarCreationRenderHelper.renderRarityBorder(poseStack, centerX, centerY - 4, 256, 256, selectedRarity);

		// Create temporary FamiliarData for star rendering - use selected rarity from dropdown
		FamiliarRegistryAPI.FamiliarData tempData = new FamiliarRegistryAPI.FamiliarData(
			null, "", selectedRarity, 1.0f, 0, "", Collections.emptyList(), ""
		);
		familiarsMenuRenderMethods.renderFamiliarStars(poseStack, centerX, centerY - 4, 256, 256, tempData);

		// Render dynamic inventory preview if open
		if (isInventoryPreviewOpen) {
			int imageWidth = 174;
			int imageHeight = 164;
			int guiLeft = (this.f_96543_ - imageWidth) / 2;
			int guiTop = (this.f_96544_ - imageHeight) / 2 - 30; // Move up by 30px

			// Render background
			ResourceLocation texture =
				new ResourceLocation("familiarsreimaginedapi", "textures/gui/dynamic_inventory_base.png");
			// Set shader and color explicitly
			RenderSystem.m_157427_(GameRenderer::m_172817_);
			RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.m_157456_(0, texture);
			this.m_93228_(poseStack, guiLeft, guiTop, 0, 0, imageWidth, imageHeight);

			// Render slots dynamically based on currentInventorySlots
			ResourceLocation slotTexture =
				new ResourceLocation("familiarsreimaginedapi", "textures/gui/dynamic_inventory_slot.png");
			// Set shader and color explicitly
			RenderSystem.m_157427_(GameRenderer::m_172817_);
			RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.m_157456_(0, slotTexture);

			// Calculate grid layout for slots with maximum columns based on total slot count
			int slotsPerRow = this.calculateInventoryMaxColumns(currentInventorySlots);
			int startX = guiLeft + (imageWidth - (slotsPerRow * 18)) / 2;

			// Calculate actual number of rows needed based on current slots
			int actualRows = (int)Math.ceil((double)currentInventorySlots / (double)slotsPerRow);

			int centerRowY = guiTop + 16 + 18; // Center row base position

			// Each extra row moves the grid up by half an 18-pixel slot, so 3 rows shift it up 18
			// pixels and the block stays vertically centred.
			int yOffset = -((actualRows - 1) * 9); // Shift up by half a slot per extra row

			// At most three rows are drawn, so slots past three full rows are never shown.
			for (int row = 0; row < 3; row++) {
				// The last row holds only the remaining slots; with 10 slots in 9 columns the
				// second row has 1 slot, centred by an offset of (9 - 1) times 18 / 2, which is 72
				// pixels.
				int rowSlotCount = Math.min(slotsPerRow, currentInventorySlots - row * slotsPerRow);
				if (rowSlotCount <= 0) break; // No more slots to render

				int rowXOffset = (slotsPerRow - rowSlotCount) * 18 / 2;

				for (int col = 0; col < rowSlotCount; col++) {
					int slotIndex = col + row * slotsPerRow;
					int slotX = startX + col * 18 + rowXOffset - 1; // Shift left by 1px
					int slotY = centerRowY + yOffset + row * 18;

					// Blit the full slot texture (18x18 pixels)
					m_93133_(poseStack, slotX, slotY, 0.0F, 0.0F, 18, 18, 18, 18);
				}
			}
		}

		// Render tooltips LAST so they appear on top of all other dropdowns
		renderTooltips(poseStack, mouseX, mouseY);

		// Render warning text with a forward Z-offset so it stays visible
		poseStack.m_85836_();
		// The warning is pushed forward 400 units on Z so it is drawn over entity models and
		// overlays rendered earlier.
		poseStack.m_85837_(0, 0, 400);

		String warningText = "Warning: Some entities may not render or function properly due to compatibility issues.";
		int textWidth = this.f_96547_.m_92895_(warningText);
		int textX = this.f_96543_ / 2 - textWidth / 2;
		int textY = centerY + 150;

		m_93236_(poseStack, this.f_96547_, warningText, textX, textY, 0xFF5555); // Red color

		poseStack.m_85849_();
	}


	private void renderDescriptionBoxCustom(PoseStack poseStack) {
		if (descriptionBox == null) return;

		// Get description box dimensions
		int boxHeight = 56 - 10;
		int x = descriptionBox.f_93620_;
		int y = descriptionBox.f_93621_;
		int width = descriptionBox.m_5711_();

		// Draw light grey border
		m_93172_(poseStack, x - 1, y - 1, x + width + 1, y + boxHeight + 1, 0xFFA0A0A0);

		// Draw black background
		m_93172_(poseStack, x, y, x + width, y + boxHeight, 0xFF000000);

	}
}
