package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel;

public class ForgedFamiliarCreationScreen
        extends Screen
{
    private boolean isEntityDropdownOpen;
    private boolean isSoundDropdownOpen;

    private boolean isAttackGoalDropdownOpen;
    private boolean isPickablePreviewOpen;
    private boolean isInventoryPreviewOpen;

    private boolean currentUsePositionSync = true;
    private double currentCombat = -1; // -1 is treated as combat enabled
    private double currentUseDefaultEquipment = 0;
    private AggressionLevel currentAggressionLevel = AggressionLevel.PASSIVE;
    private String currentSelectedAttackGoal = "";
    private String currentCustomEquipmentSlot = "NONE";
    private Map<String, ItemStack> customEquipmentItems = new HashMap<>();
    private boolean isCustomEquipmentDropdownOpen = false;
    private boolean currentHasInventory = false;

    private Button createInventoryButton(int x, int y, int size) {
        return this.m_142416_(new Button(x, y, size, size, new TextComponent("Inventory"), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                // Position sync disables the inventory button entirely: it draws the off texture,
                // shows no symbol and ignores clicks.
                boolean isDisabled = ForgedFamiliarCreationScreen.this.currentUsePositionSync;
                // The hover highlight is suppressed while a dropdown or the inventory preview is
                // open, because the mouse is then over the overlay rather than this button.
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !ForgedFamiliarCreationScreen.this.isInventoryPreviewOpen && !isDisabled;

                String textureName;
                if (isDisabled) {
                    textureName = "xp_button_off.png";
                } else if (ForgedFamiliarCreationScreen.this.currentHasInventory) {
                    textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                } else {
                    textureName = isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                }
                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);

                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                if (!isDisabled) {
                    String symbol = "I";
                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, symbol,
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        0xFFFFFF);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Clicks are ignored while any dropdown or the pickable preview is open, or while
                // position sync is on, so a click on an overlay never also toggles this button
                // underneath it.
                if (!ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !ForgedFamiliarCreationScreen.this.isPickablePreviewOpen && !ForgedFamiliarCreationScreen.this.currentUsePositionSync) {
                    if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                        if (button == 0) {
                            // Left click toggles whether the familiar has an inventory; the
                            // texture picks up the new state on the next render.
                            ForgedFamiliarCreationScreen.this.currentHasInventory = !ForgedFamiliarCreationScreen.this.currentHasInventory;
                            this.m_7435_(Minecraft.m_91087_().m_91106_());
                            return true;
                        } else if (button == 1 && ForgedFamiliarCreationScreen.this.currentHasInventory) {
                            ForgedFamiliarCreationScreen.this.openInventoryPreviewPanel();

                            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));

                            return true;
                        }
                    }
                    // A click outside this button, or with an unhandled mouse button, is not
                    // consumed, so other widgets still get it.
                    return false;
                }
                return false;
            }
        });
    }

    private Button createAggressionButton(int x, int y, int size) {
        // The label text is taken from the level at creation time and is not updated when the
        // level cycles; the render override draws a coloured symbol instead.
        return this.m_142416_(new Button(x, y, size, size, new TextComponent(this.currentAggressionLevel.getDisplayName()), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                // currentCombat of -1 counts as 1.0, so combat is enabled unless the value has
                // been set to something below 0.5.
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                // The aggression button is disabled both by position sync and by combat being off,
                // and clicks are refused under the same two conditions.
                boolean isDisabled = ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled;
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !isDisabled;

                String textureName = isDisabled ? "xp_button_off.png" : (isHovered ? "xp_button_hovered.png" : "xp_button.png");
                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);

                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                if (!isDisabled) {
                    String symbol = "O";
                    // The symbol colour follows the aggression level, running from green for
                    // PASSIVE through yellow and orange to red for AGGRESSIVE.
                    int color = switch (ForgedFamiliarCreationScreen.this.currentAggressionLevel) {
                        case PASSIVE -> 0x00FF00;
                        case SELF_DEFENSE -> 0xFFFF00;
                        case GUARDING -> 0xFF8C00;
                        case AGGRESSIVE -> 0xFF0000;
                    };

                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, symbol,
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        color);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Unlike the inventory button, this check does not look at the inventory preview,
                // so clicks still reach this button while that preview is open.
                if (ForgedFamiliarCreationScreen.this.isEntityDropdownOpen || ForgedFamiliarCreationScreen.this.isSoundDropdownOpen || ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen || ForgedFamiliarCreationScreen.this.isPickablePreviewOpen || ForgedFamiliarCreationScreen.this.currentUsePositionSync) return false;
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                if (!combatEnabled) return false;

                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Cycle to the next aggression level
                    ForgedFamiliarCreationScreen.this.currentAggressionLevel = switch (ForgedFamiliarCreationScreen.this.currentAggressionLevel) {
                        case PASSIVE -> AggressionLevel.SELF_DEFENSE;
                        case SELF_DEFENSE -> AggressionLevel.GUARDING;
                        case GUARDING -> AggressionLevel.AGGRESSIVE;
                        case AGGRESSIVE -> AggressionLevel.PASSIVE;
                    };
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        });
    }

    private Button createAttackGoalButton(int x, int y, int size) {
        return this.m_142416_(new Button(x, y, size, size, new TextComponent("Atk"), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                boolean isDisabled = ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled;
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !isDisabled;

                String textureName;
                if (isDisabled) {
                    textureName = "xp_button_off.png";
                } else {
                    // An empty goal means melee and FORCED_RANGED means forced ranged; both use
                    // the plain texture with a letter drawn on top, while any other value uses the
                    // attack goal texture and no letter.
                    if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty()) {
                        textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED")) {
                        textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                        textureName = isHovered ? "attack_goal_button_hovered.png" : "attack_goal_button.png";
                    }
                }
                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // The letter is drawn only for melee (M) and forced ranged (R), which matches the
                // texture choice above.
                if (!isDisabled && (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty() || ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED"))) {
                    String symbol;
                    int color;
                    if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty()) {
                        symbol = "M";
                        color = 0xFF8C00;
                    } else {
                        symbol = "R";
                        color = 0x00FFFF;
                    }
                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, symbol,
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        color);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (ForgedFamiliarCreationScreen.this.isEntityDropdownOpen || ForgedFamiliarCreationScreen.this.isSoundDropdownOpen || ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen || ForgedFamiliarCreationScreen.this.isPickablePreviewOpen || ForgedFamiliarCreationScreen.this.currentUsePositionSync) return false;
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                if (!combatEnabled) return false;

                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        // Cycle: melee -> forced ranged -> goal search -> melee
                        if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty()) {
                            ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal = "FORCED_RANGED";
                        } else if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED")) {
                            ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal = "GOAL_SEARCH";
                        } else {
                            ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal = "";
                        }
                        this.m_7435_(Minecraft.m_91087_().m_91106_());
                        return true;
                    } else if (button == 1) {
                        // The attack goal dropdown opens only in goal search mode, where the
                        // selected value is neither empty nor FORCED_RANGED.
                        if (!ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty() && !ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED")) {
                            ForgedFamiliarCreationScreen.this.openAttackGoalDropdown(mouseX, mouseY);
                        }
                        // A right click is consumed even when no dropdown opens, so it does not
                        // reach widgets underneath.
                        return true;
                    }
                }
                return false;
            }


        });
    }

    private Button createCustomEquipmentButton(int x, int y, int size) {
        return this.m_142416_(new Button(x, y, size, size, new TextComponent("Cst"), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                // Default equipment counts as enabled at 0.5 or more; while it is on, the custom
                // equipment button is disabled and ignores clicks.
                boolean defaultEquipmentEnabled = ForgedFamiliarCreationScreen.this.currentUseDefaultEquipment >= 0.5;
                // This hover check also excludes the custom equipment dropdown and the pickable
                // preview, but it does not check position sync or combat; the texture choice below
                // covers those cases.
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen &&
                                   !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !ForgedFamiliarCreationScreen.this.isCustomEquipmentDropdownOpen &&
                                   !ForgedFamiliarCreationScreen.this.isPickablePreviewOpen && !defaultEquipmentEnabled;

                String textureName;
                if (ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled || defaultEquipmentEnabled) {
                    textureName = "xp_button_off.png";
                } else {
                    // A missing map entry and an empty stack both count as no item, so the slot's
                    // outline icon is drawn instead.
                    ItemStack slotItem = ForgedFamiliarCreationScreen.this.customEquipmentItems.get(ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot);
                    boolean hasItem = slotItem != null && !slotItem.m_41619_();

                    if (hasItem) {
                        textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                        textureName = switch (ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot) {
                            case "MAINHAND" -> isHovered ? "main_hand_button_hovered.png" : "main_hand_button.png";
                            case "HEAD" -> isHovered ? "helmet_button_hovered.png" : "helmet_button.png";
                            case "CHEST" -> isHovered ? "chestplate_button_hovered.png" : "chestplate_button.png";
                            case "LEGS" -> isHovered ? "leggings_button_hovered.png" : "leggings_button.png";
                            case "FEET" -> isHovered ? "boots_button_hovered.png" : "boots_button.png";
                            // Any slot name outside the five known ones, including NONE, falls
                            // back to the off texture.
                            default -> isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                        };
                    }
                }

                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);

                // This uses the size passed at creation, not the widget's current width and
                // height, so resizing the widget does not rescale the texture.
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, size, size, size, size);

                // The X for the NONE slot is drawn whenever combat is on, even while position sync
                // or default equipment has disabled the button.
                if (ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot.equals("NONE") && combatEnabled) {
                    String emptyText = "X";
                    int textWidth = ForgedFamiliarCreationScreen.this.f_96547_.m_92895_(emptyText);
                    ForgedFamiliarCreationScreen.this.f_96547_.m_92883_(poseStack, emptyText,
                                                this.f_93620_ + (size - textWidth) / 2,
                                                this.f_93621_ + (size - 8) / 2,
                                                16777215);
                } else if (!ForgedFamiliarCreationScreen.this.currentUsePositionSync && combatEnabled && !defaultEquipmentEnabled) {
                    ItemStack slotItem = ForgedFamiliarCreationScreen.this.customEquipmentItems.get(ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot);
                    boolean hasItem = slotItem != null && !slotItem.m_41619_();

                    if (hasItem) {
                        // The item is drawn 2 pixels in from the top-left corner, inside the
                        // button frame.
                        ForgedFamiliarCreationScreen.this.f_96541_.m_91291_().m_115123_(slotItem,
                            this.f_93620_ + 2,
                            this.f_93621_ + 2);
                    }
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                boolean defaultEquipmentEnabled = ForgedFamiliarCreationScreen.this.currentUseDefaultEquipment >= 0.5;
                // This button tests hover with m_198029_ instead of the bounds and active checks
                // the other buttons use. It does not check the pickable preview or its own
                // dropdown.
                if (!this.m_198029_() || ForgedFamiliarCreationScreen.this.isEntityDropdownOpen || ForgedFamiliarCreationScreen.this.isSoundDropdownOpen || ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen || ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled || defaultEquipmentEnabled) return false;

                if (button == 0) {
                    // Cycle through the equipment slots
                    ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot = switch (ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot) {
                        case "NONE" -> "MAINHAND";
                        case "MAINHAND" -> "HEAD";
                        case "HEAD" -> "CHEST";
                        case "CHEST" -> "LEGS";
                        case "LEGS" -> "FEET";
                        case "FEET" -> "NONE";
                        default -> "NONE";
                    };

                    // The sound is played directly here, since this override returns before any
                    // default click handling would run.
                    SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                    soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                    return true;
                } else if (button == 1) {
                    // Right click opens the custom equipment dropdown even when the slot is NONE.
                    ForgedFamiliarCreationScreen.this.openCustomEquipmentDropdown(mouseX, mouseY);
                    return true;
                }
                return false;
            }


        });
    }

}
