package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;

public class ForgedFamiliarCreationScreen extends Screen {

    // Left menu state
    private ResourceLocation selectedForgedFamiliar = null;
    private boolean isEntityDropdownOpen = false;
    private EntityType<?> selectedEntityType = null;
    
    // Adjustment buttons
    private Button scaleButton;
    private Button menuScaleButton;
    private Button buttonScaleButton;
    private Button buttonYOffsetButton;
    private Button yOffsetButton;
    
    // Sound dropdown state
    private boolean isSoundDropdownOpen = false;
    
    // Attack goal dropdown state
    private boolean isAttackGoalDropdownOpen = false;
    private int attackGoalDropdownScrollOffset = 0;
    private String attackGoalSearchText = "";
    private boolean attackGoalSearchBarFocused = false;
    
    // Preview panel state
    private boolean isPickablePreviewOpen = false;
    private boolean isRideablePreviewOpen = false;
    private boolean isInventoryPreviewOpen = false;
    private Button inventoryAddSlotButton;
    private Button inventoryRemoveSlotButton;
    
    // Current settings
    private float currentScale = 0.7f;
    private boolean currentUsePositionSync = true;
    
    // Full class names of the goals found on the selected entity
    private List<String> availableAttackGoals = new ArrayList<>();
    
    // Custom Equipment state
    private String currentCustomEquipmentSlot = "NONE"; // "NONE", "MAINHAND", "HEAD", "CHEST", "LEGS", "FEET"
    private boolean isCustomEquipmentDropdownOpen = false;
    private List<Item> dropdownItemList = new ArrayList<>();
    private int customEquipmentDropdownScrollOffset = 0;
    private String customEquipmentSearchText = "";
    private boolean customEquipmentSearchBarFocused = false;
    
    // Inventory Preview state
    private int currentInventorySlots = 9;
    private boolean currentIsRideable = false; // Track rideable state
    private boolean rideableManuallySet = false; // Track if user has manually set rideable (to prevent auto-enable)
    
