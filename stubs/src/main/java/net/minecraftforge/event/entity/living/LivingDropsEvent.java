// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.item.ItemEntity;
import java.util.List;

public class LivingDropsEvent extends LivingEvent {
    protected LivingDropsEvent() {
    }

    public List<ItemEntity> getDrops() {
        return null;
    }
}
