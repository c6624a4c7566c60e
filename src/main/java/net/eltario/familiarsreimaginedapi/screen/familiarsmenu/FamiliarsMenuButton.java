/*
 * Adds an 8 by 8 button that opens a new FamiliarsMenu to the survival and creative inventory
 * screens. One static field holds the last button created. Each screen init removes that button
 * from the event's listeners before building a new one, so re-initialising a screen does not stack
 * copies. On the survival screen the spot comes from InventoryButtonConfig, relative to the
 * screen's left and top, and is recomputed on every draw. The creative button is placed once at a
 * fixed offset and ignores that config.
 */
package net.eltario.familiarsreimaginedapi.screen.familiarsmenu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.util.config.InventoryButtonConfig;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class FamiliarsMenuButton {
    /**
     * Shared by both screen types and replaced on each init; after an init with a hidden position
     * it still refers to the earlier button, which has just been removed from the screen.
     */
    private static Button familiarButton;

    private static final ResourceLocation FAMILIAR_BUTTON_TEXTURE = new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_button.png");
    private static final ResourceLocation FAMILIAR_BUTTON_HOVER = new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_button_hover.png");

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.InitScreenEvent.Post event) {
        // Handle survival inventory
        if (event.getScreen() instanceof InventoryScreen screen) {
            if (familiarButton != null) {
                event.removeListener(familiarButton);
            }

            int position = InventoryButtonConfig.getClientButtonPosition();
            // When the configured position counts as hidden, no button is added, and
            // onRenderScreen makes the same check so nothing gets repositioned.
            if (InventoryButtonConfig.isHidden(position)) return;

            familiarButton = createFamiliarButton(screen, position);
            Player player = Minecraft.m_91087_().f_91074_;
            event.addListener(familiarButton);
        }
        // Handle creative inventory
        else if (event.getScreen() instanceof CreativeModeInventoryScreen creativeScreen) {
            if (familiarButton != null) {
                event.removeListener(familiarButton);
            }

            familiarButton = createFamiliarButtonForCreative(creativeScreen);
            event.addListener(familiarButton);
        }
    }

    @SubscribeEvent
    public static void onRenderScreen(ScreenEvent.DrawScreenEvent.Post event) {
        if (event.getScreen() instanceof InventoryScreen screen && familiarButton != null) {
            // The position is re-read on every draw, so a changed config value or a shift in the
            // screen's left or top moves the button without rebuilding it.
            int position = InventoryButtonConfig.getClientButtonPosition();
            if (InventoryButtonConfig.isHidden(position)) return;
            updateButtonPosition(screen, familiarButton, position);
        }
    }

    /**
     * Both factory methods return the same anonymous Button subclass and differ only in
     * coordinates. Its drawing method picks FAMILIAR_BUTTON_HOVER when m_198029_() returns true
     * and FAMILIAR_BUTTON_TEXTURE otherwise, and each press builds a fresh FamiliarsMenu.
     */
    private static Button createFamiliarButton(InventoryScreen screen, int position) {
        int buttonX = screen.getGuiLeft() + InventoryButtonConfig.getOffsetX(position);
        int buttonY = screen.getGuiTop() + InventoryButtonConfig.getOffsetY(position);

        return new Button(buttonX, buttonY, 8, 8,
                TextComponent.f_131282_, btn ->
                Minecraft.m_91087_().m_91152_(new FamiliarsMenu())) {

            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                
                if (m_198029_()) {
                    RenderSystem.m_157456_(0, FAMILIAR_BUTTON_HOVER);
                } else {
                    RenderSystem.m_157456_(0, FAMILIAR_BUTTON_TEXTURE);
                }

                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, 
                              this.f_93618_, this.f_93619_, 8, 8);
            }
        };
    }

    /**
     * Writes the coordinates in place rather than making a new button, so the listener registered
     * at init stays the same object.
     */
    private static void updateButtonPosition(InventoryScreen screen, Button button, int position) {
        if (button != null) {
            button.f_93620_ = screen.getGuiLeft() + InventoryButtonConfig.getOffsetX(position);
            button.f_93621_ = screen.getGuiTop() + InventoryButtonConfig.getOffsetY(position);
        }
    }

    private static Button createFamiliarButtonForCreative(CreativeModeInventoryScreen screen) {
        // fixed position at upper right corner
        int buttonX = screen.getGuiLeft() + 177;
        int buttonY = screen.getGuiTop() + 5;

        return new Button(buttonX, buttonY, 8, 8,
                TextComponent.f_131282_, btn ->
                Minecraft.m_91087_().m_91152_(new FamiliarsMenu())) {

            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                RenderSystem.m_157427_(GameRenderer::m_172817_);

                if (m_198029_()) {
                    RenderSystem.m_157456_(0, FAMILIAR_BUTTON_HOVER);
                } else {
                    RenderSystem.m_157456_(0, FAMILIAR_BUTTON_TEXTURE);
                }

                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0,
                              this.f_93618_, this.f_93619_, 8, 8);
            }
        };
    }
}
