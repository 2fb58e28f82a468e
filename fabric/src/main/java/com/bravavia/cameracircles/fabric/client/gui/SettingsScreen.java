package com.bravavia.cameracircles.fabric.client.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.fabric.client.ClientConfig;
import com.bravavia.cameracircles.fabric.client.ClientLimits;
import com.bravavia.cameracircles.fabric.client.KeyBindings;
import com.bravavia.cameracircles.fabric.client.capture.WebcamCaptureLoop;
import com.bravavia.cameracircles.fabric.client.capture.WebcamSender;
import com.bravavia.cameracircles.fabric.client.render.CircleRegistry;
import com.bravavia.cameracircles.fabric.client.render.PlayerCircle;
import com.bravavia.shadowed.sarxos.webcam.Webcam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * In-game settings panel with four tabs:
 * <ol>
 *   <li><b>Camera</b> — device picker, FPS / resolution / JPEG-quality sliders.</li>
 *   <li><b>Display</b> — circle mode (Disabled / Above head / In skin),
 *       self-circle visibility (Off / Third-person / Always), broadcast
 *       auto-start (Never / Resume last state / Always), global circle
 *       size slider.</li>
 *   <li><b>Hotkeys</b> — one "click, then press a key" capture row per
 *       registered keybind, plus a per-row reset.</li>
 *   <li><b>Hidden</b> — list of currently spawned streamers with a
 *       clickable toggle that flips the per-player mute flag in
 *       {@link ClientConfig}.</li>
 * </ol>
 *
 * <p>Every control uses the "value button + small ↺ reset button" pattern
 * so the user can revert any single field without touching the others.
 * Sliders and dropdowns share the same 180 px width; dropdowns render
 * their options as a stacked popup that floats over everything else when open.
 */
public final class SettingsScreen extends Screen {

    // ─── Layout constants ───────────────────────────────────────────────
    private static final int TAB_BAR_Y     = 8;
    private static final int TAB_HEIGHT    = 20;
    private static final int TAB_WIDTH     = 92;
    private static final int TAB_GAP       = 4;
    /** Gap between the divider line and the first content row. */
    private static final int CONTENT_GAP   = 15;
    private static final int FOOTER_HEIGHT = 30;

    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP    = 6;
    private static final int SECTION_GAP = 14;
    /** Pixel height of one rendered text line. */
    private static final int LINE_HEIGHT = 11;

    /** Width of the label column (label is right-aligned to its right edge). */
    private static final int LABEL_COL_W = 120;
    private static final int LABEL_GAP   = 8;
    /** Width of slider/dropdown. */
    private static final int CONTROL_W   = 180;
    private static final int CONTROL_GAP = 6;
    private static final int RESET_W     = 20;
    /** Width of the "over current server limit" warning icon button. */
    private static final int WARN_W      = 16;
    /** Gap between the reset button and the warning icon. */
    private static final int WARN_GAP    = 4;
    /** Right-side broadcast toggle. */
    private static final int BROADCAST_BTN_W = 40;

    // ─── Colours ────────────────────────────────────────────────────────
    private static final int COL_DIVIDER = 0x60FFFFFF;
    private static final int COL_TAB_PANEL = 0x90000000;
    private static final int COL_LABEL = 0xFFCCCCCC;
    private static final int COL_SECTION = 0xFFAACCEE;
    private static final int COL_BODY = 0xFFDDDDDD;
    private static final int COL_KEY = 0xFFFFFFFF;

    private enum Tab {
        /**
         * The two numbers are the texture's pixel width and height, passed to icon() for centring.
         */
        CAMERA("cameracircles.settings.tab.camera",   icon("camera", 7, 6)),
        DISPLAY("cameracircles.settings.tab.display", icon("display", 7, 7)),
        HOTKEYS("cameracircles.settings.tab.hotkeys", icon("keyboard", 7, 7)),
        HIDDEN("cameracircles.settings.tab.hidden",   icon("eye", 8, 6));

        final String translationKey;
        final IconTabButton.IconDrawer icon;

        Tab(String key, IconTabButton.IconDrawer icon) {
            this.translationKey = key;
            this.icon = icon;
        }
    }

    /**
     * Build an icon drawer that blits {@code textures/gui/tab/<resource>.png}
     * at {@code texW × texH} pixels, centered inside the allotted square.
     */
    private static IconTabButton.IconDrawer icon(String resource, int texW, int texH) {
        Identifier tex = Identifier.fromNamespaceAndPath(
                "cameracircles", "textures/gui/tab/" + resource + ".png");
        return (gfx, x, y, s, color) -> {
            // Centring offset: a 7 px texture in a 16 px square starts 4 px in; an odd leftover
            // pixel ends up on the bottom-right side.
            int dx = x + (s - texW) / 2;
            int dy = y + (s - texH) / 2;
            // UVs span the full texture.
            gfx.blit(tex, dx, dy, dx + texW, dy + texH, 0f, 1f, 0f, 1f);
        };
    }

