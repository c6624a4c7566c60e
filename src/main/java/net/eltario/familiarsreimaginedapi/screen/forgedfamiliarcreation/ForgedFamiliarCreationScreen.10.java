package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;

public class ForgedFamiliarCreationScreen extends Screen {

	// UI Element References
	private ForgedFamiliarScrollPanel forgedScrollPanel;

	// State tracking
	private ResourceLocation selectedForgedFamiliar = null;
	private boolean isEntityDropdownOpen = false;
	private EntityType<?> selectedEntityType = null;
	private Button rarityButton;
	private Button createButton;
	private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;
	private Button scaleButton;

	private Button menuScaleButton;

	private Button buttonScaleButton;

	private Button buttonYOffsetButton;

	private Button yOffsetButton;

	private Button syncModeButton;

	private Button nameTagButton;

	private Button soundButton;

	private Button renderToggleButton; // Toggle between GeckoLib and FOLLOW runtime modes

	private Button gridSizeButton; // Grid size selector (panels per row)

	private Button healthButton;

	private Button speedButton;

	private Button damageButton;

	private Button attackSpeedButton;

	private Button armorButton;

	private Button knockbackButton;
	private Button fallDamageButton;
	private Button invulnerableButton;
	private Button fireImmunityButton;
	private Button noGravityButton;
	private Button combatButton;
	private Button equipmentButton;
	private Button customEquipmentButton;
	private Button pickableButton;
	private Button rideableButton;
	private Button aggressionButton;
	private Button attackGoalButton;
	private Button movementTypeButton;
	private Button inventoryButton;

	// Sound selection system state
	private boolean isSoundDropdownOpen = false;
	private ForgedSoundLibrary.SoundEntry hoveredDropdownSound = null;

	// Attack Goal dropdown state
	private boolean isAttackGoalDropdownOpen = false;

	// Pickable preview system state
	private boolean isPickablePreviewOpen = false;
	private Button pickableXButton, pickableYButton, pickableZButton;

	// Rideable preview system state
	private boolean isRideablePreviewOpen = false;
	private Button rideableXButton, rideableYButton, rideableZButton;

	// Inventory preview system state
	private boolean isInventoryPreviewOpen = false;
	private Button inventoryAddSlotButton, inventoryRemoveSlotButton;

	private float currentScale = 0.7f;

	// Menu scale tracking
	private float currentMenuScale = 1.0f;

	private int currentButtonScale = 15;

	private int currentButtonYOffset = 0;

	private int currentYOffset = 0;

	private boolean currentUsePositionSync = true;

	// Sound selection tracking
	private ResourceLocation currentAmbientSoundId = null;

	// Attribute values
	private double currentHealth = -1; // -1 means use default
	private double currentSpeed = -1;
	private double currentDamage = -1;
	private double currentAttackSpeed = -1;
	private double currentArmor = -1;
	private double currentKnockback = -1; // 0.0 = false, 1.0 = true
	private double currentFallDamage = -1; // 0.0 = false, 1.0 = true
	private double currentInvulnerable = -1; // 0.0 = false, 1.0 = true
	private double currentFireImmunity = -1; // 0.0 = false, 1.0 = true
	private double currentNoGravity = -1; // 0.0 = false, 1.0 = true
	private double currentCombat = -1; // -1 = default (enabled), 1.0 = true, 0.0 = false
	private double currentUseDefaultEquipment = 0; // 0.0 = false, 1.0 = true (defaults to OFF)
	private net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel currentAggressionLevel = net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel.PASSIVE;
	private String currentSelectedAttackGoal = ""; // Empty means forced melee
	private String currentCustomEquipmentSlot = "NONE"; // NONE, MAINHAND, HEAD, CHEST, LEGS, FEET
	private Map<String, ItemStack> customEquipmentItems = new HashMap<>(); // Slot -> ItemStack mapping
	private net.eltario.familiarsreimaginedapi.familiars.forged.MovementType currentMovementType = net.eltario.familiarsreimaginedapi.familiars.forged.MovementType.WALKING;
	private boolean currentHasInventory = false;
	private int currentInventorySlots = 9; // Default: 9 slots (0-27 range)
	private boolean currentIsPickable = false;
	private float currentPickableOffsetX = 0.0f; // Pickable X offset
	private float currentPickableOffsetY = 1.5f; // Pickable Y height offset
	private float currentPickableOffsetZ = 0.0f; // Pickable Z offset
	private boolean currentIsRideable = false;
	private float currentRideableOffsetX = 0.0f; // Rideable X offset
	private float currentRideableOffsetY = 0.0f; // Rideable Y height offset
	private float currentRideableOffsetZ = 0.0f; // Rideable Z offset
	private boolean showDeleteConfirmation = false;
	private long deleteConfirmationTime = 0;
	private Button deleteButton;