    /**
     * Acts as a toggle. Calling it while the panel is open closes the panel instead, so the + and
     * - buttons are never added twice.
     */
    private void openInventoryPreviewPanel() {
        if (isInventoryPreviewOpen) {
            closeInventoryPreviewPanel();
            return;
        }
        
        isInventoryPreviewOpen = true;
        
        // Create + and - buttons
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2 + 70;
        int buttonSize = 20;
        int spacing = 20;
        
        // + button (left of center)
        inventoryAddSlotButton = new Button(
            centerX - spacing - buttonSize / 2,
            centerY,
            buttonSize,
            buttonSize,
            new TextComponent("+"),
            b -> {}
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                
                // Draw the button background
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                
                // Draw the text on top
                poseStack.m_85836_();
                // The label is raised to z 200 so it draws above the button texture.
                poseStack.m_85837_(0, 0, 200);
                
                int textWidth = ForgedFamiliarCreationScreen.this.f_96547_.m_92895_("+");
                ForgedFamiliarCreationScreen.this.f_96547_.m_92883_(poseStack, "+", this.f_93620_ + (this.f_93618_ - textWidth) / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0x00FF00);
                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Left Click (0): Increase Slots (Max 27)
                    // Right Click (1): Do Nothing
                    if (button == 0) {
                        // Left click adds slots up to 27. Other buttons only play the click sound.
                        // The click still counts as handled.
                        if (currentInventorySlots < 27) {
                            currentInventorySlots++;
                        }
                    }
                    
                    // Play click sound
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        
        // - button (right of center)
        inventoryRemoveSlotButton = new Button(
            centerX + spacing - buttonSize / 2,
            centerY,
            buttonSize,
            buttonSize,
            new TextComponent("-"),
            b -> {}
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // Draw the text on top
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200);
                
                int textWidth = ForgedFamiliarCreationScreen.this.f_96547_.m_92895_("-");
                ForgedFamiliarCreationScreen.this.f_96547_.m_92883_(poseStack, "-", this.f_93620_ + (this.f_93618_ - textWidth) / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0xFF0000);
                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Left Click (0): Decrease Slots (Min 0 - No Inventory)
                    // Right Click (1): Do Nothing
                    if (button == 0) {
                        // Left click removes slots down to 0, which means no inventory.
                        if (currentInventorySlots > 0) {
                            currentInventorySlots--;
                        }
                    }

                    // Play click sound
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        
        this.m_142416_(inventoryAddSlotButton);
        this.m_142416_(inventoryRemoveSlotButton);
    }
    
    /**
     * Removes the buttons from the screen and nulls them, so calling this more than once is
     * harmless.
     */
    private void closeInventoryPreviewPanel() {
        if (inventoryAddSlotButton != null) {
            this.m_169411_(inventoryAddSlotButton);
            inventoryAddSlotButton = null;
        }
        if (inventoryRemoveSlotButton != null) {
            this.m_169411_(inventoryRemoveSlotButton);
            inventoryRemoveSlotButton = null;
        }
        isInventoryPreviewOpen = false;
    }

    /**
     * Chooses the fewest columns from 3 to 9 that keep the grid at 3 rows or fewer. Zero slots
     * gives zero columns, and 1 to 3 slots sit in a single row. For example, 10 slots gives 4
     * columns (3 rows), and 27 slots gives 9 columns.
     */
    private int calculateInventoryMaxColumns(int slotCount) {
        if (slotCount == 0) return 0;
        if (slotCount <= 3) return slotCount;
        // Try 3, 4, 5... up to 9. Pick the first column count that fits within 3 rows.
        for (int cols = 3; cols <= 9; cols++) {
            int rows = (int) Math.ceil((double) slotCount / cols);
            if (rows <= 3) return cols;
        }
        // The loop always returns for counts up to 27, the most the + button allows. Only a larger
        // count reaches this value.
        return 9; // Fallback
    }

    private Button createRideableButton(int x, int y, int size) {
        Button btnProp = new Button(x, y, size, size, new TextComponent("Ride"), b -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean rideableAllowed = false;
                EntityType<?> entityType = selectedEntityType;
                
                // With no entity picked in this session, the height check falls back to the entity
                // type stored in the selected familiar's metadata.
                if (entityType == null && selectedForgedFamiliar != null) {
                    ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                    if (meta != null) {
                        entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                    }
                }
                
                // Riding is only allowed when the scaled entity is tall enough
                if (entityType != null) {
                     float entityHeight = entityType.m_20680_().f_20378_;
                     // The threshold applies to the scaled height. For example, an entity 2.0 tall
                     // needs a scale of at least 1.1 (2.0 * 1.1 = 2.2) before riding can be
                     // toggled.
                     rideableAllowed = (entityHeight * currentScale) >= 2.2f;
                }

                // While any dropdown or the pickable or rideable preview is open, the button never
                // shows its hover texture.
                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen && !isPickablePreviewOpen && !isRideablePreviewOpen;
                
                String tex;
                // The button shows as disabled whenever position sync is on, even if the entity is
                // tall enough.
                if (currentUsePositionSync || !rideableAllowed) {
                     // Disabled state (Sync Position ON, or Too Small)
                     tex = "xp_button_off.png";
                } else {
                    // Interactive state (Sync Position OFF, Big Enough)
                    if (currentIsRideable) {
                         tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                         tex = isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                    }
                }
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                this.m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, size, size, size, size);
                
                // Show "R" indicator while position sync is off
                if (!currentUsePositionSync) {
                    // "R" is drawn whenever position sync is off, even when the entity is too
                    // small to ride.
                    int textWidth = f_96547_.m_92895_("R");
                    f_96547_.m_92883_(poseStack, "R", this.f_93620_ + (size - textWidth) / 2, this.f_93621_ + (size - 8) / 2, 0xFFFFFF);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Unlike the hover check in the render method, this does not test the rideable
                // preview flag, so clicks still register while that panel is open.
                if (this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen && !isPickablePreviewOpen) {
                    
                    boolean rideableAllowed = false;
                    EntityType<?> entityType = selectedEntityType;
                    
                    if (entityType == null && selectedForgedFamiliar != null) {
                        ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                        if (meta != null) {
                            entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                        }
                    }
                    
                    if (entityType != null) {
                         float entityHeight = entityType.m_20680_().f_20378_;
                         rideableAllowed = (entityHeight * currentScale) >= 2.2f;
                    }
                    
                    // If not allowed, block interaction
                    if (!rideableAllowed) {
                        return false;
                    }

                    if (button == 0) { // Left click - toggle
                        currentIsRideable = !currentIsRideable;
                        // This records a deliberate choice so that later automatic rideable
                        // changes can leave it alone.
                        rideableManuallySet = true;

                        // Play click sound
                        SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                        soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                        return true;
                    } else if (button == 1) { // Right click - open preview panel
                        // Right click opens the preview only while rideable is on. Otherwise it
                        // falls through and returns false.
                        if (currentIsRideable) {
                            openRideablePreviewPanel();
                            // Play click sound
                            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        this.m_142416_(btnProp);
        return btnProp;
    }
    
    
    private void openCustomEquipmentDropdown(double mouseX, double mouseY) {
        // Each click toggles the dropdown. Opening it resets scroll, search and focus, then
        // rebuilds the list for the current slot.
        isCustomEquipmentDropdownOpen = !isCustomEquipmentDropdownOpen;
        if (isCustomEquipmentDropdownOpen) {
            customEquipmentDropdownScrollOffset = 0; // Reset scroll
            customEquipmentSearchText = ""; // Clear search
            customEquipmentSearchBarFocused = false;
            populateCustomEquipmentItems();
        }
    }
    
    private void populateCustomEquipmentItems() {
        // The list is rebuilt from scratch. For slot "NONE" it stays empty, with not even the
        // empty option.
        dropdownItemList.clear();
        
        if (currentCustomEquipmentSlot.equals("NONE")) {
            return;
        }
        
        // Add "Empty / None" option at the top
        dropdownItemList.add(null);
        
        // Collect every registered item that fits the selected slot
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // The air item and any item whose default stack is empty are excluded, so null only
            // ever means the empty option.
            if (item == null || item == Items.f_41852_) continue;
            
            // Skip items whose stack is empty
            ItemStack stack = new ItemStack(item);
            if (stack.m_41619_()) continue;

            boolean matches = switch (currentCustomEquipmentSlot) {
                // Main hand accepts tools, ranged weapons, tridents and shields. Plain items such
                // as a stick are never listed.
                case "MAINHAND" -> item instanceof SwordItem || 
                                 item instanceof AxeItem || 
                                 item instanceof PickaxeItem || 
                                 item instanceof ShovelItem || 
                                 item instanceof HoeItem || 
                                 item instanceof BowItem || 
                                 item instanceof CrossbowItem || 
                                 item instanceof TridentItem ||
                                 item instanceof ShieldItem;
                case "HEAD" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.HEAD;
                case "CHEST" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.CHEST;
                case "LEGS" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.LEGS;
                case "FEET" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.FEET;
                // An unknown slot string matches nothing, leaving only the empty option.
                default -> false;
            };
            
            if (matches) {
                dropdownItemList.add(item);
            }
        }
        
        // Sort by registry name, keeping the empty option first
        dropdownItemList.sort(Comparator.nullsFirst(Comparator.comparing(item -> ForgeRegistries.ITEMS.getKey(item).toString())));
    }
    

    /**
     * Toggles the dropdown. Scroll, search and focus reset only when opening, so closing keeps
     * nothing stale for the next open.
     */
    private void openAttackGoalDropdown(double mouseX, double mouseY) {
        isAttackGoalDropdownOpen = !isAttackGoalDropdownOpen;
        if (isAttackGoalDropdownOpen) {
            attackGoalDropdownScrollOffset = 0;
            attackGoalSearchText = "";
            attackGoalSearchBarFocused = false;
        }
    }
    
    /**
     * Fills the list with the class names of every goal and target goal on a throwaway instance of
     * the entity type. The list is cleared first, so any early return leaves it empty.
     */
    private void scanEntityAttackGoals(ResourceLocation entityTypeId) {
        availableAttackGoals.clear();
        try {
            EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(entityTypeId);
            if (entityType == null) {
                return;
            }
            
            // Create a temporary instance to inspect its goals
            if (f_96541_.f_91073_ == null) {
                return;
            }
            
            Entity tempEntity = entityType.m_20615_(f_96541_.f_91073_);
            if (tempEntity == null) {
                return;
            }
            
            // Must be a Mob to have goals
            if (!(tempEntity instanceof Mob)) {
                // Entities that are not mobs are discarded at once, because only mobs carry goal
                // selectors.
                tempEntity.m_146870_();
                return;
            }
            
            Mob mob = (Mob) tempEntity;
            
            // Trigger goal registration by calling registerGoals() if it exists
            // This populates the goalSelector and targetSelector with actual goals
            Method registerGoalsMethod = null;
            // The search walks from the concrete class upward and stops at the first match. This
            // is the most-derived override, and invoking it dispatches virtually anyway.
            Class<?> currentClass = mob.getClass();
            Class<?> foundInClass = null;
            while (currentClass != null && currentClass != Object.class) {
                for (Method method : currentClass.getDeclaredMethods()) {
                    // Try both obfuscated and deobfuscated names
                    if ((method.getName().equals("registerGoals") || method.getName().equals("m_8099_")) && 
                        method.getParameterCount() == 0) {
                        registerGoalsMethod = method;
                        foundInClass = currentClass;
                        break;
                    }
                }
                if (registerGoalsMethod != null) break;
                currentClass = currentClass.getSuperclass();
            }
            
            if (registerGoalsMethod != null) {
                // The method is protected, so it has to be made accessible before it can be
                // invoked.
                registerGoalsMethod.setAccessible(true);
                registerGoalsMethod.invoke(mob);
            }
            
            // Get all registered goal instances from the goalSelector and targetSelector
            Set<WrappedGoal> goalSelectorGoals = mob.f_21345_.m_148105_();
            Set<WrappedGoal> targetSelectorGoals = mob.f_21346_.m_148105_();
            
            // Collect all goal selector goals
            for (WrappedGoal wrappedGoal : goalSelectorGoals) {
                // Names come from the wrapped goal's runtime class, and both selectors feed one
                // list. Entries are not deduplicated, so a goal class registered twice shows up
                // twice.
                String className = wrappedGoal.m_26015_().getClass().getName();
                availableAttackGoals.add(className);
            }
            
            // Collect all target selector goals
            for (WrappedGoal wrappedGoal : targetSelectorGoals) {
                String className = wrappedGoal.m_26015_().getClass().getName();
                availableAttackGoals.add(className);
            }
            
            // Clean up temporary entity
            tempEntity.m_146870_();
            
        } catch (Exception e) {
            // Any reflection or registration failure is printed and swallowed. The list keeps
            // whatever it gathered before the failure.
            e.printStackTrace();
        }
    }

    
    private Button createXPButton(int x, int y, String label, int size) {
        Button btn = new Button(x, y, size, size, new TextComponent(label), b -> {}) {
            private final String buttonLabel = label;
            
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // The hover texture is suppressed only while the entity or sound dropdown is open.
                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
                String tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                this.m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                
                // Draw button label
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, buttonLabel, this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0xFFFFFF);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Block button clicks if the entity dropdown is open
                if (isEntityDropdownOpen) return false;
                
                if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
                    boolean clicked = this.m_93680_(mouseX, mouseY);
                    if (clicked) {
                        // Check for shift key
                        boolean isShiftHeld = Screen.m_96638_();
                        
                        // The button is identified by comparing instances with the screen's
                        // fields. A button from this factory that is not stored in one of those
                        // fields only plays the click sound.
                        if (this == scaleButton) {
                            // Left click increases and right click decreases. Holding shift makes
                            // the step ten times larger, for example 0.05 becomes 0.5 for scale.
                            float delta = isShiftHeld ? 0.5f : 0.05f;
                            adjustScale(button == 0 ? delta : -delta);
                        } else if (this == menuScaleButton) {
                            float delta = isShiftHeld ? 1.0f : 0.1f;
                            adjustMenuScale(button == 0 ? delta : -delta);
                        } else if (this == buttonScaleButton) {
                            int delta = isShiftHeld ? 10 : 1;
                            adjustButtonScale(button == 0 ? delta : -delta);
                        } else if (this == buttonYOffsetButton) {
                            int delta = isShiftHeld ? 10 : 1;
                            adjustButtonYOffset(button == 0 ? delta : -delta);
                        } else if (this == yOffsetButton) {
                            int delta = isShiftHeld ? 10 : 1;
                            adjustYOffset(button == 0 ? delta : -delta);
                        }
                        
                        // Play click sound
                        this.m_7435_(Minecraft.m_91087_().m_91106_());
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            protected boolean m_7972_(int button) {
                // Both left and right clicks are accepted, because right click is the decrement.
                return button == 0 || button == 1;
            }
        };
        this.m_142416_(btn);
        return btn;
    }
    

}
