/*
 * Declares a getter and setter for a familiar's skin, held as an int index.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

public interface ISkinnableFamiliar {
    void setSkinIndex(int skinIndex);
    int getSkinIndex();
}
