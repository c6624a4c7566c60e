// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

public class RegisterCommandsEvent extends Event {
    protected RegisterCommandsEvent() {
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return null;
    }
}
