/*
 * Provides the random tokens, string comparison, HTML escaping, URL decoding and loopback test
 * used by the panel's auth and page code.
 */
package com.zallara.firstgate.bukkit.web;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public final class WebSecurityUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private WebSecurityUtil() {
    }

    public static String generateToken(int bytes) {
        // Requests below 16 bytes are raised to 16. Unpadded URL-safe Base64 is 4/3 of the byte
        // count rounded up, so 32 bytes give 43 characters.
        byte[] data = new byte[Math.max(16, bytes)];
        RANDOM.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        byte[] leftBytes = left.getBytes(StandardCharsets.UTF_8);
        byte[] rightBytes = right.getBytes(StandardCharsets.UTF_8);
        int max = Math.max(leftBytes.length, rightBytes.length);
        // Starting from the length difference makes unequal lengths fail even when one string is a
        // prefix of the other: "ab" and "abc" give 2 XOR 3 = 1. The loop covers the longer length,
        // padding with 0, and does not stop at the first mismatch.
        int diff = leftBytes.length ^ rightBytes.length;
        for (int index = 0; index < max; index++) {
            byte leftByte = index < leftBytes.length ? leftBytes[index] : 0;
            byte rightByte = index < rightBytes.length ? rightBytes[index] : 0;
            diff |= leftByte ^ rightByte;
        }
        return diff == 0;
    }

    public static String escapeHtml(String input) {
        if (input == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by later steps are not escaped
        // again.
        return input.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    public static String urlDecode(String input) {
        return URLDecoder.decode(input == null ? "" : input, StandardCharsets.UTF_8);
    }

    public static boolean isLocalAddress(InetSocketAddress address) {
        if (address == null) {
            return false;
        }
        InetAddress inetAddress = address.getAddress();
        return inetAddress != null && inetAddress.isLoopbackAddress();
    }
}