    /** "Click to rebind" handler — non-null while we're listening for the next key. */
    private KeyMapping listening;

    private final Screen parent;
    private final ClientConfigSchema cfg;
    private final ClientConfigSchema defaults = ClientConfigSchema.defaults();

    private Tab currentTab = Tab.CAMERA;
    /** Y coordinate of the line that separates the tab bar from the content. */
    private int dividerY;
    /** Bottom of the slightly-darker panel covering the tab bar region. */
    private int tabPanelBottom;

    /**
     * Text labels collected during {@link #init} so they can be drawn
     * after the widgets in {@link #extractRenderState}.
     *
     * <p>Labels are of two flavours:
     * <ul>
     *   <li>{@link TextDraw} — single-line labels anchored by left / centre / right.</li>
     *   <li>{@link WrappedBlock} — multi-line bodies that we pre-wrapped to the
     *       form width so they break cleanly on word boundaries.</li>
     * </ul>
     */
    private final List<TextDraw> textDraws = new ArrayList<>();
    private final List<WrappedBlock> wrappedBlocks = new ArrayList<>();
    /** Dropdowns registered for popup overlay rendering. */
    private final List<Dropdown<?>> dropdowns = new ArrayList<>();
    /** (button, isDefault) pairs polled each frame to drive disabled state. */
    private record ResetUpdater(Button button, java.util.function.BooleanSupplier isDefault) {}
    private final List<ResetUpdater> resetUpdaters = new ArrayList<>();

    public SettingsScreen(Screen parent) {
        super(Component.translatable("cameracircles.settings.title"));
        this.parent = parent;
        this.cfg = ClientConfig.get();
    }

    @Override
    protected void init() {
        // init() runs again on every rebuildWidgets(), so every per-build list is emptied first.
        // Otherwise labels, popups and per-frame updaters from earlier builds would pile up and
        // keep pointing at discarded widgets.
        textDraws.clear();
        wrappedBlocks.clear();
        dropdowns.clear();
        resetUpdaters.clear();
        warningUpdaters.clear();
        final int cx = width / 2;

        // ── Tab bar ────────────────────────────────────────────────────
        // Tabs sit in rows that leave room for the broadcast toggle on
        // the right; if the window is too narrow they wrap onto further rows.
        Tab[] tabs = Tab.values();
        final int sideMargin = 8;
        final int broadcastReserve = BROADCAST_BTN_W + 6;
        final int leftBound  = sideMargin;
        final int rightBound = width - sideMargin - broadcastReserve;
        // Clamping to one tab width keeps perRow at least 1 on very narrow windows.
        final int availW = Math.max(TAB_WIDTH, rightBound - leftBound);
        // Every tab but the last in a row also takes a TAB_GAP, hence the extra TAB_GAP in the
        // numerator. With width 427, rightBound is 373, availW is 365 and (365 + 4) / 96 = 3 per
        // row. With width 500 all four tabs fit in one row.
        int perRow = Math.max(1, (availW + TAB_GAP) / (TAB_WIDTH + TAB_GAP));
        perRow = Math.min(perRow, tabs.length);
        // Ceiling division: four tabs at three per row need 2 rows.
        int rows = (tabs.length + perRow - 1) / perRow;
        for (int i = 0; i < tabs.length; i++) {
            final Tab captured = tabs[i];
            int row = i / perRow;
            int colInRow = i % perRow;
            int tx = leftBound + colInRow * (TAB_WIDTH + TAB_GAP);
            int ty = TAB_BAR_Y + row * (TAB_HEIGHT + TAB_GAP);
            IconTabButton b = new IconTabButton(
                    tx, ty, TAB_WIDTH, TAB_HEIGHT,
                    Component.translatable(captured.translationKey),
                    captured.icon,
                    btn -> {
                        if (currentTab != captured) {
                            currentTab = captured;
                            // Leaving a tab cancels any pending key capture, so the next keypress
                            // is not bound to a row that is no longer on screen.
                            listening = null;
                            rebuildWidgets();
                        }
                    });
            // The selected tab is disabled to mark it as the current one.
            if (captured == currentTab) b.active = false;
            addRenderableWidget(b);
        }

        // Panel extends 4 px below the tab bar; the divider sits just below that.
        int tabBarBottom = TAB_BAR_Y + rows * TAB_HEIGHT + (rows - 1) * TAB_GAP;
        tabPanelBottom = tabBarBottom + 4;
        // With one row the bar ends at 28, the panel at 32 and the divider at 35, so content
        // starts at 50.
        dividerY = tabBarBottom + 7;

        // ── Broadcast toggle (right side, top row) ─────────────────────
        boolean broadcasting = WebcamSender.get().isRunning();
        Component broadcastLabel = Component.translatable(broadcasting
                ? "cameracircles.broadcast.on"
                : "cameracircles.broadcast.off").copy()
                .withStyle(Style.EMPTY.withColor(broadcasting ? 0x55FF55 : 0xFF5555));
        Button broadcast = Button.builder(broadcastLabel, b -> {
            WebcamSender.get().toggle();
            // Rebuild so the button's label and colour reflect the new running state.
            rebuildWidgets();
        }).bounds(width - BROADCAST_BTN_W - 8, TAB_BAR_Y, BROADCAST_BTN_W, TAB_HEIGHT).build();
        broadcast.setTooltip(Tooltip.create(Component.translatable("cameracircles.tooltip.broadcast")));
        addRenderableWidget(broadcast);

        // ── Shared form layout ────────────────────────────────────────
        // Total control column width = label + gap + control + control gap + reset.
        int formWidth = LABEL_COL_W + LABEL_GAP + CONTROL_W + CONTROL_GAP + RESET_W;
        // The form is 334 px wide (120 + 8 + 180 + 6 + 20) and centred. The reset column starts
        // 314 px from its left edge.
        int formLeft  = cx - formWidth / 2;
        int labelRight = formLeft + LABEL_COL_W;
        int controlX   = labelRight + LABEL_GAP;
        int resetX     = controlX + CONTROL_W + CONTROL_GAP;
        int y = dividerY + CONTENT_GAP;

        switch (currentTab) {
            case CAMERA   -> buildCameraTab(cx, y, labelRight, controlX, resetX);
            case DISPLAY  -> buildDisplayTab(cx, y, labelRight, controlX, resetX);
            case HOTKEYS  -> buildHotkeysTab(cx, y, labelRight, controlX, resetX);
            case HIDDEN   -> buildHiddenTab(cx, y, formLeft, formWidth);
        }

        addRenderableWidget(Button.builder(Component.translatable("cameracircles.settings.done"),
                        b -> minecraft.setScreen(parent))
                .bounds(cx - 60, height - FOOTER_HEIGHT + 4, 120, 20).build());
    }

