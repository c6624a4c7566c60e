/*
 * Mod-bus event carrying one quest class; QuestRegistry.onRegisterQuests receives it and either
 * queues the class or registers it directly.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterQuestEvent extends Event implements IModBusEvent {
    private final Class<?> questClass;

    public RegisterQuestEvent(Class<?> questClass) {
        this.questClass = questClass;
    }

    public Class<?> getQuestClass() {
        return questClass;
    }
}
