// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraftforge.client.EffectRenderer;
import net.minecraftforge.registries.ForgeRegistryEntry;
import java.util.function.Consumer;

public class MobEffect extends ForgeRegistryEntry<MobEffect> {
    protected MobEffect() {
    }

    public MobEffect(MobEffectCategory p0, int p1) {
    }

    public void initializeClient(Consumer<EffectRenderer> p0) {
    }

    public Component m_19482_() {
        return null;
    }

    public boolean m_19486_() {
        return false;
    }

    public void m_6385_(LivingEntity p0, AttributeMap p1, int p2) {
    }

    public void m_6386_(LivingEntity p0, AttributeMap p1, int p2) {
    }

    public boolean m_6584_(int p0, int p1) {
        return false;
    }

    public void m_6742_(LivingEntity p0, int p1) {
    }
}
