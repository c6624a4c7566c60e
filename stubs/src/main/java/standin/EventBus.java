// Stand-in for Forge's event bus implementation (not a class the mod names): dispatches posted events to listeners.
package standin;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    public EventBus() {
    }
}
