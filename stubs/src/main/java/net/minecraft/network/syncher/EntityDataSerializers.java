// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public class EntityDataSerializers {
    protected EntityDataSerializers() {
    }

    public static EntityDataSerializer<Integer> f_135028_;

    public static EntityDataSerializer<Float> f_135029_;

    public static EntityDataSerializer<String> f_135030_;

    public static EntityDataSerializer<Boolean> f_135035_;

    public static EntityDataSerializer<Optional<UUID>> f_135041_;
}
