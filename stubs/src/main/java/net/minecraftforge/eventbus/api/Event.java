// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.eventbus.api;


public class Event {
    private boolean canceled;
    private Event.Result result = Event.Result.DEFAULT;

    public Event() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Forge throws when the event type is not cancelable; this stub accepts any value.
     */
    public void setCanceled(boolean p0) {
        canceled = p0;
    }

    public void setResult(Event.Result p0) {
        result = p0;
    }

    public enum Result {
        DENY, DEFAULT;
    }
}
