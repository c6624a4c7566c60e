package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Player entity used in the preview renderer to show a rider atop the familiar preview.
 * Can be forced into the sitting pose and is never a spectator or in creative mode.
 */
public class PreviewRiderEntity extends AbstractClientPlayer {
    private static final GameProfile DUMMY_PROFILE = new GameProfile(
            UUID.fromString("00000000-0000-0000-0000-000000000000"),
            "PreviewRider"
    );

    private boolean forceSittingPose = false;

    public PreviewRiderEntity(ClientLevel level) {
        super(level, DUMMY_PROFILE);
    }

    public void setForceSittingPose(boolean force) {
        this.forceSittingPose = force;
    }

    @Override
    public boolean m_20159_() {
        // The forced flag only adds to the inherited result; with it off, the parent class
        // decides.
        return this.forceSittingPose || super.m_20159_();
    }

    @Override
    public boolean m_5833_() { 
        return false; 
    }
    
    @Override
    public boolean m_7500_() { 
        return false; 
    }

    public void copyAppearanceFrom(AbstractClientPlayer realPlayer) {
        // Does nothing when no player is given, so the preview keeps whatever it already has.
        if (realPlayer == null) return;
        this.m_150109_().m_36006_(realPlayer.m_150109_());
    }
}