    // ── Tab bodies ──────────────────────────────────────────────────────

    private void buildCameraTab(int cx, int y, int labelRight, int controlX, int resetX) {
        y = addSectionHeader(cx, y, "cameracircles.settings.section.camera");

        List<Webcam> devices = WebcamCaptureLoop.listDevices();
        List<String> deviceNames = new ArrayList<>();
        String autoLabel = Component.translatable("cameracircles.settings.camera.auto").getString();
        deviceNames.add(autoLabel);
        for (Webcam w : devices) deviceNames.add(w.getName());
        // A saved camera that is no longer listed shows as the auto entry, but cfg keeps the old
        // name until the user picks again.
        String initial = (cfg.cameraName == null || !deviceNames.contains(cfg.cameraName))
                ? autoLabel : cfg.cameraName;
        Dropdown<String> cameraDropdown = new Dropdown<>(controlX, y, CONTROL_W, ROW_HEIGHT,
                deviceNames, initial,
                Component::literal,
                v -> {
                    // The auto entry is recognised by its translated text and stored as null.
                    cfg.cameraName = v.equals(autoLabel) ? null : v;
                    ClientConfig.save();
                });
        cameraDropdown.setTooltip(Tooltip.create(Component.translatable("cameracircles.tooltip.camera")));
        // For the camera row, null (auto) counts as the default rather than a comparison with
        // defaults.
        addLabeledControl(y, labelRight, "cameracircles.settings.camera", cameraDropdown, resetX,
                () -> cfg.cameraName == null,
                () -> cfg.cameraName = null);
        dropdowns.add(cameraDropdown);
        y += ROW_HEIGHT + ROW_GAP;

        // Sliders with a server limit show a warning icon when the joined
        // server advertises a limit lower than the slider value.
        addSliderRow(y, labelRight, controlX, resetX, "cameracircles.settings.target_fps",
                "cameracircles.tooltip.target_fps", cfg.targetFps, 1, 30,
                () -> cfg.targetFps == defaults.targetFps,
                v -> { cfg.targetFps = v; ClientConfig.save(); },
                () -> cfg.targetFps = defaults.targetFps,
                () -> ClientLimits.get().maxFps());
        y += ROW_HEIGHT + ROW_GAP;

        addSliderRow(y, labelRight, controlX, resetX, "cameracircles.settings.width",
                "cameracircles.tooltip.width", cfg.captureWidth, 64, 640,
                () -> cfg.captureWidth == defaults.captureWidth,
                v -> { cfg.captureWidth = v; ClientConfig.save(); },
                () -> cfg.captureWidth = defaults.captureWidth,
                () -> ClientLimits.get().maxWidth());
        y += ROW_HEIGHT + ROW_GAP;

        addSliderRow(y, labelRight, controlX, resetX, "cameracircles.settings.height",
                "cameracircles.tooltip.height", cfg.captureHeight, 48, 480,
                () -> cfg.captureHeight == defaults.captureHeight,
                v -> { cfg.captureHeight = v; ClientConfig.save(); },
                () -> cfg.captureHeight = defaults.captureHeight,
                () -> ClientLimits.get().maxHeight());
        y += ROW_HEIGHT + ROW_GAP;

        // JPEG quality has no server limit, so this uses the overload whose limit is
        // Integer.MAX_VALUE, and its warning never appears.
        addSliderRow(y, labelRight, controlX, resetX, "cameracircles.settings.jpeg_quality",
                "cameracircles.tooltip.jpeg_quality", cfg.jpegQuality, 10, 95,
                () -> cfg.jpegQuality == defaults.jpegQuality,
                v -> { cfg.jpegQuality = v; ClientConfig.save(); },
                () -> cfg.jpegQuality = defaults.jpegQuality);
    }

