// Stand-in for NeoForge's IEventBus: not the real NeoForge. The type of NeoForge.EVENT_BUS.
package net.neoforged.bus.api;

public interface IEventBus {
    void register(Object target);
}
