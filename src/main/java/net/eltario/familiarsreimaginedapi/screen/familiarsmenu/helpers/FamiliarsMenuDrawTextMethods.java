/*
 * Text-drawing helpers for the familiars menu that fit a string or component into a box by
 * shrinking a render scale in 0.01 steps until the text fits or a floor is reached. Each method
 * then moves the pose to its anchor point, applies the scale, draws, and restores the pose
 * afterwards. The shared font is read once, when the class loads.
 */
package net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Contains all the helper methods to draw text
 */
public class FamiliarsMenuDrawTextMethods {
    /**
     * Read from the running client when the class is first loaded, so this class must not be
     * touched before the client's font exists.
     */
    private static final Font font = Minecraft.m_91087_().f_91062_;

    /**
     * Draws text to fit within a box, scaling the text to fit the box dimensions.
     */
    public static void drawStylizedText(PoseStack poseStack, String text, int centerX, int centerY,
            int boxWidth, int boxHeight, int textColor, int outlineColor, float maxScale) {
        Font font = Minecraft.m_91087_().f_91062_;
        float scale = maxScale;
        int textWidth = font.m_92895_(text);

        Objects.requireNonNull(font);
        int textHeight = 9;
        // The 0.6 floor is checked after each step, so text too wide even at 0.6 is still drawn
        // past the box. For example, a width of 200 in a 100-wide box with maxScale 1.0 stops near
        // 0.6.
        while ((textWidth * scale > boxWidth || textHeight * scale > boxHeight)) {
            scale -= 0.01F;
            if (scale <= 0.6F) {
                break;
            }
        }

        poseStack.m_85836_();
        // Center the text at the desired point
        poseStack.m_85837_(centerX, centerY, 0);
        poseStack.m_85841_(scale, scale, scale);

        int scaledTextWidth = (int)(textWidth * scale);
        int scaledTextHeight = (int)(textHeight * scale);

        // Dividing by scale undoes the scale applied above, so after scaling the offset is about
        // half the text width and height, centring the text on (centerX, centerY); the int casts
        // can shift it by a fraction of a pixel.
        float textX = -(scaledTextWidth / (2f * scale));
        float textY = -(scaledTextHeight / (2f * scale));
        int offset = 1;

        // Draw outline
        drawTextOutline(poseStack, font, text, textX, textY, outlineColor, offset);

        // Draw main text
        font.m_92883_(poseStack, text, textX, textY, textColor);

        poseStack.m_85849_();
    }

    /**
     * Eight copies are drawn around the position, one pixel out in every direction including
     * diagonals. The caller draws the main text after them so it sits on top.
     */
    private static void drawTextOutline(PoseStack poseStack, Font font, String text, float x, float y,
            int outlineColor, int offset) {
        font.m_92883_(poseStack, text, x - offset, y - offset, outlineColor);
        font.m_92883_(poseStack, text, x + offset, y - offset, outlineColor);
        font.m_92883_(poseStack, text, x - offset, y + offset, outlineColor);
        font.m_92883_(poseStack, text, x + offset, y + offset, outlineColor);
        font.m_92883_(poseStack, text, x, y - offset, outlineColor);
        font.m_92883_(poseStack, text, x, y + offset, outlineColor);
        font.m_92883_(poseStack, text, x - offset, y, outlineColor);
        font.m_92883_(poseStack, text, x + offset, y, outlineColor);
    }

    /**
     * Draws wrapped description text that fits within a specified box.
     */
    public static void drawWrappedDescriptionText(PoseStack poseStack, Component text, int x, int y,
            int boxWidth, int boxHeight, int color) {
        float scale = 1.0F;
        float MIN_SCALE = 0.3F;
        int adjustedMaxWidth = (int)(boxWidth / scale);
        List<FormattedCharSequence> wrappedText = font.m_92923_(text, adjustedMaxWidth);
        int size = wrappedText.size();

        Objects.requireNonNull(font);
        // Nine pixels is used as the height of one wrapped line here and in the line spacing
        // below.
        int totalTextHeight = size * 9;

        // Scale down if needed
        while (totalTextHeight * scale > boxHeight && scale > MIN_SCALE) {
            scale -= 0.01F;
            adjustedMaxWidth = (int)(boxWidth / scale);
            wrappedText = font.m_92923_(text, adjustedMaxWidth);
            int newSize = wrappedText.size();

            Objects.requireNonNull(font);
            totalTextHeight = newSize * 9;
        }

        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 0);
        poseStack.m_85841_(scale, scale, scale);

        // Render each line of wrapped text
        for (int i = 0; i < wrappedText.size(); ++i) {
            FormattedCharSequence line = wrappedText.get(i);

            Font font = FamiliarsMenuDrawTextMethods.font;

            Objects.requireNonNull(FamiliarsMenuDrawTextMethods.font);
            font.m_92877_(poseStack, line, 0.0F, (float)(i * 9), color);
        }

        poseStack.m_85849_();
    }

    /**
     * Draws scaled text to fit within a box without wrapping.
     */
    public static void drawScaledTextToFitBox(PoseStack poseStack, Component text, int x, int y,
            int boxWidth, int boxHeight, float initialScale, int color) {
        float scale = initialScale;
        float MIN_SCALE = 0.5F;
        int textWidth = font.m_92852_(text);

        Objects.requireNonNull(font);
        int textHeight = 9;

        // Scale down if needed
        while (textWidth * scale > boxWidth || textHeight * scale > boxHeight) {
            // The floor is tested before decrementing, so an initialScale already at or below 0.5
            // is used unchanged even if the text overflows.
            if (scale <= MIN_SCALE) {
                break;
            }
            scale -= 0.01F;
        }

        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 0);
        poseStack.m_85841_(scale, scale, scale);

        // Draw text without any wrapping
        font.m_92889_(poseStack, text, 0.0F, 0.0F, color);

        poseStack.m_85849_();
    }
}
