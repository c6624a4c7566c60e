/*
 * Registers the mod's client commands when the client builds its command dispatcher, passing the
 * dispatcher to FamiliarsModClientCommands. The subscription is limited to the client
 * distribution, so a dedicated server never runs it.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.commands.FamiliarsModClientCommands;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class ClientEventHandler {

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Any exception from registration is logged once under a fixed key and swallowed, so a
        // failure here does not stop the rest of client command setup.
        try {
            CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
            FamiliarsModClientCommands.register(dispatcher);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("servereventhandler.registercommands.failed", "Error registering client commands", e);
        }
    }
}
