// Stand-in for Minecraft 1.18.2 (the player renderer, for EntityRenderersEvent.AddLayers): written from how this mod calls it.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Host-side: the launcher makes one per player skin model ("default", "slim"). */
    public PlayerRenderer() {
    }
}
