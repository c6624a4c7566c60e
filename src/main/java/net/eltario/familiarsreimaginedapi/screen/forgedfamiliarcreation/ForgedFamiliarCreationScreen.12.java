package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;

/**
 * Creation screen for a forged familiar. Each dropdown and preview panel keeps its own open flag,
 * search text, focus flag, scroll offset and drag-start state, and the click handler below
 * consults them in a fixed priority order.
 */
public class ForgedFamiliarCreationScreen extends Screen {

    private List<EntityType<?>> allEntityTypes = new ArrayList<>();
    private ResourceLocation selectedForgedFamiliar = null;
    private boolean isEntityDropdownOpen = false;
    private int dropdownScrollOffset = 0;
    private String searchText = "";
    private boolean searchBarFocused = false;
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse Y and scroll offset captured when a scrollbar thumb drag starts; the drag moves the
     * offset by the mouse delta from these values rather than accumulating per-event deltas.
     */
    private int dragStartY = 0;
    private int dragStartOffset = 0;
    private EntityType<?> selectedEntityType = null;
    /**
     * Remembers the last entity that had its scale set automatically, so the auto-scale is applied
     * once per newly selected entity.
     */
    private EntityType<?> lastAutoScaledEntity = null;

    private Button createButton;
    private boolean isSoundDropdownOpen = false;
    private List<ForgedSoundLibrary.SoundEntry> dropdownSoundList = new ArrayList<>();
    private int soundDropdownScrollOffset = 0;
    private String soundSearchText = "";
    private boolean soundSearchBarFocused = false;
    private boolean isDraggingSoundScrollbar = false;
    private int soundDragStartY = 0;
    private int soundDragStartOffset = 0;

    private boolean isAttackGoalDropdownOpen = false;
    private int attackGoalDropdownScrollOffset = 0;
    private String attackGoalSearchText = "";
    private boolean attackGoalSearchBarFocused = false;
    private boolean isDraggingAttackGoalScrollbar = false;
    private int attackGoalDragStartY = 0;
    private int attackGoalDragStartOffset = 0;

    private boolean isPickablePreviewOpen = false;

    private boolean isRideablePreviewOpen = false;
    private Button rideableXButton;
    private Button rideableYButton;
    private Button rideableZButton;

    private boolean isInventoryPreviewOpen = false;
    private Button inventoryAddSlotButton;
    private Button inventoryRemoveSlotButton;

    /**
     * Scale multiplier applied to the entity's height when deciding the automatic pickable and
     * rideable defaults.
     */
    private float currentScale = 0.7f;
    private ResourceLocation currentAmbientSoundId = null;
    private String currentSelectedAttackGoal = "";
    private List<String> availableAttackGoals = new ArrayList<>();
    /**
     * Key into customEquipmentItems for the slot the equipment dropdown edits. A slot with no
     * entry means nothing is equipped there.
     */
    private String currentCustomEquipmentSlot = "NONE";
    private Map<String, ItemStack> customEquipmentItems = new HashMap<>();

    private boolean isCustomEquipmentDropdownOpen = false;
    private List<Item> dropdownItemList = new ArrayList<>();
    private int customEquipmentDropdownScrollOffset = 0;
    private String customEquipmentSearchText = "";
    private boolean customEquipmentSearchBarFocused = false;
    private boolean isDraggingCustomEquipmentScrollbar = false;
    private int customEquipmentDragStartY = 0;
    private int customEquipmentDragStartOffset = 0;
    /**
     * Default inventory size. It is restored to 9 whenever a different entity is chosen.
     */
    private int currentInventorySlots = 9;
    private boolean currentIsPickable = false;
    private boolean currentIsRideable = false;
    /**
     * Set when the user toggles pickable or rideable by hand. Both are cleared when a new entity
     * is chosen, so the size-based defaults can apply again.
     */
    private boolean pickableManuallySet = false;
    private boolean rideableManuallySet = false;

