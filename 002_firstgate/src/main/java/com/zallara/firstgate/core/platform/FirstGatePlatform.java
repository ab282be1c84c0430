/*
 * Boundary between core code and the host server: version info, the data folder, logging, task
 * scheduling, player lookup, admin broadcasts, feature checks and copying bundled resources. Core
 * code reaches the server only through these calls, so a new server platform means a new
 * implementation of this interface.
 */
package com.zallara.firstgate.core.platform;

import com.zallara.firstgate.core.model.FGLocation;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface FirstGatePlatform {
    String getPlatformName();

    String getPlatformVersion();

    String getMinecraftVersion();

    String getFirstGateVersion();

    /**
     * Defaults to the FirstGate version, so an implementation only has to supply
     * getFirstGateVersion.
     */
    default String getPluginVersion() {
        return getFirstGateVersion();
    }

    Path getDataFolder();

    FGLogger getLogger();

    void runSync(Runnable task);

    void runAsync(Runnable task);

    void runLater(Runnable task, long delay);

    void runRepeating(Runnable task, long initialDelay, long period);

    /**
     * Like runSync, but returns a future that callers can wait on or chain from.
     */
    CompletableFuture<Void> runSyncFuture(Runnable task);

    List<FGPlayer> getOnlinePlayers();

    /**
     * Lookups return an empty Optional rather than null when no player matches.
     */
    Optional<FGPlayer> getPlayer(UUID uuid);

    Optional<FGPlayer> getPlayerByName(String name);

    void broadcastToAdmins(String permission, String message);

    boolean supportsFeature(FGFeature feature);

    Set<FGFeature> getSupportedFeatures();

    void saveResourceIfMissing(String resourcePath, Path targetPath);

    boolean isMainThread();

    /**
     * Defaults to no spawn, so an implementation without a default spawn does not have to override
     * it.
     */
    default Optional<FGLocation> getDefaultSpawn(FGPlayer player) {
        return Optional.empty();
    }
}
