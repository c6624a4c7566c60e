// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

public abstract class EffectRenderer {

    public EffectRenderer() {
    }

    public void renderHUDEffect(MobEffectInstance p0, GuiComponent p1, PoseStack p2, int p3, int p4, float p5, float p6) {
    }

    public void renderInventoryEffect(MobEffectInstance p0, EffectRenderingInventoryScreen<?> p1, PoseStack p2, int p3, int p4, float p5) {
    }
}
