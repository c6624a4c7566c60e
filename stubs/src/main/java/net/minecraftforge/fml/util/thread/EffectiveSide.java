// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;
import standin.Host;

public class EffectiveSide {
    protected EffectiveSide() {
    }

    public static LogicalSide get() {
        return Host.side;
    }
}
