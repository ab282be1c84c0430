/*
 * World position with rotation, able to name its world by dimension or by world name.
 */
package com.zallara.firstgate.core.model;

public record FGLocation(String world,
                         String dimension,
                         double x,
                         double y,
                         double z,
                         float yaw,
                         float pitch) {
    /**
     * Prefers a non-blank dimension, falls back to the world name, and returns an empty string
     * when world is null, so it never returns null.
     */
    public String bestWorldId() {
        if (dimension != null && !dimension.isBlank()) {
            return dimension;
        }
        return world == null ? "" : world;
    }
}
