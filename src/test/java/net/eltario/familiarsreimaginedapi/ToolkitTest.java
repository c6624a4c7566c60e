/*
 * Exercises the example familiars and the mod's helper APIs the way a content mod would, with a
 * fresh Session in each test. Code that a mod would run on the server goes through server(), which
 * wraps Host.runAs on the server logical side. Entity ids are taken from printed output with id().
 * The test then checks entity state, the particle count, the static effect and sequence maps, and
 * data stored through the factories. The last test quits and starts again on the same run
 * directory to check which data comes back.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.eltario.factory.FamiliarDataFactory;
import net.eltario.factory.PersistentDataFactory;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarEffectRegistration;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarSequenceProcessor;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarSummonHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarSummon;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.LogicalSide;
import standin.Host;

/** The example's familiar, and the toolkits used as a content mod would. */
class ToolkitTest {
    /**
     * The two example familiars, used as keys for quest lookups and persistent data.
     */
    static final ResourceLocation EMBER = new ResourceLocation("familiarsexample", "ember_sprite");
    static final ResourceLocation TIDE = new ResourceLocation("familiarsexample", "tide_wisp");
    /**
     * Only a namespace for standalone quest progress; nothing registers a familiar under this id.
     */
    static final ResourceLocation NS = new ResourceLocation("familiarstest", "standalone_quests");

    /**
     * A plain creeper that becomes an owned summon through IFamiliarSummon. It is built inside
     * server(), and the constructor adds it to the owner's level, so creating one spawns it.
     */
    static class Minion extends Creeper implements IFamiliarSummon {
        Minion(Player owner) {
            super(EntityType.f_20558_, owner.f_19853_);
            m_6034_(owner.m_20185_() + 2, owner.m_20186_(), owner.m_20189_());
            initializeSummon(owner);
            registerStandardGoals();
            owner.f_19853_.m_7967_(this);
        }
    }

    /** Effect or sequence state: counts down each tick, says when it is cleaned up. */
    record Pulse(String name, int[] left) implements FamiliarEffectRegistration.EmergencyCleanable,
            FamiliarSequenceProcessor.EmergencyCleanable {
        /**
         * Shows the current count, then decrements it and returns true only while some is left.
         * Starting from {2}, it shows "pulse 2" and returns true, then shows "pulse 1" and returns
         * false, so "pulse 0" never appears. The counter is an int array so the record can change
         * it.
         */
        boolean step(Player player) {
            player.m_5661_(new TextComponent(name + " " + left[0]), true);
            return --left[0] > 0;
        }

        /**
         * The default cleanup for any state that implements EmergencyCleanable; its message marks
         * which cleanup path ran.
         */
        public void performEmergencyCleanup(Player player) {
            player.m_5661_(new TextComponent(name + " cleaned up"), true);
        }
    }

    @TempDir
    Path run;

    private static void server(Runnable task) {
        Host.runAs(LogicalSide.SERVER, task);
    }

    /**
     * Matches either "[entity] N type" from the entities listing or "new type (entity N)" from
     * summon output. Only one group captures, the other adds nothing, so $1$2 yields just the
     * number. With no match the whole text is returned.
     */
    private static String id(String printed, String type) {
        return printed.replaceAll("(?s).*(?:\\[entity\\] (\\d+) " + type + "|new " + type + " \\(entity (\\d+)).*", "$1$2");
    }

    @Test
    void exampleFamiliarFollowsAtItsOffsetTakesNoDamageAndIsQuietOnceMuted() {
        Session session = new Session(run);
        String out = session.type("tick 20", "/cheats familiarsreimaginedapi grand_unlock", "inventory", "click 462 200",
                "click 237 198", "click Summon", "esc", "tick", "entities");
        // First summon, with the position checked against a fixed offset from the player.
        assertTrue(out.contains("ember_sprite \"Ember Sprite\" at -0.5 65.5 1.8"), out);
        Host.player.m_6034_(10.5, 64, 10.5);
        Host.player.m_146922_(90);
        // The attack leaves health at 20.0, and the second position shows the familiar has moved
        // with the player.
        out = session.type("attack " + id(out, "familiarsexample:ember_sprite"), "tick", "entities");
        assertTrue(out.contains("ember_sprite \"Ember Sprite\" at 9.2 65.5 9.5 health 20.0"), out);
        // An ambient sound is heard within 6000 ticks while the familiar is unmuted; after the
        // click at 405 163 in its menu, 3000 ticks bring none.
        assertTrue(session.type("tick 6000").contains("[sound] minecraft:entity.wolf.ambient"));
        session.type("inventory", "click 462 200", "click 405 163", "esc");
        assertFalse(session.type("tick 3000").contains("entity.wolf.ambient"));
        // Spawned by command it has no owner, and it no longer appears in the listing one tick
        // later.
        session.type("/summon familiarsexample:tide_wisp", "tick");
        assertFalse(session.type("entities").contains("tide_wisp"), "no owner");
    }

