// Stand-in for Minecraft's Camera: where the frame is seen from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }

    /** Host side: puts the camera at the position looking along yaw/pitch (degrees; yaw 0 faces south). */
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
    }
}
