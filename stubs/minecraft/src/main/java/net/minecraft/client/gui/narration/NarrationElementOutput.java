// Stand-in for Minecraft's NarrationElementOutput: only what Camera Circles calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
