/*
 * Mod-bus event that carries what is needed to register one familiar: id, entity type holder,
 * display name, rarity, scale, vertical offset, pack name, skins and description. Every value is
 * set once in the constructor and exposed through getters.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;

public class RegisterFamiliarEvent extends Event implements IModBusEvent {
    private final ResourceLocation familiarId;
    private final RegistryObject<EntityType<?>> entityType;
    private final String displayName;
    private final FamiliarRarity rarity;
    private final float scale;
    private final int yOffset;
    private final String packName;
    private final List<ResourceLocation> skins;
    private final String description;

    /**
     * The unchecked cast lets callers pass a holder of any EntityType subtype while the field
     * keeps a single wildcard type.
     */
    @SuppressWarnings("unchecked")
    public RegisterFamiliarEvent(
            ResourceLocation familiarId,
            RegistryObject<? extends EntityType<?>> entityType,
            String displayName,
            FamiliarRarity rarity,
            float scale,
            int yOffset,
            String packName,
            List<ResourceLocation> skins,
            String description
    ) {
        this.familiarId = familiarId;
        // The cast goes through the wildcard RegistryObject<?> because Java rejects a direct cast
        // from RegistryObject<? extends EntityType<?>> to RegistryObject<EntityType<?>>; a null
        // holder stays null.
        this.entityType = entityType == null ? null : (RegistryObject<EntityType<?>>) (RegistryObject<?>) entityType;
        this.displayName = displayName;
        this.rarity = rarity;
        this.scale = scale;
        this.yOffset = yOffset;
        this.packName = packName;
        // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the event; a null list becomes empty, and a null element makes List.copyOf throw.
        this.skins = skins != null ? List.copyOf(skins) : List.of();
        this.description = description;
    }

    public int getYOffset() { return yOffset; }
    public ResourceLocation getFamiliarId() { return familiarId; }

    public RegistryObject<EntityType<?>> getEntityType() {
        return entityType;
    }

    public String getDisplayName() { return displayName; }
    public FamiliarRarity getRarity() { return rarity; }
    public float getScale() { return scale; }
    public String getPackName() { return packName; }
    public List<ResourceLocation> getSkins() { return skins; }
    public String getDescription() { return description; }
}
