// Stand-in for Minecraft's ResourceLocation: not the real Minecraft. A "namespace:path" id, lower-case only.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    /**
     * Throws IllegalArgumentException here, not the game's ResourceLocationException.
     */
    private ResourceLocation(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!path.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** "stone" means "minecraft:stone". */
    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(':');
        // A leading colon, as in ":stone", throws here; the game reads it as minecraft:stone.
        return colon < 0 ? new ResourceLocation("minecraft", location)
                : new ResourceLocation(location.substring(0, colon), location.substring(colon + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
