/*
 * Holds one process-wide admin flag, false until setAdminMode changes it, shared by every caller.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.helper;

public class FamiliarAdminMode {
    private static boolean adminMode = false;
    
    public static boolean isAdminMode() {
        return adminMode;
    }
    
    public static void setAdminMode(final boolean mode) {
        adminMode = mode;
    }
}
