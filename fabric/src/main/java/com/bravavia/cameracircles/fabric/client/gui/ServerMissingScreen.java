/*
 * Shows a centred title and a red error message over the default screen background, with one
 * button that goes back to the screen this one was opened from. The button and onClose both hand
 * control back to the stored parent.
 */
package com.bravavia.cameracircles.fabric.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shows a "server doesn't have the mod" message and lets the user go back.
 */
public final class ServerMissingScreen extends Screen {

    private static final int COL_TITLE = 0xFFFFFFFF;
    private static final int COL_ERROR = 0xFFFF5555;

    private final Screen parent;

    public ServerMissingScreen(Screen parent) {
        super(Component.translatable("cameracircles.name"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The button is 120 wide and centred by starting at width/2 - 60; it sits 40 pixels above
        // the bottom edge.
        addRenderableWidget(Button.builder(Component.translatable("cameracircles.settings.done"),
                        b -> minecraft.setScreen(parent))
                .bounds(width / 2 - 60, height - 40, 120, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The super call draws the background and widgets first, so the text drawn after it lands
        // on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Component title = Component.translatable("cameracircles.name");
        Component msg = Component.translatable("cameracircles.error.server_missing");
        int titleW = font.width(title);
        int msgW = font.width(msg);
        // Each line is centred as width/2 - textWidth/2; for example, a width of 400 and a title
        // 60 wide give x = 170.
        g.text(font, title, width / 2 - titleW / 2, height / 4, COL_TITLE);
        g.text(font, msg, width / 2 - msgW / 2, height / 2 - 4, COL_ERROR);
    }

    @Override
    public void onClose() {
        // The null check keeps onClose from failing if it runs before the screen has a client.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
