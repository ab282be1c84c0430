// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit;

import java.util.Objects;
import java.util.regex.Pattern;

/** A namespace:key pair; the namespace allows [a-z0-9._-], the key also '/'. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit, which also rejects a key whose full "namespace:key" text reaches 256
     * characters, this stub checks only the characters.
     */
    private NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key", or a bare "key" in the minecraft namespace; null when it is not a valid key. */
    public static NamespacedKey fromString(String string) {
        // Bukkit throws IllegalArgumentException for null or empty input, but this stub returns
        // null.
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", 3);
        if (parts.length > 2) {
            return null;
        }
        String namespace = parts.length == 2 ? parts[0] : MINECRAFT;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (namespace.isEmpty()) {
            namespace = MINECRAFT;
        }
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
