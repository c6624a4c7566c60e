/*
 * Declares a getter and setter for the owner UUID stored on a familiar.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

import java.util.UUID;

public interface ITunaOwnableFamiliar {
    void setFamOwnerUUID(UUID ownerUUID);
    UUID getFamOwnerUUID();
}
