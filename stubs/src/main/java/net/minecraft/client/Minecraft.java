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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.ScreenEvent;
import standin.Host;
import java.io.File;
import java.nio.file.Path;

/** The client: its player, level, open screen, options, font and window. There is one, in Host.minecraft. */
public class Minecraft {
    /** The window: 1920x1080 pixels at GUI scale 2, so screens are 960x540 GUI units. */
    private final Window window = new Window(1920, 1080, 2);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    /** Resources are looked up on the classpath, under assets/<namespace>/<path>. */
    private final ResourceManager resourceManager = new ResourceManager() {
        @Override
        public boolean m_7165_(ResourceLocation p0) {
            String name = "assets/" + p0.m_135827_() + "/" + p0.m_135815_();
            return Minecraft.class.getClassLoader().getResource(name) != null;
        }
    };

    public LevelRenderer f_91060_ = new LevelRenderer();

    public ParticleEngine f_91061_ = new ParticleEngine();

    public Font f_91062_ = new Font();

    public GameRenderer f_91063_ = new GameRenderer();

    public Options f_91066_ = new Options();

    public MouseHandler f_91067_ = new MouseHandler();

    public KeyboardHandler f_91068_ = new KeyboardHandler();

    /** The game directory. */
    public File f_91069_;

    public ClientLevel f_91073_;

    public LocalPlayer f_91074_;

    /** The open screen, or null. */
    public Screen f_91080_;

    /** Host-side: the client, with its files in the given folder; it becomes the one m_91087_ returns. */
    public Minecraft(Path gameDir) {
        this.f_91069_ = gameDir.toFile();
        Host.minecraft = this;
    }

    /** Runs the task at once: the stand-in has one thread. */
    public void execute(Runnable p0) {
        p0.run();
    }

    public void m_6937_(Runnable p0) {
        p0.run();
    }

    public static Minecraft m_91087_() {
        return Host.minecraft;
    }

    /** The remote server connected to; the stand-in is single-player only, so there is none. */
    public IntegratedServer m_91089_() {
        // Always null here, even in single player; Minecraft returns the integrated server while
        // one runs.
        return null;
    }

    /** Whether the world is the integrated one (single player). */
    public boolean m_91091_() {
        return Host.server != null;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** Paused: a single-player game pauses while a pause screen is open. */
    public boolean m_91104_() {
        // Unlike Minecraft, this does not check that the game is single player, and it is worked
        // out on each call.
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    /**
     * Opens a screen (null closes the open one): the old screen is told it was removed, the new one is laid out at the
     * window's GUI size and initialised, then ScreenEvent.InitScreenEvent.Post is posted.
     */
    public void m_91152_(Screen p0) {
        // Null just closes here; Minecraft opens the title screen instead when there is no level.
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = p0;
        if (p0 != null) {
            p0.init(this, window.m_85445_(), window.m_85446_());
            Host.FORGE_BUS.post(new ScreenEvent.InitScreenEvent.Post(p0));
        }
    }

    public Window m_91268_() {
        return window;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }
}
