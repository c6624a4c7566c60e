/*
 * Drives the registration API the way a content mod would, mostly after the host has started. It
 * covers late class registration, a register event posted twice, annotated abilities and quests
 * reaching the client, and the login, logout, entity and data hooks. Each test opens its own
 * session on its own temporary directory and uses its own mod ids and names. Results are read both
 * from the typed transcript and from the managers and client handlers directly.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.eltario.familiarsreimaginedapi.entity.ModEntityTypes;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.ability.client.ClientAbilityMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.api.AbilityRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarBatchRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarDataHandlerRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarEntityHandlerRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarMetadataRegistration;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.api.QuestRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.RegisterFamiliarEvent;
import net.eltario.familiarsreimaginedapi.familiars.handler.PlayerEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.LinkedAbilities;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarDataHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarEntityHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarLoginHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarLogoutHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The registration API, called as a content mod would once the host has started. */
class RegistrationApiTest {
    /**
     * Per test, so each test's session starts on an empty run directory.
     */
    @TempDir
    Path run;

    /**
     * Registered late: its register method adds the latemod ghost, and its annotated methods add
     * one ability and one quest.
     */
    public static class LateContent {
        /**
         * Counts register calls; the test expects exactly one, since the null-id call is dropped
         * and only the latemod call is accepted.
         */
        static int registered;

        public static void register() {
            registered++;
            FamiliarRegistryAPI.registerFamiliar(new ResourceLocation("latemod", "ghost"), ModEntityTypes.SIMPLE_FAMILIAR,
                    "Ghost", FamiliarRarity.RARE, 1.0f, 0, "Late Pack", List.of(), "A late ghost");
        }

        /**
         * The bodies are empty: only the annotation and the method name are used, and that name
         * becomes the key the managers look up.
         */
        @AbilityCategory(value = "hotkey")
        public static void ghostWail(Player player) { }
        @QuestCategory(value = "killQuest")
        public static void ghostHunt() { }
    }

    public static class Charge {
        /**
         * cooldown 20 and the linked and primed names, which point at the two methods below, are
         * read back on the client.
         */
        @AbilityCategory(value = "hotkey", cooldown = 20)
        @LinkedAbilities(value = "chargeEcho", primed = "chargePrimer")
        public static void chargeUp(Player player) { }
        @AbilityCategory(value = "ticking", ticking = true)
        public static void chargeEcho(Player player) { }
        @AbilityCategory(value = "potion", potionEffect = "minecraft:speed")
        public static void chargePrimer(Player player) { }
        @QuestCategory(value = "itemQuest")
        public static void fetchShards() { }
    }

    public static class Both {
        /**
         * Registered through registerBothTypes, so this one class gives both an ability and a
         * quest.
         */
        @AbilityCategory(value = "ultimate")
        public static void bothBurst(Player player) { }
        @QuestCategory(value = "killQuest")
        public static void bothTrial() { }
    }

    /** Records the hooks it is called through; a failing one throws from each. */
    static class Hooks implements IFamiliarLoginHandler, IFamiliarLogoutHandler, IFamiliarEntityHandler, IFamiliarDataHandler {
        final List<String> calls = new ArrayList<>();
        /**
         * When set, call throws before recording anything, so a failing instance's list stays
         * empty.
         */
        final boolean fail;

        Hooks(boolean fail) { this.fail = fail; }

        private void call(String hook) {
            if (fail) throw new IllegalStateException(hook);
            calls.add(hook);
        }

        public void onPreLogin(ServerPlayer player) { call("preLogin"); }
        public void onDataLoaded(ServerPlayer player) { call("dataLoaded"); }
        public void onPostLogin(ServerPlayer player) { call("postLogin"); }
        public void onPreLogout(ServerPlayer player) { call("preLogout"); }
        public void onSaveData(ServerPlayer player) { call("saveData"); }
        public void onCleanup(ServerPlayer player) { call("cleanup"); }
        public void onSetup(LivingEntity entity, Player owner, UUID playerId, ResourceLocation familiar) { call("setup " + familiar); }
        public void onRemove(LivingEntity entity, Player owner) { call("remove"); }
        /**
         * Claims every entity, so onSetup runs for the summoned familiar.
         */
        public boolean canHandle(LivingEntity entity) { return true; }

        /**
         * The note written here is read back by loadData at the next login, which records "load
         * kept".
         */
        public void saveData(ServerPlayer player, CompoundTag tag) {
            call("save");
            tag.m_128359_("note", "kept");
        }

        public void loadData(ServerPlayer player, CompoundTag tag) { call("load " + tag.m_128461_("note")); }
    }

    @Test
    void lateClassIsRoutedAtOnceAndANullModIdIsDropped() {
        Session session = new Session(run);
        session.type("tick 25");
        // Dropped with a logged message; the following call with latemod is the one that
        // registers.
        FamiliarBatchRegistry.registerClass(null, LateContent.class);
        FamiliarBatchRegistry.registerClass("latemod", LateContent.class);
        String seen = session.type("/cheats familiarsreimaginedapi unlock_familiar latemod:ghost", "quit");
        assertTrue(seen.contains("Processed late registration: LateContent from mod latemod"), seen);
        assertTrue(seen.contains("Cannot register class with null mod ID or class"), seen);
        assertTrue(seen.contains("[chat] Successfully unlocked familiar latemod:ghost for Player"), seen);
        assertEquals(1, LateContent.registered);
        assertEquals("hotkey", AbilityActionManager.getInstance().getAbilityMetadata("ghostWail").getCategoryAnnotation().value());
        assertEquals("killQuest", QuestActionManager.getInstance().getQuestMetadata("ghostHunt").getCategoryValue());
    }

