/*
 * Manages token logins and browser sessions for the web panel. login checks the submitted token
 * against the configured one and counts failures per remote address; on success it stores a new
 * session with its own CSRF token. resolveSession finds the session from the cookie on each
 * request and attaches it to the request, and the access, CSRF and logout checks read it from
 * there. Both maps are concurrent and shared across request threads, and idle sessions are swept
 * on each login and lookup.
 */
package com.zallara.firstgate.bukkit.web;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebAuthManager {

    private final FirstGateBukkitPlugin plugin;
    /**
     * Keyed by session id, which is also the cookie value.
     */
    private final Map<String, WebSession> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by remote address string. An entry is removed only by a successful login or by
     * invalidateAll; cleanup leaves it alone.
     */
    private final Map<String, LoginAttempt> attempts = new ConcurrentHashMap<>();

    public WebAuthManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    public LoginResult login(String remoteAddress, String token) {
        cleanup();
        long now = System.currentTimeMillis();
        LoginAttempt attempt = attempts.computeIfAbsent(remoteAddress, ignored -> new LoginAttempt());
        // A locked address is refused before the token is compared, so even the right token fails
        // until lockedUntil passes.
        if (plugin.getWebConfigManager().isRateLimitEnabled() && attempt.lockedUntil > now) {
            return LoginResult.failure("Too many failed attempts. Try again later.");
        }
        if (!WebSecurityUtil.constantTimeEquals(plugin.getWebConfigManager().getToken(), token)) {
            // Failures are counted even with rate limiting off. With the default limit of 5, the
            // fifth wrong token sets lockedUntil to now plus 600000 ms. The count is not reset
            // when the lock ends, so the next wrong token locks the address again at once.
            attempt.failures++;
            if (plugin.getWebConfigManager().isRateLimitEnabled() && attempt.failures >= plugin.getWebConfigManager().getMaxLoginAttempts()) {
                attempt.lockedUntil = now + plugin.getWebConfigManager().getLockoutMillis();
            }
            return LoginResult.failure("Invalid token.");
        }
        attempts.remove(remoteAddress);
        // The session id uses 32 random bytes and the CSRF token 24, giving 43 and 32 URL-safe
        // characters.
        WebSession session = new WebSession(
            WebSecurityUtil.generateToken(32),
            WebSecurityUtil.generateToken(24),
            remoteAddress,
            now
        );
        sessions.put(session.getId(), session);
        return LoginResult.success(session);
    }

    public WebSession resolveSession(WebRequest request) {
        cleanup();
        String sessionId = request.cookie(plugin.getWebConfigManager().getCookieName());
        if (sessionId == null || sessionId.isBlank()) {
            return null;
        }
        WebSession session = sessions.get(sessionId);
        if (session == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - session.getLastSeenAt() > plugin.getWebConfigManager().getSessionTimeoutMillis()) {
            sessions.remove(sessionId);
            return null;
        }
        // The session is stored on the request so the later access, CSRF and logout checks in the
        // same request see it.
        session.touch(now);
        request.session(session);
        return session;
    }

    public boolean isAccessAllowed(WebRequest request) {
        if (!plugin.getWebConfigManager().isAuthenticationRequired()) {
            return true;
        }
        if (plugin.getWebConfigManager().isLocalhostWithoutAuthAllowed() && WebSecurityUtil.isLocalAddress(request.exchange().getRemoteAddress())) {
            return true;
        }
        return request.session() != null;
    }

    /**
     * POST requests must echo the session's CSRF token in the X-CSRF-Token header; a missing
     * header compares as unequal. The waivers before that mirror those in isAccessAllowed.
     */
    public boolean isCsrfValid(WebRequest request) {
        if (!plugin.getWebConfigManager().isCsrfProtectionEnabled()) {
            return true;
        }
        if (!plugin.getWebConfigManager().isAuthenticationRequired()) {
            return true;
        }
        if (plugin.getWebConfigManager().isLocalhostWithoutAuthAllowed() && WebSecurityUtil.isLocalAddress(request.exchange().getRemoteAddress())) {
            return true;
        }
        WebSession session = request.session();
        return session != null && WebSecurityUtil.constantTimeEquals(session.getCsrfToken(), request.header("X-CSRF-Token"));
    }

    public void logout(WebRequest request) {
        WebSession session = request.session();
        if (session != null) {
            sessions.remove(session.getId());
        }
    }

    public void invalidateAll() {
        sessions.clear();
        attempts.clear();
    }

    public String createSessionCookie(WebSession session) {
        // Max-Age matches the server-side idle timeout in seconds; for example 60 minutes gives
        // 3600.
        long maxAge = plugin.getWebConfigManager().getSessionTimeoutMillis() / 1000L;
        return plugin.getWebConfigManager().getCookieName()
            + "=" + session.getId()
            + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=" + maxAge;
    }

    public String createExpiredSessionCookie() {
        return plugin.getWebConfigManager().getCookieName() + "=deleted; Path=/; HttpOnly; SameSite=Strict; Max-Age=0";
    }

    private void cleanup() {
        long now = System.currentTimeMillis();
        long timeout = plugin.getWebConfigManager().getSessionTimeoutMillis();
        Iterator<Map.Entry<String, WebSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            WebSession session = iterator.next().getValue();
            if (now - session.getLastSeenAt() > timeout) {
                iterator.remove();
            }
        }
    }

    public record LoginResult(boolean success, String error, WebSession session) {

        public static LoginResult success(WebSession session) {
            return new LoginResult(true, null, session);
        }

        public static LoginResult failure(String error) {
            return new LoginResult(false, error, null);
        }
    }

    private static final class LoginAttempt {

        private int failures;
        private long lockedUntil;
    }
}
