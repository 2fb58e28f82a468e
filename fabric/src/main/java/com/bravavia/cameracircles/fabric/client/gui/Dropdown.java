package com.bravavia.cameracircles.fabric.client.gui;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Custom enum-style dropdown.
 *
 * <p>The popup is drawn separately via {@link #renderPopupOverlay}, so the screen
 * can draw it above all sibling widgets. Mouse handling for the popup lives in
 * the widget.
 *
 * <p>The popup has no scrolling and no keyboard navigation; it is mouse-only.
 */
public final class Dropdown<T> extends AbstractWidget {

    private static final int ITEM_H = 14;

    private final List<T> values;
    private final Function<T, Component> formatter;
    private final Consumer<T> onChange;
    private T current;
    private boolean open;
    /** Set when a click opened the popup; cleared when read via {@link #wasOpenedThisEvent()}. */
    private boolean openedThisEvent;

    public Dropdown(int x, int y, int w, int h,
                    List<T> values, T initial,
                    Function<T, Component> formatter,
                    Consumer<T> onChange) {
        super(x, y, w, h, formatter.apply(initial));
        // The list is held by reference, not copied, so the popup height and rows follow its
        // current size.
        this.values = values;
        this.formatter = formatter;
        this.onChange = onChange;
        this.current = initial;
    }

    public T value() { return current; }
    public boolean isOpen() { return open; }
    public void close() { this.open = false; }

    /** Vertical extent of the popup (height of all options). */
    public int popupH() { return values.size() * ITEM_H; }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        boolean hover = isHovered();
        int bg = hover ? 0xFF555555 : 0xFF373737;
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), bg);
        int border = 0xFF1A1A1A;
        g.fill(getX(), getY(), getX() + getWidth(), getY() + 1, border);
        g.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), border);
        g.fill(getX(), getY(), getX() + 1, getY() + getHeight(), border);
        g.fill(getX() + getWidth() - 1, getY(), getX() + getWidth(), getY() + getHeight(), border);

        Font font = Minecraft.getInstance().font;
        // Centres the 8-px-tall text line. A 20-px header gives textY = y + 6.
        int textY = getY() + (getHeight() - 8) / 2;
        g.text(font, formatter.apply(current), getX() + 6, textY, 0xFFFFFFFF);
        g.text(font, Component.literal(open ? "▲" : "▼"), getX() + getWidth() - 12, textY, 0xFFCCCCCC);
    }

    /** Draws the open popup; meant to be called after the other widgets so it
     *  appears above them. */
    public void renderPopupOverlay(GuiGraphicsExtractor g, int mx, int my) {
        // Nothing is drawn while closed, so the screen can call this every frame.
        if (!open) return;
        int py = getY() + getHeight();
        int ph = popupH();
        // Dark background
        g.fill(getX(), py, getX() + getWidth(), py + ph, 0xF0202024);
        // Border
        int border = 0xFF1A1A1A;
        g.fill(getX(), py, getX() + getWidth(), py + 1, border);
        g.fill(getX(), py + ph - 1, getX() + getWidth(), py + ph, border);
        g.fill(getX(), py, getX() + 1, py + ph, border);
        g.fill(getX() + getWidth() - 1, py, getX() + getWidth(), py + ph, border);

        Font font = Minecraft.getInstance().font;
        for (int i = 0; i < values.size(); i++) {
            int iy = py + i * ITEM_H;
            // Half-open ranges give the pixel on a row boundary to exactly one row.
            boolean rowHovered = mx >= getX() && mx < getX() + getWidth()
                    && my >= iy && my < iy + ITEM_H;
            if (rowHovered) {
                g.fill(getX() + 1, iy, getX() + getWidth() - 1, iy + ITEM_H, 0x60FFFFFF);
            }
            int color = Objects.equals(values.get(i), current) ? 0xFFFFD64A : 0xFFEEEEEE;
            g.text(font, formatter.apply(values.get(i)), getX() + 6, iy + 3, color);
        }
    }

    /**
     * A left click inside the open popup selects the row under the cursor and
     * closes the popup; anything else falls through to the default handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean doubleClick) {
        if (open && ev.button() == 0) {
            int py = getY() + getHeight();
            if (ev.x() >= getX() && ev.x() < getX() + getWidth()
                    && ev.y() >= py && ev.y() < py + popupH()) {
                // Truncating the offset divided by ITEM_H picks the row. With ITEM_H 14, a click
                // 30 px below the popup top lands in row 2 (30 / 14 = 2.14).
                int idx = (int) ((ev.y() - py) / ITEM_H);
                if (idx >= 0 && idx < values.size()) {
                    T newVal = values.get(idx);
                    // onChange and the label update run only for a different value. Picking the
                    // current row again just closes the popup.
                    boolean changed = !Objects.equals(newVal, current);
                    if (changed) {
                        current = newVal;
                        onChange.accept(current);
                        setMessage(formatter.apply(current));
                    }
                    open = false;
                    return true;
                }
            }
        }
        // Other buttons, and left clicks outside the open popup, get the default handling. That
        // handling calls onClick, which toggles the popup when the header is hit.
        return super.mouseClicked(ev, doubleClick);
    }

    @Override
    public void onClick(MouseButtonEvent ev, boolean doubleClick) {
        // Only opening sets openedThisEvent. It stays set until wasOpenedThisEvent() reads and
        // clears it.
        if (open) { open = false; }
        else { open = true; openedThisEvent = true; }
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        // The popup hangs outside the widget's bounds. Counting it as "over" lets the screen send
        // hover and clicks in the popup area to this widget.
        if (super.isMouseOver(mx, my)) return true;
        if (open) {
            int py = getY() + getHeight();
            return mx >= getX() && mx < getX() + getWidth()
                    && my >= py && my < py + popupH();
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }

    /** True if a click opened the dropdown since the last call. Reset on read so
     *  it doesn't bleed into future clicks. */
    public boolean wasOpenedThisEvent() {
        boolean v = openedThisEvent;
        openedThisEvent = false;
        return v;
    }
}