    @Test
    void registerFamiliarEventTwiceRegistersTheFirstOnce() {
        Session session = new Session(run);
        for (String name : List.of("First Wisp", "Second Wisp")) {
            // The same id is posted twice on the mod bus; the display name assertion shows that
            // the first post wins.
            session.modBus("familiarsreimaginedapi").post(new RegisterFamiliarEvent(new ResourceLocation("eventmod", "wisp"),
                    ModEntityTypes.SIMPLE_FAMILIAR, name, FamiliarRarity.COMMON, 1.0f, 0, "Wisp Pack", List.of(), ""));
        }
        String seen = session.type("tick 25", "/cheats familiarsreimaginedapi unlock_familiar eventmod:wisp", "quit");
        assertTrue(seen.contains("[chat] Successfully unlocked familiar eventmod:wisp for Player"), seen);
        assertEquals("First Wisp", FamiliarRegistryAPI.getGlobalFamiliarDisplayName(new ResourceLocation("eventmod", "wisp")));
    }

    @Test
    void annotatedAbilitiesAndQuestsReachTheClientWithTheirLinkedAndPrimedAbilities() {
        Session session = new Session(run);
        session.type("tick 25");
        AbilityRegistry.registerCustomAbilityClass("chargemod", Charge.class);
        QuestRegistry.registerCustomQuestClass("chargemod", Charge.class);
        // From a content mod's constructor, where the loading context holds that mod's own bus
        FMLJavaModLoadingContext.setModEventBus(session.modBus("familiarsexample"));
        FamiliarMetadataRegistration.registerBothTypes(Both.class);
        // An empty name is rejected, and chargeUp is a duplicate because the Charge class already
        // registered it.
        AbilityActionManager.registerAbility("", player -> { });
        AbilityActionManager.registerAbility("chargeUp", player -> { });
        String seen = session.type("quit");
        assertTrue(seen.contains("Invalid ability registration parameters"), seen);
        assertTrue(seen.contains("Duplicate ability: chargeUp"), seen);

        // A second session on the same directory; the client handlers are read after its login.
        Session again = new Session(run);
        again.type("tick 25");
        assertEquals(20, ClientAbilityMetadataHandler.getAbilityMetadata("chargeUp").getCooldown());
        assertTrue(ClientAbilityMetadataHandler.getAbilityMetadata("chargeEcho").isTicking());
        assertEquals("minecraft:speed", ClientAbilityMetadataHandler.getAbilityMetadata("chargePrimer").getPotionEffect());
        assertEquals("itemQuest", ClientQuestMetadataHandler.getQuestMetadata("fetchShards").getCategoryValue());
        // No cooldown is given, so it reads 0.
        assertEquals(0, ClientAbilityMetadataHandler.getAbilityMetadata("bothBurst").getCooldown());
        assertEquals("killQuest", ClientQuestMetadataHandler.getQuestMetadata("bothTrial").getCategoryValue());
        again.type("quit");
    }

    @Test
    void hooksAreCalledAtLoginLogoutSummonAndSavePastAFailingLoginHandler() {
        Hooks failing = new Hooks(true);
        Hooks hooks = new Hooks(false);
        // The failing instance is registered first for login and logout, so the working one must
        // still be reached after it throws.
        for (Hooks handler : List.of(failing, hooks)) {
            PlayerEventHandler.registerFamiliarLoginHooks(handler);
            PlayerEventHandler.registerFamiliarLogoutHooks(handler);
        }
        FamiliarEntityHandlerRegistry.registerHandler(hooks);
        FamiliarDataHandlerRegistry.registerHandler(new ResourceLocation("hookmod", "data"), hooks);
        Session session = new Session(run);
        String seen = session.type("tick 25", "/cheats familiarsreimaginedapi grand_unlock", "inventory", "click 462 200",
                "click Summon", "tick 5", "quit");
        // preLogin is the hook that fails, yet the working instance still gets all three login
        // hooks in order.
        assertTrue(seen.contains("Login handler failed during prelogin"), seen);
        assertEquals(List.of("preLogin", "dataLoaded", "postLogin"), hooks.calls.subList(0, 3));
        // Summoning calls onSetup with the familiar's id.
        assertTrue(hooks.calls.get(3).startsWith("setup "), hooks.calls.toString());
        // Quitting stops the server first: its emergency save runs the data save before the logout hooks.
        assertEquals(List.of("save", "remove", "preLogout", "saveData", "save", "cleanup"), hooks.calls.subList(4, hooks.calls.size()));

        // Cleared before the second login, which must load the saved note between preLogin and
        // dataLoaded.
        hooks.calls.clear();
        new Session(run).type("tick 25", "quit");
        assertEquals(List.of("preLogin", "load kept", "dataLoaded", "postLogin"), hooks.calls.subList(0, 4));
    }
}
