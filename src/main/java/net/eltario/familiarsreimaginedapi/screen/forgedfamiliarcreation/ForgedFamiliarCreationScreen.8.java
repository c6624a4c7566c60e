package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;

public class ForgedFamiliarCreationScreen extends Screen {	
	// Entity Type management
	private List<EntityType<?>> allEntityTypes = new ArrayList<>();
	private ResourceLocation selectedForgedFamiliar = null;
	private boolean isEntityDropdownOpen = false;
	private EntityType<?> selectedEntityType = null;
	private EntityType<?> hoveredDropdownEntity = null;
	
	// Rarity management
	private Button rarityButton;
	private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;
		
	// Dynamic transformation values (these track the actual applied values)
	private float currentScale = 0.7f;
	private float currentMenuScale = 1.0f; // Separate menu scale for preview
	private int currentButtonScale = 15;
	private int currentButtonYOffset = 0; // Button Y offset adjustment
	private int currentYOffset = 0; // Slider Y offset adjustment
	private boolean currentUsePositionSync = true; // Default to linked
	
	// Attribute management
	private double currentHealth = -1;
	private double currentSpeed = -1;
	private double currentDamage = -1;
	private double currentAttackSpeed = -1;
	private double currentArmor = -1;
	private double currentKnockback = -1;
	private double currentFallDamage = -1;
	private double currentInvulnerable = -1;
	private double currentFireImmunity = -1;
	private double currentNoGravity = -1;
	private double currentCombat = -1;
	private double currentUseDefaultEquipment = 0;
	
	// Interaction settings
	private boolean currentIsPickable = false;
	private float currentPickableOffsetX = 0.0f;
	private float currentPickableOffsetY = 1.5f;
	private float currentPickableOffsetZ = 0.0f;
	
	private boolean currentIsRideable = false;
	private float currentRideableOffsetX = 0.0f;
	private float currentRideableOffsetY = 0.0f;
	private float currentRideableOffsetZ = 0.0f;
	
	// Flags to track if values were manually set (prevent auto-enable)
	private boolean pickableManuallySet = false;
	private boolean rideableManuallySet = false;
	
	/**
	 * Get default attribute values from selected entity type or forged familiar metadata
	 */
	private Map<String, Double> getDefaultAttributeValues() {
		// Every value is stored twice, under its numeric index as a string ("0" to "10") and under
		// its short label, because the info box looks values up by index and
		// initializeAttributeValues looks them up by label. "Eqp" has no index key.
		Map<String, Double> defaults = new LinkedHashMap<>();
		
		// Try to get entity type from various sources (in priority order)
		// 0. Hovered dropdown entity type (for dropdown preview) - HIGHEST PRIORITY
		EntityType<?> entityType = hoveredDropdownEntity;
		
		// 1. Currently selected entity type from manual selection
		if (entityType == null) {
			entityType = selectedEntityType;
		}
		
		// 2. From selected forged familiar metadata
		if (entityType == null && selectedForgedFamiliar != null) {
			ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
			if (metadata != null) {
				ResourceLocation entityTypeId = metadata.getEntityTypeId();
				entityType = ForgeRegistries.ENTITIES.getValue(entityTypeId);
			}
		}
		
		// If no entity type found, return empty map
		if (entityType == null) {
			// The map is empty when nothing is selected or hovered. Callers then fall back to
			// their own getOrDefault values, and the info box draws no values.
			return defaults;
		}
		
		// Any exception while building the temporary entity is swallowed. The map may then be
		// empty or only partly filled, and callers fall back to their own getOrDefault values.
		try {
			// Create temporary entity to get default attributes
			Minecraft mc = Minecraft.m_91087_();
			// Without a loaded world no entity can be created, so the map stays empty.
			if (mc.f_91073_ != null) {
				Entity entity = entityType.m_20615_(mc.f_91073_);
				// Only living entities carry attributes. For any other type the map is returned
				// empty.
				if (entity instanceof LivingEntity living) {
					// Get vanilla attribute defaults
					double hp = living.m_21051_(Attributes.f_22276_) != null ? 
						living.m_21051_(Attributes.f_22276_).m_22115_() : 0.0;
					defaults.put("0", hp);
					defaults.put("HP", hp);
					
					double spd = living.m_21051_(Attributes.f_22279_) != null ? 
						living.m_21051_(Attributes.f_22279_).m_22115_() : 0.0;
					defaults.put("1", spd);
					defaults.put("Spd", spd);
					
					double dmg = living.m_21051_(Attributes.f_22281_) != null ? 
						living.m_21051_(Attributes.f_22281_).m_22115_() : 0.0;
					defaults.put("2", dmg);
					defaults.put("Dmg", dmg);
					
					double as = living.m_21051_(Attributes.f_22283_) != null ? 
						living.m_21051_(Attributes.f_22283_).m_22115_() : 1.0;
					defaults.put("3", as);
					defaults.put("AS", as);
					
					double arm = living.m_21051_(Attributes.f_22284_) != null ? 
						living.m_21051_(Attributes.f_22284_).m_22115_() : 0.0;
					defaults.put("4", arm);
					defaults.put("Arm", arm);
					
					double kb = living.m_21051_(Attributes.f_22278_) != null ? 
						living.m_21051_(Attributes.f_22278_).m_22115_() : 0.0;
					defaults.put("5", kb);
					defaults.put("KB", kb);
					
					// Indices 6 to 10 are flags stored as 0.0 or 1.0 rather than read from the
					// entity. Combat is the only one that defaults to on.
					defaults.put("6", 0.0); // Fall Damage
					defaults.put("FD", 0.0);
					
					defaults.put("7", 0.0); // Invulnerable (0 = false)
					defaults.put("Inv", 0.0);
					
					defaults.put("8", 0.0); // Fire Immunity (0 = false)
					defaults.put("Fire", 0.0);
					
					defaults.put("9", 0.0); // No Gravity (0 = false)
					defaults.put("Grav", 0.0);
					
					defaults.put("10", 1.0); // Combat default true
					defaults.put("Cmb", 1.0);
					
					defaults.put("Eqp", 0.0); // Equipment
				}
			}
		} catch (Exception e) {
			// Silently handle exceptions - return whatever defaults we gathered
		}
		
		return defaults;
	}
	