    /**
     * Pan offset of the rideable preview. A left-drag inside that panel moves it, measured from
     * the offset saved when the drag starts.
     */
    private float rideablePreviewDragX = 0.0F;
    private float rideablePreviewDragY = 0.0F;
    private boolean isDraggingRideablePreview = false;
    private double rideableDragStartX = 0;
    private double rideableDragStartY = 0;
    private float rideableDragStartOffsetX = 0;
    private float rideableDragStartOffsetY = 0;

    /**
     * Set after a sound, equipment item or attack goal is picked from a dropdown.
     */
    private boolean changesMade = false;

    /**
     * Mouse-click handler. Open overlays are checked in order: entity dropdown, pickable, rideable
     * and inventory panels, then the sound, equipment and attack-goal dropdowns. The first open
     * one decides the click. While any overlay is open, clicks never reach widgets behind it
     * except where passed on explicitly.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Handle entity dropdown clicks first
        if (isEntityDropdownOpen) {
            // Dropdown geometry is duplicated here and in the other dropdown branches. It has to
            // match what the renderer draws, or hit-testing drifts from the visuals. Here the
            // dropdown spans X from width/2-271 to width/2-132 and starts 100 px above the
            // vertical centre.
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            int scrollbarWidth = 6;
            
            // Filter items
            List<EntityType<?>> filteredList = allEntityTypes;
            // The filter must be the same as the one used for drawing, so that a clicked row index
            // maps to the same entity the user sees. Entities match on either their registry id or
            // their formatted name, case-insensitively.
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
            
            // With 25 matches: 10 visible rows, contentHeight 500, visibleHeight 200, maxScroll
            // 300. The box is 220 px tall including the search bar. With no matches, only the 20
            // px search bar remains clickable.
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    searchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                // The scrollbar is only hit-tested when the list overflows. That keeps
                // contentHeight above zero for the division below.
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            // Account for search bar - scrollbar starts under search bar
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * dropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        // Only a press on the thumb starts a drag. A press elsewhere on the
                        // scrollbar track falls through to the row hit-test below.
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingScrollbar = true;
                            dragStartY = (int)mouseY;
                            dragStartOffset = dropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    // The scroll offset is in pixels, so it is added before dividing by row
                    // height. At offset 45, a click 10 px into the list lands on row (10+45)/20 =
                    // 2.
                    int clickedIndex = ((int)mouseY - listStartY + dropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        // Picking an entity resets state tied to the previous one: familiar
                        // selection, open previews, sound, manual flags and inventory size. It
                        // then derives new defaults.
                        selectedEntityType = filteredList.get(clickedIndex);
                        selectedForgedFamiliar = null;
                        // Close preview panels when selecting new entity
                        closePickablePreviewPanel();
                        closeRideablePreviewPanel();
                        // Clear sound when selecting new entity
                        currentAmbientSoundId = null;
                        // Trigger auto-scale when selecting new entity
                        applyAutoScaleForEntity(selectedEntityType);
                        // Track that we've auto-scaled this entity
                        lastAutoScaledEntity = selectedEntityType;
                        // Reset manual pickable/rideable flags
                        pickableManuallySet = false;
                        rideableManuallySet = false;
                        currentInventorySlots = 9; // Reset inventory to default
                        
                        // Auto-set pickable/rideable for small/large entities after auto-scale
                        float entityHeight = selectedEntityType.m_20680_().f_20378_;
                        float scaledHeight = entityHeight * currentScale;
                        if (scaledHeight <= 0.5f && !currentIsPickable) {
                            currentIsPickable = true;
                        }
                        if (scaledHeight >= 2.2f && !currentIsRideable) {
                            currentIsRideable = true;
                        }
                        
                        // Initialize attribute values for the new entity
                        initializeAttributeValues();
                        isEntityDropdownOpen = false;
                        searchText = "";
                        searchBarFocused = false;
                        
                        // Unregister current preview entity and clear cache
                        unregisterPreviewEntity();
                        ForgedFamiliarCreationRenderHelper.clearEntityCache();
                        
                        // Update create button text
                        updateCreateButtonText();
                        
                        // Scan entity for attack goals
                        ResourceLocation entityTypeId = ForgeRegistries.ENTITIES.getKey(selectedEntityType);
                        // Attack goals are only scanned when the type has a registry key.
                        if (entityTypeId != null) {
                            scanEntityAttackGoals(entityTypeId);
                        }
                        
                        // Play UI click sound
                        f_96541_.f_91074_.m_5496_(SoundEvents.f_12490_, 1.0f, 1.0f);
                        return true;
                    }
                }
                
                // A click inside the box that hit no row or thumb is still consumed, so it cannot
                // reach widgets underneath.
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isEntityDropdownOpen = false;
            searchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Handle pickable preview panel clicks - block all background clicks while open
        if (isPickablePreviewOpen) {
            // Check if click is within window bounds
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            int windowWidth = 256;
            int windowHeight = 256;
            int windowX = centerX - windowWidth / 2;
            int windowY = centerY - windowHeight / 2;
            // The click area of the 256x256 window is trimmed by 34 px at the top and bottom.
            // Clicks in those bands count as outside and close the panel.
            int scissorInsetY = 34;
            int scissorWindowY = windowY + scissorInsetY;
            int scissorWindowHeight = windowHeight - (scissorInsetY * 2);
            
            // Allow clicks on create button
            if (createButton != null && mouseX >= createButton.f_93620_ && mouseX <= createButton.f_93620_ + createButton.m_5711_() &&
                mouseY >= createButton.f_93621_ && mouseY <= createButton.f_93621_ + createButton.m_93694_()) {
                // Button bounds here use inclusive edges, whereas the dropdowns use exclusive
                // right and bottom edges.
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is inside the window bounds
            if (mouseX >= windowX && mouseX <= windowX + windowWidth &&
                mouseY >= scissorWindowY && mouseY <= scissorWindowY + scissorWindowHeight) {
                // Click is on the window, pass to super
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Click outside window - close panel
            closePickablePreviewPanel();
            return true;
        }
        
        // Handle rideable preview panel clicks - block all background clicks while open
        if (isRideablePreviewOpen) {
            // Check if click is within window bounds
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            int windowWidth = 256;
            int windowHeight = 256;
            int windowX = centerX - windowWidth / 2;
            int windowY = centerY - windowHeight / 2;
            int scissorInsetY = 34;
            int scissorWindowY = windowY + scissorInsetY;
            int scissorWindowHeight = windowHeight - (scissorInsetY * 2);
            
            // Allow clicks on create button
            if (createButton != null && mouseX >= createButton.f_93620_ && mouseX <= createButton.f_93620_ + createButton.m_5711_() &&
                mouseY >= createButton.f_93621_ && mouseY <= createButton.f_93621_ + createButton.m_93694_()) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is inside the window bounds
            if (mouseX >= windowX && mouseX <= windowX + windowWidth &&
                mouseY >= scissorWindowY && mouseY <= scissorWindowY + scissorWindowHeight) {
                // Check if clicking on arrow buttons first
                boolean overRideableX = rideableXButton != null && mouseX >= rideableXButton.f_93620_ && mouseX <= rideableXButton.f_93620_ + rideableXButton.m_5711_() &&
                    mouseY >= rideableXButton.f_93621_ && mouseY <= rideableXButton.f_93621_ + rideableXButton.m_93694_();
                boolean overRideableY = rideableYButton != null && mouseX >= rideableYButton.f_93620_ && mouseX <= rideableYButton.f_93620_ + rideableYButton.m_5711_() &&
                    mouseY >= rideableYButton.f_93621_ && mouseY <= rideableYButton.f_93621_ + rideableYButton.m_93694_();
                boolean overRideableZ = rideableZButton != null && mouseX >= rideableZButton.f_93620_ && mouseX <= rideableZButton.f_93620_ + rideableZButton.m_5711_() &&
                    mouseY >= rideableZButton.f_93621_ && mouseY <= rideableZButton.f_93621_ + rideableZButton.m_93694_();
                
                // The arrow buttons are tested before drag handling, so pressing one adjusts the
                // value instead of starting a pan.
                if (overRideableX || overRideableY || overRideableZ) {
                    // Let arrow buttons handle their own clicks
                    return super.m_6375_(mouseX, mouseY, button);
                }
                
                // A left click elsewhere in the window starts panning. It is consumed here and
                // widgets never see it.
                if (button == 0) {
                    // Left click inside the window - start dragging the preview
                    isDraggingRideablePreview = true;
                    rideableDragStartX = mouseX;
                    rideableDragStartY = mouseY;
                    rideableDragStartOffsetX = rideablePreviewDragX;
                    rideableDragStartOffsetY = rideablePreviewDragY;
                    return true;
                }
                
                // Other buttons - pass to super
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Click outside window - close panel
            closeRideablePreviewPanel();
            return true;
        }
        
        // Handle inventory preview panel clicks - block all background clicks while open
        if (isInventoryPreviewOpen) {
            // Check inventory add/remove slot buttons first
            boolean overAddButton = inventoryAddSlotButton != null &&
                mouseX >= inventoryAddSlotButton.f_93620_ && mouseX <= inventoryAddSlotButton.f_93620_ + inventoryAddSlotButton.m_5711_() &&
                mouseY >= inventoryAddSlotButton.f_93621_ && mouseY <= inventoryAddSlotButton.f_93621_ + inventoryAddSlotButton.m_93694_();
            boolean overRemoveButton = inventoryRemoveSlotButton != null &&
                mouseX >= inventoryRemoveSlotButton.f_93620_ && mouseX <= inventoryRemoveSlotButton.f_93620_ + inventoryRemoveSlotButton.m_5711_() &&
                mouseY >= inventoryRemoveSlotButton.f_93621_ && mouseY <= inventoryRemoveSlotButton.f_93621_ + inventoryRemoveSlotButton.m_93694_();
            
            // The add and remove slot buttons are checked before the window bounds because they
            // may sit outside the inventory window.
            if (overAddButton || overRemoveButton) {
                // Let buttons handle their own clicks
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is within window bounds
            int imageWidth = 174;
            int imageHeight = 164;
            int guiLeft = (f_96543_ - imageWidth) / 2;
            // This must match the inventory panel's drawn position, which sits 30 px above centre.
            // The 174x164 size is the hit area.
            int guiTop = (f_96544_ - imageHeight) / 2 - 30; // Move up 30 pixels
            
            // Allow clicks on create button
            if (createButton != null && mouseX >= createButton.f_93620_ && mouseX <= createButton.f_93620_ + createButton.m_5711_() &&
                mouseY >= createButton.f_93621_ && mouseY <= createButton.f_93621_ + createButton.m_93694_()) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is inside the inventory window bounds
            if (mouseX >= guiLeft && mouseX <= guiLeft + imageWidth &&
                mouseY >= guiTop && mouseY <= guiTop + imageHeight) {
                // Click is on the inventory window, pass to super
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Click outside window - close panel
            closeInventoryPreviewPanel();
            return true;
        }
        
        // Handle entity sound dropdown clicks
        if (isSoundDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            int scrollbarWidth = 6;
            
            // Filter items
            List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
            if (!soundSearchText.isEmpty()) {
                String searchLower = soundSearchText.toLowerCase();
                // Sounds are filtered by registry id only.
                filteredList = dropdownSoundList.stream()
                        .filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    soundSearchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * soundDropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingSoundScrollbar = true;
                            soundDragStartY = (int)mouseY;
                            soundDragStartOffset = soundDropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    int clickedIndex = ((int)mouseY - listStartY + soundDropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        ForgedSoundLibrary.SoundEntry selected = filteredList.get(clickedIndex);
                        currentAmbientSoundId = selected.id;
                        // Play the selected sound for preview
                        playSoundPreview(selected);
                        isSoundDropdownOpen = false;
                        soundSearchText = "";
                        soundSearchBarFocused = false;
                        
                        // Mark that changes have been made
                        changesMade = true;
                        return true;
                    }
                }
                
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isSoundDropdownOpen = false;
            soundSearchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Handle custom equipment dropdown clicks
        if (isCustomEquipmentDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            int scrollbarWidth = 6;
            
            // Filter items
            List<Item> filteredList = dropdownItemList;
            // Items without a registry key never match a non-empty search.
            if (!customEquipmentSearchText.isEmpty()) {
                String searchLower = customEquipmentSearchText.toLowerCase();
                filteredList = dropdownItemList.stream()
                        .filter(item -> {
                            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                            return itemId != null && itemId.toString().toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    customEquipmentSearchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * customEquipmentDropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingCustomEquipmentScrollbar = true;
                            customEquipmentDragStartY = (int)mouseY;
                            customEquipmentDragStartOffset = customEquipmentDropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    int clickedIndex = ((int)mouseY - listStartY + customEquipmentDropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        Item selected = filteredList.get(clickedIndex);
                        // A null entry in the item list is a "nothing" choice. Picking it removes
                        // the slot's entry from the map instead of storing an empty stack.
                        if (selected == null) { // Empty slot
                            customEquipmentItems.remove(currentCustomEquipmentSlot);
                        } else {
                            customEquipmentItems.put(currentCustomEquipmentSlot, new ItemStack(selected));
                        }
                        isCustomEquipmentDropdownOpen = false;
                        customEquipmentSearchText = "";
                        customEquipmentSearchBarFocused = false;
                        
                        // Mark that changes have been made
                        changesMade = true;
                        return true;
                    }
                }
                
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isCustomEquipmentDropdownOpen = false;
            customEquipmentSearchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Handle attack goal dropdown clicks
        if (isAttackGoalDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            // This list uses 16 px rows and a 4 px scrollbar. Because the thumb minimum is still
            // 20 px, ten rows give visibleHeight 160.
            int itemHeight = 16;
            int maxVisibleItems = 10;
            int scrollbarWidth = 4;
            
            // Filter items
            List<String> filteredList = availableAttackGoals;
            if (!attackGoalSearchText.isEmpty()) {
                String searchLower = attackGoalSearchText.toLowerCase();
                filteredList = availableAttackGoals.stream()
                        .filter(goal -> goal.toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    attackGoalSearchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * attackGoalDropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingAttackGoalScrollbar = true;
                            attackGoalDragStartY = (int)mouseY;
                            attackGoalDragStartOffset = attackGoalDropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    int clickedIndex = ((int)mouseY - listStartY + attackGoalDropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        String selected = filteredList.get(clickedIndex);
                        currentSelectedAttackGoal = selected;
                        isAttackGoalDropdownOpen = false;
                        attackGoalSearchText = "";
                        attackGoalSearchBarFocused = false;
                        
                        // Mark that changes have been made
                        changesMade = true;
                        return true;
                    }
                }
                
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isAttackGoalDropdownOpen = false;
            attackGoalSearchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Let super handle the click normally (widgets, etc.)
        boolean handledByWidget = super.m_6375_(mouseX, mouseY, button);
        
        // If no widget handled it and we're in rideable preview, check for preview dragging
        if (!handledByWidget && isRideablePreviewOpen && button == 0) {
            // Check if clicking on the preview area
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            int windowWidth = 256;
            int windowHeight = 256;
            int windowX = centerX - windowWidth / 2;
            int windowY = centerY - windowHeight / 2;
            int scissorInsetY = 34;
            int scissorWindowY = windowY + scissorInsetY;
            int scissorWindowHeight = windowHeight - (scissorInsetY * 2);
            
            if (mouseX >= windowX && mouseX <= windowX + windowWidth &&
                mouseY >= scissorWindowY && mouseY <= scissorWindowY + scissorWindowHeight) {
                // Start dragging the preview
                isDraggingRideablePreview = true;
                rideableDragStartX = mouseX;
                rideableDragStartY = mouseY;
                rideableDragStartOffsetX = rideablePreviewDragX;
                rideableDragStartOffsetY = rideablePreviewDragY;
                return true;
            }
        }
        
        return handledByWidget;
    }
    
}
