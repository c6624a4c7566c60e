// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.network.syncher;


public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    @Override
    public String toString() {
        return "<entity data: " + id + " " + serializer + ">";
    }
}
