package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;

/**
 * Screen for building a forged familiar. It holds the state of four searchable dropdowns (entity,
 * sound, attack goal, custom equipment) and a zoomable, draggable rideable preview. Each dropdown
 * keeps its own search text, focus flag, scroll offset and thumb-drag anchor.
 */
public class ForgedFamiliarCreationScreen extends Screen {
    private List<EntityType<?>> allEntityTypes = new ArrayList<>();

    
    private boolean isEntityDropdownOpen = false;
    private int dropdownScrollOffset = 0;
    private String searchText = "";
    private boolean searchBarFocused = false;
    private boolean isDraggingScrollbar = false;
    /**
     * The pointer Y and scroll offset saved at the start of a thumb drag. The drag handler
     * measures from these.
     */
    private int dragStartY = 0;
    private int dragStartOffset = 0;
    
    private boolean isSoundDropdownOpen = false;
    private List<ForgedSoundLibrary.SoundEntry> dropdownSoundList = new ArrayList<>();
    private int soundDropdownScrollOffset = 0;
    private String soundSearchText = "";
    private boolean soundSearchBarFocused = false;
    private boolean isDraggingSoundScrollbar = false;
    private int soundDragStartY = 0;
    private int soundDragStartOffset = 0;
    
    // Attack Goal dropdown state
    private boolean isAttackGoalDropdownOpen = false;
    private int attackGoalDropdownScrollOffset = 0;
    private String attackGoalSearchText = "";
    private boolean attackGoalSearchBarFocused = false;
    private boolean isDraggingAttackGoalScrollbar = false;
    private int attackGoalDragStartY = 0;
    private int attackGoalDragStartOffset = 0;
    private boolean isRideablePreviewOpen = false;
    private List<String> availableAttackGoals = new ArrayList<>();
    
    // Custom Equipment dropdown state
    private boolean isCustomEquipmentDropdownOpen = false;
    private List<Item> dropdownItemList = new ArrayList<>();
    private int customEquipmentDropdownScrollOffset = 0;
    private String customEquipmentSearchText = "";
    private boolean customEquipmentSearchBarFocused = false;
    private boolean isDraggingCustomEquipmentScrollbar = false;
    private int customEquipmentDragStartY = 0;
    private int customEquipmentDragStartOffset = 0;

    /**
     * Preview zoom multiplier, kept within 0.05 to 15 by the scroll handler.
     */
    private float rideablePreviewZoom = 1.0f;
    private float rideablePreviewDragX = 0.0f;
    private float rideablePreviewDragY = 0.0f;
    private boolean isDraggingRideablePreview = false;
    private double rideableDragStartX = 0.0;
    private double rideableDragStartY = 0.0;
    private float rideableDragStartOffsetX = 0.0f;
    private float rideableDragStartOffsetY = 0.0f;

    /**
     * Plays the chosen sound at volume and pitch 1. Entries with no event are silently skipped.
     */
    private void playSoundPreview(ForgedSoundLibrary.SoundEntry soundEntry) {
        if (soundEntry.event != null) {
            f_96541_.f_91074_.m_5496_(soundEntry.event, 1.0f, 1.0f);
        }
    }
    
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Preview dragging takes priority over every scrollbar. The offset is the starting offset
        // plus the total pointer travel since the press, not the per-event delta.
        if (isDraggingRideablePreview && isRideablePreviewOpen) {
            float dragDistanceX = (float)(mouseX - rideableDragStartX);
            float dragDistanceY = (float)(mouseY - rideableDragStartY);
            rideablePreviewDragX = rideableDragStartOffsetX + dragDistanceX;
            rideablePreviewDragY = rideableDragStartOffsetY + dragDistanceY;
            return true;
        }
        
