// Stand-in for a Minecraft game client with Fabric: what a launcher or a test drives.
package standin.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.minecraft.FabricMods;

/**
 * One client per class loader, driven from one thread (the client thread). Its public methods
 * take only JDK types, so a launcher can drive clients that live in other class loaders. The
 * server side sends into {@link #receive}; those messages, like tasks given to
 * {@code Minecraft.execute}, are handled on the next {@link #tick}.
 */
public final class ClientHost {
    private static final double EYE_HEIGHT = 1.62;
    /** Screens are saved at GUI scale 2. */
    private static final int SCALE = 2;

    private final Path gameDir;
    private final String name;
    private final UUID id;
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private Minecraft mc;
    private AvatarRenderer playerRenderer;

    /** The game dir (config/ and options.txt) and the local player's name and UUID. */
    public ClientHost(Path gameDir, String name, UUID id) throws IOException {
        this.gameDir = gameDir;
        this.name = name;
        this.id = id;
        Files.createDirectories(gameDir.resolve("config"));
        FabricLoader.getInstance().setGameDir(gameDir);
    }

    /**
     * Starts the game: loads the translations, runs every fabric.mod.json's main then client
     * entrypoints, reads options.txt and builds the player renderer (whose layers mods add).
     * Returns "id version" per mod.
     */
    public List<String> loadMods(ClassLoader loader) throws IOException {
        Language.getInstance().load(loader);
        mc = new Minecraft(gameDir, loader);
        List<String> mods = FabricMods.initialise(loader, true);
        mc.options.load();
        playerRenderer = new AvatarRenderer(new EntityRendererProvider.Context());
        return mods;
    }

    /** Opens the connection: the client announces the channels it has receivers for. */
    public void connect(BiConsumer<String, byte[]> toServer) {
        if (mc.getConnection() != null) throw new IllegalStateException(name + " is already connected");
        ClientPacketListener connection = new ClientPacketListener(toServer);
        mc.setConnection(connection);
        mc.level = new ClientLevel(Identifier.parse("minecraft:overworld"));
        List<String> channels = new ArrayList<>();
        for (Identifier channel : ClientPlayNetworking.getGlobalReceivers()) channels.add(channel.toString());
        log("Connecting; registering " + channels.size() + " channel(s)");
        connection.send("minecraft:register", String.join("\0", channels).getBytes(StandardCharsets.UTF_8));
    }

    /** A message from the server (any thread); handled on the next tick. Chat arrives as minecraft:chat. */
    public void receive(String channel, byte[] data) {
        mc.execute(() -> {
            if (mc.getConnection() == null) return;
            if (channel.equals("minecraft:chat")) addChat(new String(data, StandardCharsets.UTF_8));
            else ClientPlayNetworking.receive(channel, data);
        });
    }

