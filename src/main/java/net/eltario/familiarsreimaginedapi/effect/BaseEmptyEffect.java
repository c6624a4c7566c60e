/*
 * A mob effect with no behaviour of its own that exists to show an icon and a coloured name. The
 * three constructors all chain to the four-argument one. Leaving out the icon uses the mod's
 * default effect texture, and leaving out the text colour reuses the effect colour. The client
 * renderer draws the icon in the inventory effect list and draws nothing on the HUD.
 */
package net.eltario.familiarsreimaginedapi.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.EffectRenderer;

public class BaseEmptyEffect extends MobEffect {
    private final ResourceLocation icon;
    private final int customTextColor;

    /**
     * With only a colour given, the icon is the default texture and the name is coloured with the
     * same value as the effect.
     */
    public BaseEmptyEffect(MobEffectCategory category, int color) {
        this(category, color,
                new ResourceLocation("familiarsreimaginedapi", "textures/mob_effect/default_effect.png"),
                color
        );
    }

    public BaseEmptyEffect(MobEffectCategory category, int color, ResourceLocation icon) {
        this(category, color, icon, color);
    }

    public BaseEmptyEffect(MobEffectCategory category, int color, ResourceLocation icon, int textColor) {
        // The effect colour reaches the base class; textColor only styles the display name.
        super(category, color);
        this.icon = icon;
        this.customTextColor = textColor;
    }

    @Override
    public boolean m_19486_() { return true; }

    // Override the display name to apply the custom color
    @Override
    public Component m_19482_() {
        // The name is rebuilt from its plain string, so any styling on the base name is dropped
        // and replaced with a style carrying only customTextColor.
        return new TextComponent(super.m_19482_().getString())
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(customTextColor)));
    }

    /**
     * m_6742_ is empty and m_6584_ returns false for every duration and amplifier, so the effect
     * applies nothing while active.
     */
    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    @Override
    public void initializeClient(Consumer<EffectRenderer> consumer) {
        consumer.accept(new EffectRenderer() {
            @Override
            public void renderInventoryEffect(MobEffectInstance inst,
                                              EffectRenderingInventoryScreen<?> gui,
                                              PoseStack ms, int x, int y, float z) {
                // The shader and the icon bound to texture unit 0 must be set before the draw
                // call, because the draw uses whatever is bound at that moment.
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, icon);
                RenderSystem.m_69478_();
                // Draws the icon at (x + 6, y + 7), sampling from 0,0 an 18 by 18 area of an 18 by
                // 18 texture, so the whole image appears once without scaling.
                GuiComponent.m_93133_(ms, x + 6, y + 7, 0.0F, 0.0F, 18, 18, 18, 18);
                RenderSystem.m_69461_();
            }

            // Left empty, so the effect shows no icon on the HUD.
            @Override
            public void renderHUDEffect(MobEffectInstance inst, GuiComponent gui,
                                        PoseStack ms, int x, int y, float z, float alpha) {
            }
        });
    }
}
