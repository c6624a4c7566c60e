// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;

/** A player throws an item out of the inventory; the entity is the thrown item. */
public class ItemTossEvent extends EntityEvent {
    private final Player player;

    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
        this.player = player;
    }

    public ItemEntity getEntityItem() {
        return (ItemEntity) getEntity();
    }

    /** The player who threw the item. */
    @Override
    public Player getPlayer() {
        return player;
    }
}
