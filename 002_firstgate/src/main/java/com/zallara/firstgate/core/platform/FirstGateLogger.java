/*
 * Alias of FGLogger that adds no members; it is deprecated but not marked for removal.
 */
package com.zallara.firstgate.core.platform;

@Deprecated(forRemoval = false)
public interface FirstGateLogger extends FGLogger {
}
