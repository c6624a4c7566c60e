// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import standin.CommandReader;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    private ResourceLocationArgument() {
    }

    public static ResourceLocationArgument m_106984_() {
        return new ResourceLocationArgument();
    }

    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> p0, String p1) {
        return p0.getArgument(p1, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(CommandReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // This stub also reads uppercase letters, unlike vanilla's ResourceLocation.read, which
        // stops at the first one, so text with uppercase letters reaches the constructor here.
        String text = reader.readWhile(c -> c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == ':' || c == '/');
        try {
            return new ResourceLocation(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw reader.error("Invalid ID '" + text + "'");
        }
    }
}
