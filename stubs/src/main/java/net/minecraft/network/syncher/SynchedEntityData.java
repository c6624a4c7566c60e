// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static int nextId;

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    /** Host-side: the data store of one entity; Entity makes it before calling m_8097_ (defineSynchedData). */
    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> p0, EntityDataSerializer<T> p1) {
        // One counter is shared by every entity class. Minecraft numbers ids per class, continuing
        // from its superclass, and fails past 254.
        return new EntityDataAccessor<>(nextId++, p1);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> p0) {
        if (!values.containsKey(p0)) {
            throw new IllegalArgumentException("Entity data " + p0 + " was never defined for " + entity.getClass().getName());
        }
        return (T) values.get(p0);
    }

    public <T> void m_135372_(EntityDataAccessor<T> p0, T p1) {
        if (values.containsKey(p0)) {
            throw new IllegalArgumentException("Duplicate entity data " + p0 + " for " + entity.getClass().getName());
        }
        values.put(p0, p1);
    }

    public <T> void m_135381_(EntityDataAccessor<T> p0, T p1) {
        if (!values.containsKey(p0)) {
            throw new IllegalArgumentException("Entity data " + p0 + " was never defined for " + entity.getClass().getName());
        }
        if (!Objects.equals(values.get(p0), p1)) {
            values.put(p0, p1);
            entity.m_7350_(p0);
        }
    }
}
