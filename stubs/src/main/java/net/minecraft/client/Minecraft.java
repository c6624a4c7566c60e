// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import java.io.File;

public class Minecraft {
    protected Minecraft() {
    }

    public LevelRenderer f_91060_;

    public ParticleEngine f_91061_;

    public Font f_91062_;

    public GameRenderer f_91063_;

    public Options f_91066_;

    public MouseHandler f_91067_;

    public KeyboardHandler f_91068_;

    public File f_91069_;

    public ClientLevel f_91073_;

    public LocalPlayer f_91074_;

    public Screen f_91080_;

    public void execute(Runnable p0) {
    }

    public void m_6937_(Runnable p0) {
    }

    public static Minecraft m_91087_() {
        return null;
    }

    public IntegratedServer m_91089_() {
        return null;
    }

    public boolean m_91091_() {
        return false;
    }

    public ResourceManager m_91098_() {
        return null;
    }

    public boolean m_91104_() {
        return false;
    }

    public SoundManager m_91106_() {
        return null;
    }

    public void m_91152_(Screen p0) {
    }

    public Window m_91268_() {
        return null;
    }

    public RenderBuffers m_91269_() {
        return null;
    }

    public EntityRenderDispatcher m_91290_() {
        return null;
    }

    public ItemRenderer m_91291_() {
        return null;
    }
}
