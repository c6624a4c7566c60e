// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;


public enum Pose {
    /**
     * Minecraft also has CROUCHING, SWIMMING, SLEEPING and others.
     */
    STANDING;
}
