/*
 * Declares a pair of calls that write and read a server player's familiar data into and out of a
 * CompoundTag.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public interface IFamiliarDataHandler {
    void saveData(ServerPlayer player, CompoundTag compound);
    void loadData(ServerPlayer player, CompoundTag compound);
}
