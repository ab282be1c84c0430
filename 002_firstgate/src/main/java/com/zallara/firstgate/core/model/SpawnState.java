/*
 * Result of a spawn lookup: whether a spawn is set and valid, its location, and a status text.
 */
package com.zallara.firstgate.core.model;

public record SpawnState(boolean set, boolean valid, FGLocation location, String status) {
}
