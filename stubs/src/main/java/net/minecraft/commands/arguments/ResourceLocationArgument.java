// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    protected ResourceLocationArgument() {
    }

    public static ResourceLocationArgument m_106984_() {
        return null;
    }

    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> p0, String p1) {
        return null;
    }
}
