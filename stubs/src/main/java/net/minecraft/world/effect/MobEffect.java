// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraftforge.client.EffectRenderer;
import net.minecraftforge.registries.ForgeRegistryEntry;
import java.util.function.Consumer;

public class MobEffect extends ForgeRegistryEntry<MobEffect> {
    private final MobEffectCategory category;
    private final int color;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Hands the client a renderer for the effect's icon; a plain effect has none. */
    public void initializeClient(Consumer<EffectRenderer> consumer) {
    }

    /** The effect's name: the translation of effect.<namespace>.<path> of its registry id. */
    public Component m_19482_() {
        ResourceLocation id = getRegistryName();
        return new TranslatableComponent(id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_());
    }

    /** Whether the effect does good. */
    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    /** Called when the effect is put on an entity; a plain effect changes no attribute. */
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
    }

    /** Called when the effect comes off an entity; a plain effect changes no attribute. */
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
    }

    /** Whether m_6742_ runs on this tick; a plain effect never ticks. */
    public boolean m_6584_(int duration, int amplifier) {
        // Always false, so poison and wither do no work here; Minecraft ticks them at intervals
        // set by the amplifier.
        return false;
    }

    /** The effect's work on one tick. */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    @Override
    public String toString() {
        return String.valueOf(getRegistryName());
    }
}
