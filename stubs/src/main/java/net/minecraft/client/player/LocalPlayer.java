// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player; the host keeps it in step with the server's player. */
public class LocalPlayer extends AbstractClientPlayer {
    /** The input that moves the player, read from the client's key mappings. */
    public Input f_108618_ = new KeyboardInput(Minecraft.m_91087_().f_91066_);

    /** Progress to the next experience level, 0 to 1. */
    public float f_36080_;

    /** Host-side: the player in the client level, named and identified by the profile (share the server player's). */
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The UUID as a string. */
    public String m_20149_() {
        return String.valueOf(m_142081_());
    }
}
