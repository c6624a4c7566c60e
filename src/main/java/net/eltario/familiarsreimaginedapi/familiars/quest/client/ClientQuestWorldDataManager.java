/*
 * Stores a familiar's quest data tag for the local client player in
 * QuestWorldDataManager.clientQuestData, nested by player UUID, then familiar id.
 */
package net.eltario.familiarsreimaginedapi.familiars.quest.client;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;

@OnlyIn(Dist.CLIENT)
public class ClientQuestWorldDataManager {
    public static void updateClientData(ResourceLocation familiarId, CompoundTag data) {
        Player clientPlayer = Minecraft.m_91087_().f_91074_;
        // Without a Player in f_91074_ the tag is dropped.
        if (clientPlayer != null) {
            UUID playerId = clientPlayer.m_142081_();
            QuestWorldDataManager.getInstance();
            // The per-player map is made on first use; a later tag for the same familiar replaces
            // the earlier one.
            QuestWorldDataManager.clientQuestData
                    .computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                    .put(familiarId, data);
        }
    }
}
