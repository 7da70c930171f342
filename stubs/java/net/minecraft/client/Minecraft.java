// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The game client without a window: the thread that creates it is the game thread, and tasks
 * handed to execute wait until that thread runs them.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public MinecraftServer singleplayerServer;
    public ClientPacketListener connection;
    private final User user;
    private final ResourceManager resourceManager;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();

    public Minecraft(File gameDirectory, User user, ResourceManager resourceManager) {
        this.f_91069_ = gameDirectory;
        this.user = user;
        this.resourceManager = resourceManager;
        this.f_91065_ = new Gui(this);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        // Always queued, even on the game thread, where Minecraft runs such a task at once.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean m_18695_() {
        return Thread.currentThread() == gameThread;
    }

    /** Screens get the window size at a GUI scale of 2. */
    /** Set by a launcher to show each screen opened or closed. */
    public static volatile java.util.function.Consumer<Screen> screenListener;

    public void m_91152_(Screen screen) {
        // The old screen gets no removed call here, unlike Minecraft.
        f_91080_ = screen;
        java.util.function.Consumer<Screen> shown = screenListener;
        if (shown != null) shown.accept(screen);
        if (screen != null) {
            screen.m_6575_(this, mainRenderTarget.f_83915_ / 2, mainRenderTarget.f_83916_ / 2);
        }
    }

    /** Only a single-player game that is not open to LAN pauses, and only under a pausing screen. */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_() && singleplayerServer != null && !singleplayerServer.m_6992_();
    }

    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    public MinecraftServer m_91092_() {
        return singleplayerServer;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public User m_91094_() {
        return user;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }
}