    private void buildDisplayTab(int cx, int y, int labelRight, int controlX, int resetX) {
        y = addSectionHeader(cx, y, "cameracircles.settings.section.display");

        // A null mode is shown as ABOVE_HEAD without being written back. cfg stays null until the
        // user selects an entry.
        ClientConfigSchema.CircleDisplayMode currentMode = cfg.displayMode != null
                ? cfg.displayMode : ClientConfigSchema.CircleDisplayMode.ABOVE_HEAD;
        Dropdown<ClientConfigSchema.CircleDisplayMode> mode =
                new Dropdown<>(controlX, y, CONTROL_W, ROW_HEIGHT,
                        java.util.Arrays.asList(ClientConfigSchema.CircleDisplayMode.values()),
                        currentMode,
                        SettingsScreen::displayModeLabel,
                        v -> { cfg.displayMode = v; ClientConfig.save(); });
        mode.setTooltip(Tooltip.create(Component.translatable("cameracircles.tooltip.display")));
        addLabeledControl(y, labelRight, "cameracircles.settings.display", mode, resetX,
                () -> cfg.displayMode == defaults.displayMode,
                () -> cfg.displayMode = defaults.displayMode);
        dropdowns.add(mode);
        y += ROW_HEIGHT + ROW_GAP;

        // This uses the same null fallback as the display mode, with THIRD_PERSON_ONLY as the
        // shown value.
        ClientConfigSchema.SelfCircleVisibility currentSelf = cfg.selfCircle != null
                ? cfg.selfCircle : ClientConfigSchema.SelfCircleVisibility.THIRD_PERSON_ONLY;
        Dropdown<ClientConfigSchema.SelfCircleVisibility> showSelf =
                new Dropdown<>(controlX, y, CONTROL_W, ROW_HEIGHT,
                        java.util.Arrays.asList(ClientConfigSchema.SelfCircleVisibility.values()),
                        currentSelf,
                        SettingsScreen::selfCircleLabel,
                        v -> { cfg.selfCircle = v; ClientConfig.save(); });
        showSelf.setTooltip(Tooltip.create(Component.translatable("cameracircles.tooltip.show_self")));
        addLabeledControl(y, labelRight, "cameracircles.settings.show_self", showSelf, resetX,
                () -> cfg.selfCircle == defaults.selfCircle,
                () -> cfg.selfCircle = defaults.selfCircle);
        dropdowns.add(showSelf);
        y += ROW_HEIGHT + ROW_GAP;

        // A null auto-start shows as RESUME and is likewise not written back.
        ClientConfigSchema.BroadcastAutoStart currentAuto = cfg.autoStart != null
                ? cfg.autoStart : ClientConfigSchema.BroadcastAutoStart.RESUME;
        Dropdown<ClientConfigSchema.BroadcastAutoStart> autoStart =
                new Dropdown<>(controlX, y, CONTROL_W, ROW_HEIGHT,
                        java.util.Arrays.asList(ClientConfigSchema.BroadcastAutoStart.values()),
                        currentAuto,
                        SettingsScreen::autoStartLabel,
                        v -> { cfg.autoStart = v; ClientConfig.save(); });
        autoStart.setTooltip(Tooltip.create(Component.translatable("cameracircles.tooltip.auto_start")));
        addLabeledControl(y, labelRight, "cameracircles.settings.auto_start", autoStart, resetX,
                () -> cfg.autoStart == defaults.autoStart,
                () -> cfg.autoStart = defaults.autoStart);
        dropdowns.add(autoStart);
        y += ROW_HEIGHT + ROW_GAP;

        addSliderRow(y, labelRight, controlX, resetX, "cameracircles.settings.circle_size",
                "cameracircles.tooltip.circle_size", cfg.circleSizePx, 48, 320,
                () -> cfg.circleSizePx == defaults.circleSizePx,
                v -> { cfg.circleSizePx = v; ClientConfig.save(); },
                () -> cfg.circleSizePx = defaults.circleSizePx);
    }