	/**
	 * Draws at most one tooltip per frame, chosen by a fixed priority: hovered sound-dropdown
	 * entry, then the open dropdowns (which suppress everything else), then the pickable, rideable
	 * and inventory previews, then the ordinary buttons in if/else order. An earlier branch wins
	 * when widgets overlap, so reordering the chain changes which tooltip appears.
	 */
	private void renderTooltips(PoseStack poseStack, int mouseX, int mouseY) {
		// Check if dropdown items are being hovered - if so, ONLY show dropdown
		// tooltips
		if (isSoundDropdownOpen && hoveredDropdownSound != null) {
			// Only the sound dropdown reports a hovered entry, so it is the one dropdown with its
			// own tooltip; its text is the full resource id of the hovered sound.
			m_96597_(poseStack, List.of(new TextComponent(hoveredDropdownSound.id.toString())), mouseX, mouseY);
			return; // Exit early - no other tooltips should render
		}

		// If any dropdown is currently open, don't allow other UI tooltips
		if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen) {
			// The entity and attack-goal dropdowns have no hover tooltip of their own, so while
			// any dropdown is open nothing is drawn; without this return the tooltips of buttons
			// under the list would show through.
			return; // Only show dropdown-specific tooltips, handled above
		}

		// Handle pickable preview tooltips first (they have priority)
		if (isPickablePreviewOpen) {
			// While a preview is open its X/Y/Z buttons take priority, and the trailing return
			// stops every other button from showing a tooltip. The axis colors are the same red,
			// blue and green used for the matching buttons further down.
			if (pickableXButton != null && pickableXButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("X: " + String.format("%.2f", currentPickableOffsetX))
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (pickableYButton != null && pickableYButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentPickableOffsetY))
						.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (pickableZButton != null && pickableZButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentPickableOffsetZ))
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			// If pickable preview is open, don't show other tooltips
			return;
		}

		// Handle rideable preview tooltips
		if (isRideablePreviewOpen) {
			if (rideableXButton != null && rideableXButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("X: " + String.format("%.2f", currentRideableOffsetX))
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (rideableYButton != null && rideableYButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentRideableOffsetY))
						.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (rideableZButton != null && rideableZButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentRideableOffsetZ))
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			// If rideable preview is open, don't show other tooltips
			return;
		}

		// Handle inventory preview tooltips
		if (isInventoryPreviewOpen) {
			// The limits in the text, max 27 and min 0, are only labels here; they match the slot
			// field's stated 0-27 range, but this method does not enforce them.
			if (inventoryAddSlotButton != null && inventoryAddSlotButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Add Slot (Max 27)")
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Current: " + currentInventorySlots + " slots")
						.m_130938_(style -> style.m_178520_(0xFFFFFF))); // White
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (inventoryRemoveSlotButton != null && inventoryRemoveSlotButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Remove Slot (Min 0)")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				tooltip.add(new TextComponent("Current: " + currentInventorySlots + " slots")
						.m_130938_(style -> style.m_178520_(0xFFFFFF))); // White
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			// If inventory preview is open, don't show other tooltips
			return;
		}

		// Normal tooltip rendering when no dropdown or preview is open
		if (scaleButton != null && scaleButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			// The step sizes in these strings are literals, not read from the click handling, so
			// any change to the actual increments must be copied here by hand.
			tooltip.add(new TextComponent(String.format("In-World Scale: %.2f", currentScale)));
			tooltip.add(new TextComponent(String.format("Left: +%.2f | Right: -%.2f",
					0.05f, 0.05f)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%.2f | Shift Right: -%.2f",
					0.5f, 0.5f)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (menuScaleButton != null && menuScaleButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Menu Scale: %.2f", currentMenuScale)));
			tooltip.add(new TextComponent(String.format("Left: +%.1f | Right: -%.1f",
					0.1f, 0.1f)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%.1f | Shift Right: -%.1f",
					1.0f,
					1.0f)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (buttonScaleButton != null && buttonScaleButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Button Scale: %d", currentButtonScale)));
			tooltip.add(new TextComponent(String.format("Left: +%d | Right: -%d",
					1, 1)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%d | Shift Right: -%d",
					10,
					10)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (buttonYOffsetButton != null && buttonYOffsetButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Button Y-Offset: %d", currentButtonYOffset)));
			tooltip.add(new TextComponent(String.format("Left: +%d | Right: -%d",
					1, 1)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%d | Shift Right: -%d",
					10,
					10)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (yOffsetButton != null && yOffsetButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Menu Y-Offset: %d", currentYOffset)));
			tooltip.add(new TextComponent(String.format("Left: +%d | Right: -%d",
					1, 1)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%d | Shift Right: -%d",
					10, 10)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (gridSizeButton != null && gridSizeButton.m_198029_()) {
			// Grid size tooltip
			List<Component> tooltip = new ArrayList<>();
			// Reads the shared static row count of the scroll panel, so the tooltip always
			// reflects the current layout rather than a copy held by this screen.
			tooltip.add(new TextComponent("Grid Layout: " + ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW + " per row"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (healthButton != null && healthButton.m_198029_() && !(currentUsePositionSync)) {
			// Health tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			// -1 means no override. The tooltip then shows the entity default from the map,
			// falling back to 20 HP when the key "HP" is missing. The keys "HP", "Spd", "Dmg",
			// "AS" and "Arm" must match what getDefaultAttributeValues returns, or the hard-coded
			// fallback is shown.
			double displayValue = (currentHealth == -1) ? defaults.getOrDefault("HP", 20.0) : currentHealth;
			String value = String.format("%.0f", displayValue);
			Component titleLine = new TextComponent("Max Health: " + value)
					.m_130938_(style -> style.m_178520_(0xFF3333)); // Red color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +1 | Right: -1"));
			tooltip.add(new TextComponent("Shift Left: +10 | Shift Right: -10"));
			tooltip.add(new TextComponent("Ctrl Left: +100 | Ctrl Right: -100"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (speedButton != null && speedButton.m_198029_() && !(currentUsePositionSync)) {
			// Speed tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentSpeed == -1) ? defaults.getOrDefault("Spd", 0.25) : currentSpeed;
			String value = String.format("%.2f", displayValue);
			Component titleLine = new TextComponent("Movement Speed: " + value)
					.m_130938_(style -> style.m_178520_(0xFFFF00)); // Yellow color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.01 | Right: -0.01"));
			tooltip.add(new TextComponent("Shift Left: +0.05 | Shift Right: -0.05"));
			tooltip.add(new TextComponent("Ctrl Left: +0.1 | Ctrl Right: -0.1"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (damageButton != null && damageButton.m_198029_() && !(currentUsePositionSync)) {
			// Damage tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentDamage == -1) ? defaults.getOrDefault("Dmg", 1.0) : currentDamage;
			String value = String.format("%.1f", displayValue);
			Component titleLine = new TextComponent("Attack Damage: " + value)
					.m_130938_(style -> style.m_178520_(0xFF8800)); // Orange color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.5 | Right: -0.5"));
			tooltip.add(new TextComponent("Shift Left: +1 | Shift Right: -1"));
			tooltip.add(new TextComponent("Ctrl Left: +5 | Ctrl Right: -5"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (attackSpeedButton != null && attackSpeedButton.m_198029_() && !(currentUsePositionSync)) {
			// Attack Speed tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentAttackSpeed == -1) ? defaults.getOrDefault("AS", 1.0) : currentAttackSpeed;
			String value = String.format("%.2f", displayValue);
			Component titleLine = new TextComponent("Attack Speed: " + value)
					.m_130938_(style -> style.m_178520_(0xFF00FF)); // Magenta color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.05 | Right: -0.05"));
			tooltip.add(new TextComponent("Shift Left: +0.1 | Shift Right: -0.1"));
			tooltip.add(new TextComponent("Ctrl Left: +0.5 | Ctrl Right: -0.5"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (armorButton != null && armorButton.m_198029_() && !(currentUsePositionSync)) {
			// Armor tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentArmor == -1) ? defaults.getOrDefault("Arm", 0.0) : currentArmor;
			String value = String.format("%.1f", displayValue);
			Component titleLine = new TextComponent("Armor: " + value).m_130938_(style -> style.m_178520_(0x888888)); // Gray
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.5 | Right: -0.5"));
			tooltip.add(new TextComponent("Shift Left: +1 | Shift Right: -1"));
			tooltip.add(new TextComponent("Ctrl Left: +10 | Ctrl Right: -10"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (knockbackButton != null && knockbackButton.m_198029_() && !(currentUsePositionSync)) {
			// Knockback Resistance tooltip
			List<Component> tooltip = new ArrayList<>();
			// These flags are stored as doubles. Unset (-1) is treated as off, and any value of
			// 0.5 or more counts as on, so 1.0 reads True and 0.0 reads False.
			double displayValue = (currentKnockback == -1) ? 0.0 : currentKnockback;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Knockback Resist: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (fallDamageButton != null && fallDamageButton.m_198029_() && !(currentUsePositionSync)) {
			// Fall Damage Immunity tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentFallDamage == -1) ? 0.0 : currentFallDamage;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("No Fall Damage: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (invulnerableButton != null && invulnerableButton.m_198029_() && !(currentUsePositionSync)) {
			// Invulnerable tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentInvulnerable == -1) ? 0.0 : currentInvulnerable;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Invulnerable: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (fireImmunityButton != null && fireImmunityButton.m_198029_() && !(currentUsePositionSync)) {
			// Fire Immunity tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentFireImmunity == -1) ? 0.0 : currentFireImmunity;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Fire Immunity: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (noGravityButton != null && noGravityButton.m_198029_() && !(currentUsePositionSync)) {
			// No Gravity tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentNoGravity == -1) ? 0.0 : currentNoGravity;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("No Gravity: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (combatButton != null && combatButton.m_198029_() && !(currentUsePositionSync)) {
			// Combat tooltip
			List<Component> tooltip = new ArrayList<>();
			// Combat is the one flag whose unset state counts as enabled. Default equipment,
			// custom equipment, aggression and attack goal all derive the same value and show
			// "Enable Combat first" when it is off.
			double displayValue = (currentCombat == -1) ? 1.0 : currentCombat; // Default to true
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Combat: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (equipmentButton != null && equipmentButton.m_198029_() && !(currentUsePositionSync)) {
			// Equipment tooltip
			List<Component> tooltip = new ArrayList<>();
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			boolean combatEnabled = combatValue >= 0.5;
			// Default and custom equipment block each other. Default is shown disabled if any slot
			// holds a non-empty stack, and custom is shown disabled while default is at 0.5 or
			// more. Empty or null stacks in the map do not count.
			boolean hasCustomEquipment = customEquipmentItems.values().stream()
					.anyMatch(item -> item != null && !item.m_41619_());

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Default Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else if (hasCustomEquipment) {
				tooltip.add(new TextComponent("Default Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Disable Custom Equipment first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else {
				boolean displayValue = currentUseDefaultEquipment >= 0.5;
				int color = displayValue ? 0x00FF00 : 0xFF0000; // Green if true, red if false
				Component tooltipLine = new TextComponent("Default Equipment: " + (displayValue ? "True" : "False"))
						.m_130938_(style -> style.m_178520_(color));
				tooltip.add(tooltipLine);
				tooltip.add(new TextComponent("Spawns with natural equipment")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
				tooltip.add(new TextComponent("(axes, bows, armor, etc.)")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (customEquipmentButton != null && customEquipmentButton.m_198029_() && !(currentUsePositionSync)) {
			// Custom Equipment tooltip
			List<Component> tooltip = new ArrayList<>();
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			boolean combatEnabled = combatValue >= 0.5;
			boolean defaultEquipmentEnabled = currentUseDefaultEquipment >= 0.5;

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Custom Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else if (defaultEquipmentEnabled) {
				tooltip.add(new TextComponent("Custom Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				tooltip.add(new TextComponent("Disable Default Equipment first")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
			} else {
				// Show current slot and selected item
				String slotName = switch (currentCustomEquipmentSlot) {
					case "NONE" -> "None";
					case "MAINHAND" -> "Main Hand";
					case "HEAD" -> "Helmet";
					case "CHEST" -> "Chestplate";
					case "LEGS" -> "Leggings";
					case "FEET" -> "Boots";
					default -> "None";
				};

				ItemStack selectedItem = customEquipmentItems.get(currentCustomEquipmentSlot);
				boolean hasItem = selectedItem != null && !selectedItem.m_41619_();
				boolean isNone = currentCustomEquipmentSlot.equals("NONE");

				// Color logic: Green only when slot is selected AND item is chosen, Red
				// otherwise
				int color;
				// Red covers both the "NONE" slot and a slot with no item; green appears only when
				// a real slot holds a non-empty stack.
				if (isNone || !hasItem) {
					color = 0xFF0000; // Red when None selected or no item chosen
				} else {
					color = 0x00FF00; // Green only when slot selected AND item chosen
				}

				tooltip.add(new TextComponent("Custom Equipment: " + slotName)
						.m_130938_(style -> style.m_178520_(color)));

				if (hasItem) {
					tooltip.add(new TextComponent("Item: " + selectedItem.m_41786_().getString())
							.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
				} else if (!isNone) {
					tooltip.add(new TextComponent("No item selected")
							.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				}

				tooltip.add(new TextComponent("Left Click: Cycle slot")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
				tooltip.add(new TextComponent("Right Click: Select item")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableButton != null && pickableButton.m_198029_() && !(currentUsePositionSync)) {
			// Pickable tooltip
			List<Component> tooltip = new ArrayList<>();
			// Only allow pickable if entity height * scale <= 0.5
			boolean allowPickable = false;
			net.minecraft.world.entity.EntityType<?> entityType = selectedEntityType;
			// When no entity is picked in the dropdown, the type is taken from the selected
			// familiar's registry metadata. A missing entry or unknown id leaves it null.
			if (entityType == null && selectedForgedFamiliar != null) {
				net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata meta = net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry
						.getMetadata(selectedForgedFamiliar);
				if (meta != null) {
					entityType = net.minecraftforge.registries.ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
				}
			}
			if (entityType != null) {
				float height = entityType.m_20680_().f_20378_;
				allowPickable = height * currentScale <= 0.5f;
			}
			if (!allowPickable) {
				tooltip.add(new TextComponent("Pickable: Too Large").m_130938_(style -> style.m_178520_(0x808080)));
				tooltip.add(new TextComponent("Entity height * scale must be <= 0.5")
						.m_130938_(style -> style.m_178520_(0xFF0000)));
			} else {
				int color = currentIsPickable ? 0x00FF00 : 0xFF0000;
				String stateText = currentIsPickable ? "Enabled" : "Disabled";
				tooltip.add(new TextComponent("Pickable: " + stateText).m_130938_(style -> style.m_178520_(color)));
				tooltip.add(new TextComponent("Left Click: Toggle").m_130938_(style -> style.m_178520_(0x00FFFF)));
				tooltip.add(new TextComponent("Right Click: Preview").m_130938_(style -> style.m_178520_(0xFFD700)));
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableXButton != null && pickableXButton.m_198029_()) {
			// Pickable X offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("X: " + String.format("%.2f", currentPickableOffsetX))
					.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableYButton != null && pickableYButton.m_198029_()) {
			// Pickable Y height offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentPickableOffsetY))
					.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableZButton != null && pickableZButton.m_198029_()) {
			// Pickable Z offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentPickableOffsetZ))
					.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableXButton != null && rideableXButton.m_198029_()) {
			// Rideable X offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("X: " + String.format("%.2f", currentRideableOffsetX))
					.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableYButton != null && rideableYButton.m_198029_()) {
			// Rideable Y height offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentRideableOffsetY))
					.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableZButton != null && rideableZButton.m_198029_()) {
			// Rideable Z offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentRideableOffsetZ))
					.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableButton != null && rideableButton.m_198029_() && !(currentUsePositionSync)) {
			// Rideable tooltip
			List<Component> tooltip = new ArrayList<>();
			// Rideable is the mirror of pickable: it needs a scaled height of 2.2 or more. For
			// example, a height of 2.0 at scale 1.2 gives 2.4, which is allowed. The tooltip shows
			// "Too Small" whenever the type cannot be resolved.
			boolean allowRideable = false;
			net.minecraft.world.entity.EntityType<?> entityType = selectedEntityType;
			if (entityType == null && selectedForgedFamiliar != null) {
				net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata meta = net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry
						.getMetadata(selectedForgedFamiliar);
				if (meta != null) {
					entityType = net.minecraftforge.registries.ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
				}
			}
			if (entityType != null) {
				float height = entityType.m_20680_().f_20378_;
				allowRideable = height * currentScale >= 2.2f; // 2.2 is height of a Ravager
			}
			if (!allowRideable) {
				tooltip.add(new TextComponent("Rideable: Too Small").m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Entity height * scale must be >= 2.2 (Ravager size)")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else {
				int color = currentIsRideable ? 0x00FF00 : 0xFF0000;
				String stateText = currentIsRideable ? "Enabled" : "Disabled";
				tooltip.add(new TextComponent("Rideable: " + stateText).m_130938_(style -> style.m_178520_(color)));
				tooltip.add(new TextComponent("Left Click: Toggle").m_130938_(style -> style.m_178520_(0x00FFFF)));
				tooltip.add(new TextComponent("Right Click: Preview").m_130938_(style -> style.m_178520_(0xFFD700)));
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (aggressionButton != null && aggressionButton.m_198029_() && !(currentUsePositionSync)) {
			// Aggression tooltip
			List<Component> tooltip = new ArrayList<>();
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			boolean combatEnabled = combatValue >= 0.5;

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Aggression: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else {
				// These switches cover every aggression level without a default, so adding a
				// constant to the enum is a compile error until all three switches handle it.
				String levelName = switch (currentAggressionLevel) {
					case PASSIVE -> "Passive";
					case SELF_DEFENSE -> "Self Defence";
					case GUARDING -> "Guarding";
					case AGGRESSIVE -> "Aggressive";
				};
				String description = switch (currentAggressionLevel) {
					case PASSIVE -> "Does not attack";
					case SELF_DEFENSE -> "Only attacks when attacked";
					case GUARDING -> "Defends player";
					case AGGRESSIVE -> "Attacks all hostiles";
				};
				int color = switch (currentAggressionLevel) {
					case PASSIVE -> 0x00FF00;
					case SELF_DEFENSE -> 0xFFFF00;
					case GUARDING -> 0xFF8800;
					case AGGRESSIVE -> 0xFF0000;
				};

				tooltip.add(new TextComponent("Aggression: " + levelName)
						.m_130938_(style -> style.m_178520_(color)));
				tooltip.add(new TextComponent(description)
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray instruction
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (attackGoalButton != null && attackGoalButton.m_198029_() && !(currentUsePositionSync)) {
			// Attack Goal tooltip
			List<Component> tooltip = new ArrayList<>();
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			boolean combatEnabled = combatValue >= 0.5;

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Attack Goal: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else if (currentSelectedAttackGoal.isEmpty()) {
				// Default state: Forced Melee
				tooltip.add(new TextComponent("Attack: Forced Melee")
						.m_130938_(style -> style.m_178520_(0xFFAA00))); // Orange
				tooltip.add(new TextComponent("Left-click: Forced Ranged")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			} else if (currentSelectedAttackGoal.equals("FORCED_RANGED")) {
				// Forced Ranged state
				tooltip.add(new TextComponent("Attack: Forced Ranged")
						.m_130938_(style -> style.m_178520_(0x00AAFF))); // Light blue
				tooltip.add(new TextComponent("Uses RangedAttackGoal if available")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
				tooltip.add(new TextComponent("Left-click: Existing Goals")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			} else if (currentSelectedAttackGoal.equals("GOAL_SEARCH")) {
				// Goal Search state
				tooltip.add(new TextComponent("Attack: Existing Goals")
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Right-click: Select from dropdown")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
				tooltip.add(new TextComponent("Left-click: Forced Melee")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			} else {
				// Specific goal selected
				String goalName = currentSelectedAttackGoal
						.substring(currentSelectedAttackGoal.lastIndexOf('.') + 1);
				tooltip.add(new TextComponent("Attack: " + goalName)
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Left-click: Forced Melee")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (movementTypeButton != null && movementTypeButton.m_198029_() && !(currentUsePositionSync)) {
			// Movement Type tooltip
			List<Component> tooltip = new ArrayList<>();
			// Must cover every movement type, since the switch expression has no default.
			int color = switch (currentMovementType) {
				case WALKING -> 0x00FF00; // Green
				case FLYING -> 0xFFD700; // Yellow/Gold
				case SWIMMING -> 0x00FFFF; // Cyan
			};

			tooltip.add(new TextComponent("Movement Type: " + currentMovementType.getDisplayName())
					.m_130938_(style -> style.m_178520_(color)));

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (inventoryButton != null && inventoryButton.m_198029_() && !(currentUsePositionSync)) {
			// Inventory toggle tooltip
			List<Component> tooltip = new ArrayList<>();
			if (currentHasInventory) {
				tooltip.add(new TextComponent("Inventory: Enabled")
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Left Click: Disable")
						.m_130938_(style -> style.m_178520_(0x00FFFF))); // Cyan
				tooltip.add(new TextComponent("Right Click: Preview")
						.m_130938_(style -> style.m_178520_(0xFFD700))); // Gold
			} else {
				tooltip.add(new TextComponent("Inventory: Disabled")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			}

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rarityButton != null && rarityButton.m_198029_()) {
			// Turns the enum name into display case, so COMMON becomes "Common". A multi-word name
			// would keep its underscore.
			String rarityText = selectedRarity.toString().substring(0, 1).toUpperCase()
					+ selectedRarity.toString().substring(1).toLowerCase();
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Rarity: " + rarityText));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (syncModeButton != null && syncModeButton.m_198029_()) {
			// Sync mode tooltip
			List<Component> tooltip = new ArrayList<>();

			if (currentUsePositionSync) {
				// Simple Familiar mode
				TextComponent simpleModeText = new TextComponent("Simple Familiar");
				simpleModeText.m_6270_(simpleModeText.m_7383_().m_131140_(net.minecraft.ChatFormatting.AQUA));
				tooltip.add(simpleModeText);

				tooltip.add(new TextComponent("Anchored to the player"));

				TextComponent warningText = new TextComponent("Most entities will work safely in this mode.");
				warningText.m_6270_(warningText.m_7383_().m_131140_(net.minecraft.ChatFormatting.GREEN));
				tooltip.add(warningText);
			} else {
				// Dynamic Familiar mode
				TextComponent dynamicModeText = new TextComponent("Dynamic Familiar");
				dynamicModeText.m_6270_(dynamicModeText.m_7383_().m_131140_(net.minecraft.ChatFormatting.GOLD));
				tooltip.add(dynamicModeText);

				tooltip.add(new TextComponent("Uses entity AI for movement"));

				TextComponent warningText = new TextComponent(
						"Warning: Some entities may not render or function properly due to compatibility issues.");
				warningText.m_6270_(warningText.m_7383_().m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(warningText);
			}

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (nameTagButton != null && nameTagButton.m_198029_()) {
			// Create tooltip text
			List<Component> tooltip = new ArrayList<>();
			if (currentUsePositionSync) {
				// Show warning tooltip for disabled name tag
				Component disabledTooltip = new TextComponent("Name Tags are disabled in Position Sync mode")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(disabledTooltip);
			} else {
				tooltip.add(new TextComponent("Toggle name tag"));
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (soundButton != null && soundButton.m_198029_() && soundButton.f_93623_) {
			// Sound selection tooltip
			List<Component> tooltip = new ArrayList<>();

			if (currentAmbientSoundId == null) {
				Component disabledTooltip = new TextComponent("No Sound Selected")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(disabledTooltip);
			} else {
				// Only the path part of the id is shown; the namespace is dropped.
				String soundName = currentAmbientSoundId.m_135815_();
				Component soundTooltip = new TextComponent("Sound: " + soundName)
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.GREEN));
				tooltip.add(soundTooltip);
			}

			// Add mode-specific description
			if (currentUsePositionSync) {
				tooltip.add(new TextComponent("Ambient sound for Simple mode").m_130938_(s -> s.m_178520_(0xAAAAAA)));
			} else {
				tooltip.add(
						new TextComponent("Sound when on shoulder (pickable)").m_130938_(s -> s.m_178520_(0xAAAAAA)));
			}

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (renderToggleButton != null && renderToggleButton.m_198029_()) {
			// Only show render tooltips if no dropdowns are open
			if (!isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen
					&& !isPickablePreviewOpen) {
				// Show render tooltip
				List<Component> tooltip = new ArrayList<>();
				Component tooltipText;
				if (net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings.getInstance().useGeckoLibRender) {
					tooltipText = new TextComponent("Render Style: Animation")
							.m_130938_(style -> style.m_178520_(0xFFAA00)); // Orange
				} else {
					tooltipText = new TextComponent("Render Style: Follow")
							.m_130938_(style -> style.m_178520_(0x55FF55)); // Light green
				}
				tooltip.add(tooltipText);
				m_96597_(poseStack, tooltip, mouseX, mouseY);
			}
		} else if (deleteButton != null && deleteButton.m_198029_()) {
			// Delete button tooltip
			List<Component> tooltip = new ArrayList<>();
			if (!deleteButton.f_93623_) {
				// Button is disabled
				Component disabledTooltip = new TextComponent("No Familiar Selected")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(disabledTooltip);
			} else if (showDeleteConfirmation && System.currentTimeMillis() - deleteConfirmationTime <= 3000) {
				// In confirmation state
				Component confirmTooltip = new TextComponent("Are you sure?")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(confirmTooltip);
			} else {
				// Normal state
				Component normalTooltip = new TextComponent("Delete Familiar")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(normalTooltip);
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (createButton != null && createButton.m_198029_()) {
			// Create/save button tooltip
			List<Component> tooltip = new ArrayList<>();
			// A selected familiar means the create button saves edits instead of creating a new
			// one, so its label follows that choice.
			if (this.selectedForgedFamiliar != null) {
				// Editing existing familiar
				Component normalTooltip = new TextComponent("Save changes");
				tooltip.add(normalTooltip);
			} else {
				// Creating new familiar
				Component normalTooltip = new TextComponent("Create Forged Familiar");
				tooltip.add(normalTooltip);
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (forgedScrollPanel != null
				&& !(isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen)) {
			// Check forged familiar buttons for hover and show tooltips
			for (ForgedFamiliarButton button : forgedScrollPanel.buttons) {
				// Hover test uses the scrolled position, then the original Y is restored
				int originalY = button.f_93621_;
				// Button Y is stored without the scroll offset, so it is shifted for the hit test
				// and restored right away. If an exception left it shifted, the button would be
				// drawn in the wrong place.
				button.f_93621_ = (originalY - forgedScrollPanel.scrollOffset);
				boolean hovered = button.m_5953_(mouseX, mouseY);
				button.f_93621_ = originalY;
				if (hovered) {
					poseStack.m_85836_();
					// The push/pop pair confines the +500 Z lift to this tooltip. Without the pop,
					// everything drawn after it would stay raised.
					poseStack.m_85837_(0, 0, 500); // Ensure tooltips render above other UI elements
					button.m_7428_(poseStack, mouseX, mouseY);
					poseStack.m_85849_();
					break;
				}
			}
		}
	}
}
