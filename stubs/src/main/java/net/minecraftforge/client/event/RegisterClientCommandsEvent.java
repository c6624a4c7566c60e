// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientCommandsEvent extends Event {
    protected RegisterClientCommandsEvent() {
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return null;
    }
}
