/*
 * Declares a getter and setter for a boolean unlocked flag on a familiar.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

public interface IUnlockableFamiliar {
    void setUnlocked(boolean unlocked);
    boolean isUnlocked();
}
