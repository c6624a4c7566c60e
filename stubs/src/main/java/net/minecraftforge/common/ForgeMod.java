// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    protected ForgeMod() {
    }

    /**
     * Unlike Forge's, this swim speed attribute is not clamped to 0–1024.
     */
    public static final RegistryObject<Attribute> SWIM_SPEED = RegistryObject.of(new ResourceLocation("forge", "swim_speed"), new Attribute("forge.swim_speed", 1.0D) {
    });
}
