// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;

/** Something happened to a living entity. */
public class LivingEvent extends EntityEvent {
    private final DamageSource source;

    public LivingEvent(LivingEntity entity) {
        this(entity, null);
    }

    /** Host-side: an event about damage done to the entity (attack, hurt, death, drops). */
    protected LivingEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    /** The damage the event is about, or null when it is not about damage. */
    public DamageSource getSource() {
        return source;
    }

    /** The entity jumps. */
    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity entity) {
            super(entity);
        }
    }

    /** The entity's tick. */
    public static class LivingUpdateEvent extends LivingEvent {
        public LivingUpdateEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
