// Stand-in for Minecraft's client: its state, screen, tasks and textures.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

/** One client per class loader; the host builds it and drives it from one thread (the client thread). */
public class Minecraft {
    /** The GUI size screens are laid out in (an 854x480 window at GUI scale 2). */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options;
    private final TextureManager textureManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ClientPacketListener connection;
    private volatile float partialTick = 1f;

    /** Textures are read from the resources of that loader; options.txt lives in the game dir. */
    public Minecraft(Path gameDir, ClassLoader resources) {
        this.options = new Options(gameDir.resolve("options.txt"));
        this.textureManager = new TextureManager(resources);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** Opens the screen at the GUI size (null closes it). */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Queues the task for the client thread, from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: runs the queued tasks (and those they queue) on the calling thread. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("[client] Error executing task: " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    public DeltaTracker getDeltaTracker() { return runsNormally -> partialTick; }

    /** Host side: how far the frame is between the last tick and the next. */
    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }

    public TextureManager getTextureManager() { return textureManager; }

    public ClientPacketListener getConnection() { return connection; }

    /** Host side: the connection while in play, else null. */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
}
