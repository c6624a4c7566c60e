/*
 * Keeps an ordered list of entity handlers and passes familiar setup and removal on to them. Each
 * call walks the list in registration order and invokes only handlers whose canHandle accepts the
 * entity, so several handlers may act on one familiar.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarEntityHandler;

public class FamiliarEntityHandlerRegistry {
    /**
     * Duplicates are kept, so a handler registered twice runs twice per call.
     */
    private static final List<IFamiliarEntityHandler> handlers = new ArrayList<>();

    public static void registerHandler(IFamiliarEntityHandler handler) {
        handlers.add(handler);
    }

    public static void setupFamiliar(LivingEntity familiar, Player player, UUID playerId, ResourceLocation familiarId) {
        for (IFamiliarEntityHandler handler : handlers) {
            if (handler.canHandle(familiar)) {
                handler.onSetup(familiar, player, playerId, familiarId);
            }
        }
    }

    public static void removeFamiliar(LivingEntity familiar, Player player) {
        for (IFamiliarEntityHandler handler : handlers) {
            if (handler.canHandle(familiar)) {
                handler.onRemove(familiar, player);
            }
        }
    }
}
