// Stand-in for Minecraft's ResourceKey: not the real Minecraft. Names a dimension by its location.
package net.minecraft.resources;

public final class ResourceKey {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }
}