    @Test
    void taggedSummonsFollowAndDefendTheirOwnerSpareEachOtherAndMarkTheSpot() {
        Session session = new Session(run);
        Player owner = Host.player;
        Minion[] minions = new Minion[2];
        server(() -> minions[0] = new Minion(owner));
        server(() -> minions[1] = new Minion(owner));
        Minion minion = minions[0];
        Mob creeper = (Mob) owner.f_19853_.m_6815_(Integer.parseInt(id(session.type("tick 20",
                "/summon minecraft:creeper", "attack " + minion.m_142049_()), "minecraft:creeper")));
        // The minion is told to target its owner and its sibling and to hit both for 4. Three
        // health bars of 20 still sum to 60, so neither hit counted, and the target is cleared.
        server(() -> {
            minion.m_6710_(owner);
            minion.m_6710_(minions[1]);
            owner.m_6469_(DamageSource.m_19370_(minion), 4);
            minions[1].m_6469_(DamageSource.m_19370_(minion), 4);
        });
        assertNull(minion.m_5448_());
        assertEquals(60f, owner.m_21223_() + minion.m_21223_() + minions[1].m_21223_());
        // Once the creeper hurts the owner, the minion targets that creeper within two ticks.
        server(() -> owner.m_6469_(DamageSource.m_19370_(creeper), 4));
        session.type("tick 2");
        assertEquals(creeper, minion.m_5448_());

        creeper.m_146870_();
        owner.m_6034_(30.5, 64, 0.5);
        owner.m_146926_(60);
        // After the owner is moved away, 200 ticks are given for the minion to come back within 12
        // blocks.
        session.type("tick 200");
        assertTrue(minion.m_20270_(owner) < 12, "follows");
        int before = Minecraft.m_91087_().f_91061_.count();
        // Called twice, but the particle count rises by only 32, one outline's worth, because the
        // second call replaces the first marker.
        server(() -> FamiliarSummonHandler.raycastSpawnLocation(owner, 10, 0));
        server(() -> assertEquals("(30.5, 64.01, 1.5)", FamiliarSummonHandler.raycastSpawnLocation(owner, 10, 0).toString()));
        session.type("tick");
        assertEquals(before + 32, Minecraft.m_91087_().f_91061_.count(), "the second outline replaces the first");
    }

