// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.eventbus.api;


public class Event {

    public Event() {
    }

    public Event.Result getResult() {
        return null;
    }

    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return false;
    }

    public void setCanceled(boolean p0) {
    }

    public void setResult(Event.Result p0) {
    }

    public enum Result {
        DENY;
    }
}
