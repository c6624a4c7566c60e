// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.player;


/** The movement the player's keys ask for. */
public class Input {
    /** Sideways impulse, left positive. */
    public float f_108566_;

    /** Forward impulse, forward positive. */
    public float f_108567_;

    /** Forward held. */
    public boolean f_108568_;

    /** Back held. */
    public boolean f_108569_;

    /** Left held. */
    public boolean f_108570_;

    /** Right held. */
    public boolean f_108571_;

    /** Jumping. */
    public boolean f_108572_;

    /** Sneaking. */
    public boolean f_108573_;

    protected Input() {
    }
}
