/*
 * Mod-bus event carrying one ability class to register; the class is fixed at construction and
 * read through its getter.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterAbilityEvent extends Event implements IModBusEvent {
    private final Class<?> abilityClass;

    public RegisterAbilityEvent(Class<?> abilityClass) {
        this.abilityClass = abilityClass;
    }

    public Class<?> getAbilityClass() {
        return abilityClass;
    }
}
