/*
 * A multi-line text editing widget that keeps its text as a list of logical lines, edits it from
 * key presses, typed characters, the clipboard and mouse clicks, and draws it word-wrapped with a
 * selection highlight and an underscore cursor. All edit state is currentLine plus two columns on
 * that one line, cursorPosition and selectionEnd, so a selection never spans lines; every editing
 * and movement method reads and rewrites these together. Key presses record the last Backspace or
 * Delete so tick can repeat it, and the key-release handler clears it. Rendering and mouse clicks
 * walk the same wrapped rows starting at verticalScrollOffset, and render first calls updateScroll
 * so the cursor's line stays in view.
 */
package net.eltario.familiarsreimaginedapi.screen.components;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    /**
     * Logical lines split on '\n'. The constructor and setValue both leave at least one entry, and
     * line removal only happens when another line is merged in, so lines.get(currentLine) is
     * always valid.
     */
    private final List<String> lines = new ArrayList<>();

    /**
     * Index into lines; cursorPosition and selectionEnd are both character columns in this line,
     * and selectionEnd is the anchor that a move leaves in place when m_96638_ is true.
     */
    private int currentLine = 0;
    private int cursorPosition = 0;
    private int selectionEnd = 0;
    private int cursorCounter = 0;
    /**
     * Counted in logical lines, not wrapped rows; render and mouse clicks skip every line whose
     * index is below it.
     */
    private int verticalScrollOffset = 0;
    private int horizontalScrollOffset = 0;

    private long lastKeyPressTime = 0;
    /**
     * Key code of a held Backspace or Delete for tick to repeat; -1 means no key is held.
     */
    private int lastKeyPressed = -1;
    /**
     * Both values are milliseconds compared against System.currentTimeMillis differences in tick.
     */
    private static final long KEY_REPEAT_DELAY = 500;
    private static final long KEY_REPEAT_INTERVAL = 50;

    /**
     * Per-line character limit, applied when setValue truncates lines and when insertText inserts
     * text without a newline.
     */
    private int maxLength = 1000;
    private boolean bordered = true;
    private boolean editable = true;

    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private int borderColorFocused = 0xFFFFFFFF;
    private int borderColor = 0xFFA0A0A0;
    private int backgroundColor = 0xFF000000;
    private int cursorColor = 0xFFD0D0D0;

    /**
     * Tested against the whole resulting line in insertText's single-line branch; the default
     * accepts everything.
     */
    private Predicate<String> textValidator = s -> true;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component component) {
        super(x, y, width, height, component);
        this.font = font;
        // Start with one empty line so the lines list is never empty.
        lines.add("");
    }

    /**
     * Per-tick update that drives key repeat, because key presses arrive only once from the key
     * handler while the key is held.
     */
    public void tick() {
        cursorCounter++;

        // Repeat a held backspace/delete after an initial delay
        if (lastKeyPressed != -1 && this.m_93696_() && editable) {
            long currentTime = System.currentTimeMillis();
            long timeSincePress = currentTime - lastKeyPressTime;

            if (timeSincePress >= KEY_REPEAT_DELAY) {
                // Press at 0 ms and tick at 560 ms: 560 minus 500 is 60, and 60 / 50 is 1, so one
                // repeat runs; a tick at 540 ms gives 0 and waits.
                long intervalsSinceDelay = (timeSincePress - KEY_REPEAT_DELAY) / KEY_REPEAT_INTERVAL;

                if (intervalsSinceDelay > 0) {
                    processKeyRepeat(lastKeyPressed);
                    // The leftover 60 % 50 = 10 ms is subtracted so the stored press time becomes
                    // 550 rather than 560, keeping the remainder toward the next timing check.
                    lastKeyPressTime = currentTime - ((timeSincePress - KEY_REPEAT_DELAY) % KEY_REPEAT_INTERVAL);
                }
            }
        }
    }

    /**
     * Re-runs the same deletion the key handler performs, so held Backspace and Delete behave like
     * repeated presses.
     */
    private void processKeyRepeat(int keyCode) {
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE:
                if (Screen.m_96637_()) {
                    // Start of the word before the cursor; "foo bar" with the cursor at 7 gives 4,
                    // so "bar" is removed.
                    int wordStart = getWordBoundary(-1);
                    if (cursorPosition != selectionEnd) {
                        deleteSelection();
                    } else {
                        String line = lines.get(currentLine);
                        lines.set(currentLine, line.substring(0, wordStart) + line.substring(cursorPosition));
                        cursorPosition = wordStart;
                        selectionEnd = cursorPosition;
                    }
                } else {
                    deleteCharacters(-1);
                }
                break;

            case GLFW.GLFW_KEY_DELETE:
                deleteCharacters(1);
                break;
        }
    }

    /**
     * Replaces all text and keeps the caret near its old place. Text must not be null, since
     * isEmpty is called on it at once.
     */
    public void setValue(String text) {
        lines.clear();
        if (text.isEmpty()) {
            lines.add("");
            currentLine = 0;
            cursorPosition = 0;
            selectionEnd = 0;
            return;
        }

        // The -1 limit keeps trailing empty strings, so "a\n" yields two lines, "a" and an empty
        // one, and getValue returns the same text.
        String[] splitLines = text.split("\n", -1);
        for (String line : splitLines) {
            // Lines longer than maxLength are cut, so getValue may return less than was set.
            if (line.length() > maxLength) {
                lines.add(line.substring(0, maxLength));
            } else {
                lines.add(line);
            }
        }

        // The caret is clamped into the new text rather than reset, and any selection collapses.
        currentLine = Mth.m_14045_(currentLine, 0, lines.size() - 1);
        cursorPosition = Mth.m_14045_(cursorPosition, 0, lines.get(currentLine).length());
        selectionEnd = cursorPosition;
    }

    public String getValue() {
        return String.join("\n", lines);
    }

    /**
     * Only text on currentLine between the two columns, in either order, can be returned; an empty
     * selection gives "".
     */
    public String getSelectedText() {
        if (currentLine >= lines.size()) return "";

        int start = Math.min(cursorPosition, selectionEnd);
        int end = Math.max(cursorPosition, selectionEnd);

        return lines.get(currentLine).substring(start, end);
    }

    public void insertText(String text) {
        if (!editable || text.isEmpty()) return;

        // Filtering can remove every character, so emptiness is checked a second time after it.
        // Each line is filtered on its own so that the line breaks between them are kept.
        String[] filterLines = text.split("\n", -1);
        for (int i = 0; i < filterLines.length; i++) {
            // Each line goes through SharedConstants.m_136190_ before insertion.
            filterLines[i] = SharedConstants.m_136190_(filterLines[i]);
        }
        text = String.join("\n", filterLines);
        if (text.isEmpty()) return;

        if (cursorPosition != selectionEnd) {
            deleteSelection();
        }

        if (text.contains("\n")) {
            // The split keeps empty parts, so "1\n2\n3" gives three parts and "x\n" gives "x" and
            // "".
            String[] pasteLines = text.split("\n", -1);
            String currentLineText = lines.get(currentLine);
            String before = currentLineText.substring(0, cursorPosition);
            String after = currentLineText.substring(cursorPosition);

            // Worked example: line "abXY" with the cursor at 2 and paste "1\n2\n3" becomes "ab1",
            // then "2", then "3XY", with the cursor at column 1 of the last inserted line.
            lines.set(currentLine, before + pasteLines[0]);
            cursorPosition += pasteLines[0].length();

            // Middle parts become whole new lines inserted after the current one; the first and
            // last parts are joined to the text before and after the cursor.
            for (int i = 1; i < pasteLines.length - 1; i++) {
                currentLine++;
                lines.add(currentLine, pasteLines[i]);
                cursorPosition = pasteLines[i].length();
            }

            if (pasteLines.length > 1) {
                currentLine++;
                lines.add(currentLine, pasteLines[pasteLines.length - 1] + after);
                cursorPosition = pasteLines[pasteLines.length - 1].length();
            } else {
                lines.set(currentLine, lines.get(currentLine) + after);
            }
        } else {
            String currentLineText = lines.get(currentLine);
            String newLine = currentLineText.substring(0, cursorPosition) + text +
                    currentLineText.substring(cursorPosition);

            // The single-line result is kept only if it fits maxLength and the validator accepts
            // it; otherwise the line and cursor stay as they were.
            if (newLine.length() <= maxLength && textValidator.test(newLine)) {
                lines.set(currentLine, newLine);
                cursorPosition += text.length();
            }
        }

        // Any insertion collapses the selection to the new cursor position.
        selectionEnd = cursorPosition;
    }

    /**
     * Removes the selected span of currentLine and collapses the cursor to its left edge; it does
     * nothing when there is no selection.
     */
    private void deleteSelection() {
        if (cursorPosition == selectionEnd) return;

        int start = Math.min(cursorPosition, selectionEnd);
        int end = Math.max(cursorPosition, selectionEnd);

        String currentLineText = lines.get(currentLine);
        String newLine = currentLineText.substring(0, start) + currentLineText.substring(end);
        lines.set(currentLine, newLine);

        cursorPosition = start;
        selectionEnd = start;
    }

    /**
     * A negative offset deletes before the cursor and a positive one after it; only the sign is
     * read, and at most one character or one line break goes.
     */
    private void deleteCharacters(int offset) {
        if (!editable) return;

        if (cursorPosition != selectionEnd) {
            deleteSelection();
            return;
        }

        if (offset < 0) {
            if (cursorPosition > 0) {
                String currentLineText = lines.get(currentLine);
                lines.set(currentLine, currentLineText.substring(0, cursorPosition - 1) +
                        currentLineText.substring(cursorPosition));
                cursorPosition--;
                selectionEnd = cursorPosition;
            } else if (currentLine > 0) {
                String currentLineText = lines.get(currentLine);
                String previousLineText = lines.get(currentLine - 1);

                lines.remove(currentLine);
                currentLine--;
                cursorPosition = previousLineText.length();
                lines.set(currentLine, previousLineText + currentLineText);
                selectionEnd = cursorPosition;
            }
        } else {
            String currentLineText = lines.get(currentLine);
            if (cursorPosition < currentLineText.length()) {
                lines.set(currentLine, currentLineText.substring(0, cursorPosition) +
                        currentLineText.substring(cursorPosition + 1));
            } else if (currentLine < lines.size() - 1) {
                String nextLineText = lines.get(currentLine + 1);
                lines.set(currentLine, currentLineText + nextLineText);
                lines.remove(currentLine + 1);
            }
        }
    }

    /**
     * Splits currentLine at the cursor and moves the cursor to the start of the new second half.
     */
    private void insertNewLine() {
        if (!editable) return;

        String currentLineText = lines.get(currentLine);
        String before = currentLineText.substring(0, cursorPosition);
        String after = currentLineText.substring(cursorPosition);

        lines.set(currentLine, before);
        currentLine++;
        lines.add(currentLine, after);
        cursorPosition = 0;
        selectionEnd = 0;
    }

    /**
     * The parameter shadows the lines field, which is why the list is reached through this.lines
     * here.
     */
    private void moveCursorVertically(int lines) {
        // Moving past the first or last line clamps the target, so the method does nothing at the
        // edges.
        int targetLine = Mth.m_14045_(currentLine + lines, 0, this.lines.size() - 1);
        if (targetLine != currentLine) {
            currentLine = targetLine;
            cursorPosition = Math.min(cursorPosition, this.lines.get(currentLine).length());
            // With Shift held the anchor keeps the old line's column, clamped to the new line's
            // length, so the selection is then read against different text.
            if (!Screen.m_96638_()) {
                selectionEnd = cursorPosition;
            }
            selectionEnd = Math.min(selectionEnd, this.lines.get(currentLine).length());
        }
    }

    private void moveCursorHorizontally(int amount) {
        int newPos = cursorPosition + amount;

        // Crossing a line edge moves to the end of the previous line or the start of the next one
        // and always collapses the selection, so a selection never spans lines.
        if (newPos < 0 && currentLine > 0) {
            currentLine--;
            cursorPosition = lines.get(currentLine).length();
            selectionEnd = cursorPosition;
        } else if (newPos > lines.get(currentLine).length() && currentLine < lines.size() - 1) {
            currentLine++;
            cursorPosition = 0;
            selectionEnd = cursorPosition;
        } else {
            cursorPosition = Mth.m_14045_(newPos, 0, lines.get(currentLine).length());
        }

        if (!Screen.m_96638_()) {
            selectionEnd = cursorPosition;
        }
    }

    private void moveCursorToLineStart() {
        cursorPosition = 0;
        if (!Screen.m_96638_()) {
            selectionEnd = cursorPosition;
        }
    }

    private void moveCursorToLineEnd() {
        cursorPosition = lines.get(currentLine).length();
        if (!Screen.m_96638_()) {
            selectionEnd = cursorPosition;
        }
    }

    /**
     * Moves over spaces first, then over non-space characters, so the result skips a whole word
     * plus the gap next to it. Only ' ' counts as a separator.
     */
    private int getWordBoundary(int direction) {
        String line = lines.get(currentLine);
        int pos = cursorPosition;

        if (direction < 0) {
            while (pos > 0 && line.charAt(pos - 1) == ' ') pos--;
            while (pos > 0 && line.charAt(pos - 1) != ' ') pos--;
        } else {
            while (pos < line.length() && line.charAt(pos) != ' ') pos++;
            while (pos < line.length() && line.charAt(pos) == ' ') pos++;
        }

        return pos;
    }

    /**
     * Key-press handler; it handles nothing and returns false unless m_93696_ is true and the box
     * is editable. Each handled key returns true.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.m_93696_() && editable) {
            if (Screen.m_96634_(keyCode)) {
                // Because of the single-line selection rule, select-all leaves currentLine at 0
                // with the cursor set to the first line's length, so only the first line is
                // selected.
                cursorPosition = lines.get(0).length();
                selectionEnd = 0;
                currentLine = 0;
                return true;
            }

            if (Screen.m_96632_(keyCode)) {
                // Copies the selected text from currentLine into the clipboard through m_90911_.
                Minecraft.m_91087_().f_91068_.m_90911_(getSelectedText());
                return true;
            }

            if (Screen.m_96630_(keyCode)) {
                // Clipboard text goes through insertText, so it is filtered and may become several
                // lines.
                insertText(Minecraft.m_91087_().f_91068_.m_90876_());
                return true;
            }

            if (Screen.m_96628_(keyCode)) {
                // The selection is copied first and then deleted, so the clipboard holds the text
                // that was removed.
                Minecraft.m_91087_().f_91068_.m_90911_(getSelectedText());
                if (editable) {
                    deleteSelection();
                }
                return true;
            }

            switch (keyCode) {
                case GLFW.GLFW_KEY_ENTER:
                    insertNewLine();
                    return true;

                case GLFW.GLFW_KEY_BACKSPACE:
                    // Backspace and Delete record the key and time so tick can repeat them until
                    // the key is released.
                    lastKeyPressed = keyCode;
                    lastKeyPressTime = System.currentTimeMillis();
                    if (Screen.m_96637_()) {
                        int wordStart = getWordBoundary(-1);
                        if (cursorPosition != selectionEnd) {
                            deleteSelection();
                        } else {
                            String line = lines.get(currentLine);
                            lines.set(currentLine, line.substring(0, wordStart) + line.substring(cursorPosition));
                            cursorPosition = wordStart;
                            selectionEnd = cursorPosition;
                        }
                    } else {
                        deleteCharacters(-1);
                    }
                    return true;

                case GLFW.GLFW_KEY_DELETE:
                    lastKeyPressed = keyCode;
                    lastKeyPressTime = System.currentTimeMillis();
                    deleteCharacters(1);
                    return true;

                case GLFW.GLFW_KEY_LEFT:
                    if (Screen.m_96637_()) {
                        // Word jumps stay within currentLine; at column 0 getWordBoundary(-1)
                        // returns 0 and the cursor does not move to the previous line.
                        cursorPosition = getWordBoundary(-1);
                        if (!Screen.m_96638_()) {
                            selectionEnd = cursorPosition;
                        }
                    } else {
                        moveCursorHorizontally(-1);
                    }
                    return true;

                case GLFW.GLFW_KEY_RIGHT:
                    if (Screen.m_96637_()) {
                        cursorPosition = getWordBoundary(1);
                        if (!Screen.m_96638_()) {
                            selectionEnd = cursorPosition;
                        }
                    } else {
                        moveCursorHorizontally(1);
                    }
                    return true;

                case GLFW.GLFW_KEY_UP:
                    moveCursorVertically(-1);
                    return true;

                case GLFW.GLFW_KEY_DOWN:
                    moveCursorVertically(1);
                    return true;

                case GLFW.GLFW_KEY_HOME:
                    moveCursorToLineStart();
                    return true;

                case GLFW.GLFW_KEY_END:
                    moveCursorToLineEnd();
                    return true;
            }
        }
        return false;
    }

    /**
     * Key-release handler; it stops key repeat only when the released key is the one being
     * repeated.
     */
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == lastKeyPressed) {
            lastKeyPressed = -1;
            lastKeyPressTime = 0;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters are inserted one at a time when SharedConstants.m_136188_ accepts them.
     */
    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (this.m_93696_() && editable) {
            if (SharedConstants.m_136188_(character)) {
                insertText(String.valueOf(character));
                return true;
            }
        }
        return false;
    }

    /**
     * Mouse click handler; m_93692_ gets whether the click fell inside the widget rectangle, and a
     * button 0 click inside moves the cursor.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean isOver = mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_ &&
                mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_;
        this.m_93692_(isOver);

        if (isOver && button == 0) {
            // The 4-pixel inset and 8-pixel width reduction match render, so click positions map
            // to the same rows and columns that were drawn.
            int contentX = bordered ? f_93620_ + 4 : f_93620_;
            int contentY = bordered ? f_93621_ + 4 : f_93621_;
            int contentWidth = bordered ? f_93618_ - 8 : f_93618_;

            int relativeY = (int)(mouseY - contentY);
            // Integer division picks the row; with a row height of 9, a click 20 pixels below the
            // content top lands on row 2.
            int displayLineClicked = relativeY / font.f_92710_;
            int displayLineIndex = 0;

            boolean found = false;
            // Walks logical lines from the scroll offset and counts their wrapped rows in the same
            // order render draws them, until the clicked row is reached.
            for (int i = 0; i < lines.size(); i++) {
                if (i < verticalScrollOffset) continue;

                String line = lines.get(i);
                List<String> wrappedLines = wrapLine(line, contentWidth);

                for (int wrapIndex = 0; wrapIndex < wrappedLines.size(); wrapIndex++) {
                    if (displayLineIndex == displayLineClicked) {
                        currentLine = i;
                        String wrappedLine = wrappedLines.get(wrapIndex);

                        // Offset of this wrapped segment within the full line, counting the spaces dropped at wrap points
                        int charOffset = 0;
                        // Each earlier segment adds its length, plus one if wrapLine dropped a
                        // space at that break; this must stay in step with wrapLine's rule of
                        // dropping exactly one space per break.
                        for (int w = 0; w < wrapIndex; w++) {
                            charOffset += wrappedLines.get(w).length();
                            if (charOffset < line.length() && line.charAt(charOffset) == ' ') {
                                charOffset++;
                            }
                        }

                        int relativeX = (int)(mouseX - contentX);
                        int clickedPos = 0;
                        int width = 0;

                        // Adds up character widths until they reach the click x; with 6-pixel
                        // characters and relativeX 14 the sums are 6, 12, 18, so clickedPos is 2
                        // and the cursor lands before the third character.
                        for (int c = 0; c <= wrappedLine.length() && width < relativeX; c++) {
                            if (c < wrappedLine.length()) {
                                width += font.m_92895_(String.valueOf(wrappedLine.charAt(c)));
                            }
                            clickedPos = c;
                        }

                        cursorPosition = Mth.m_14045_(charOffset + clickedPos, 0, line.length());
                        if (!Screen.m_96638_()) {
                            selectionEnd = cursorPosition;
                        }
                        found = true;
                        break;
                    }
                    displayLineIndex++;
                }
                if (found) break;
            }
            // A click below the last row leaves the cursor unchanged but still counts as handled.
            return true;
        }
        return false;
    }

    /**
     * Scroll handler; each event moves the view by exactly one logical line whatever the size of
     * delta, clamped so the last line can reach the bottom. Render's updateScroll then pulls the
     * view back so currentLine stays visible.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!this.m_93696_()) return false;

        int visibleLines = (bordered ? f_93619_ - 8 : f_93619_) / font.f_92710_;
        int maxScroll = Math.max(0, lines.size() - visibleLines);

        verticalScrollOffset = Mth.m_14045_(
                verticalScrollOffset + (delta > 0 ? -1 : 1), 0, maxScroll);
        return true;
    }

    /**
     * Render pass: it adjusts the scroll, draws the border and background, then draws each visible
     * wrapped row with its selection highlight and cursor.
     */
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        if (!this.f_93624_) return;

        updateScroll();

        if (bordered) {
            int borderCol = this.m_93696_() ? borderColorFocused : borderColor;
            // The border is a filled rectangle one pixel larger on each side, and the background
            // fill drawn over it leaves only a one-pixel frame.
            m_93172_(poseStack, f_93620_ - 1, f_93621_ - 1,
                    f_93620_ + f_93618_ + 1, f_93621_ + f_93619_ + 1, borderCol);
            m_93172_(poseStack, f_93620_, f_93621_,
                    f_93620_ + f_93618_, f_93621_ + f_93619_, backgroundColor);
        }

        int x = bordered ? f_93620_ + 4 : f_93620_;
        int y = bordered ? f_93621_ + 4 : f_93621_;
        int maxWidth = bordered ? f_93618_ - 8 : f_93618_;
        // Visible row count from the inner height; wrapped rows count against it, so fewer logical
        // lines may fit than updateScroll assumes.
        int maxLines = (bordered ? f_93619_ - 8 : f_93619_) / font.f_92710_;

        int textCol = editable ? textColor : textColorUneditable;

        // Clips drawing to the widget bounds so long lines and rows below the limit are cut off;
        // disableScissor at the end undoes it.
        enableScissor(f_93620_, f_93621_, f_93620_ + f_93618_, f_93621_ + f_93619_);

        int displayLineIndex = 0;
        for (int i = 0; i < lines.size() && displayLineIndex < maxLines; i++) {
            if (i < verticalScrollOffset) continue;

            String line = lines.get(i);
            List<String> wrappedLines = wrapLine(line, maxWidth);

            for (int wrapIndex = 0; wrapIndex < wrappedLines.size() && displayLineIndex < maxLines; wrapIndex++) {
                String wrappedLine = wrappedLines.get(wrapIndex);
                displayLineIndex++;
                int lineY = y + (displayLineIndex - 1) * font.f_92710_;

                // Same offset rebuild as in the click handler: each earlier segment's length plus
                // one for each dropped space.
                int charOffset = 0;
                for (int w = 0; w < wrapIndex; w++) {
                    charOffset += wrappedLines.get(w).length();
                    if (charOffset < line.length() && line.charAt(charOffset) == ' ') {
                        charOffset++;
                    }
                }

                int lineStart = charOffset;
                int lineEnd = lineStart + wrappedLine.length();

                if (i == currentLine && cursorPosition != selectionEnd) {
                    int selStart = Math.min(cursorPosition, selectionEnd);
                    int selEnd = Math.max(cursorPosition, selectionEnd);

                    // The selection is drawn only where it overlaps this segment: for a segment
                    // covering 10 to 20 and a selection of 15 to 30, segSelStart is 5 and
                    // segSelEnd is 10.
                    if (selEnd > lineStart && selStart < lineEnd) {
                        int segSelStart = Math.max(selStart - lineStart, 0);
                        int segSelEnd = Math.min(selEnd - lineStart, wrappedLine.length());

                        String beforeSel = wrappedLine.substring(0, segSelStart);
                        String selected = wrappedLine.substring(segSelStart, segSelEnd);

                        int selStartX = x + font.m_92895_(beforeSel);
                        int selEndX = selStartX + font.m_92895_(selected);

                        drawSelectionBox(poseStack, selStartX, lineY - 1,
                                selEndX, lineY + font.f_92710_ - 1);
                    }
                }

                font.m_92883_(poseStack, wrappedLine, x, lineY, textCol);

                // The cursor is drawn only while m_93696_ is true, as "_" at the measured width of
                // the text before it.
                if (i == currentLine && this.m_93696_() &&
                        cursorPosition >= lineStart && cursorPosition <= lineEnd) {
                    int cursorInSegment = cursorPosition - lineStart;
                    String beforeCursor = wrappedLine.substring(0, Math.min(cursorInSegment, wrappedLine.length()));
                    int cursorX = x + font.m_92895_(beforeCursor);

                    font.m_92883_(poseStack, "_", cursorX, lineY, textCol);
                }
            }
        }

        disableScissor();
    }

    /**
     * Moves verticalScrollOffset one line at a time until currentLine falls in the visible window,
     * then clamps it: with 5 visible lines, currentLine 7 and offset 0, the offset becomes 3.
     */
    private void updateScroll() {
        int visibleLines = (bordered ? f_93619_ - 8 : f_93619_) / font.f_92710_;

        while (currentLine < verticalScrollOffset) {
            verticalScrollOffset--;
        }
        while (currentLine >= verticalScrollOffset + visibleLines) {
            verticalScrollOffset++;
        }

        // Keeps the offset between 0 and the point where the last line sits at the bottom, with a
        // floor of 0 when every line fits.
        verticalScrollOffset = Mth.m_14045_(verticalScrollOffset, 0, Math.max(0, lines.size() - visibleLines));
    }

    /**
     * Breaks one logical line into segments no wider than maxWidth, measured with the font. An
     * empty line gives one empty segment so it still takes a row.
     */
    private List<String> wrapLine(String line, int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        if (line.isEmpty()) {
            wrapped.add("");
            return wrapped;
        }

        String remaining = line;
        while (!remaining.isEmpty()) {
            if (font.m_92895_(remaining) <= maxWidth) {
                wrapped.add(remaining);
                break;
            }

            int end = remaining.length();
            // Shrinks the prefix until it fits; end ends up as the length of the longest prefix
            // that fits.
            while (end > 0 && font.m_92895_(remaining.substring(0, end)) > maxWidth) {
                end--;
            }

            // Prefer breaking at the last space that fits; the space itself is dropped
            int lastSpace = remaining.substring(0, Math.min(end + 1, remaining.length())).lastIndexOf(' ');
            // A space at index 0 is not used, because breaking there would give an empty segment;
            // the line is cut at the width limit instead.
            if (lastSpace > 0) {
                wrapped.add(remaining.substring(0, lastSpace));
                remaining = remaining.substring(lastSpace + 1);
            } else {
                wrapped.add(remaining.substring(0, end));
                remaining = remaining.substring(end);
            }
        }

        return wrapped;
    }

    /**
     * Draws a filled quad between the two corners, with the x values swapped when startX is less
     * than endX.
     */
    private void drawSelectionBox(PoseStack poseStack, int startX, int startY, int endX, int endY) {
        if (startX < endX) {
            int tmp = startX;
            startX = endX;
            endX = tmp;
        }

        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();

        RenderSystem.m_157427_(GameRenderer::m_172808_);
        RenderSystem.m_157429_(0.0F, 0.0F, 1.0F, 1.0F);
        RenderSystem.m_69472_();
        RenderSystem.m_69479_();
        // The OR_REVERSE logic op combines the quad's colour with the inverted colour already
        // drawn, so the text under the selection stays readable.
        RenderSystem.m_69835_(GlStateManager.LogicOp.OR_REVERSE);

        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(startX, endY, 0.0D).m_5752_();
        buffer.m_5483_(endX, endY, 0.0D).m_5752_();
        buffer.m_5483_(endX, startY, 0.0D).m_5752_();
        buffer.m_5483_(startX, startY, 0.0D).m_5752_();
        tessellator.m_85914_();

        // The colour passed to m_157429_ is set back to 1,1,1,1 afterwards so the blue value does
        // not affect later drawing.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69462_();
        RenderSystem.m_69493_();
    }

    /**
     * Converts GUI coordinates to framebuffer pixels and flips y, because the scissor box is
     * measured from the bottom: with scale 2, screen height 480 and y from 10 to 60, the box
     * starts at 360 and is 100 pixels tall.
     */
    private void enableScissor(int x1, int y1, int x2, int y2) {
        double scale = Minecraft.m_91087_().m_91268_().m_85449_();
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85442_();
        RenderSystem.m_69488_((int)(x1 * scale),
                (int)(screenHeight - y2 * scale),
                (int)((x2 - x1) * scale),
                (int)((y2 - y1) * scale));
    }

    private void disableScissor() {
        RenderSystem.m_69471_();
    }

    /**
     * Lines that already exist are not truncated; the limit applies only to later setValue and
     * single-line insertText calls.
     */
    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Also switches the 4-pixel content inset and the 8-pixel size reduction used by render, click
     * mapping and scrolling.
     */
    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /**
     * When false, every key, character and edit handler returns early and the text is drawn in
     * textColorUneditable.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextValidator(Predicate<String> validator) {
        this.textValidator = validator;
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, new TextComponent("Multi-line text box"));
    }
}
