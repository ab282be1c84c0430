/*
 * Declares storage for player profiles keyed by UUID and for admin action records, along with row
 * counts and a schema version. Because it is AutoCloseable, a store can be used in
 * try-with-resources.
 */
package com.zallara.firstgate.core.data;

import com.zallara.firstgate.core.model.AdminAction;
import com.zallara.firstgate.core.model.PlayerProfile;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public interface ProfileStore extends AutoCloseable {
    void initialize() throws Exception;

    Map<UUID, PlayerProfile> loadProfiles() throws Exception;

    void saveProfiles(Collection<PlayerProfile> profiles) throws Exception;

    void logAdminAction(AdminAction action) throws Exception;

    int countProfiles() throws Exception;

    int countAdminActions() throws Exception;

    int schemaVersion();

    /**
     * The default does nothing, so stores with no resources to release need not override it.
     */
    @Override
    default void close() throws Exception {
    }
}
