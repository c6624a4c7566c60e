/*
 * Declares a single-method callback that applies an ability to a player.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IAbilityAction {
    void apply(Player player);
}