    private void buildHotkeysTab(int cx, int y, int labelRight, int controlX, int resetX) {
        y = addSectionHeader(cx, y, "cameracircles.settings.section.hotkeys");
        // There is one row per entry of KeyBindings.DEFAULTS, in that map's iteration order.
        // Unlike the Hidden tab, these rows are not clamped to the screen height.
        for (var entry : KeyBindings.DEFAULTS.entrySet()) {
            KeyMapping km = entry.getKey();
            InputConstants.Key def = entry.getValue();
            addBindRow(y, labelRight, controlX, resetX, km, def);
            y += ROW_HEIGHT + ROW_GAP;
        }
    }

    private void buildHiddenTab(int cx, int y, int formLeft, int formW) {
        // Top hint paragraph — long string, so wrap it to formW.
        Component help = Component.translatable("cameracircles.settings.hidden.help");
        List<net.minecraft.util.FormattedCharSequence> helpLines = font.split(help, formW);
        wrappedBlocks.add(new WrappedBlock(helpLines, formLeft, y, COL_BODY));
        // Advance past the wrapped text plus an 8 px gap: three lines take 33 + 8 = 41 px.
        y += LINE_HEIGHT * helpLines.size() + 8;

        List<PlayerCircle> streamers = new ArrayList<>();
        // Copy into a list first so emptiness can be checked before any rows are built.
        CircleRegistry.all().forEach(streamers::add);
        if (streamers.isEmpty()) {
            Button empty = Button.builder(
                    Component.translatable("cameracircles.muted.empty"),
                    b -> {}).bounds(formLeft, y, formW, ROW_HEIGHT).build();
            // Inactive, so it only shows the empty-state message.
            empty.active = false;
            addRenderableWidget(empty);
            return;
        }

        // Avoid running off the panel's bottom edge — clamp the visible
        // rows so the "Done" button always stays reachable.
        int bottomLimit = height - FOOTER_HEIGHT - 10;
        // Rows that would cross bottomLimit are not drawn at all; there is no scrolling.
        String mutedSuffix = Component.translatable("cameracircles.muted.suffix").getString();
        for (PlayerCircle circle : streamers) {
            if (y + ROW_HEIGHT > bottomLimit) break;
            UUID id = circle.playerId;
            boolean muted = ClientConfig.isMuted(id);
            String label = nameFor(id) + (muted ? mutedSuffix : "");
            addRenderableWidget(Button.builder(Component.literal(label), btn -> {
                // This reads the mute state at click time rather than the captured muted flag,
                // then rebuilds so the suffix updates.
                ClientConfig.setMuted(id, !ClientConfig.isMuted(id));
                rebuildWidgets();
            }).bounds(formLeft, y, formW, ROW_HEIGHT).build());
            y += ROW_HEIGHT + ROW_GAP;
        }
    }

    // ── Generic row helpers ─────────────────────────────────────────────

    private void addLabeledControl(int y, int labelRight, String labelKey,
                                   AbstractWidget widget, int resetX,
                                   java.util.function.BooleanSupplier isDefault, Runnable applyDefault) {
        // y + 6 roughly centres one text line inside the 20 px row.
        textDraws.add(new TextDraw(Component.translatable(labelKey), labelRight, y + 6, COL_LABEL, Align.RIGHT));
        addRenderableWidget(widget);
        // The reset saves and rebuilds because sliders and dropdowns take their value once, in
        // init(). Changing cfg alone would not move them.
        addResetButton(resetX, y, isDefault, () -> {
            applyDefault.run();
            ClientConfig.save();
            rebuildWidgets();
        });
    }

    /** Slider row without a server limit, so the warning never shows. */
    private void addSliderRow(int y, int labelRight, int controlX, int resetX,
                              String labelKey, String tooltipKey,
                              int value, int min, int max,
                              java.util.function.BooleanSupplier isDefault,
                              IntConsumer onChange, Runnable applyDefault) {
        // No int value can exceed Integer.MAX_VALUE, so these rows never show the warning.
        addSliderRow(y, labelRight, controlX, resetX, labelKey, tooltipKey,
                value, min, max, isDefault, onChange, applyDefault, () -> Integer.MAX_VALUE);
    }

