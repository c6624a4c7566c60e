/*
 * Exercises the effect toolkit the way a dependent mod would. It registers two MobEffectFactory
 * subclasses and a BaseEmptyEffect under its own namespace, ties two annotated ability methods to
 * the factory effects, then drives a live game through Session commands and direct calls. Each
 * test opens its own Session in the temporary folder and reads results from the printed text and
 * from client and server objects reached through Host. Calls the tests make as the server go
 * through server(). Guardian and Feather are applied through the abilities, so
 * registerCustomAbilityClass must run before an ability is activated by name.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.eltario.factory.EffectCreationFactory;
import net.eltario.factory.FamiliarDataFactory;
import net.eltario.factory.MobEffectFactory;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;
import net.eltario.familiarsreimaginedapi.familiars.api.AbilityRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupPacket;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupRemovePacket;
import net.eltario.familiarsreimaginedapi.particle.ModParticles;
import net.eltario.familiarsreimaginedapi.particle.array.CustomParticleGroup;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import standin.Host;

/** The effect toolkit, used as a content mod would. */
class EffectToolkitTest {
    /**
     * Entries use the familiarstest namespace, which also prefixes the ids returned by
     * getEffectRegistryName and named in the ability annotations.
     */
    static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "familiarstest");
    static final RegistryObject<Guardian> GUARDIAN = EFFECTS.register("guardian", Guardian::new);
    static final RegistryObject<Feather> FEATHER = EFFECTS.register("feather", Feather::new);
    static final RegistryObject<BaseEmptyEffect> MARK = EFFECTS.register("mark", () -> new BaseEmptyEffect(MobEffectCategory.NEUTRAL, 0x8844FF));

    static {
        // The RegistryObjects above only get their effects once the register is attached to the
        // mod event bus. Doing it in the static initializer means it happens before any test calls
        // get().
        EFFECTS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    /** More health, resistance, fire on hit and thorns; armor in state 1. */
    static class Guardian extends MobEffectFactory {
        Guardian() {
            super(MobEffectCategory.BENEFICIAL, 0x3366FF, new ResourceLocation("familiarstest", "textures/mob_effect/guardian.png"), 0x3366FF);
        }

        @Override protected String getEffectRegistryName() { return "familiarstest:guardian"; }
        @Override protected boolean hasHealthBoost() { return true; }
        @Override protected boolean hasResistanceBoost() { return true; }
        @Override protected boolean hasFireOnHit() { return true; }
        @Override protected boolean hasThorns() { return true; }
        /**
         * Only state 1 with type "armor" answers true. So armor appears after setState(player, 1,
         * 0), and the first test expects it to be gone once deactivation brings the state back to
         * 0.
         */
        @Override public boolean hasEffectInState(int state, String type) { return state == 1 && type.equals("armor"); }
    }

    /** Slow fall and night vision, which the client's handlers apply to the client's player. */
    static class Feather extends MobEffectFactory {
        Feather() {
            super(MobEffectCategory.BENEFICIAL, 0xDDDDFF, new ResourceLocation("familiarstest", "textures/mob_effect/feather.png"), 0xDDDDFF);
        }

        @Override protected String getEffectRegistryName() { return "familiarstest:feather"; }
        @Override protected boolean hasSlowFall() { return true; }
        @Override protected boolean hasNightVision() { return true; }
    }

    /**
     * Ability methods found through registerCustomAbilityClass. The method name is what
     * zSTANDALONE_ActivateAbility is given, and potionEffect names the effect the method applies,
     * which the first test expects deactivation to take away again.
     */
    public static class Abilities {
        @AbilityCategory(value = "potion", potionEffect = "familiarstest:guardian")
        public static void guardianWard(Player player) {
            // Applies Guardian for 600 ticks at amplifier 0; GUARDIAN.get() depends on the
            // registration made in the static block.
            player.m_7292_(new MobEffectInstance(GUARDIAN.get(), 600, 0));
        }

        @AbilityCategory(value = "potion", potionEffect = "familiarstest:feather")
        public static void featherGlide(Player player) {
            player.m_7292_(new MobEffectInstance(FEATHER.get(), 600, 0));
        }
    }

    /**
     * A per-test folder, so worlds do not carry over from one test to the next.
     */
    @TempDir
    Path run;

    /**
     * Runs the task through Host.runAs on the logical server side; ability activation, damage and
     * packet sends in these tests go through here.
     */
    private static void server(Runnable task) {
        Host.runAs(LogicalSide.SERVER, task);
    }

    @Test
    void mobEffectFactoryChangesThePlayerWhileAppliedAndUndoesItWhenRemoved() {
        Session session = new Session(run);
        // Summons a creeper and keeps only its entity id: the regex keeps the digits of the
        // "(entity N)" part, so output containing "(entity 42)" yields "42". Output without that
        // pattern comes back whole, and the later use of the id then fails.
        String creeper = session.type("tick", "/summon minecraft:creeper").replaceAll("(?s).*\\(entity (\\d+)\\).*", "$1");
        Player player = Host.player;
        AbilityRegistry.registerCustomAbilityClass("familiarstest", Abilities.class);

        // Sets state 1 before activation so Guardian's armor part is on; the next assertion shows
        // the state alone adds no armor value.
        server(() -> GUARDIAN.get().setState(player, 1, 0));
        assertEquals(0.0, player.m_21133_(Attributes.f_22284_), "no effect yet");
        server(() -> FamiliarDataFactory.zSTANDALONE_ActivateAbility(player, "guardianWard"));
        assertEquals(24.0f, player.m_21233_());
        assertEquals(2.0, player.m_21133_(Attributes.f_22284_));
        server(() -> player.m_6469_(DamageSource.f_19319_, 10.0f));
        assertEquals(12.0f, player.m_21223_());
        // Hitting the creeper and waiting 80 ticks gives fire-on-hit time to burn; the entities
        // listing shows the health it was left with.
        String burnt = session.type("attack " + creeper, "tick 80", "entities");
        assertTrue(burnt.contains("creeper\" at") && burnt.contains("health 16.0"), burnt);
        String attacker = session.type("/summon minecraft:creeper").replaceAll("(?s).*\\(entity (\\d+)\\).*", "$1");
        // The second creeper's id is parsed, looked up with m_6815_ and cast to Mob to serve as
        // the attacker of 2.0 damage, so thorns has someone to answer.
        server(() -> player.m_6469_(DamageSource.m_19370_((Mob) player.f_19853_.m_6815_(Integer.parseInt(attacker))), 2.0f));
        String thorns = session.type("entities");
        // The regex anchors on this attacker's id, so only its own line is checked for health
        // 18.0, not the first creeper's.
        assertTrue(thorns.matches("(?s).*\\] " + attacker + " minecraft:creeper .* health 18\\.0 .*"), thorns);

        // Deactivating must undo every part: the values read before activation return and the
        // state goes back to 0.
        server(() -> FamiliarDataFactory.zSTANDALONE_DeactivateAbility(player, "guardianWard"));
        assertEquals(20.0f, player.m_21233_());
        assertEquals(0.0, player.m_21133_(Attributes.f_22284_));
        assertEquals(0, GUARDIAN.get().getCurrentState(player));
        // The first creeper, left at 16.0, is hit again; ending at 15.0 means the hit cost 1.0 and
        // no burning followed.
        String hit = session.type("attack " + creeper, "tick 80", "entities");
        assertTrue(hit.contains("health 15.0"), hit);
    }

    @Test
    void slowFallSlowsTheClientPlayersFallAndNightVisionRaisesTheClientsGamma() {
        Session session = new Session(run);
        Minecraft client = Minecraft.m_91087_();
        // A one-element array lets the listener lambda record the gamma option each render tick
        // event sees, that is, while a frame is being drawn.
        float[] gamma = new float[1];
        Host.FORGE_BUS.addListener((TickEvent.RenderTickEvent event) -> gamma[0] = client.f_91066_.f_92071_);
        AbilityRegistry.registerCustomAbilityClass("familiarstest", Abilities.class);

        // Baseline: a 15-tick fall from y 80 with no effect, during which rendering sees the
        // unchanged gamma of 0.5.
        session.type("tick", "/tp 0.5 80 0.5", "tick 15");
        double freeFall = 80 - client.f_91074_.m_20186_();
        assertEquals(0.5f, gamma[0]);
        session.type("tick 20");
        server(() -> FamiliarDataFactory.zSTANDALONE_ActivateAbility(Host.player, "featherGlide"));
        session.type("/tp 0.5 80 0.5", "tick 15");
        assertFalse(client.f_91074_.m_20096_(), "in the air");
        // With slow fall, the drop over the same 15 ticks must be under half the baseline; the
        // message prints both figures.
        assertTrue(80 - client.f_91074_.m_20186_() < freeFall / 2, freeFall + " then " + client.f_91074_.m_20186_());
        assertEquals(8.0f, gamma[0], "raised while the frame is drawn");
        // Read outside rendering, the option is 0.5 again, so night vision only changes it for the
        // frame.
        assertEquals(0.5f, client.f_91066_.f_92071_, "and restored after it");
    }

    @Test
    void baseEmptyEffectIsARegisteredEffectThatComesBackAtTheNextLogin() {
        Session session = new Session(run);
        // Adds MARK directly for 200 ticks at amplifier 1, with no ability involved.
        server(() -> Host.player.m_7292_(new MobEffectInstance(MARK.get(), 200, 1)));
        // Ten ticks pass before quitting, so 190 ticks remain when the world is saved.
        session.type("tick 10", "quit");

        // A second Session on the same folder loads the saved world, as at the next login.
        new Session(run).type("tick");
        MobEffectInstance mark = Host.player.m_21124_(MARK.get());
        assertEquals(1, mark.m_19564_());
        // The saved 190 loses one more tick in the new session, giving 189; amplifier 1 survives
        // the reload.
        assertEquals(189, mark.m_19557_());
    }

    @Test
    void effectHelpersAndParticleGroupsReachTheClientWhereTheGroupsLiveAndEnd() {
        Session session = new Session(run);
        session.type("tick");
        Player player = Host.player;
        Minecraft client = Minecraft.m_91087_();

        // Sent from the server, the helper reports success, and the client's renderer then holds
        // the item for the activation display.
        server(() -> assertTrue(EffectCreationFactory.sendItemActivationEffect(player, new ItemStack(Items.f_41940_))));
        assertEquals(Items.f_41940_, client.f_91063_.getItemActivation().m_41720_());
        // Called with the client's own player instead, the helper returns false.
        assertFalse(EffectCreationFactory.sendItemActivationEffect(client.f_91074_, new ItemStack(Items.f_41939_)));
        // Ground slam around the player; the test then expects crack progress 5 at a block key and
        // an explosion sound within 30 ticks.
        server(() -> EffectCreationFactory.createGroundSlamEffect(player, 1, 1, 4));
        assertEquals(5, client.f_91060_.getDestroyProgress(63 * 19349663), "the grass under the player cracks");
        assertTrue(session.type("tick 30").contains("[sound] minecraft:entity.generic.explode"));

        CustomParticleGroup cube = new CustomParticleGroup(ModParticles.ROTATING_CUBE.get(), player.m_20182_());
        cube.setLifetime(30);
        for (int i = 0; i < 8; i++) {
            // The three bits of i pick the offset (bit 0 x, bit 1 y, bit 2 z), so i from 0 to 7
            // covers the eight corners of a unit cube; for example, i = 6 gives (0, 1, 1). Each
            // member lives 25 ticks within the group's 30.
            cube.addParticleWithProperties(new Vec3(i & 1, (i >> 1) & 1, i >> 2)).setLifetime(25);
        }
        CustomParticleGroup marker = new CustomParticleGroup(ModParticles.SUMMON_INDICATOR.get(), player.m_20182_());
        marker.addParticleWithProperties(Vec3.f_82478_).setLifetime(100);
        int before = client.f_91061_.count();
        // Targets the one player; the supplier reads Host.player when a packet is sent.
        PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> Host.player);
        server(() -> {
            ModNetworking.INSTANCE.send(target, new ParticleGroupPacket(cube));
            ModNetworking.INSTANCE.send(target, new ParticleGroupPacket(marker));
        });
        // Eight cube members plus one marker make the 9 new particles.
        assertEquals(before + 9, client.f_91061_.count());
        // Removing the marker by its group id ends its 100-tick particle early, so 8 cube
        // particles are left after 10 ticks.
        server(() -> ModNetworking.INSTANCE.send(target, new ParticleGroupRemovePacket(marker.getGroupId())));
        session.type("tick 10");
        assertEquals(8, client.f_91061_.count());
        session.type("tick 20");
        // Thirty ticks in all are past the cube members' 25-tick lifetime, so none are left.
        assertEquals(0, client.f_91061_.count());

        // A falling particle that collides without bouncing ends where it lands on the grass, long before its lifetime
        CustomParticleGroup drop = new CustomParticleGroup(ModParticles.SUMMON_INDICATOR.get(), player.m_20182_().m_82520_(0, 1, 0));
        drop.setLifetime(200);
        CustomParticleGroup.CustomParticleGroupMember falling = drop.addParticleWithProperties(Vec3.f_82478_);
        falling.setLifetime(100);
        falling.setGravity(-0.2f);
        falling.setCollision(true, 0);
        server(() -> ModNetworking.INSTANCE.send(target, new ParticleGroupPacket(drop)));
        assertEquals(1, client.f_91061_.count());
        session.type("tick 20");
        // The falling particle is gone within 20 ticks, though its own lifetime of 100 and the
        // group's of 200 are far longer.
        assertEquals(0, client.f_91061_.count());
    }
}
