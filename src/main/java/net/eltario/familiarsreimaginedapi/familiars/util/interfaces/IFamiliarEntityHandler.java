/*
 * Declares handler hooks for a living entity: canHandle reports whether the handler applies,
 * onSetup receives the owner, a familiar UUID and a type ResourceLocation, and onRemove receives
 * the entity and owner.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public interface IFamiliarEntityHandler {
    void onSetup(LivingEntity entity, Player owner, UUID familiarId, ResourceLocation familiarType);
    void onRemove(LivingEntity entity, Player owner);
    boolean canHandle(LivingEntity entity);
}