    /**
     * Slider row that also attaches a "server limit exceeded" warning
     * icon, shown when {@code serverLimit.getAsInt()} is below the slider's
     * current value. The icon is placed immediately to the right of the
     * reset button; on mouse hover it shows the exact limit number.
     */
    private void addSliderRow(int y, int labelRight, int controlX, int resetX,
                              String labelKey, String tooltipKey,
                              int value, int min, int max,
                              java.util.function.BooleanSupplier isDefault,
                              IntConsumer onChange, Runnable applyDefault,
                              java.util.function.IntSupplier serverLimit) {
        IntSlider slider = new IntSlider(controlX, y, CONTROL_W, ROW_HEIGHT,
                value, min, max, onChange);
        slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addLabeledControl(y, labelRight, labelKey, slider, resetX, isDefault, applyDefault);

        // Warning icon to the right of the reset button.
        int warnX = resetX + RESET_W + WARN_GAP;
        // The icon sits 24 px right of resetX, past the form's right edge. It starts hidden, and
        // extractRenderState drives its visibility and tooltip each frame.
        WarningIcon warn = new WarningIcon(warnX, y, WARN_W, ROW_HEIGHT);
        warn.visible = false;
        addRenderableWidget(warn);
        warningUpdaters.add(new WarningUpdater(warn, slider::intValue, serverLimit));
    }

    private record WarningUpdater(WarningIcon icon,
                                  java.util.function.IntSupplier currentValue,
                                  java.util.function.IntSupplier serverLimit) {}

    private final List<WarningUpdater> warningUpdaters = new ArrayList<>();

    private void addResetButton(int x, int y, java.util.function.BooleanSupplier isDefault,
                                Runnable onClick) {
        // ↺ ("anticlockwise open circle arrow" — 0x21BA) reads as
        // "reset"/"return" at a glance.
        Button reset = Button.builder(Component.literal("↺"),
                        b -> onClick.run())
                .bounds(x, y, RESET_W, ROW_HEIGHT).build();
        reset.setTooltip(Tooltip.create(Component.translatable("cameracircles.tooltip.reset")));
        // button.active is also recomputed every frame in extractRenderState().
        reset.active = !isDefault.getAsBoolean();
        // Registering the supplier lets extractRenderState refresh the button when cfg changes
        // without a rebuild, for example during a slider drag.
        resetUpdaters.add(new ResetUpdater(reset, isDefault));
        addRenderableWidget(reset);
    }

    private void addBindRow(int y, int labelRight, int controlX, int resetX,
                            KeyMapping km, InputConstants.Key def) {
        textDraws.add(new TextDraw(Component.translatable(km.getName()), labelRight, y + 6, COL_LABEL, Align.RIGHT));

        boolean isListening = (listening == km);
        Component label;
        if (isListening) {
            label = Component.translatable("cameracircles.settings.bind.listening").copy()
                    .withStyle(ChatFormatting.YELLOW);
        } else if (km.isUnbound()) {
            label = Component.translatable("cameracircles.settings.bind.unbound");
        } else {
            label = km.getTranslatedKeyMessage();
        }
        Button bind = Button.builder(label, b -> {
            // Enter capture mode. The rebuild swaps this row's label to the listening text, and
            // keyPressed takes the next key.
            listening = km;
            rebuildWidgets();
        }).bounds(controlX, y, CONTROL_W, ROW_HEIGHT).build();
        bind.setTooltip(Tooltip.create(Component.translatable("cameracircles.tooltip.bind")));
        addRenderableWidget(bind);

        addResetButton(resetX, y, km::isDefault, () -> {
            km.setKey(def);
            // Refresh the key lookup after changing a binding so the new key is the one that
            // triggers; options.save() then persists it.
            KeyMapping.resetMapping();
            if (minecraft != null) minecraft.options.save();
            rebuildWidgets();
        });
    }

    private int addSectionHeader(int cx, int y, String key) {
        textDraws.add(new TextDraw(Component.translatable(key), cx, y, COL_SECTION, Align.CENTRE));
        return y + SECTION_GAP;
    }

    // ── Enum-pretty-printers ────────────────────────────────────────────

    private enum Align { LEFT, CENTRE, RIGHT }
    private record TextDraw(Component text, int anchorX, int y, int color, Align align) {}
    /**
     * A multi-line block that the panel pre-wrapped to fit a known width.
     * Stored as already-split {@link net.minecraft.util.FormattedCharSequence}
     * lines so the per-frame draw doesn't have to re-split.
     */
    private record WrappedBlock(List<net.minecraft.util.FormattedCharSequence> lines,
                                int x, int y, int color) {}

