package net.eltario.familiarsreimaginedapi.familiars.ability.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityMetadata;

/**
 * Registered on the client bus only, so this cache exists only on the client side.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ClientAbilityMetadataHandler {
    
    // Client-side cache for ability metadata
    private static final Map<String, AbilityMetadata> clientAbilityMetadata = new ConcurrentHashMap<>();
    
    /**
     * Stores ability metadata for the given ability id.
     */
    public static void setAbilityMetadata(String abilityId, AbilityMetadata metadata) {
        // A later put for the same id replaces the earlier entry; ConcurrentHashMap rejects null
        // keys and values.
        clientAbilityMetadata.put(abilityId, metadata);
    }
    
    /**
     * Gets ability metadata for the client-side.
     */
    public static AbilityMetadata getAbilityMetadata(String abilityId) {
        // Returns null for an id that has not been stored or after clearMetadata.
        return clientAbilityMetadata.get(abilityId);
    }
    
    /**
     * Clears all client-side ability metadata.
     */
    public static void clearMetadata() {
        // Everything cached is dropped, so lookups return null until metadata is stored again.
        clientAbilityMetadata.clear();
    }
}
