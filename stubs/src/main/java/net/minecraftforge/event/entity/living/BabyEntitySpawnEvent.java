// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.eventbus.api.Event;

public class BabyEntitySpawnEvent extends Event {
    protected BabyEntitySpawnEvent() {
    }
}
