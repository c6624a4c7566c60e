// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class DamageSource {
    private final String msgId;
    private final boolean fire;
    private final Entity entity;

    protected DamageSource(String msgId, boolean fire, Entity entity) {
        this.msgId = msgId;
        this.fire = fire;
        this.entity = entity;
    }

    public static final DamageSource f_146701_ = new DamageSource("freeze", false, null);

    public static final DamageSource f_19305_ = new DamageSource("onFire", true, null);

    public static final DamageSource f_19307_ = new DamageSource("inFire", true, null);

    public static final DamageSource f_19308_ = new DamageSource("lava", true, null);

    public static final DamageSource f_19309_ = new DamageSource("hotFloor", true, null);

    public static final DamageSource f_19315_ = new DamageSource("fall", false, null);

    public static final DamageSource f_19317_ = new DamageSource("outOfWorld", false, null);

    public static final DamageSource f_19319_ = new DamageSource("magic", false, null);

    /**
     * The game returns an EntityDamageSource here and in m_19370_; this stub makes a plain
     * DamageSource that holds the entity, and no source here carries armor-bypass or magic flags.
     */
    public static DamageSource m_19335_(Player p0) {
        return new DamageSource("player", false, p0);
    }

    public static DamageSource m_19370_(Mob p0) {
        return new DamageSource("mob", false, p0);
    }

    public boolean m_19384_() {
        return fire;
    }

    public String m_19385_() {
        return msgId;
    }

    public Entity m_7639_() {
        return entity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
