/*
 * Runs one game session through ordered tests of the familiar ability system. Before the session
 * starts, a world settings file puts the test abilities into the example familiars' slots; the
 * Abilities class is then registered under "familiarstest", and a cheat unlocks everything. Each
 * test types keys, clicks and ticks into the shared session, then checks its text output or the
 * player's state on the server side. Tests build on earlier results (a summoned familiar, carried
 * items, cooldowns, the surges count), so their Order values must stay as they are.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.eltario.factory.FamiliarDataFactory;
import net.eltario.factory.MobEffectFactory;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityMetadata;
import net.eltario.familiarsreimaginedapi.familiars.ability.client.ClientAbilityMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.api.AbilityRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityFormat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import standin.Host;

/**
 * Abilities in one world: the example's familiars, with the test mod's abilities put in their free slots by the
 * world's settings file (ember: emberGlow, emberNova; tide: tideBreath, tideSurge, keenEdge).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AbilitiesTest {
    /**
     * Both registers join the mod event bus in the static block below; KEEN is the enchantment
     * that the KeenEdge effect raises and that test 4 reads from items.
     */
    static final DeferredRegister<Enchantment> ENCHANTMENTS = DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "familiarstest");
    /**
     * An anonymous Enchantment with nothing overridden; the tests only need its registered
     * identity.
     */
    static final RegistryObject<Enchantment> KEEN = ENCHANTMENTS.register("keen", () -> new Enchantment() { });
    static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "familiarstest");
    /**
     * The effect that keenEdge gives; tests 4 and 5 check it through KEEN_EDGE.get().
     */
    static final RegistryObject<KeenEdge> KEEN_EDGE = EFFECTS.register("keen_edge", KeenEdge::new);
    /**
     * Click that chooses the ember familiar; summon passes it before "click Summon", and test 7
     * adds " right" to it.
     */
    private static final String EMBER = "click 237 198";
    private static final String TIDE = "click 277 198";
    /**
     * Counts every tideSurge call in the session; test 3 expects exactly 10, so nothing may run
     * tideSurge before then.
     */
    static int surges;

    static {
        // Both registers must be on the mod event bus before the session loads, or KEEN.get() and
        // KEEN_EDGE.get() would have no registered entry to return.
        ENCHANTMENTS.register(FMLJavaModLoadingContext.get().getModEventBus());
        EFFECTS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    /** Raises Keen to 3 on the flowers the player carries. */
    static class KeenEdge extends MobEffectFactory {
        KeenEdge() {
            super(MobEffectCategory.BENEFICIAL, 0xFFAA00, new ResourceLocation("familiarstest", "textures/mob_effect/keen_edge.png"), 0xFFAA00);
        }

        @Override protected String getEffectRegistryName() { return "familiarstest:keen_edge"; }
        @Override protected boolean hasEnchantments() { return true; }
        /**
         * Level 3 is what test 4 reads back from inventory slot 1 after 40 ticks with the effect
         * active.
         */
        @Override protected Map<Enchantment, Integer> getEnchantmentsToApply() { return Map.of(KEEN.get(), 3); }
        /**
         * This filter and shouldEnhanceItem below accept every item, so neither hook leaves any
         * item out.
         */
        @Override protected java.util.function.Predicate<Item> getEnchantmentItemFilter() { return item -> true; }
        @Override protected boolean shouldEnhanceItem(ItemStack item) { return true; }
    }

    /**
     * The ability methods registered in start(); each takes the player, and its annotations give
     * the category, cooldown and display format. Most names match slot entries in the settings
     * file; lonePulse is in no slot and is activated on its own in test 6.
     */
    public static class Abilities {
        /**
         * Test 1 reads the cooldown of 40, the target string and the colour back from the client
         * metadata.
         */
        @AbilityCategory(value = "ultimate", cooldown = 40)
        @AbilityFormat(targetString = "Burst #", targetInt = 6, color = 0xFFAA00)
        public static void emberNova(Player player) { player.m_5661_(new TextComponent("Nova!"), true); }

        /**
         * Test 3 expects one call per tick while the ultimate key is held: holding it for 10 ticks
         * leaves surges at 10.
         */
        @AbilityCategory(value = "ultimate", ticking = true)
        public static void tideSurge(Player player) { surges++; }

        /**
         * The potionEffect id names the KeenEdge effect registered above; test 5 expects the
         * player to have it while the tide wisp is equipped and not after.
         */
        @AbilityCategory(value = "potion", potionEffect = "familiarstest:keen_edge")
        public static void keenEdge(Player player) { player.m_7292_(new MobEffectInstance(KEEN_EDGE.get(), 6000, 0)); }

        /**
         * standalone lets the hotkey run this without a familiar once test 6 activates it; the
         * cooldown makes the second press in a row report cooldown.
         */
        @AbilityCategory(value = "hotkey", cooldown = 30, standalone = true)
        public static void lonePulse(Player player) { player.m_5661_(new TextComponent("Pulse!"), true); }
    }

    /**
     * Static, so JUnit makes one folder for the whole class, and every test shares the same
     * session and world.
     */
    @TempDir
    static Path run;
    static Session session;

    @BeforeAll
    static void start() throws Exception {
        // Written into the save of the world "world" before the Session is created, so the world
        // finds it when it loads.
        Path settings = run.resolve("saves/world/familiars_server_settings/familiarsexample/familiarsexample.toml");
        Files.createDirectories(settings.getParent());
        // ember_sprite gets emberGlow and emberNova in slots 1 and 2; tide_wisp gets tideBreath,
        // tideSurge and keenEdge in slots 1 to 3.
        Files.writeString(settings, "[familiars.ember_sprite.data]\nslot1 = \"emberGlow\"\nslot2 = \"emberNova\"\n"
                + "[familiars.tide_wisp.data]\nslot1 = \"tideBreath\"\nslot2 = \"tideSurge\"\nslot3 = \"keenEdge\"\n");
        session = new Session(run);
        AbilityRegistry.registerCustomAbilityClass("familiarstest", Abilities.class);
        // grand_unlock opens familiars and ability slots, so later tests can summon either
        // familiar and use every slot.
        session.type("tick 30", "/cheats familiarsreimaginedapi grand_unlock");
    }

    private static String summon(String familiar) {
        // Opens the inventory, clicks the menu button, picks the familiar, presses Summon, closes
        // the screen and waits 3 ticks.
        return session.type("inventory", "click 462 200", familiar, "click Summon", "esc", "tick 3");
    }

    private static void server(Runnable task) {
        // Changes to Host.player are made on the server logical side, where the tests read them
        // back.
        Host.runAs(LogicalSide.SERVER, task);
    }

    @Test
    @Order(1)
    void abilityMetadataReachesTheClientAtLogin() {
        AbilityMetadata nova = ClientAbilityMetadataHandler.getAbilityMetadata("emberNova");
        assertEquals("Burst #", nova.getTargetString());
        assertEquals(0xFFAA00, nova.getColor());
        assertEquals(40, nova.getCooldown());
        // emberGlow has no AbilityFormat here, and its metadata reports the string "empty" as its
        // target; an unknown name gives null.
        assertEquals("empty", ClientAbilityMetadataHandler.getAbilityMetadata("emberGlow").getTargetString());
        assertNull(ClientAbilityMetadataHandler.getAbilityMetadata("noSuchAbility"));
    }

    @Test
    @Order(2)
    void hotkeyRunsTheSlotAbilityOnceThenCoolsDownAndNotWhenTheSlotIsLocked() {
        summon(EMBER);
        // The first press runs emberGlow from slot 0 and prints its message; the second, right
        // after, only gets the cooldown line.
        String out = session.type("key hotkey_ability", "key hotkey_ability");
        assertTrue(out.matches("(?s).*The ember sprite's glow mends your wounds\\..*\\[chat] This ability is on cooldown!.*"), out);
        // After locking slot 0 and waiting 100 ticks, a press must print neither the glow message
        // nor the cooldown line.
        String locked = session.type("/cheats familiarsreimaginedapi lock_slot familiarsexample:ember_sprite 0", "tick 100", "key hotkey_ability");
        assertFalse(locked.contains("glow") || locked.contains("cooldown"), locked);
        // The slot is unlocked again because later tests press the hotkey with the ember sprite.
        session.type("/cheats familiarsreimaginedapi unlock_slot familiarsexample:ember_sprite 0");
    }

    @Test
    @Order(3)
    void ultimateFiresOnceOrTicksWhileHeld() {
        String once = session.type("key ultimate_ability", "key ultimate_ability");
        // split with -1 keeps a trailing empty piece, so pieces minus one is the number of "Nova!"
        // lines: one, because the 40-tick cooldown stops the second press.
        assertEquals(1, once.split("Nova!", -1).length - 1, once);
        assertTrue(once.contains("[chat] This ability is on cooldown!"), once);
        summon(TIDE);
        session.type("hold ultimate_ability", "tick 10", "release ultimate_ability", "tick 10");
        assertEquals(10, surges);
    }

    @Test
    @Order(4)
    void familiarEnchantmentsAreUndoneOnTossDeathDropsAndContainers() {
        String own = "{id:\"minecraft:poppy\",Count:1b,tag:{Enchantments:[{id:\"familiarstest:keen\",lvl:1}]}}";
        session.type("/give minecraft:poppy 2", "/give minecraft:dandelion");
        // Sets Keen 1 on the held item; after 40 ticks under the effect, inventory slot 1 must
        // carry Keen 3.
        server(() -> EnchantmentHelper.m_44865_(Map.of(KEEN.get(), 1), Host.player.m_21205_()));
        session.type("tick 40");
        assertEquals(3, EnchantmentHelper.m_44831_(Host.player.m_150109_().m_8020_(1)).get(KEEN.get()));
        // The tossed item must come back to Keen 1, the level it had before the effect, not 3.
        String tossed = session.type("toss", "entities");
        assertTrue(tossed.contains(own), tossed);
        String dropped = session.type("/kill", "tick", "entities");
        // Two Keen 1 items are counted, the tossed one and the one dropped at death, while the
        // dandelion drops with no enchantments at all.
        assertEquals(2, dropped.split(Pattern.quote(own), -1).length - 1, dropped);
        assertTrue(dropped.contains("{id:\"minecraft:dandelion\",Count:1b}"), dropped);

        summon(TIDE);
        session.type("/give minecraft:poppy", "tick 40");
        // Opening any container menu on the server must leave the held item's tag with only the
        // pending-reenchant marker set to 1.
        server(() -> NetworkHooks.openGui(Host.player, new MenuProvider() {
            public Component m_5446_() { return new TextComponent("Crate"); }
            public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return new AbstractContainerMenu(null, id) { }; }
        }, buf -> { }));
        assertEquals("{familiar_pending_reenchant:1b}", Host.player.m_21205_().m_41783_().toString());
    }

    @Test
    @Order(5)
    void tickingAndPotionAbilitiesRunWhileEquippedAndStopWhenNot() {
        // Sets air to 20; with the tide wisp summoned in test 4, one tick later the saved Air
        // value is back at 300.
        server(() -> Host.player.m_20301_(20));
        session.type("tick");
        assertEquals(300, Host.player.m_20240_(new CompoundTag()).m_128451_("Air"));
        assertTrue(Host.player.m_21023_(KEEN_EDGE.get()));
        // After these menu clicks, air stays at 20 and the effect is gone, which the test takes as
        // the familiar no longer being equipped.
        session.type("inventory", "click 462 200", "click 568 163", "esc", "tick 3");
        server(() -> Host.player.m_20301_(20));
        session.type("tick 5");
        assertEquals(20, Host.player.m_20240_(new CompoundTag()).m_128451_("Air"));
        assertFalse(Host.player.m_21023_(KEEN_EDGE.get()));
    }

    @Test
    @Order(6)
    void standaloneHotkeyRunsWithoutAFamiliarWhileActivated() {
        // Without activation, the standalone ability does not answer the hotkey.
        assertFalse(session.type("key hotkey_ability").contains("Pulse!"));
        server(() -> FamiliarDataFactory.zSTANDALONE_ActivateAbility(Host.player, "lonePulse"));
        String out = session.type("key hotkey_ability", "key hotkey_ability");
        // As in test 2, the first press prints Pulse! and the second gets the cooldown line.
        assertTrue(out.matches("(?s).*Pulse!.*\\[chat] This ability is on cooldown!.*"), out);
        server(() -> FamiliarDataFactory.zSTANDALONE_DeactivateAbility(Host.player, "lonePulse"));
        // After deactivation and 30 ticks, the length of lonePulse's cooldown, the hotkey still
        // prints nothing.
        assertFalse(session.type("tick 30", "key hotkey_ability").contains("Pulse!"));
    }

    @Test
    @Order(7)
    void quickSwapKeysCycleThroughTheAssignedFamiliars() {
        // With no familiar assigned yet, quickswap_next makes no pickup line.
        assertFalse(session.type("key quickswap_next").contains("entity.item.pickup"));
        // Right-clicking the ember sprite and then the tide wisp assigns both, in that order.
        session.type("inventory", "click 462 200", EMBER + " right", TIDE + " right", "esc");
        String swaps = session.type("key quickswap_next", "entities", "key quickswap_next", "entities", "key quickswap_prev", "entities");
        // Keeps only pickup lines and example-mod entity lines, and reduces each to its matched
        // word, so the swaps read e.g. "pickup Ember Sprite".
        String seen = swaps.lines().filter(line -> line.contains("pickup") || line.contains("familiarsexample:"))
                .map(line -> line.replaceAll(".*(pickup|Ember Sprite|Tide Wisp).*", "$1")).collect(Collectors.joining(" "));
        // next, next, prev give ember, tide and ember again, each swap with its own pickup.
        assertEquals("pickup Ember Sprite pickup Tide Wisp pickup Ember Sprite", seen, swaps);
    }

    @Test
    @Order(8)
    void hudsDrawTheQuickSwapRowAndCooldownIconsAtTheChosenPositionAndNothingWhenDisabled() {
        // Right after the hotkey, the HUD line holds the quick-swap icons plus a 12x12 ember
        // cooldown icon.
        String hud = session.type("key hotkey_ability", "tick 2");
        assertTrue(hud.contains("[hud] tide_wisp_icon.png 231,210 24x24 | rare_border.png 231,210 24x24 | ember_sprite_icon.png 201,206 32x32"
                + " | common_border.png 201,206 32x32 | ember_sprite_icon.png 224,240 12x12\n"), hud);
        // After 130 ticks the cooldown icon is gone, and the line ends with the quick-swap icons
        // alone.
        String cooled = session.type("tick 130");
        assertTrue(cooled.endsWith("[hud] tide_wisp_icon.png 231,210 24x24 | rare_border.png 231,210 24x24 | ember_sprite_icon.png 201,206 32x32"
                + " | common_border.png 201,206 32x32\n"), cooled);

        // One click on this spot moves the row to 731,100; three more clicks in the next step
        // reach "Disabled", which the screen dump shows.
        String topRight = session.type("inventory", "click 462 200", "click 553 163", "tick");
        assertTrue(topRight.contains("[hud] tide_wisp_icon.png 731,100 24x24"), topRight);
        String disabled = session.type("click 553 163", "click 553 163", "click 553 163", "screen", "esc", "key hotkey_ability", "tick 5");
        assertTrue(disabled.contains("HUD Layout: Disabled") && disabled.contains("glow mends"), disabled);
        // With the layout disabled the hotkey still works (the glow message appears), but no [hud]
        // line is drawn.
        assertFalse(disabled.contains("[hud]"), disabled);
    }
}
