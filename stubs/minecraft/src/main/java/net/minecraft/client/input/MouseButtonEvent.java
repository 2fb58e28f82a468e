// Stand-in for Minecraft's MouseButtonEvent: only what Camera Circles calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
