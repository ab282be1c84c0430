// Stand-in for Minecraft's Mob: not the real Minecraft. A hostile creature, with its own random UUID as
// every entity has.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

import java.util.UUID;

public class Mob extends LivingEntity {
    public Mob(String name, ServerLevel level, double x, double y, double z) {
        super(UUID.randomUUID(), name, level, x, y, z);
    }
}
