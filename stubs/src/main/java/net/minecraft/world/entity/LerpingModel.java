// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import com.mojang.math.Vector3f;
import java.util.Map;

public interface LerpingModel {

    Map<String, Vector3f> m_142115_();
}
