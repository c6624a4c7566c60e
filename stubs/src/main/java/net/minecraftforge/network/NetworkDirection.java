// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_CLIENT, PLAY_TO_SERVER;

    /** The side that receives a message sent this way. */
    public LogicalSide getReceptionSide() {
        return this == PLAY_TO_CLIENT ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
