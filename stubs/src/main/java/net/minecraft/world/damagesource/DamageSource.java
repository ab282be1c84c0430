// Stand-in for Minecraft's DamageSource: not the real Minecraft. The vanilla message id of the damage
// type and the entity that caused it (the shooter for an arrow), if any.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity entity) {
        this.msgId = msgId;
        this.entity = entity;
    }

    public String getMsgId() {
        return msgId;
    }

    public Entity getEntity() {
        return entity;
    }
}
