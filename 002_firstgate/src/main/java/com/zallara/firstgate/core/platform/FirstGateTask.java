/*
 * Handle to a scheduled task that can be cancelled.
 */
package com.zallara.firstgate.core.platform;

public interface FirstGateTask {
    void cancel();
}