	/**
	 * Render the attribute info box overlay showing default values and current overrides
	 */
	private void renderAttributeInfoBox(PoseStack poseStack, int centerX, int centerY) {
		// Box dimensions and position (top right)
		int boxX = centerX + 138;
		int boxY = centerY - 63;
		int boxWidth = 130;
		int boxHeight = 155;

		// Draw subtle background
		this.m_93172_(poseStack, boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xAA000000); // Semi-transparent black
		
		// Get default values (from entity type)
		Map<String, Double> defaults = getDefaultAttributeValues();
		
		// Draw actual values under each button with colors - match the button layout
		int buttonStartX = boxX + 4; // Aligned with left edge of buttons
		int buttonY = boxY + 4;
		
		// Row 1: HP
		int hpX = buttonStartX + 18;
		int hpY = buttonY + 3;
		
		// Row 2: Spd
		int spdX = buttonStartX + 18;
		int spdY = buttonY + 23;
		
		// Row 3: Dmg
		int dmgX = buttonStartX + 18;
		int dmgY = buttonY + 43;
		
		// Row 4: AS
		int asX = buttonStartX + 18;
		int asY = buttonY + 63;
		
		// Row 5: Arm
		int armX = buttonStartX + 18;
		int armY = buttonY + 83;
		
		// Column 2 row 1: KB
		int kbX = buttonStartX + 77;
		int kbY = buttonY + 1;
		
		// Use abbreviated labels
		String[] labels = {"HP", "Spd", "Dmg", "AS", "Arm", "", "", "", "", "", ""};
		double[] currentValues = {currentHealth, currentSpeed, currentDamage, currentAttackSpeed, 
		                          currentArmor, currentKnockback, currentFallDamage, currentInvulnerable, 
		                          currentFireImmunity, currentNoGravity, currentCombat};
		int[] colors = {0xFF3333, 0xFFFF00, 0xFF8800, 0xFF00FF, 0x888888, 0x8800FF, 0x00FFFF, 0xFFD700, 0xFF4500, 0x87CEEB, 0xFF0000};
		
		// Preview mode is when nothing is chosen yet and the cursor is over a dropdown entry. In
		// that case only the defaults of the hovered entity are shown, never the stored overrides.
		boolean isPreviewMode = hoveredDropdownEntity != null && selectedEntityType == null && selectedForgedFamiliar == null;
		
		// Values are only shown while the dropdown is closed and the position is not synced
		if (isEntityDropdownOpen || currentUsePositionSync) {
			return;
		}
		
		// Build disabled tracking array
		boolean[] disabled = new boolean[11]; // indices 0-10
		
		// Track disabled attributes (but NOT for preview mode)
		if (!isPreviewMode) {
			disabled[0] = currentUsePositionSync; // HP
			disabled[1] = currentUsePositionSync; // Spd
			disabled[2] = currentUsePositionSync; // Dmg
			disabled[3] = currentUsePositionSync; // AS
			disabled[4] = currentUsePositionSync; // Arm
			disabled[5] = currentUsePositionSync; // KB
			disabled[6] = currentUsePositionSync; // FD
			disabled[7] = currentUsePositionSync; // Inv
			disabled[8] = currentUsePositionSync; // Fire
			disabled[9] = currentUsePositionSync; // Grav
			disabled[10] = currentUsePositionSync; // Cmb
		}
		// Preview mode (dropdown hover only): NONE are disabled
		
		for (int i = 0; i < labels.length; i++) {
			String key = String.valueOf(i);
			
			// Skip Knockback, Fall Dmg, Invulnerable, Fire Imm, No Grav
			if (i >= 5 && i <= 9) continue;
			
			// Don't show value if the corresponding button is disabled
			if (disabled[i]) continue;
			
			if (defaults.containsKey(key)) {
				double value;
				
				if (isPreviewMode) {
					// Preview mode: ALWAYS show defaults, NEVER show overrides
					value = defaults.get(key);
				} else {
					// Normal mode: Show override if it exists (currentX != -1), otherwise show default
					value = (currentValues[i] == -1) ? defaults.get(key) : currentValues[i];
				}
				
				String displayValue = formatAttributeValue(labels[i], value);
				
				// Determine position based on which button this corresponds to
				int pixelX, pixelY;
				switch (i) {
					case 0: pixelX = hpX; pixelY = hpY; break;
					case 1: pixelX = spdX; pixelY = spdY; break;
					case 2: pixelX = dmgX; pixelY = dmgY; break;
					case 3: pixelX = asX; pixelY = asY; break;
					case 4: pixelX = armX; pixelY = armY; break;
					case 5: pixelX = kbX; pixelY = kbY; break;
					default: continue; // No position for other indices
				}
				
				// Apply 0.9x shrink for attribute values
				poseStack.m_85836_();
				poseStack.m_85841_(0.9f, 0.9f, 1.0f);
				float pixelXScaled = pixelX / 0.9f;
				float pixelYScaled = pixelY / 0.9f;
				
				// Draw label and value with colors (no background listing)
				this.f_96547_.m_92883_(poseStack, labels[i] + ":", pixelXScaled, pixelYScaled, colors[i] | 0xFF000000);
				// The value starts 2 pixels after the label's measured width. This width is
				// measured with the same font, so the gap stays constant however long the label
				// is.
				this.f_96547_.m_92883_(poseStack, displayValue, pixelXScaled + this.f_96547_.m_92895_(labels[i] + ":") + 2, pixelYScaled, 0xFFFFFF);
				poseStack.m_85849_();
			}
		}
	}
	
