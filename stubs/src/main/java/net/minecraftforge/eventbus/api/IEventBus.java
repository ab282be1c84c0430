// Stand-in for Forge's IEventBus: not the real Forge. The type of MinecraftForge.EVENT_BUS.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    void register(Object target);
}
