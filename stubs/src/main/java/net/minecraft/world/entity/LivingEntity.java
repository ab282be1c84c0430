// Stand-in for Minecraft's LivingEntity: not the real Minecraft. An entity that can be damaged.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

import java.util.UUID;

public class LivingEntity extends Entity {
    public LivingEntity(UUID uuid, String name, ServerLevel level, double x, double y, double z) {
        super(uuid, name, level, x, y, z);
    }
}
