// Stand-in for Fabric Loader's DedicatedServerModInitializer: not the real Fabric. The "server" entrypoint type.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
