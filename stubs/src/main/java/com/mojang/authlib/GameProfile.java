// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    protected GameProfile() {
    }

    public GameProfile(UUID p0, String p1) {
    }
}
