// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public class EntityDataSerializers {
    protected EntityDataSerializers() {
    }

    public static final EntityDataSerializer<Integer> f_135028_ = new Named<>("int");

    public static final EntityDataSerializer<Float> f_135029_ = new Named<>("float");

    public static final EntityDataSerializer<String> f_135030_ = new Named<>("string");

    public static final EntityDataSerializer<Boolean> f_135035_ = new Named<>("boolean");

    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = new Named<>("optional_uuid");

    /** One serializer per value type; the stand-in keeps values in memory, so it only names the type. */
    private static final class Named<T> implements EntityDataSerializer<T> {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
