// Stand-in for Minecraft's DeltaTracker: only what Camera Circles calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
