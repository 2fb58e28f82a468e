// Stand-in for Minecraft's KeyEvent: only what Camera Circles calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
