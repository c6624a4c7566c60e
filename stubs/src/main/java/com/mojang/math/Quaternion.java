// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.math;


public class Quaternion {
    protected Quaternion() {
    }
}
