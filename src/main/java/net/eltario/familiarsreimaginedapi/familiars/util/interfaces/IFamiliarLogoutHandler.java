/*
 * Declares three callbacks for a server player around logout, named for before logout, saving
 * data, and cleanup.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

import net.minecraft.server.level.ServerPlayer;

public interface IFamiliarLogoutHandler {
    void onPreLogout(ServerPlayer player);
    void onSaveData(ServerPlayer player);
    void onCleanup(ServerPlayer player);
}
