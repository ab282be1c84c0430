// Stand-in for Minecraft's Entity: not the real Minecraft. UUID, name, level, position and rotation.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

import java.util.UUID;

public class Entity {
    private final UUID uuid;
    private final String name;
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    public Entity(UUID uuid, String name, ServerLevel level, double x, double y, double z) {
        this.uuid = uuid;
        this.name = name;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns ServerLevel here, while the game's Entity.level() is declared to return the broader
     * Level type.
     */
    public ServerLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Moves within the current level. */
    public void teleportTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to another level. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        teleportTo(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
