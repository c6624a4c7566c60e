package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.eltario.familiarsreimaginedapi.familiars.forged.MovementType;

/**
 * Client-side creation screen for a forged familiar. Every attribute button reads and writes the
 * screen's own fields through identity checks against the stored button references, so those
 * fields must be assigned before a button first renders or receives a click.
 */
public class ForgedFamiliarCreationScreen extends Screen {

    // Entity dropdown state
    private boolean isEntityDropdownOpen = false;

    private Button healthButton;
    private Button speedButton;
    private Button damageButton, attackSpeedButton, armorButton;
    private Button knockbackButton;
    private Button fallDamageButton;
    private Button invulnerableButton;
    private Button fireImmunityButton;
    private Button noGravityButton;
    private Button combatButton;
    private Button equipmentButton;
    private boolean isSoundDropdownOpen = false;
    private boolean isAttackGoalDropdownOpen = false;
    private boolean isPickablePreviewOpen = false;

    // Current state values
    private boolean currentUsePositionSync = true; // Default enabled for forged familiars

    // Current attribute values (-1 = unset, treated as 0; 1.0/0.0 for boolean attributes)
    private double currentKnockback = -1;
    /**
     * The toggle attributes share one encoding: -1 means unset and is read as 0.0, and any value
     * below 0.5 counts as off. Because of this threshold, a stored value of exactly 0.5 counts as
     * on.
     */
    private double currentFallDamage = -1;
    private double currentInvulnerable = -1;
    private double currentFireImmunity = -1;
    private double currentNoGravity = -1;
    private double currentCombat = -1;
    /**
     * Unlike the toggles above, this starts at 0 instead of -1, and it is compared directly
     * without mapping -1 to zero.
     */
    private double currentUseDefaultEquipment = 0; // 0 = custom equipment, 1 = default equipment

    // Custom equipment state
    private String currentCustomEquipmentSlot = "NONE";
    /**
     * An entry counts as custom equipment only when it is non-null and its stack is non-empty, and
     * only while the slot is not "NONE".
     */
    private Map<String, ItemStack> customEquipmentItems = new HashMap<>();