	/**
	 * Render a box around the attribute buttons area
	 */
	private void renderAttributeButtonsBox(PoseStack poseStack, int centerX, int centerY) {
		// Box dimensions and position
		int boxX = centerX + 138;
		int boxY = centerY - 10;
		int boxWidth = 129;
		int boxHeight = 49;
		
		// Draw subtle background
		this.m_93172_(poseStack, boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xAA000000);
	}
	
	/**
	 * Format attribute value based on type
	 */
	private String formatAttributeValue(String label, double value) {
		if (label.equals("HP")) {
			return String.format("%.0f", value);
		}
		if (label.equals("Spd")) {
			return String.format("%.2f", value);
		}
		if (label.equals("Dmg")) {
			return String.format("%.1f", value);
		}
		if (label.equals("AS")) {
			return String.format("%.2f", value);
		}
		if (label.equals("Arm")) {
			return String.format("%.1f", value);
		}
		if (label.equals("KB")) {
			// Flag-style labels are shown as "1" at 0.5 or above and "0" below it. The value 0.5
			// itself counts as on.
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("FD")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Inv")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Fire")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Grav")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Cmb")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Eqp")) {
			return value >= 0.5 ? "1" : "0";
		}
		// HP, Spd, Dmg, AS and Arm are returned above. Every other label, including the empty
		// ones, uses one decimal place.
		return String.format("%.1f", value);
	}
	
	/**
	 * Adjust scale by given delta
	 */
	private void adjustScale(float delta) {
		// The scale is clamped at 0, so repeated negative deltas stop at zero rather than flipping
		// the model.
		currentScale = Math.max(0.0f, currentScale + delta);
		
		// Check if we should auto-enable pickable/rideable based on entity size
		EntityType<?> entityType = selectedEntityType;
		if (entityType == null && selectedForgedFamiliar != null) {
			ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
			if (meta != null) {
				entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
			}
		}
		
		if (entityType != null) {
			EntityDimensions dims = entityType.m_20680_();
			float baseSize = dims.f_20378_;
			// The size check uses the base dimension of the entity type multiplied by the scale.
			// For example, a base of 1.8 at a scale of 0.25 gives 0.45, which counts as pickable.
			float scaledSize = baseSize * currentScale;
			
			// Auto-enable pickable if scaled height is at most 0.5 and not manually set
			boolean shouldBePickable = scaledSize <= 0.5f;
			// This only ever switches the flag on. Growing the entity back past 0.5 does not turn
			// it off again, and a choice the user made manually is never overridden.
			if (shouldBePickable && !currentIsPickable && !pickableManuallySet) {
				currentIsPickable = true;
			}
			
			// Auto-enable rideable if scaled height is at least 2.2 and not manually set
			boolean shouldBeRideable = scaledSize >= 2.2f;
			// Rideable follows the same rule with a threshold of 2.2 or above. Between 0.5 and 2.2
			// neither flag is changed.
			if (shouldBeRideable && !currentIsRideable && !rideableManuallySet) {
				currentIsRideable = true;
			}
		}
	}
	
	/**
	 * Adjust menu scale by given delta
	 */
	private void adjustMenuScale(float delta) {
		currentMenuScale = Math.max(0.0f, currentMenuScale + delta);
	}
	
	/**
	 * Adjust button scale by given delta (never below 1)
	 */
	private void adjustButtonScale(int delta) {
		// The button scale is kept at 1 or above. The two offsets below are not clamped and may go
		// negative.
		currentButtonScale = Math.max(1, currentButtonScale + delta);
	}
	
	/**
	 * Adjust button Y offset by given delta
	 */
	private void adjustButtonYOffset(int delta) {
		currentButtonYOffset += delta;
	}
	
	/**
	 * Adjust slider Y offset by given delta
	 */
	private void adjustYOffset(int delta) {
		currentYOffset += delta;
	}
	
	/**
	 * Apply auto-scale based on entity type
	 */
	private void applyAutoScaleForEntity(EntityType<?> entityType) {
		if (entityType == null) return;
		
		// Get the size category for this entity
		Entity tempEntity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
		if (tempEntity == null) return;
		
		FamiliarSizeCategory sizeCategory = FamiliarSizeCategory.detectFromEntity(tempEntity);
		tempEntity.m_146870_(); // Clean up temporary entity
		
		// Set appropriate scale based on size category
		switch (sizeCategory) {
			case TINY -> {
				currentMenuScale = 10.0f;
				currentYOffset = 0;
			}
			case SMALL -> {
				currentMenuScale = 10.0f;
				currentYOffset = 0;
			}
			case MEDIUM -> {
				currentMenuScale = 5.0f;
				currentYOffset = 0;
			}
			case LARGE -> {
				currentMenuScale = 1.5f;
				currentYOffset = 0;
			}
			case GIANT -> {
				currentMenuScale = 1.0f;
				currentYOffset = 0;
			}
		}
	}
	
	/**
	 * Initialize attribute values from defaults
	 */
	private void initializeAttributeValues() {
		// Here the defaults win over the -1 "unset" marker. After this call every attribute holds
		// a concrete value, so overrides are shown even if the user never changed them.
		Map<String, Double> defaults = getDefaultAttributeValues();
		
		currentHealth = defaults.getOrDefault("HP", 20.0);
		currentSpeed = defaults.getOrDefault("Spd", 0.25);
		currentDamage = defaults.getOrDefault("Dmg", 1.0);
		currentAttackSpeed = defaults.getOrDefault("AS", 1.0);
		currentArmor = defaults.getOrDefault("Arm", 0.0);
		currentKnockback = defaults.getOrDefault("KB", 0.0);
		currentFallDamage = defaults.getOrDefault("FD", 0.0);
		currentInvulnerable = defaults.getOrDefault("Inv", 0.0);
		currentFireImmunity = defaults.getOrDefault("Fire", 0.0);
		currentNoGravity = defaults.getOrDefault("Grav", 0.0);
		currentCombat = defaults.getOrDefault("Cmb", 1.0);
		currentUseDefaultEquipment = defaults.getOrDefault("Eqp", 0.0);
		
		// Initialize pickable and rideable offsets with defaults
		currentPickableOffsetX = 0.0f;
		// The pickable Y offset starts at 1.5. All other offsets start at 0.
		currentPickableOffsetY = 1.5f;
		currentPickableOffsetZ = 0.0f;
		
		currentRideableOffsetX = 0.0f;
		currentRideableOffsetY = 0.0f;
		currentRideableOffsetZ = 0.0f;
	}
	
	/**
	 * Adjust a specific attribute by given delta
	 */
	private void adjustAttribute(String attribute, double delta) {
		Map<String, Double> defaults = getDefaultAttributeValues();
		
		switch (attribute) {
			case "health" -> {
				// An attribute still at -1 is first seeded from the entity's default, so the delta
				// is applied to a real value and not to -1.
				if (currentHealth == -1) {
					currentHealth = defaults.getOrDefault("HP", 20.0);
				}
				// The ranges are: health 0 to 99999; damage and armor 0 to 999; speed and attack
				// speed 0 to 5; flags 0 to 1. Unknown attribute names are ignored.
				currentHealth = Math.max(0.0, Math.min(99999.0, currentHealth + delta));
			}
			case "speed" -> {
				if (currentSpeed == -1) {
					currentSpeed = defaults.getOrDefault("Spd", 0.25);
				}
				currentSpeed = Math.max(0.0, Math.min(5.0, currentSpeed + delta));
			}
			case "damage" -> {
				if (currentDamage == -1) {
					currentDamage = defaults.getOrDefault("Dmg", 1.0);
				}
				currentDamage = Math.max(0.0, Math.min(999.0, currentDamage + delta));
			}
			case "attackSpeed" -> {
				if (currentAttackSpeed == -1) {
					currentAttackSpeed = defaults.getOrDefault("AS", 1.0);
				}
				currentAttackSpeed = Math.max(0.0, Math.min(5.0, currentAttackSpeed + delta));
			}
			case "armor" -> {
				if (currentArmor == -1) {
					currentArmor = defaults.getOrDefault("Arm", 0.0);
				}
				currentArmor = Math.max(0.0, Math.min(999.0, currentArmor + delta));
			}
			case "knockback" -> {
				if (currentKnockback == -1) {
					currentKnockback = defaults.getOrDefault("KB", 0.0);
				}
				currentKnockback = Math.max(0.0, Math.min(1.0, currentKnockback + delta));
			}
			case "fallDamage" -> {
				if (currentFallDamage == -1) {
					currentFallDamage = defaults.getOrDefault("FD", 0.0);
				}
				currentFallDamage = Math.max(0.0, Math.min(1.0, currentFallDamage + delta));
			}
			case "invulnerable" -> {
				if (currentInvulnerable == -1) {
					currentInvulnerable = defaults.getOrDefault("Inv", 0.0);
				}
				currentInvulnerable = Math.max(0.0, Math.min(1.0, currentInvulnerable + delta));
			}
			case "fireImmunity" -> {
				if (currentFireImmunity == -1) {
					currentFireImmunity = defaults.getOrDefault("Fire", 0.0);
				}
				currentFireImmunity = Math.max(0.0, Math.min(1.0, currentFireImmunity + delta));
			}
			case "noGravity" -> {
				if (currentNoGravity == -1) {
					currentNoGravity = defaults.getOrDefault("Grav", 0.0);
				}
				currentNoGravity = Math.max(0.0, Math.min(1.0, currentNoGravity + delta));
			}
			case "combat" -> {
				if (currentCombat == -1) {
					currentCombat = defaults.getOrDefault("Cmb", 1.0);
				}
				currentCombat = Math.max(0.0, Math.min(1.0, currentCombat + delta));
			}
		}
	}
	
	/**
	 * Cycle through rarity options
	 */
	private void cycleRarity(boolean forward) {
		FamiliarRarity[] rarities = FamiliarRarity.values();
		int currentIndex = selectedRarity.ordinal();
		
		if (forward) {
			selectedRarity = rarities[(currentIndex + 1) % rarities.length];
		} else {
			// Adding the array length before taking the modulo keeps the index from going
			// negative. Stepping back from COMMON at index 0 with 7 values gives (0 - 1 + 7) % 7 =
			// 6, which wraps to the last rarity.
			selectedRarity = rarities[(currentIndex - 1 + rarities.length) % rarities.length];
		}
		
		// The button label has to be refreshed by hand after every cycle, because it is not
		// derived from selectedRarity when the screen is drawn.
		rarityButton.m_93666_(new TextComponent(getRarityLetter(selectedRarity)));
	}
	
	/**
	 * Get rarity letter for display
	 */
	private String getRarityLetter(FamiliarRarity rarity) {
		// The switch has no default branch, so adding a new rarity constant requires a new case
		// here and in getRarityColor.
		return switch (rarity) {
			case COMMON -> "C";
			case UNCOMMON -> "U";
			case RARE -> "R";
			case EPIC -> "E";
			case LEGENDARY -> "L";
			case UNIQUE -> "U";
			case MYTHIC -> "M";
		};
	}
	
	/**
	 * Get rarity color for display
	 */
	private int getRarityColor(FamiliarRarity rarity) {
		return switch (rarity) {
			case COMMON -> 0xFFFFFF;
			case UNCOMMON -> 0x00FF00;
			case RARE -> 0x00FFF6;
			case EPIC -> 0xF600FF;
			case LEGENDARY -> 0xFFA500;
			case UNIQUE -> 0xFF69B4;
			case MYTHIC -> 0xFF0000;
		};
	}
	
	/**
	 * Load all available entity types
	 */
	private void loadEntityTypes() {
		// The list is rebuilt from scratch on every call.
		allEntityTypes.clear();
		
		// First, get all entity types used by the player's familiars
		Set<EntityType<?>> usedEntityTypes = new HashSet<>();
		// Entity types already used by this player's familiars are collected first, so the same
		// type cannot be chosen twice.
		List<ResourceLocation> allFamiliarIds = FamiliarRegistryAPI.getAllFamiliarNames(f_96541_.f_91074_.m_142081_());
		
		for (ResourceLocation familiarId : allFamiliarIds) {
			FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(
				f_96541_.f_91074_.m_142081_(), familiarId);
			
			if (data != null && data.entityType != null && data.entityType.isPresent()) {
				usedEntityTypes.add(data.entityType.get());
			}
		}
		
		// Now iterate through all entities, excluding used and specially listed ones
		for (EntityType<?> entityType : ForgeRegistries.ENTITIES.getValues()) {
			ResourceLocation entityId = ForgeRegistries.ENTITIES.getKey(entityType);
			String entityIdString = entityId.toString();
			
			// Skip entity types that are already used by familiars
			if (usedEntityTypes.contains(entityType)) {
				continue;
			}
			
			// Exclude entity types from specified mods and special wrapper entities
			if (entityIdString.startsWith("familiarsminecraftpack:") ||
				entityIdString.startsWith("geckolib3:") ||
				entityIdString.equals("familiarsreimaginedapi:dynamic_familiar") ||
				entityIdString.equals("familiarsreimaginedapi:simple_familiar")) {
				continue;
			}
			
			try {
				Entity testEntity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
				// Only types that produce a living entity in the current world are listed. Any
				// type whose construction throws is silently left out.
				if (testEntity instanceof LivingEntity) {
					allEntityTypes.add(entityType);
					testEntity.m_146870_(); // Clean up the temporary entity
				}
			} catch (Exception e) {
				// Skip entities that cause errors
			}
		}
		
		// Sort entity types by their registry names
		allEntityTypes.sort(Comparator.comparing(type -> ForgeRegistries.ENTITIES.getKey(type).toString()));
	}
	
}
