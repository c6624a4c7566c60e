// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    protected TagParser() {
    }

    public static CompoundTag m_129359_(String p0) throws CommandSyntaxException {
        return null;
    }
}
