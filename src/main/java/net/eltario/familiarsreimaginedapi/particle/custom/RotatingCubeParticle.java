/*
 * A particle type with no behaviour of its own: movement and drawing come from BaseGroupParticle,
 * and the nested Provider only tells BaseProvider which subclass to build.
 */
package net.eltario.familiarsreimaginedapi.particle.custom;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.particle.array.BaseGroupParticle;

/**
 * One point of a rotating cube outline; the group places and turns the points.
 */
@OnlyIn(Dist.CLIENT)
public class RotatingCubeParticle extends BaseGroupParticle {

    /**
     * Protected, so code outside this package and its subclasses creates instances through the
     * Provider.
     */
    protected RotatingCubeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider extends BaseGroupParticle.BaseProvider<RotatingCubeParticle> {

        public Provider(SpriteSet sprites) {
            super(sprites);
        }

        @Override
        protected RotatingCubeParticle createParticleInstance(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new RotatingCubeParticle(level, x, y, z, xd, yd, zd);
        }
    }
}
