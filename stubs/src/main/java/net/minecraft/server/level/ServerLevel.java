// Stand-in for Minecraft's ServerLevel: not the real Minecraft. One dimension of the server.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;

public class ServerLevel {
    private final ResourceKey dimension;

    public ServerLevel(ResourceKey dimension) {
        this.dimension = dimension;
    }

    public ResourceKey dimension() {
        return dimension;
    }
}
