// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * This accepts a null id together with a blank name, unlike authlib, whose constructor throws
     * for that.
     */
    public GameProfile(UUID p0, String p1) {
        id = p0;
        name = p1;
    }

    /** Host-side: the player's UUID (players take theirs from the profile). */
    public UUID getId() {
        return id;
    }

    /** Host-side: the player's name. */
    public String getName() {
        return name;
    }
}
