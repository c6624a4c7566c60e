// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import java.util.List;

/** The entity died and drops these items; listeners may change the list. */
public class LivingDropsEvent extends LivingEvent {
    private final List<ItemEntity> drops;

    /**
     * Forge keeps looting level and recently-hit; this stub drops them.
     */
    public LivingDropsEvent(LivingEntity entity, DamageSource source, List<ItemEntity> drops, int lootingLevel, boolean recentlyHit) {
        super(entity, source);
        this.drops = drops;
    }

    /** The items that will be dropped (the live list). */
    public List<ItemEntity> getDrops() {
        return drops;
    }
}
