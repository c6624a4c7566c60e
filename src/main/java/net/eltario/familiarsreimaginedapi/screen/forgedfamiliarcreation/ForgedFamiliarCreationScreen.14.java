package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class ForgedFamiliarCreationScreen extends Screen {

    // List of forged familiars that should be displayed in the scroll panel
    private List<ResourceLocation> forgedFamiliarList = new ArrayList<>();

    // Dropdown open state tracking - used to disable hover effects in background elements
    private boolean isEntityDropdownOpen = false;
    private boolean isSoundDropdownOpen = false;
    private boolean isAttackGoalDropdownOpen = false;

    // Scrollable panel for displaying forged familiars
    public class ForgedFamiliarScrollPanel extends AbstractWidget {
        // Textures
        private static final ResourceLocation SCROLLBAR_TRACK = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_track.png");
        private static final ResourceLocation SCROLLBAR_THUMB = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_thumb.png");

        // Constants for forged familiar rendering
        public static int FORGED_SQUARE_SIZE = 36;
        public static int FORGED_SQUARE_PADDING = 4;
        public static int FORGED_SQUARES_PER_ROW = 3;
        // Center the grid horizontally
        public static int GRID_CENTER_OFFSET_X = 8;
        public static int GRID_CENTER_OFFSET_Y = 0;

        private final List<ResourceLocation> forgedFamiliarList;
        final List<ForgedFamiliarButton> buttons = new ArrayList<>();

        // Scrolling properties
        int scrollOffset = 0;

        // Dragging state
        private boolean isDraggingScrollbar = false;
        private int dragStartY;
        private int dragStartOffset;

        public ForgedFamiliarScrollPanel(int width, int height, int x, int y, List<ResourceLocation> forgedFamiliarList) {
            super(x, y, width, height, TextComponent.f_131282_); // Empty text component
            this.forgedFamiliarList = forgedFamiliarList;

            createButtons();
        }

        private void createButtons() {
            // Clearing first lets the grid be rebuilt without duplicating buttons. Only the
            // constructor calls this here, so later list changes are not reflected until it runs
            // again.
            buttons.clear();

            int buttonSize = FORGED_SQUARE_SIZE;
            int padding = FORGED_SQUARE_PADDING;
            int buttonsPerRow = FORGED_SQUARES_PER_ROW;

            // Add "Add Form Button" first in the top-left position
            int buttonX = this.f_93620_ + (0) * (buttonSize + padding) + GRID_CENTER_OFFSET_X;
            int buttonY = this.f_93621_ + (0) * (buttonSize + padding) + GRID_CENTER_OFFSET_Y;

            ForgedFamiliarButton addButton = new ForgedFamiliarButton(buttonX, buttonY, buttonSize, buttonSize, null, true);
            buttons.add(addButton);

            // Then add forged familiar buttons
            for (int i = 0; i < forgedFamiliarList.size(); i++) {
                // Calculate grid position, accounting for the "Add" button in position 0
                int index = i + 1;
                // Example: with 3 per row, familiar index 2 sits in slot 3, which is row 1, column
                // 0.
                int row = index / buttonsPerRow;
                int col = index % buttonsPerRow;

                buttonX = this.f_93620_ + col * (buttonSize + padding) + GRID_CENTER_OFFSET_X;
                buttonY = this.f_93621_ + row * (buttonSize + padding) + GRID_CENTER_OFFSET_Y;

                ResourceLocation familiarId = forgedFamiliarList.get(i);

                ForgedFamiliarButton familiarButton = new ForgedFamiliarButton(
                        buttonX, buttonY, buttonSize, buttonSize, familiarId, false);
                buttons.add(familiarButton);
            }
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Check if click is on scrollbar
            if (button == 0) { // Left click
                // Calculate if content exceeds visible area
                int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
                int buttonsPerRow = FORGED_SQUARES_PER_ROW;
                // Rows round up, so a partial last row still counts. Example: 4 familiars plus the
                // add button is 5 buttons, which makes 2 rows and 80 pixels of content with the
                // default sizes.
                int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
                int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
                // A maxScroll of zero means everything fits. Every scroll path then does nothing,
                // which also keeps the later divisions by maxScroll from being reached with zero.
                int maxScroll = Math.max(0, contentHeight - f_93619_);

                if (maxScroll > 0) {
                    // Thumb length is proportional to the visible fraction, with at least 10
                    // pixels before the 0.9 factor. Example: height 120, content 200 gives 72,
                    // then 64 after scaling.
                    int scrollbarHeight = Math.max(f_93619_ * f_93619_ / contentHeight, 10);
                    // Apply 90% multiplier to scrollbar height
                    scrollbarHeight = (int)(scrollbarHeight * 0.9);
                    // Maps scrollOffset from 0..maxScroll onto the track, so the thumb top runs
                    // from the panel top to height minus thumb length. This must match
                    // renderScrollbar, or clicks miss the drawn thumb near the bottom, where
                    // rendering also clamps by padding.
                    int scrollbarY = f_93621_ + (scrollOffset * (f_93619_ - scrollbarHeight) / maxScroll);

                    // Thumb hit area is a 4-pixel-wide column starting 6 pixels in from the
                    // panel's right edge, the same column the track is drawn in.
                    if (mouseX >= f_93620_ + f_93618_ - 6 && mouseX < f_93620_ + f_93618_ - 6 + 4 &&
                            mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarHeight) {
                        isDraggingScrollbar = true;
                        dragStartY = (int) mouseY;
                        dragStartOffset = scrollOffset;
                        return true;
                    }
                }
            }

            // Check if click is within panel bounds
            if (mouseX >= f_93620_ && mouseX < f_93620_ + f_93618_ &&
                    mouseY >= f_93621_ && mouseY < f_93621_ + f_93619_) {

                // Temporarily shift each button by the scroll offset while testing the click
                for (ForgedFamiliarButton buttonWidget : buttons) {
                    int originalY = buttonWidget.f_93621_;
                    // Buttons keep their unscrolled layout Y. During hit-testing each one is moved
                    // up by scrollOffset, then restored before the result is checked, so an early
                    // return never leaves a button shifted.
                    buttonWidget.f_93621_ -= scrollOffset;

                    boolean clicked = buttonWidget.m_6375_(mouseX, mouseY, button);

                    buttonWidget.f_93621_ = originalY;

                    if (clicked) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            // Handle scrollbar dragging
            if (isDraggingScrollbar) {
                // Calculate if content exceeds visible area
                int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
                int buttonsPerRow = FORGED_SQUARES_PER_ROW;
                int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
                int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
                int maxScroll = Math.max(0, contentHeight - f_93619_);

                if (maxScroll > 0) {
                    int scrollbarHeight = Math.max(f_93619_ * f_93619_ / contentHeight, 10);
                    // Apply 90% multiplier to scrollbar height
                    scrollbarHeight = (int)(scrollbarHeight * 0.9);
                    // The drag is measured from the press point, not per event, so the offset is
                    // recomputed from dragStartOffset and does not accumulate rounding drift.
                    float dragDistance = (float)(mouseY - dragStartY);
                    float scrollRange = f_93619_ - scrollbarHeight;
                    // Converts thumb travel into content travel. Dragging the full track length,
                    // height minus thumb length, scrolls by exactly maxScroll.
                    float scrollMove = (dragDistance / scrollRange) * maxScroll;

                    // Update scroll position
                    scrollOffset = (int)Math.max(0, Math.min(maxScroll, dragStartOffset + scrollMove));
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Release dragging state when mouse button is released
            if (isDraggingScrollbar) {
                // Any release ends a drag, whichever button was released.
                isDraggingScrollbar = false;
                return true;
            }
            return false;
        }

        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            // Check if any dropdown is open (which would cover this panel)
            boolean dropdownOpen = isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen;

            // Use default mouse coordinates or offscreen coordinates if dropdown is open
            // Use Integer.MIN_VALUE to ensure no buttons in the panel trigger hover effects when dropdown is open
            int effectiveMouseX = dropdownOpen ? Integer.MIN_VALUE : mouseX;
            int effectiveMouseY = dropdownOpen ? Integer.MIN_VALUE : mouseY;

            // Compute the scissor rectangle in window pixels
            double scale = Minecraft.m_91087_().m_91268_().m_85449_();
            int scissorX = (int) (f_93620_ * scale);
            // Screen Y grows downward, while the scissor origin is at the window bottom. The
            // panel's bottom edge is flipped against the GUI-scaled height, then multiplied by
            // scale to reach window pixels.
            int scissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - (f_93621_ + f_93619_)) * scale);
            int scissorWidth = (int) (f_93618_ * scale);
            int scissorHeight = (int) (f_93619_ * scale);

            // Set up scissor test to clip child elements to the panel bounds
            RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

            // Push a new pose to ensure the scrollbar renders on top
            poseStack.m_85836_();
            // The Z lift only affects the scrollbar drawn inside this push/pop. Buttons are drawn
            // after the pop at the normal depth.
            poseStack.m_85837_(0, 0, 20); // Translate forward in Z-axis to render above buttons

            // Render scrollbar (only drawn when the content overflows)
            renderScrollbar(poseStack);

            // Pop the pose to continue with normal rendering
            poseStack.m_85849_();

            // Render visible buttons with offset for scrolling
            for (ForgedFamiliarButton btn : buttons) {
                int adjustedY = btn.f_93621_ - scrollOffset;

                // Only render buttons that are at least partially visible
                if (adjustedY + btn.m_93694_() > f_93621_ && adjustedY < f_93621_ + f_93619_) {
                    int originalY = btn.f_93621_;
                    // Same temporary shift as in click handling. The original Y must be restored
                    // after drawing, because createButtons laid out positions assume an unscrolled
                    // panel.
                    btn.f_93621_ = adjustedY;

                    // Pass adjusted mouse coordinates if dropdown is open
                    btn.m_6305_(poseStack, effectiveMouseX, effectiveMouseY, partialTicks);

                    btn.f_93621_ = originalY;
                }
            }

            // Reset scissor test
            RenderSystem.m_69471_();
        }

        private void renderScrollbar(PoseStack poseStack) {
            // Calculate if content exceeds visible area
            int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
            int buttonsPerRow = FORGED_SQUARES_PER_ROW;
            int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
            int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
            int maxScroll = Math.max(0, contentHeight - f_93619_);

            if (maxScroll > 0) {
                // Calculate scrollbar position and height with 90% multiplier for height
                int scrollbarHeight = Math.max(f_93619_ * f_93619_ / contentHeight, 10);
                // Apply 90% multiplier to scrollbar height
                scrollbarHeight = (int)(scrollbarHeight * 0.9);

                // Add padding to prevent scrollbar from reaching the panel bottom edge
                int padding = 2;
                // Rendering alone keeps the thumb 2 pixels above the bottom edge. The click
                // hit-test uses the unclamped position.
                int maxScrollbarY = f_93621_ + f_93619_ - scrollbarHeight - padding;
                int scrollbarY = f_93621_ + (scrollOffset * (f_93619_ - scrollbarHeight) / maxScroll);
                // Ensure scrollbar doesn't go below the max position
                scrollbarY = Math.min(scrollbarY, maxScrollbarY);

                // Check if mouse is hovering over scrollbar thumb
                double mouseX = Minecraft.m_91087_().f_91067_.m_91589_() * Minecraft.m_91087_().m_91268_().m_85445_() / Minecraft.m_91087_().m_91268_().m_85441_();
                double mouseY = Minecraft.m_91087_().f_91067_.m_91594_() * Minecraft.m_91087_().m_91268_().m_85446_() / Minecraft.m_91087_().m_91268_().m_85442_();

                boolean isHoveringScrollbar = mouseX >= f_93620_ + f_93618_ - 6 &&
                        mouseX <= f_93620_ + f_93618_ - 6 + 4 &&
                        mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight;

                // Set up shader, track texture and blending
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, SCROLLBAR_TRACK);
                RenderSystem.m_69478_();

                // Draw scrollbar track using texture
                m_93133_(poseStack, f_93620_ + f_93618_ - 6, f_93621_, 0, 0, 4, f_93619_, 4, 1);

                // Draw scrollbar thumb using texture
                RenderSystem.m_157456_(0, SCROLLBAR_THUMB);
                m_93133_(poseStack, f_93620_ + f_93618_ - 6, scrollbarY, 0, 0, 4, scrollbarHeight, 4, 1);

                // Add a slight highlight effect when hovering over the scrollbar thumb
                if (isHoveringScrollbar) {
                    m_93172_(poseStack, f_93620_ + f_93618_ - 6, scrollbarY,
                            f_93620_ + f_93618_ - 6 + 4, scrollbarY + scrollbarHeight,
                            0x80FFFFFF); // Semi-transparent white overlay
                }

                // Disable blending again
                RenderSystem.m_69461_();
            }
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
            int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
            int buttonsPerRow = FORGED_SQUARES_PER_ROW;
            int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
            int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
            int maxScroll = Math.max(0, contentHeight - f_93619_);

            if (maxScroll > 0) {
                // Each wheel notch moves 20 pixels. A positive delta scrolls up, and the result is
                // clamped to 0..maxScroll.
                scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - scrollDelta * 20));
                return true;
            }
            return false;
        }

        @Override
        public void m_142291_(NarrationElementOutput narrationElementOutput) {

        }
    }
}