    @Test
    void processorsRunEachTickUntilDoneAndAreCleanedUpOnDeathTravelLogoutAndStop() {
        Session session = new Session(run);
        session.type("tick 20");
        // The player's maps are created up front so that states can be added straight into them.
        Map<String, Object> effects = FamiliarEffectRegistration.activeEffects.computeIfAbsent(Host.player.m_142081_(), k -> new HashMap<>());
        Map<String, Object> sequences = FamiliarSequenceProcessor.activeSequences.computeIfAbsent(Host.player.m_142081_(), k -> new HashMap<>());
        FamiliarEffectRegistration.registerEffectProcessor("pulse", (player, state) -> ((Pulse) state).step(player));
        FamiliarSequenceProcessor.registerSequence("steps", (player, state) -> ((Pulse) state).step(player));
        // Throws ArithmeticException on its first run; with no cleanup of its own registered, the
        // state's own performEmergencyCleanup runs instead, giving "broken cleaned up".
        FamiliarSequenceProcessor.registerSequence("broken", (player, state) -> 1 / 0 > 0);
        effects.put("pulse", new Pulse("pulse", new int[] {2}));
        sequences.put("steps", new Pulse("steps", new int[] {9}));
        sequences.put("broken", new Pulse("broken", new int[] {9}));
        // A processor registered with its own cleanup gets that cleanup when it throws.
        BiFunction<Player, Object, Void> ownCleanup = (player, state) -> {
            player.m_5661_(new TextComponent(((Pulse) state).name() + "'s own cleanup"), true);
            return null;
        };
        // Registered with a cleanup function, which is used in place of the state's cleanup when
        // these throw, so "flare cleaned up" never appears.
        FamiliarEffectRegistration.registerEffectProcessor("spark", (player, state) -> 1 / 0 > 0, ownCleanup);
        FamiliarSequenceProcessor.registerSequence("flare", (player, state) -> 1 / 0 > 0, ownCleanup);
        effects.put("spark", new Pulse("spark", new int[] {9}));
        sequences.put("flare", new Pulse("flare", new int[] {9}));
        // In five ticks pulse runs twice and ends, steps shows 9 down to 5, and each throwing
        // processor is removed after its cleanup. With pulse and spark both gone, the player has
        // no active effects left.
        String out = session.type("tick 5");
        assertTrue(out.contains("pulse 1") && !out.contains("pulse 0") && out.contains("steps 5"), out);
        assertTrue(out.contains("broken cleaned up") && !FamiliarEffectRegistration.hasActiveEffects(Host.player), out);
        assertTrue(out.contains("spark's own cleanup") && out.contains("flare's own cleanup") && !out.contains("flare cleaned up"), out);

        Runnable start = () -> FamiliarEffectRegistration.activeEffects.computeIfAbsent(Host.player.m_142081_(),
                k -> new HashMap<>()).put("pulse", new Pulse("pulse", new int[] {9}));
        start.run();
        // The same restart of a nine-step pulse is cleaned up once by death and once by a
        // dimension change event.
        assertTrue(session.type("/kill", "tick").contains("[action bar] pulse cleaned up"));
        start.run();
        server(() -> Host.FORGE_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(Host.player)));
        assertTrue(session.type().contains("[action bar] pulse cleaned up"));
        start.run();
        // An entry for a UUID with no online player, which quitting reports as orphaned and
        // removes.
        FamiliarEffectRegistration.activeEffects.put(UUID.randomUUID(), new HashMap<>(Map.of("pulse", new Pulse("away", new int[1]))));
        out = session.type("quit");
        assertTrue(out.contains("pulse cleaned up") && out.contains("Removed orphaned effects for disconnected player"), out);
        // Quitting empties both static maps.
        assertTrue(FamiliarEffectRegistration.activeEffects.isEmpty() && FamiliarSequenceProcessor.activeSequences.isEmpty());
    }

    @Test
    void dataFactoriesCountQuestsAndKeepDataThatComesBackAtTheNextLogin() {
        Session session = new Session(run);
        session.type("tick 20");
        for (int i = 0; i < 2; i++) {
            String creeper = id(session.type("/summon minecraft:creeper"), "minecraft:creeper");
            // Twenty attacks on each of two summoned creepers give two kills toward the tide
            // wisp's three-kill quest.
            session.type(Collections.nCopies(20, "attack " + creeper).toArray(String[]::new));
        }
        assertTrue(session.type("tick").contains("[hud] 2/3 Mobs slain"));
        Player player = Host.player;
        UUID id = player.m_142081_();
        // Only the tide wisp uses slayMobs as its unlock quest.
        assertEquals(Set.of(TIDE), FamiliarDataFactory.getFamiliarsWithUnlockQuest(id, "slayMobs"));
        server(() -> {
            assertTrue(FamiliarDataFactory.zSTANDALONE_IncrementProgress(player, NS, "relics", 5, 3));
            // With shards at 1 per step toward 2, the first call returns false, the second
            // completes it and returns true, and a third returns false because it is already
            // complete.
            assertFalse(FamiliarDataFactory.zSTANDALONE_IncrementAndComplete(player, NS, "shards", 1, 2));
            assertTrue(FamiliarDataFactory.zSTANDALONE_IncrementAndComplete(player, NS, "shards", 1, 2));
            assertFalse(FamiliarDataFactory.zSTANDALONE_IncrementAndComplete(player, NS, "shards", 1, 2));
            PersistentDataFactory.incrementCounter(player, EMBER, "embers", 5);
            // Decrementing a counter that was never set returns 0. The prefix removal that follows
            // also deletes that "ashes" key, as the later hasPersistentKey check shows.
            assertEquals(0, PersistentDataFactory.decrementCounter(player, EMBER, "ashes", 2));
            PersistentDataFactory.removeKeysWithPrefix(player, EMBER, "ash");
            // Tracked for 10 and for 1000; after the next 20 ticks only the first comes back as
            // expired.
            PersistentDataFactory.trackTemporaryBlock(player, EMBER, new BlockPos(4, 64, 5), 10);
            PersistentDataFactory.trackTemporaryBlock(player, EMBER, new BlockPos(6, 64, 5), 1000);
            PersistentDataFactory.setEntityInt(player, "sparks", 7);
        });
        session.type("tick 20");
        server(() -> assertEquals(Set.of(new BlockPos(4, 64, 5)),
                PersistentDataFactory.clearExpiredTrackedBlocks(player, EMBER, "block_", player.f_19853_)));
        session.type("quit");

        // A new Session on the same run directory logs the same player in again, so the quest HUD
        // shows the saved progress.
        assertTrue(new Session(run).type("tick 20").contains("[hud] Slay Mobs: 2/3"));
        Player back = Host.player;
        assertEquals(2, FamiliarDataFactory.getQuestProgress(id, TIDE, "slayMobs"));
        assertEquals(3, FamiliarDataFactory.zSTANDALONE_GetProgress(id, NS, "relics"));
        assertFalse(FamiliarDataFactory.zSTANDALONE_IsCompleted(id, NS, "relics"));
        assertTrue(FamiliarDataFactory.zSTANDALONE_IsCompleted(id, NS, "shards"));
        // Read from the client's player, so the value stored on the server reached the client
        // after login.
        assertEquals(5, PersistentDataFactory.getPersistentInt(Minecraft.m_91087_().f_91074_, EMBER, "embers", 0), "synced");
        server(() -> {
            assertFalse(PersistentDataFactory.hasPersistentKey(back, EMBER, "ashes"));
            assertEquals(Set.of(new BlockPos(6, 64, 5)), PersistentDataFactory.getAllTrackedBlocks(back, EMBER, "block_").keySet());
            assertEquals(7, PersistentDataFactory.getEntityInt(back, "sparks", 0));
        });
    }
}