    // Forged familiar specific movement type
    private MovementType currentMovementType = MovementType.WALKING;
    // Helper method to create attribute buttons (textured for known attributes, filled with centered label otherwise)
    private Button createAttributeButton(int x, int y, String label, int size, int color) {
        // The press action is left empty on purpose. Every behavior lives in the mouse-click
        // override, which can refuse the click before the base button logic runs.
        Button button = new Button(x, y, size, size, new TextComponent(label), btn -> {
            // No action - we'll handle clicks manually based on disabled state
        }) {
            // The label and color are captured here because the fallback renderer needs them, and
            // the constructor arguments are not otherwise reachable from render.
            private final String buttonLabel = label; // store label for use in render
            private final int buttonColor = color; // store color for use in render

            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Check if button should be disabled
                boolean disabled = false;

                // All buttons disabled while position sync is on
                if (currentUsePositionSync) {
                    // Position sync takes priority over every other state, so no button can be
                    // shown as active or hovered while it is on.
                    disabled = true;
                }
                // Equipment button disabled when combat is off
                else if (this == equipmentButton && (currentCombat == -1 ? 0.0 : currentCombat) < 0.5) {
                    disabled = true;
                }

                // Hover highlighting is suppressed while any dropdown is open, so the button under
                // a dropdown does not light up. The pickable preview is not part of this check,
                // although it is part of the click check.
                boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !disabled;

                // Determine which texture to use based on button type and state
                boolean useTexture = (this == healthButton || this == speedButton ||
                                     this == armorButton || this == damageButton ||
                                     this == attackSpeedButton || this == knockbackButton ||
                                     this == fallDamageButton || this == invulnerableButton ||
                                     this == fireImmunityButton || this == noGravityButton ||
                                     this == combatButton || this == equipmentButton);

                // Every field button in this class takes the texture path. The filled-rectangle
                // path is used only for a button created here but not assigned to one of these
                // fields.
                if (useTexture) {
                    String buttonName;
                    if (this == healthButton) buttonName = "health_button";
                    else if (this == speedButton) buttonName = "speed_button";
                    else if (this == armorButton) buttonName = "armor_button";
                    else if (this == damageButton) buttonName = "damage_button";
                    else if (this == attackSpeedButton) buttonName = "attack_speed_button";
                    else if (this == knockbackButton) buttonName = "knockback_button";
                    else if (this == fallDamageButton) buttonName = "fall_damage_button";
                    else if (this == invulnerableButton) buttonName = "invulnerable_button";
                    else if (this == fireImmunityButton) buttonName = "fire_immunity_button";
                    else if (this == noGravityButton) buttonName = "no_gravity_button";
                    else if (this == combatButton) buttonName = "combat_button";
                    else buttonName = "equipment_button";

                    // The first matching branch wins. The global disabled texture outranks each
                    // button's own off texture, which in turn outranks its normal or hovered
                    // texture.
                    String tex;
                    if (disabled) {
                        tex = "xp_button_off.png";
                    } else if (this == knockbackButton && (currentKnockback == -1 ? 0.0 : currentKnockback) < 0.5) {
                        tex = hovered ? "knockback_button_disabled_hovered.png" : "knockback_button_disabled.png";
                    } else if (this == fallDamageButton && (currentFallDamage == -1 ? 0.0 : currentFallDamage) < 0.5) {
                        tex = hovered ? "fall_damage_button_disabled_hovered.png" : "fall_damage_button_disabled.png";
                    } else if (this == invulnerableButton && (currentInvulnerable == -1 ? 0.0 : currentInvulnerable) < 0.5) {
                        tex = hovered ? "invulnerable_button_disabled_hovered.png" : "invulnerable_button_disabled.png";
                    } else if (this == fireImmunityButton && (currentFireImmunity == -1 ? 0.0 : currentFireImmunity) < 0.5) {
                        tex = hovered ? "fire_immunity_button_disabled_hovered.png" : "fire_immunity_button_disabled.png";
                    } else if (this == noGravityButton && (currentNoGravity == -1 ? 0.0 : currentNoGravity) < 0.5) {
                        tex = hovered ? "no_gravity_button_disabled_hovered.png" : "no_gravity_button_disabled.png";
                    } else if (this == combatButton && (currentCombat == -1 ? 0.0 : currentCombat) < 0.5) {
                        tex = hovered ? "combat_button_disabled_hovered.png" : "combat_button_disabled.png";
                    } else if (this == equipmentButton && ((currentCombat == -1 ? 0.0 : currentCombat) < 0.5 || currentUseDefaultEquipment < 0.5 || !currentCustomEquipmentSlot.equals("NONE") && customEquipmentItems.values().stream().anyMatch(stack -> stack != null && !stack.m_41619_()))) {
                        tex = hovered ? "equipment_button_disabled_hovered.png" : "equipment_button_disabled.png";
                    } else {
                        tex = hovered ? buttonName + "_hovered.png" : buttonName + ".png";
                    }
                    ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                    // The shader and texture must be bound before the blit. Otherwise the quad is
                    // drawn with whatever texture was bound last.
                    RenderSystem.m_157427_(GameRenderer::m_172817_);
                    RenderSystem.m_157456_(0, texture);
                    // The UV region is the full texture with the same size as the button, so each
                    // texture file is expected to match the button's pixel size one to one.
                    m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                } else {
                    // OR-ing in an alpha byte forces opacity regardless of the alpha in the
                    // supplied color. 0xFF is used when hovered and 0xAA otherwise.
                    int fillColor = disabled ? 0x80404040 : (hovered ? (buttonColor | 0xFF000000) : (buttonColor | 0xAA000000));
                    m_93172_(poseStack, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, fillColor);

                    // Centered label
                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, this.buttonLabel, this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, disabled ? 0x808080 : 0xFFFFFF);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Clicks are refused while any overlay is open, so a click meant for a dropdown
                // entry does not also change an attribute underneath it.
                if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen || isPickablePreviewOpen) return false;

                // Check if button should be disabled
                boolean disabled = false;

                if (currentUsePositionSync) {
                    disabled = true;
                } else if (this == equipmentButton) {
                    boolean combatDisabled = (currentCombat == -1 ? 0.0 : currentCombat) < 0.5;
                    boolean hasCustomEquipment = !currentCustomEquipmentSlot.equals("NONE") &&
                        customEquipmentItems.values().stream().anyMatch(stack -> stack != null && !stack.m_41619_());
                    // Once custom items are set, the button locks so the user cannot switch to
                    // default equipment and silently drop those items.
                    if (combatDisabled || hasCustomEquipment) {
                        disabled = true;
                    }
                }

                if (disabled) {
                    return false; // Don't handle clicks on disabled buttons
                }

                // Left click adds the step and right click subtracts it. Ctrl outranks Shift when
                // both are held. For example, health steps by 1, by 10 with Shift, or by 100 with
                // Ctrl.
                if (this.f_93623_ && this.f_93624_ && m_7972_(button)) {
                    boolean clicked = m_93680_(mouseX, mouseY);
                    if (clicked) {
                        boolean isShiftHeld = Screen.m_96638_();
                        boolean isCtrlHeld = Screen.m_96637_();

                        // Handle editable attributes - perform increment/decrement actions
                        if (this == healthButton) {
                            double delta = isCtrlHeld ? 100.0 : (isShiftHeld ? 10.0 : 1.0);
                            adjustAttribute("health", button == 0 ? delta : -delta);
                        } else if (this == speedButton) {
                            double delta = isCtrlHeld ? 0.10 : (isShiftHeld ? 0.05 : 0.01);
                            adjustAttribute("speed", button == 0 ? delta : -delta);
                        } else if (this == damageButton) {
                            double delta = isCtrlHeld ? 5.0 : (isShiftHeld ? 1.0 : 0.5);
                            adjustAttribute("damage", button == 0 ? delta : -delta);
                        } else if (this == attackSpeedButton) {
                            double delta = isCtrlHeld ? 0.5 : (isShiftHeld ? 0.1 : 0.05);
                            adjustAttribute("attackSpeed", button == 0 ? delta : -delta);
                        } else if (this == armorButton) {
                            double delta = isCtrlHeld ? 10.0 : (isShiftHeld ? 1.0 : 0.5);
                            adjustAttribute("armor", button == 0 ? delta : -delta);
                        } else if (this == knockbackButton) {
                            // Toggles are sent as a delta, not a new value. From unset (-1, read
                            // as 0), +1.0 is sent. From on (1.0), -1.0 is sent, which gives 0.0 if
                            // adjustAttribute adds the delta.
                            double actualValue = (currentKnockback == -1 ? 0.0 : currentKnockback);
                            // Toggle disabled/enabled on click via adjustAttribute
                            adjustAttribute("knockback", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == fallDamageButton) {
                            double actualValue = (currentFallDamage == -1 ? 0.0 : currentFallDamage);
                            adjustAttribute("fallDamage", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == invulnerableButton) {
                            double actualValue = (currentInvulnerable == -1 ? 0.0 : currentInvulnerable);
                            // Toggle disabled/enabled on click via adjustAttribute
                            adjustAttribute("invulnerable", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == fireImmunityButton) {
                            double actualValue = (currentFireImmunity == -1 ? 0.0 : currentFireImmunity);
                            adjustAttribute("fireImmunity", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == noGravityButton) {
                            double actualValue = (currentNoGravity == -1 ? 0.0 : currentNoGravity);
                            // Toggle disabled/enabled on click via adjustAttribute
                            adjustAttribute("noGravity", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == combatButton) {
                            double actualValue = (currentCombat == -1 ? 0.0 : currentCombat);
                            adjustAttribute("combat", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == equipmentButton) {
                            // Toggle between default and custom equipment
                            currentUseDefaultEquipment = (currentUseDefaultEquipment < 0.5) ? 1.0 : 0.0;
                            // Switching to default resets the slot to "NONE" but leaves the stored
                            // items in the map, so the items remain if custom mode is chosen
                            // again.
                            if (currentUseDefaultEquipment >= 0.5) {
                                // If switching to default, clear custom equipment
                                currentCustomEquipmentSlot = "NONE";
                            }
                        }

                        // Click sound for left/right click
                        m_7435_(Minecraft.m_91087_().m_91106_());
                        // Returning true consumes the click. Without it, the same click could
                        // reach other widgets that overlap this button.
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected boolean m_7972_(int button) {
                // Right click must be accepted as a valid button, or the decrement and toggle-back
                // paths would never run.
                return button == 0 || button == 1; // Allow both left and right clicks
            }
        };
        // The button is registered as a renderable and input widget before it is returned. Callers
        // store the returned reference in a field for the identity checks.
        m_142416_(button);
        return button;
    }

    // Helper method to create movement type button (like xp_button.png)
    private Button createMovementTypeButton(int x, int y, int size) {
        // The label is captured once at creation time and is not updated when the type cycles.
        // Render draws its own letter instead of using this label.
        Button button = new Button(x, y, size, size, new TextComponent(currentMovementType.getDisplayName()), btn -> {
            // No action - handled in click method
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean disabled = currentUsePositionSync;
                boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !disabled;

                // This button reuses the generic xp button textures, and its state is shown
                // through the letter drawn on top.
                String tex = disabled ? "xp_button_off.png" : (hovered ? "xp_button_hovered.png" : "xp_button.png");
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // Only show movement type letter when not disabled
                if (!disabled) {
                    // Draw movement type letter in center
                    String displayText;
                    int textColor;

                    switch (currentMovementType) {
                        case WALKING:
                            displayText = "W";
                            textColor = 0x00FF00; // Green for walking
                            break;
                        case FLYING:
                            displayText = "F";
                            textColor = 0xFFD700; // Gold for flying
                            break;
                        case SWIMMING:
                            displayText = "S";
                            textColor = 0x00FFFF; // Cyan for swimming
                            break;
                        default:
                            displayText = "?";
                            textColor = 0xFFFFFF;
                            break;
                    }

                    // The vertical offset of 8 pixels assumes the standard font height. It centers
                    // one line of text within the button.
                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, displayText, this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, textColor);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen || isPickablePreviewOpen) return false;

                // Don't handle clicks when disabled (position sync mode)
                if (currentUsePositionSync) return false;

                // Handle click
                if (this.f_93623_ && this.f_93624_ && m_93680_(mouseX, mouseY)) {
                    // Cycle through forged familiar movement types
                    MovementType[] types = MovementType.values();
                    int currentIndex = currentMovementType.ordinal();
                    // Adding one and taking the result modulo the number of types wraps from the
                    // last constant back to the first. The cycle order follows the enum's
                    // declaration order.
                    currentMovementType = types[(currentIndex + 1) % types.length];

                    // Click sound
                    m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        m_142416_(button);
        return button;
    }

}
