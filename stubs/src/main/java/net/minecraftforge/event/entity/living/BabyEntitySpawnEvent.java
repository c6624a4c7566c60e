// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Two mobs bred; the player who fed them caused it. */
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final Player causedByPlayer;

    /**
     * Forge keeps parentB and the child; this stub drops both.
     */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob child, Player causedByPlayer) {
        this.parentA = parentA;
        this.causedByPlayer = causedByPlayer;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public Mob getParentA() {
        return parentA;
    }
}
