// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class DamageSource {
    protected DamageSource() {
    }

    public static DamageSource f_146701_;

    public static DamageSource f_19305_;

    public static DamageSource f_19307_;

    public static DamageSource f_19308_;

    public static DamageSource f_19309_;

    public static DamageSource f_19315_;

    public static DamageSource f_19317_;

    public static DamageSource f_19319_;

    public static DamageSource m_19335_(Player p0) {
        return null;
    }

    public static DamageSource m_19370_(Mob p0) {
        return null;
    }

    public boolean m_19384_() {
        return false;
    }

    public String m_19385_() {
        return null;
    }

    public Entity m_7639_() {
        return null;
    }
}
