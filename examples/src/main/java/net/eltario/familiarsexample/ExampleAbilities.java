package net.eltario.familiarsexample;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;

/**
 * Abilities are static methods taking the player; the method name is the ability id. The slots
 * they go in are set in familiars_definition.json.
 */
public class ExampleAbilities {

    // Runs when the hotkey is pressed, then cools down for 100 ticks
    @AbilityCategory(value = "hotkey", cooldown = 100)
    public static void emberGlow(Player player) {
        // The method name emberGlow is the ability id that familiars_definition.json refers to, so
        // renaming the method means renaming it there too.
        player.m_5634_(4.0f);
        player.m_5661_(new TextComponent("The ember sprite's glow mends your wounds."), true);
    }

    // Runs every tick while the familiar is out
    @AbilityCategory(value = "ticking", ticking = true)
    public static void tideBreath(Player player) {
        // This runs on every tick the familiar is out, so it makes one call and builds nothing.
        player.m_20301_(player.m_6062_());
    }
}
