/*
 * Adds nothing to BaseGroupParticle, which supplies all behaviour; the nested Provider exists so
 * BaseProvider can build this subclass and register it under its own particle type.
 */
package net.eltario.familiarsreimaginedapi.particle.custom;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.particle.array.BaseGroupParticle;

/**
 * Marks the spot a familiar will be summoned at; a group of them outlines the block face.
 */
@OnlyIn(Dist.CLIENT)
public class SummonIndicatorParticle extends BaseGroupParticle {

    /**
     * Protected, so outside this package and its subclasses instances come only from the Provider.
     */
    protected SummonIndicatorParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider extends BaseGroupParticle.BaseProvider<SummonIndicatorParticle> {

        public Provider(SpriteSet sprites) {
            super(sprites);
        }

        @Override
        protected SummonIndicatorParticle createParticleInstance(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new SummonIndicatorParticle(level, x, y, z, xd, yd, zd);
        }
    }
}
