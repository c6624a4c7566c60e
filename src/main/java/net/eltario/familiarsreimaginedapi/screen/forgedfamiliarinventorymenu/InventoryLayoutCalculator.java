package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu;

// Hybrid algorithm: single row up to 3 slots, then widen columns to keep at most 3 rows
public class InventoryLayoutCalculator {
    private static int calculateMaxColumns(int slotCount) {
        if (slotCount == 0) return 0;
        // Up to 3 slots form a single row of that many columns.
        if (slotCount <= 3) return slotCount; // Single row up to 3
        
        // For 4+ slots, find minimum columns to keep rows ≤ 3
        // Start from column 3 and expand until rows fit
        for (int cols = 3; cols <= 9; cols++) {
            // Takes the first column count from 3 upward that needs 3 rows or fewer. For 10 slots,
            // 3 columns would need 4 rows, so 4 columns giving 3 rows is chosen.
            int rows = (int)Math.ceil((double)slotCount / cols);
            if (rows <= 3) {
                return cols;
            }
        }
        
        // Only reached when 9 columns still need more than 3 rows, which happens above 27 slots.
        // Those layouts have 4 to 6 rows.
        return 9; // Fallback for 28-54 slots
    }
    
    // Calculates the proper layout for familiar inventory slots
    public static LayoutDimensions calculate(int slotCount) {
        // Clamping to at least 1 keeps the column count above zero, so the division below never
        // divides by zero.
        slotCount = Math.max(1, Math.min(54, slotCount)); // Clamp 1-54
        
        // Calculate columns using hybrid algorithm
        int columns = calculateMaxColumns(slotCount);
        int rows = (int)Math.ceil((double)slotCount / columns);
        int extraHeight = Math.max(0, rows - 4) * 18; // Rows beyond 4 extend the GUI downward
        // Calculate required size for Familiar inventory
        int inventoryWidth = (columns * 18);
        int inventoryHeight = (rows * 18);
        
        // Calculate GUI dimensions
        int guiWidth = 174;
        int guiHeight = 164 + extraHeight; // Standard height, taller for more than 4 rows
        
        // Player inventory position (always at bottom, consistent position)
        int playerInventoryStartX = 6; // Standard player inventory X position
        int playerInventoryStartY = 84 + extraHeight; // Standard player inventory Y position
        int playerHotbarY = 142 + extraHeight;
        
        // Familiar inventory position - center the inventory horizontally
        int inventoryStartX = ((guiWidth - inventoryWidth) / 2);
        int centerRowY = 34;  // Y position of the vertically centered row
        
        // Up to 4 rows are centered vertically around centerRowY; further rows extend downward
        int yOffset = -(Math.min(rows, 4) - 1) * 9;  // Shift up by 9 pixels for each row beyond the first
        
        int inventoryStartY = centerRowY + yOffset;
        
        return new LayoutDimensions(
            rows, columns, guiWidth, guiHeight,
            inventoryStartX, inventoryStartY,
            playerInventoryStartX, playerInventoryStartY, playerHotbarY
        );
    }
    
    public static class LayoutDimensions {
        public final int rows;
        public final int columns;
        public final int guiWidth;
        public final int guiHeight;
        public final int inventoryStartX;
        public final int inventoryStartY;
        public final int playerInventoryStartX;
        public final int playerInventoryStartY;
        public final int playerHotbarY;
        
        public LayoutDimensions(int rows, int columns, int guiWidth, int guiHeight,
                              int inventoryStartX, int inventoryStartY,
                              int playerInventoryStartX, int playerInventoryStartY, int playerHotbarY) {
            this.rows = rows;
            this.columns = columns;
            this.guiWidth = guiWidth;
            this.guiHeight = guiHeight;
            this.inventoryStartX = inventoryStartX;
            this.inventoryStartY = inventoryStartY;
            this.playerInventoryStartX = playerInventoryStartX;
            this.playerInventoryStartY = playerInventoryStartY;
            this.playerHotbarY = playerHotbarY;
        }
    }
}
