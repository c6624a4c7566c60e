package net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders static elements for the Familiars Menu screen.
 * This includes the title and XP bar.
 */
public class FamiliarsMenuStaticLayer {
    private final Minecraft minecraft;
    private final Font font;

    // Static element properties
    private Component titleText;
    private int titleColor;
    private int anchorX;
    private int anchorY;
    private float scale;

    public FamiliarsMenuStaticLayer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
    }

    /**
     * Creates a default static layer with standard positioning for the window layout.
     */
    public static FamiliarsMenuStaticLayer createDefault(Minecraft minecraft, int screenWidth, int screenHeight) {
        FamiliarsMenuStaticLayer layer = new FamiliarsMenuStaticLayer(minecraft);

        // Title is anchored relative to the selection window
        int selectionWindowX = screenWidth / 2 - 203 + 1;
        // -4 + 4 cancels out; the anchor y is the screen centre.
        int selectionWindowY = screenHeight / 2 - 4 + 4;

        layer.titleText = new TranslatableComponent("screen.familiarsreimaginedapi.familiars.menu_title");
        layer.titleColor = 0xFFFFFF;
        // Title sits 26 px left of and 115 px above the selection window anchor.
        layer.anchorX = selectionWindowX - 26;
        layer.anchorY = selectionWindowY - 115;
        layer.scale = 1.0f;

        return layer;
    }

    /**
     * Renders all static elements including title and XP bar.
     */
    public void render(PoseStack poseStack, int centerX, int centerY) {
        poseStack.m_85836_();
        // A z of 500 lifts the title and the bar above the window layers drawn at lower depth.
        poseStack.m_85837_(0, 0, 500);

        // Render title
        renderTitle(poseStack);

        // Render XP bar
        renderXpBar(poseStack, centerX, centerY);

        poseStack.m_85849_();
    }

    /**
     * Renders the title with proper scaling and positioning.
     */
    private void renderTitle(PoseStack poseStack) {
        // Layers built with the constructor, rather than createDefault, have no title and their
        // scale is 0.
        if (titleText == null) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_85837_(anchorX, anchorY, 0);
        poseStack.m_85841_(scale, scale, scale);

        // Draw the title text
        font.m_92763_(poseStack, titleText, 0, 0, titleColor);

        poseStack.m_85849_();
    }

    /**
     * Renders the XP bar with the level number centered above it.
     */
    private void renderXpBar(PoseStack poseStack, int centerX, int centerY) {
        // Get player's current level and XP
        int currentLevel = minecraft.f_91074_.f_36078_;
        float progress = minecraft.f_91074_.f_36080_;

        // XP bar properties - scaled to 0.76 of original size
        int originalBarWidth = 200;
        float scale = 0.76f;
        int barWidth = (int)(originalBarWidth * scale); // 152
        // Fill width is in unscaled units out of 200. At progress 0.5 that is 100, shown as 76 px
        // after the 0.76 pose scale.
        int xp = (int)(originalBarWidth * progress);

        // Position below the control panel window
        int xpBarX = centerX + 180 + 29 - barWidth / 2;
        int xpBarY = centerY + 100; // Right below the panel

        // Use the position/texture shader
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        poseStack.m_85836_();
        poseStack.m_85837_(xpBarX, xpBarY, 0);
        poseStack.m_85841_(scale, scale, scale);

        // Bind the icons.png texture
        RenderSystem.m_157456_(0, new ResourceLocation("minecraft", "textures/gui/icons.png"));

        // Draw unused XP bar (background) - scaled
        GuiComponent.m_93133_(poseStack, 0, 0, 0, 64, originalBarWidth, 5, 256, 256);

        // Draw used XP bar - scaled
        GuiComponent.m_93133_(poseStack, 0, 0, 0, 69, xp, 5, 256, 256);

        // Draw level number near the center of the bar
        String levelText = String.valueOf(currentLevel);

        // Centre 100 minus 9 gives 91 in bar units, not adjusted for the length of the level text.
        int originalLevelX = originalBarWidth / 2 - 9; // 91
        int levelY = 8;

        // Green level text color
        int textColor = 10541165;

        // Draws centred on x, so the text centre sits at 91.
        GuiComponent.m_93208_(poseStack, font, levelText, originalLevelX, levelY, textColor);

        poseStack.m_85849_();
    }

    /**
     * Sets custom scale for static elements.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
