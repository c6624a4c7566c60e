/*
 * Keeps quest metadata on the client in one static concurrent map keyed by quest id, where a later
 * set for the same id replaces the earlier entry and a lookup of an unknown id returns null.
 */
package net.eltario.familiarsreimaginedapi.familiars.quest.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class ClientQuestMetadataHandler {

    private static final Map<String, QuestMetadata> clientQuestMetadata = new ConcurrentHashMap<>();

    public static void setQuestMetadata(String questId, QuestMetadata metadata) {
        clientQuestMetadata.put(questId, metadata);
    }

    public static QuestMetadata getQuestMetadata(String questId) {
        return clientQuestMetadata.get(questId);
    }

    public static void clearMetadata() {
        clientQuestMetadata.clear();
    }
}
