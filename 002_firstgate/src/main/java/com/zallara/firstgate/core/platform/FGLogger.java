/*
 * Platform-neutral logging sink; one error overload also carries a throwable.
 */
package com.zallara.firstgate.core.platform;

public interface FGLogger {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    void debug(String message);
}
