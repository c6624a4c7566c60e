/*
 * Sorts an entity into a size bucket and, for each bucket, supplies a scale factor and a vertical
 * offset for rows of 3, 4 or 5 squares; any other row count gets a scale of 1.0 and an offset of
 * 0.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.enums;

import net.minecraft.world.entity.Entity;

public enum FamiliarSizeCategory {
    
    TINY,
    
    SMALL,
    
    MEDIUM,
    
    LARGE,
    
    GIANT;
    
    public static FamiliarSizeCategory detectFromEntity(final Entity entity) {
        // A null entity is treated as MEDIUM rather than failing.
        if (entity == null) {
            return MEDIUM;
        }
        
        final float height = entity.m_20206_();
        final float width = entity.m_20205_();
        
        // Checks run in this order, so height decides first: height 0.5 with width 3.0 is TINY,
        // and height exactly 10.0 is not GIANT but falls through to the LARGE check.
        if (height < 0.6f) return TINY;
        if (height < 1.0f) return SMALL;
        if (height > 10.0f) return GIANT;
        // Only here does width matter: height 1.8 with width 0.6 gives MEDIUM, while height 1.8
        // with width 2.0 gives LARGE.
        if (height > 2.0f || width > 1.5f) return LARGE;
        
        return MEDIUM;
    }
    
    /**
     * Larger buckets shrink more as rows hold more squares, for example LARGE at 5 per row returns
     * 0.55; GIANT is the only bucket scaled below 1.0 at 3 per row.
     */
    public float getScaleMultiplier(final int squaresPerRow) {
        return switch (this) {
            case TINY -> switch (squaresPerRow) {
                case 3 -> 1.0f;
                case 4 -> 1.0f;
                case 5 -> 0.95f;
                default -> 1.0f;
            };
            case SMALL -> switch (squaresPerRow) {
                case 3 -> 1.0f;
                case 4 -> 0.95f;
                case 5 -> 0.75f;
                default -> 1.0f;
            };
            case MEDIUM -> switch (squaresPerRow) {
                case 3 -> 1.0f;
                case 4 -> 0.85f;
                case 5 -> 0.7f;
                default -> 1.0f;
            };
            case LARGE -> switch (squaresPerRow) {
                case 3 -> 1.0f;
                case 4 -> 0.7f;
                case 5 -> 0.55f;
                default -> 1.0f;
            };
            case GIANT -> switch (squaresPerRow) {
                case 3 -> 0.6f;
                case 4 -> 0.45f;
                case 5 -> 0.3f;
                default -> 1.0f;
            };
        };
    }
    
    /**
     * Returns the offset paired with the bucket and row count, zero or negative in each case, down
     * to -20 for GIANT at 5 per row.
     */
    public int getYOffsetAdjustment(final int squaresPerRow) {
        return switch (this) {
            case TINY -> switch (squaresPerRow) {
                case 3 -> 0;
                case 4 -> 0;
                case 5 -> -1;
                default -> 0;
            };
            case SMALL -> switch (squaresPerRow) {
                case 3 -> 0;
                case 4 -> -1;
                case 5 -> -2;
                default -> 0;
            };
            case MEDIUM -> switch (squaresPerRow) {
                case 3 -> 0;
                case 4 -> 0;
                case 5 -> -3;
                default -> 0;
            };
            case LARGE -> switch (squaresPerRow) {
                case 3 -> 0;
                case 4 -> -3;
                case 5 -> -2;
                default -> 0;
            };
            case GIANT -> switch (squaresPerRow) {
                case 3 -> -2;
                case 4 -> -10;
                case 5 -> -20;
                default -> 0;
            };
        };
    }
}