        // Thumb dragging maps pointer travel to list offset. The list is filtered again with the
        // same rule as the scroll handler, so both use the same maxScroll for this dropdown.
        if (isDraggingScrollbar && isEntityDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 20;
            int maxVisibleItems = 10;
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
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                // The thumb scales with the visible fraction but is never under 20 tall. Example
                // with 30 matches: content 600, visible 200, thumb 40000/600 = 66, track 134,
                // maxScroll 400. Dragging 67 pixels then moves the offset by 200.
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - dragStartY);
                // maxScroll > 0 means more than ten rows match, so visible is a full 200. The
                // thumb is then shorter than the track, and this divisor is never zero.
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                // The offset is measured from where the drag began, not accumulated per event, so
                // rounding does not drift. It is clamped to 0..maxScroll.
                dropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, dragStartOffset + scrollMove));
                return true;
            }
        }
        
        if (isDraggingSoundScrollbar && isSoundDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
            if (!soundSearchText.isEmpty()) {
                String searchLower = soundSearchText.toLowerCase();
                filteredList = dropdownSoundList.stream()
                        .filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - soundDragStartY);
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                soundDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, soundDragStartOffset + scrollMove));
                return true;
            }
        }
        
        if (isDraggingAttackGoalScrollbar && isAttackGoalDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 16; int maxVisibleItems = 10;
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
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                // With 16-tall rows and 30 goals: content 480, visible 160, thumb 25600/480 = 53,
                // track 107, maxScroll 320.
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - attackGoalDragStartY);
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                attackGoalDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, attackGoalDragStartOffset + scrollMove));
                return true;
            }
        }
        
        if (isDraggingCustomEquipmentScrollbar && isCustomEquipmentDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<Item> filteredList = dropdownItemList;
            if (!customEquipmentSearchText.isEmpty()) {
                String searchLower = customEquipmentSearchText.toLowerCase();
                filteredList = dropdownItemList.stream()
                        .filter(item -> {
                            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                            // Items without a registry key are left out of the filter rather than
                            // failing.
                            return itemId != null && itemId.toString().toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - customEquipmentDragStartY);
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                customEquipmentDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, customEquipmentDragStartOffset + scrollMove));
                return true;
            }
        }
        
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A release ends only the first active drag found, in this order, and consumes the event.
        // Only one drag flag is expected to be set at a time.
        if (isDraggingRideablePreview) {
            isDraggingRideablePreview = false;
            return true;
        }

        if (isDraggingScrollbar) {
            isDraggingScrollbar = false;
            return true;
        }
        if (isDraggingSoundScrollbar) {
            isDraggingSoundScrollbar = false;
            return true;
        }
        if (isDraggingAttackGoalScrollbar) {
            isDraggingAttackGoalScrollbar = false;
            return true;
        }
        if (isDraggingCustomEquipmentScrollbar) {
            isDraggingCustomEquipmentScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // The preview zoom only reacts inside the clipped area of a centred 256 by 256 window.
        // Insetting 34 at top and bottom leaves a 188-tall band, so the window's top and bottom
        // strips do not zoom.
        if (isRideablePreviewOpen) {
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
                // Each scroll notch changes zoom by 0.1, clamped to 0.05 through 15. For example,
                // 1.0 plus three notches gives 1.3. The lower bound keeps the zoom from reaching
                // zero or going negative.
                rideablePreviewZoom = Math.max(0.05f, Math.min(15.0f, rideablePreviewZoom + (float) scrollDelta * 0.1f));
                return true;
            }
        }
        // Only one open dropdown takes a given scroll, checked in this order after the preview.
        // Each dropdown is consumed only when the pointer is over it and its list actually
        // overflows. Otherwise the event falls through to the next block.
        if (isEntityDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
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
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            // maxScroll is zero when ten or fewer entries match, so a short or empty list never
            // scrolls. With 25 matches it is 25*20 - 200 = 300.
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            // The hit area includes the search bar height, so scrolling over the search bar also
            // scrolls the list.
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                // A notch moves 20 pixels and the result is clamped to 0..maxScroll. A positive
                // delta moves the list toward its top.
                dropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, dropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        if (isSoundDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
            if (!soundSearchText.isEmpty()) {
                String searchLower = soundSearchText.toLowerCase();
                filteredList = dropdownSoundList.stream()
                        .filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                soundDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, soundDropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        
        if (isAttackGoalDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            // Attack goal rows are 16 tall, but a notch still moves 20 pixels here.
            int searchBarHeight = 20; int itemHeight = 16; int maxVisibleItems = 10;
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
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                attackGoalDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, attackGoalDropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        
        if (isCustomEquipmentDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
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
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                customEquipmentDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, customEquipmentDropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }
    
    @Override
    public boolean m_5534_(char character, int keyCode) {
        // Typed characters go only to a focused search bar whose dropdown is open. Each bar
        // accepts its own character set: sound adds '.' and ':', attack goal adds '.', equipment
        // adds ':'.
        if (searchBarFocused && isEntityDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_') {
                searchText += character;
                // Any change to the search text resets the scroll offset to 0. A smaller filtered
                // list could otherwise leave the old offset past the new maxScroll.
                dropdownScrollOffset = 0;
                return true;
            }
        }
        if (soundSearchBarFocused && isSoundDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_' || character == '.' || character == ':') {
                soundSearchText += character;
                soundDropdownScrollOffset = 0;
                return true;
            }
        }
        
        if (attackGoalSearchBarFocused && isAttackGoalDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_' || character == '.') {
                attackGoalSearchText += character;
                attackGoalDropdownScrollOffset = 0;
                return true;
            }
        }
        
        if (customEquipmentSearchBarFocused && isCustomEquipmentDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_' || character == ':') {
                customEquipmentSearchText += character;
                customEquipmentDropdownScrollOffset = 0;
                return true;
            }
        }
        return super.m_5534_(character, keyCode);
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (searchBarFocused && isEntityDropdownOpen) {
            // Removes one character and resets the offset. The key is still consumed when the text
            // is already empty, so it never reaches the parent screen.
            if (keyCode == 259) {
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    dropdownScrollOffset = 0;
                }
                return true;
            }
            // Closes the dropdown, drops focus and clears the search text, so reopening starts
            // unfiltered.
            if (keyCode == 256) {
                isEntityDropdownOpen = false;
                searchBarFocused = false;
                searchText = "";
                return true;
            }
            // Drops focus but leaves the dropdown open and the filter in place.
            if (keyCode == 257 || keyCode == 335) {
                searchBarFocused = false;
                return true;
            }
        }
        if (soundSearchBarFocused && isSoundDropdownOpen) {
            if (keyCode == 259) {
                if (!soundSearchText.isEmpty()) {
                    soundSearchText = soundSearchText.substring(0, soundSearchText.length() - 1);
                    soundDropdownScrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                isSoundDropdownOpen = false;
                soundSearchBarFocused = false;
                soundSearchText = "";
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                soundSearchBarFocused = false;
                return true;
            }
        }
        
        if (attackGoalSearchBarFocused && isAttackGoalDropdownOpen) {
            if (keyCode == 259) {
                if (!attackGoalSearchText.isEmpty()) {
                    attackGoalSearchText = attackGoalSearchText.substring(0, attackGoalSearchText.length() - 1);
                    attackGoalDropdownScrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                isAttackGoalDropdownOpen = false;
                attackGoalSearchBarFocused = false;
                attackGoalSearchText = "";
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                attackGoalSearchBarFocused = false;
                return true;
            }
        }
        
        if (customEquipmentSearchBarFocused && isCustomEquipmentDropdownOpen) {
            if (keyCode == 259) {
                if (!customEquipmentSearchText.isEmpty()) {
                    customEquipmentSearchText = customEquipmentSearchText.substring(0, customEquipmentSearchText.length() - 1);
                    customEquipmentDropdownScrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                isCustomEquipmentDropdownOpen = false;
                customEquipmentSearchBarFocused = false;
                customEquipmentSearchText = "";
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                customEquipmentSearchBarFocused = false;
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