    /** The server put the player in play with that entity id at that position: fires JOIN. */
    public void joined(int entityId, double x, double y, double z) {
        ClientPacketListener connection = mc.getConnection();
        GameProfile profile = new GameProfile(id, name);
        LocalPlayer player = new LocalPlayer(mc.level, entityId, profile, message -> addChat(message.getString()));
        place(player, x, y, z);
        connection.addPlayerInfo(profile);
        mc.player = player;
        log("Joined the game as entity " + entityId);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, mc);
    }

    /** Leaves the server: fires DISCONNECT (nothing more reaches the server), then drops the level. */
    public void disconnect() {
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return;
        connection.close();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.setConnection(null);
        log("Disconnected");
    }

    /** The server announced another player. */
    public void addPlayer(String playerName, UUID playerId, int entityId, double x, double y, double z) {
        GameProfile profile = new GameProfile(playerId, playerName);
        Player player = new Player(mc.level, entityId, profile);
        place(player, x, y, z);
        mc.getConnection().addPlayerInfo(profile);
    }

    /** Moves a player (the local one too); its previous position stays in xo/yo/zo for interpolation. */
    public void movePlayer(UUID playerId, double x, double y, double z) {
        Player player = player(playerId);
        player.setOldPos();
        player.setPos(x, y, z);
    }

    public void removePlayer(UUID playerId) {
        mc.level.removeEntity(player(playerId).getId());
        mc.getConnection().removePlayerInfo(playerId);
    }

    private void place(Player player, double x, double y, double z) {
        player.setPos(x, y, z);
        player.setOldPos();
        mc.level.addEntity(player);
    }

    private Player player(UUID playerId) {
        for (Player p : mc.level.players()) if (p.getUUID().equals(playerId)) return p;
        throw new IllegalArgumentException("No player " + playerId);
    }

    /** One client tick: runs the queued messages and tasks, then fires END_CLIENT_TICK. */
    public void tick() {
        mc.runAllTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /**
     * Presses a key named as in options.txt without "key.keyboard." ("K", "escape", "F5",
     * "left.shift"). With no screen open it counts a click on every key mapping bound to it;
     * otherwise the screen gets it.
     */
    public void pressKey(String keyName) {
        InputConstants.Key key = InputConstants.getKey("key.keyboard." + keyName.toLowerCase(Locale.ROOT));
        if (key.equals(InputConstants.UNKNOWN)) throw new IllegalArgumentException("No key " + keyName);
        if (mc.screen == null) KeyMapping.click(key);
        else mc.screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
    }

    /** A left click on the open screen at GUI coordinates; true if a widget took it. */
    public boolean click(double x, double y) {
        return mc.screen != null && mc.screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    /** The open screen's class name and title, or null. */
    public String screen() {
        return mc.screen == null ? null : mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\"";
    }

    public void setThirdPerson(boolean thirdPerson) {
        mc.options.setCameraType(thirdPerson ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
    }

    /** The chat lines shown so far. */
    public List<String> chat() { return List.copyOf(chat); }

    private void addChat(String line) {
        chat.add(line);
        log("[CHAT] " + line);
    }

    /**
     * Draws the open screen with the mouse at (mouseX, mouseY) and saves it as a PNG (GUI scale
     * 2). Returns the texts and textures drawn, in order; empty with no screen open.
     */
    public List<String> saveScreen(Path png, int mouseX, int mouseY) throws IOException {
        if (mc.screen == null) return List.of();
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH * SCALE, Minecraft.GUI_HEIGHT * SCALE,
                BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(image, SCALE);
        // The world behind the menu, under the menu's dark veil.
        g.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xFF5A7A9A);
        g.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xC0101010);
        mc.screen.extractRenderState(g, mouseX, mouseY, 1f);
        g.extractDeferredElements();
        write(image, png);
        return g.drawn();
    }

    /** Saves a player's circle texture ({@code cameracircles:circle/<uuid>}); false if there is none. */
    public boolean saveCircleTexture(UUID playerId, Path png) throws IOException {
        AbstractTexture tex = mc.getTextureManager().getTexture(Identifier.parse("cameracircles:circle/" + playerId));
        if (tex == null || tex.uploaded() == null) return false;
        write(tex.uploaded(), png);
        return true;
    }

    private static void write(BufferedImage image, Path png) throws IOException {
        if (png.getParent() != null) Files.createDirectories(png.getParent());
        ImageIO.write(image, "png", png.toFile());
    }

    /**
     * Renders one frame with the camera at the local player's eyes: the level render event
     * (after translucent features), then each player's render layers (not the local player's
     * in first person). Returns one line per quad drawn: render type, texture and the four
     * corners in world space.
     */
    public List<String> renderFrame(float partialTick) {
        List<String> quads = new ArrayList<>();
        if (mc.player == null) return quads;
        mc.setPartialTick(partialTick);
        Vec3 cam = new Vec3(lerp(partialTick, mc.player.xo, mc.player.getX()),
                lerp(partialTick, mc.player.yo, mc.player.getY()) + EYE_HEIGHT,
                lerp(partialTick, mc.player.zo, mc.player.getZ()));
        mc.gameRenderer.getMainCamera().setup(cam, 0f, 0f);
        SubmitNodeCollector collector = (pose, type, renderer) -> renderer.render(pose.last(), new QuadRecorder(type, cam, quads));
        PoseStack levelPose = new PoseStack();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource(type -> new QuadRecorder(type, cam, quads));
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(new LevelRenderContext() {
            @Override public PoseStack poseStack() { return levelPose; }
            @Override public MultiBufferSource.BufferSource bufferSource() { return buffers; }
        });
        for (Player p : mc.level.players()) {
            if (p == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            AvatarRenderState state = new AvatarRenderState();
            state.id = p.getId();
            PoseStack pose = new PoseStack();
            pose.translate(lerp(partialTick, p.xo, p.getX()) - cam.x, lerp(partialTick, p.yo, p.getY()) - cam.y,
                    lerp(partialTick, p.zo, p.getZ()) - cam.z);
            playerRenderer.submit(state, pose, collector);
        }
        return quads;
    }

    private static double lerp(double t, double a, double b) { return a + t * (b - a); }

    /** Takes vertices, adds a line per four of them, with the camera position added back. */
    private static final class QuadRecorder implements VertexConsumer {
        private final RenderType type;
        private final Vec3 cam;
        private final List<String> quads;
        private final StringBuilder corners = new StringBuilder();
        private int count;

        QuadRecorder(RenderType type, Vec3 cam, List<String> quads) {
            this.type = type;
            this.cam = cam;
            this.quads = quads;
        }

        @Override public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            Vector3f v = pose.transformPosition(new Vector3f(x, y, z));
            corners.append(String.format(Locale.ROOT, " (%.2f, %.2f, %.2f)", v.x + cam.x, v.y + cam.y, v.z + cam.z));
            if (++count % 4 == 0) {
                quads.add(type + corners.toString());
                corners.setLength(0);
            }
            return this;
        }

        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setOverlay(int overlay) { return this; }
        @Override public VertexConsumer setLight(int light) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    private void log(String message) { System.out.println("[" + name + "] " + message); }
}
