/*
 * Declares three callbacks for a server player around login, named for before login, after data
 * loads, and after login.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

import net.minecraft.server.level.ServerPlayer;

public interface IFamiliarLoginHandler {
    void onPreLogin(ServerPlayer player);
    void onDataLoaded(ServerPlayer player);
    void onPostLogin(ServerPlayer player);
}
