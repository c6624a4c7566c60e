package net.eltario.familiarsexample;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.eltario.familiarsreimaginedapi.entity.custom.BaseFamiliarEntity;

/**
 * Both example familiars use this entity: it floats beside its owner, as BaseFamiliarEntity does
 * by default.
 */
public class ExampleFamiliarEntity extends BaseFamiliarEntity {

    /**
     * This matches the factory shape that EntityType.Builder takes, so ExampleFamiliars can pass
     * ExampleFamiliarEntity::new.
     */
    public ExampleFamiliarEntity(EntityType<? extends TamableAnimal> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public String getIdleAnimationName() {
        // Both example familiars share these animation names, since they share this entity class.
        return "animation.example_familiar.idle";
    }

    @Override
    protected String getMovingAnimationName() {
        return "animation.example_familiar.move";
    }
}
