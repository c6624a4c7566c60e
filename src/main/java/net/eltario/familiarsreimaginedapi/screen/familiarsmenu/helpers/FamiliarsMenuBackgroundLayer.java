package net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the background layers for the Familiars Menu.
 * Handles tiled backgrounds and window overlays.
 */
public class FamiliarsMenuBackgroundLayer {

    /**
     * Renders a tiled background texture across the entire screen.
     */
    public static void renderTiledBackground(PoseStack poseStack, int screenWidth, int screenHeight,
                                           ResourceLocation tileTexture) {
        // Shader and texture must be bound before the blit, which samples texture unit 0.
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, tileTexture);

        // Tile settings
        int textureSize = 16; // Size of the texture tile

        // Render tiled background across entire screen
        for (int x = 0; x < screenWidth; x += textureSize) {
            // Tiles start at the origin and step 16 px; when the screen size is not a multiple of
            // 16, the last tile runs past the edge rather than being cut.
            for (int y = 0; y < screenHeight; y += textureSize) {
                // Full texture per tile
                GuiComponent.m_93133_(poseStack, x, y, 0, 0, textureSize, textureSize, textureSize, textureSize);
            }
        }
    }

    /**
     * Renders the main window background centered at a specific position with specific size.
     */
    public static void renderWindowBackground(PoseStack poseStack, int centerX, int centerY,
                                            int windowWidth, int windowHeight, ResourceLocation windowBackground) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, windowBackground);

        // Render the window background at the specified position from a 256x256 texture
        GuiComponent.m_93133_(poseStack, centerX - windowWidth / 2, centerY - windowHeight / 2,
                            0, 0, windowWidth, windowHeight, 256, 256);
    }

    /**
     * Renders a centered window background.
     * Useful for smaller windows like confirmation dialogs.
     */
    public static void renderCenteredWindow(PoseStack poseStack, int centerX, int centerY,
                                          int windowWidth, int windowHeight, ResourceLocation windowBackground) {
        // Does the same work as renderWindowBackground, with the corner calculation written out.
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, windowBackground);

        // Calculate top-left corner for centered rendering
        int x = centerX - windowWidth / 2;
        int y = centerY - windowHeight / 2;

        // Render from a 256x256 texture
        GuiComponent.m_93133_(poseStack, x, y, 0, 0, windowWidth, windowHeight, 256, 256);
    }
}
