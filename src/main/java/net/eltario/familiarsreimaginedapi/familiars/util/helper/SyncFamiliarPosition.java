/*
 * Moves an entity to a point offset from a player. The x and z offsets are rotated by the player's
 * yaw, and the height is lowered as pitch grows, with one more block taken off when m_6069_ holds.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.helper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SyncFamiliarPosition {
    public void updatePositionRelativeToPlayer(Entity entity, Player player, double xOffset, double yOffset, double zOffset) {
        double playerYaw = Math.toRadians(player.m_146908_());
        double playerPitch = Math.toRadians(player.m_146909_());
        // The pitch lowers the height by sin(pitch) times 1.3: at 0 degrees nothing is taken off,
        // at 90 degrees 1.3 is taken off, and a negative pitch raises the point.
        double pitchHeightOffset = Math.sin(playerPitch) * 1.3;
        yOffset -= pitchHeightOffset;
        if (player.m_6069_()) yOffset -= 1.0;
        // A 2D rotation of the offset: at yaw 0 the x and z offsets apply unchanged, and at yaw 90
        // desiredX becomes playerX minus zOffset while desiredZ becomes playerZ plus xOffset.
        double desiredX = player.m_20185_() + xOffset * Math.cos(playerYaw) - zOffset * Math.sin(playerYaw);
        double desiredY = player.m_20186_() + yOffset + 0.2f;
        double desiredZ = player.m_20189_() + xOffset * Math.sin(playerYaw) + zOffset * Math.cos(playerYaw);
        entity.m_6034_(desiredX, desiredY, desiredZ);
        if (entity.m_20159_()) {
            entity.m_20201_().m_19877_();;
        }
    }
}