    private static Component displayModeLabel(ClientConfigSchema.CircleDisplayMode mode) {
        return switch (mode) {
            case DISABLED  -> Component.translatable("cameracircles.settings.display.disabled");
            case ABOVE_HEAD -> Component.translatable("cameracircles.settings.display.above_head");
            case IN_SKIN   -> Component.translatable("cameracircles.settings.display.in_skin");
        };
    }

    private static Component selfCircleLabel(ClientConfigSchema.SelfCircleVisibility mode) {
        return switch (mode) {
            case OFF              -> Component.translatable("cameracircles.settings.show_self.off");
            case THIRD_PERSON_ONLY -> Component.translatable("cameracircles.settings.show_self.third_person");
            case ALWAYS           -> Component.translatable("cameracircles.settings.show_self.always");
        };
    }

    private static Component autoStartLabel(ClientConfigSchema.BroadcastAutoStart mode) {
        return switch (mode) {
            case NEVER  -> Component.translatable("cameracircles.settings.auto_start.never");
            case RESUME -> Component.translatable("cameracircles.settings.auto_start.resume");
            case ALWAYS -> Component.translatable("cameracircles.settings.auto_start.always");
        };
    }

    // ── Per-frame: disabled-button refresh + preview + stacked dropdown ──

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mx, int my, float dt) {
        // Push state changes from ClientConfig up to the Reset buttons.
        for (ResetUpdater r : resetUpdaters) {
            // Sliders change cfg without rebuilding, so the reset buttons' enabled state is polled
            // every frame.
            r.button.active = !r.isDefault.getAsBoolean();
        }
        // Update over-limit warning icons: shown only when a server has
        // actually advertised limits AND the user's slider is above
        // them. The tooltip is rebuilt whenever an icon becomes visible.
        boolean serverThere = ClientLimits.serverPresent();
        // A row is over only when a server is present and the value exceeds its limit. The tooltip
        // text is set on the frame the icon turns visible, so it carries the limit at that moment.
        for (WarningUpdater w : warningUpdaters) {
            int limit = w.serverLimit.getAsInt();
            boolean over = serverThere && w.currentValue.getAsInt() > limit;
            if (over && !w.icon.visible) {
                w.icon.setTooltip(Tooltip.create(Component.translatable(
                        "cameracircles.warning.over_limit", limit)));
            }
            w.icon.visible = over;
        }

        // ── Tab-panel background — full width, slightly darker than the
        //    dialog background, so the tab row reads as a distinct zone.
        //    Drawn explicitly each frame so rebuildWidgets() after a tab
        //    switch doesn't lose it.
        gfx.fill(0, 4, width, tabPanelBottom, COL_TAB_PANEL);

        // Order matters here. The tab panel and the preview are drawn before the widgets so the
        // tabs and controls draw over them, and labels and popups come after so they draw on top.
        renderPreview(gfx);
        super.extractRenderState(gfx, mx, my, dt);

        // ── Divider line between the tab panel and the content area ──
        gfx.fill(8, dividerY, width - 8, dividerY + 1, COL_DIVIDER);

        // ── Deferred text labels ───────────────────────────────────────
        for (TextDraw td : textDraws) {
            int w = font.width(td.text);
            int x = switch (td.align) {
                case LEFT  -> td.anchorX;
                // Centring uses integer halving, so an odd text width places the text one pixel
                // further left than exact centring.
                case CENTRE -> td.anchorX - w / 2;
                case RIGHT -> td.anchorX - w;
            };
            gfx.text(font, td.text, x, td.y, td.color);
        }
        for (WrappedBlock block : wrappedBlocks) {
            int ty = block.y;
            for (var ln : block.lines) {
                gfx.text(font, ln, block.x, ty, block.color);
                ty += LINE_HEIGHT;
            }
        }

        // Stacked dropdown popups drawn after the labels so they sit
        // above them — only the currently-open dropdown contributes here.
        for (Dropdown<?> d : dropdowns) {
            // Popups come after all labels so an open list covers the text beneath it.
            if (d.isOpen()) d.renderPopupOverlay(gfx, mx, my);
        }
    }

    /** A click anywhere closes every open popup but the one that click opened. */
    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean doubleClick) {
        boolean handled = super.mouseClicked(ev, doubleClick);
        for (Dropdown<?> d : dropdowns) {
            if (!d.wasOpenedThisEvent()) d.close();
        }
        return handled;
    }

    /**
     * Hook keyboard events to the key-rebind capture: while a row is in
     * "press any key" mode we route the next keypress here, set the
     * binding and exit capture mode. ESC while capturing clears the
     * binding instead of closing the screen.
     */
    @Override
    public boolean keyPressed(KeyEvent ev) {
        // While capturing, every key is consumed here and true is returned, so Escape cannot reach
        // the base screen's close handling.
        if (listening != null) {
            if (ev.key() == GLFW.GLFW_KEY_ESCAPE) {
                // Escape clears the binding to UNKNOWN, which the row then shows as unbound,
                // instead of closing the screen.
                listening.setKey(InputConstants.UNKNOWN);
            } else {
                // Only keyboard keys are captured; the new binding is always of type KEYSYM.
                listening.setKey(InputConstants.Type.KEYSYM.getOrCreate(ev.key()));
            }
            // This is the same refresh-and-persist step the row's reset uses.
            KeyMapping.resetMapping();
            if (minecraft != null) minecraft.options.save();
            listening = null;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(ev);
    }

    private void renderPreview(GuiGraphicsExtractor gfx) {
        // Only meaningful while we're actually broadcasting.
        if (!WebcamSender.get().isRunning()) return;
        // selfTextureId() is null until the local player has a circle that has received a frame.
        Identifier tex = selfTextureId();
        if (tex == null) return;
        final int box = 96;
        final int pad = 8;
        // Sit to the left of the broadcast toggle button so they don't overlap.
        int x = width - box - pad - BROADCAST_BTN_W - 6;
        // The position is fixed. x = width − 150 keeps the 96 px box left of the broadcast toggle,
        // so with width 427 it starts at 277.
        int y = 50;
        gfx.fill(x - 2, y - 2, x + box + 2, y + box + 2, 0xC0000000);
        gfx.text(font, Component.translatable("cameracircles.settings.live_preview"),
                x, y - 12, 0xFFFFFFFF);
        gfx.blit(tex, x, y, x + box, y + box,
                0f, 1f, 0f, 1f);
    }

    /**
     * Fetch the streamer's own circle texture, or {@code null} when there
     * is no player or no frame has arrived yet. The caller skips the
     * preview entirely in the null case.
     */
    private static Identifier selfTextureId() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        var self = CircleRegistry.get(mc.player.getUUID());
        // A lastFrameMs() of 0 means no frame has arrived, so no texture is offered.
        return (self != null && self.lastFrameMs() > 0) ? self.squareTextureId() : null;
    }

    private static String nameFor(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        // mc.getConnection() is null when not connected; fall back to a short UUID.
        if (mc.getConnection() == null) return id.toString().substring(0, 8);
        // Falls back to the first 8 characters of the UUID text when the player is not in the
        // connection's player list.
        PlayerInfo info = mc.getConnection().getPlayerInfo(id);
        return info != null ? info.getProfile().name() : id.toString().substring(0, 8);
    }

    @Override
    public void onClose() {
        // Saving here persists the current config even for changes whose handler did not save.
        ClientConfig.save();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Wraps {@link AbstractSliderButton} so the constructor signature
     * matches the rest of our row helpers ({@code (x, y, w, h, …)}) and
     * the value label is always {@code String.valueOf(int)}.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final int min;
        private final int max;
        private final IntConsumer onChange;

        IntSlider(int x, int y, int w, int h, int value, int min, int max, IntConsumer onChange) {
            // The base constructor runs before min, max and onChange are assigned, so the initial
            // position comes from the static normalize, which needs no instance fields.
            super(x, y, w, h, Component.empty(), normalize(value, min, max));
            this.min = min;
            this.max = max;
            this.onChange = onChange;
            // The label is set here, once the range fields exist, because intValue() reads min and
            // max.
            updateMessage();
        }

        /**
         * Maps the int to the 0..1 position the slider base class stores, clamping first so an
         * out-of-range config value puts the knob at an end. For example, 15 in the range 1..30
         * gives 14 / 29 ≈ 0.483. A range with max <= min pins the knob at 0 instead of dividing by
         * a zero or negative span.
         */
        private static double normalize(int v, int min, int max) {
            if (max <= min) return 0.0;
            return (Math.max(min, Math.min(max, v)) - min) / (double) (max - min);
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.valueOf(intValue())));
        }

        @Override
        protected void applyValue() {
            // This runs on every knob move, so each drag step writes cfg and saves through the
            // row's onChange. The slider never rebuilds the screen itself.
            onChange.accept(intValue());
        }

        int intValue() {
            // This is the inverse of normalize, rounded to the nearest step: 0.483 × 29 = 14.0, so
            // 1 + 14 = 15. Rounding rather than truncating keeps a value like 13.9999 from
            // dropping a step on the way back.
            return min + (int) Math.round(this.value * (max - min));
        }
    }
}
