// Stand-in for Minecraft's registry: not the real Minecraft. Ids to entries; an unknown id gives null.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;

public class MappedRegistry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public void register(ResourceLocation id, T entry) {
        // A duplicate id overwrites here; Minecraft refuses it.
        entries.put(id, entry);
    }

    public T get(ResourceLocation id) {
        return entries.get(id);
    }
}
