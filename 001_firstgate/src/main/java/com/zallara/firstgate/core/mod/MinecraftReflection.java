/*
 * Drives a Minecraft server and its players through reflection alone, trying several method and
 * class names for each operation so the same calls work whichever listed name the runtime
 * provides. Nearly every lookup goes through invokeAny, which returns null instead of throwing, so
 * a null can pass down a chain of calls and each caller ends on a default. The server object comes
 * from setServer. Without it, execute runs work inline, isServerThread reports true and the
 * player-list lookups find nothing. LocationSnapshot carries a position out of location and back
 * into teleport.
 */
package com.zallara.firstgate.core.mod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class MinecraftReflection {
    /**
     * Null means no server is known; execute, isServerThread and playerList each handle that case.
     */
    private Object server;

    public void setServer(Object server) {
        this.server = server;
    }

    public Object server() {
        return server;
    }

    public void execute(Runnable runnable) {
        if (server == null) {
            runnable.run();
            return;
        }
        if (isServerThread()) {
            runnable.run();
            return;
        }
        // invokeVoid returns false when there is no public execute(Runnable) or the call throws;
        // the work then runs on the calling thread.
        if (!invokeVoid(server, "execute", new Class<?>[]{Runnable.class}, runnable)) {
            runnable.run();
        }
    }

    public boolean isServerThread() {
        if (server == null) {
            return true;
        }
        Object value = invokeAny(server, List.of("isSameThread", "isOnThread"));
        // When neither method yields a Boolean, the current thread is assumed to be the server
        // thread.
        return !(value instanceof Boolean bool) || bool;
    }

    public boolean hasPermission(Object source, int level) {
        if (source == null) {
            return true;
        }
        // Without a Boolean answer, permission goes only to sources that resolve to no player,
        // such as a console-like source.
        Object value = invokeAny(source, List.of("hasPermission", "hasPermissionLevel"), level);
        if (value instanceof Boolean bool) {
            return bool;
        }
        return playerFromSource(source) == null;
    }

    public Object playerFromSource(Object source) {
        if (source == null) {
            return null;
        }
        // The first non-null result wins; getPlayerOrException throwing for a non-player source is
        // swallowed by invokeAny, so the loop moves on.
        for (String name : List.of("getPlayerOrException", "getPlayerOrThrow", "getPlayer")) {
            Object value = invokeAny(source, List.of(name));
            if (value != null) {
                return value;
            }
        }
        Object entity = invokeAny(source, List.of("getEntity"));
        // As a last resort the source's entity is used, but only if it passes isPlayer.
        return isPlayer(entity) ? entity : null;
    }

    public Object playerFromConnectionHandler(Object handler) {
        if (handler == null) {
            return null;
        }
        // The field is read first, public then declared, and the getPlayer method is tried only if
        // the field yields nothing.
        Object direct = field(handler, "player");
        if (direct != null) {
            return direct;
        }
        return invokeAny(handler, List.of("getPlayer"));
    }

    public Object playerFromEvent(Object event) {
        if (event == null) {
            return null;
        }
        Object player = invokeAny(event, List.of("getEntity", "getPlayer"));
        // An event entity may be any entity, so the result is kept only if isPlayer accepts it.
        return isPlayer(player) ? player : null;
    }

    public UUID uuid(Object player) {
        if (player == null) {
            return null;
        }
        Object value = invokeAny(player, List.of("getUUID", "getUuid"));
        if (value instanceof UUID uuid) {
            return uuid;
        }
        Object profile = invokeAny(player, List.of("getGameProfile"));
        // invokeAny returns null for a null profile, so this chain is reached safely and ends in
        // null when no id exists.
        value = invokeAny(profile, List.of("getId"));
        return value instanceof UUID uuid ? uuid : null;
    }

    public String name(Object playerOrSource) {
        if (playerOrSource == null) {
            return "server";
        }
        // Prefers the profile name, then the text of the getName component, and otherwise falls
        // back to "server".
        Object profile = invokeAny(playerOrSource, List.of("getGameProfile"));
        Object name = invokeAny(profile, List.of("getName"));
        if (name != null) {
            return String.valueOf(name);
        }
        Object component = invokeAny(playerOrSource, List.of("getName"));
        Object string = invokeAny(component, List.of("getString", "getLiteralString"));
        return string == null ? "server" : String.valueOf(string);
    }

    public void send(Object target, String message) {
        // stripMini drops anything in angle brackets first, e.g. "<red>Hi</red>" becomes "Hi", and
        // a null message becomes "".
        Object component = component(stripMini(message));
        if (target == null || component == null) {
            return;
        }
        // getMethod needs exact parameter types, so this fails when the method declares an
        // interface type rather than the component's runtime class; the loops below then match by
        // name instead.
        if (invokeVoid(target, "sendSystemMessage", new Class<?>[]{component.getClass()}, component)) {
            return;
        }
        for (Method method : target.getClass().getMethods()) {
            if ((method.getName().equals("sendSystemMessage") || method.getName().equals("sendMessage"))
                && method.getParameterCount() >= 1) {
                try {
                    Object[] args = new Object[method.getParameterCount()];
                    args[0] = component;
                    for (int i = 1; i < args.length; i++) {
                        // Extra parameters get false for boolean and null otherwise; null for any
                        // other primitive makes invoke throw IllegalArgumentException, and the
                        // next candidate is tried.
                        args[i] = method.getParameterTypes()[i] == boolean.class ? false : null;
                    }
                    method.invoke(target, args);
                    return;
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }
        }
        for (Method method : target.getClass().getMethods()) {
            // Matches a two-argument sendSuccess taking a supplier of the message and a boolean
            // flag, here false.
            if (method.getName().equals("sendSuccess") && method.getParameterCount() == 2) {
                try {
                    Supplier<Object> supplier = () -> component;
                    method.invoke(target, supplier, false);
                    return;
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }
        }
    }

    public List<Object> onlinePlayers() {
        Object list = playerList();
        Object players = invokeAny(list, List.of("getPlayers"));
        if (players instanceof Collection<?> collection) {
            // Returns a new list holding the same players; it is empty when there is no server or
            // the result is not a Collection.
            return new ArrayList<>(collection);
        }
        return List.of();
    }

    public Object findPlayer(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return null;
        }
        Object list = playerList();
        if (list == null) {
            return null;
        }
        try {
            // Text that is not a UUID throws here and skips straight to the name lookup.
            UUID uuid = UUID.fromString(nameOrUuid);
            Object byUuid = invokeAny(list, List.of("getPlayer"), uuid);
            if (byUuid != null) {
                return byUuid;
            }
        } catch (IllegalArgumentException ignored) {
        }
        Object byName = invokeAny(list, List.of("getPlayerByName"), nameOrUuid);
        if (byName != null) {
            return byName;
        }
        // Last pass compares names ignoring case, e.g. "steve" matches a player named "Steve".
        for (Object player : onlinePlayers()) {
            if (name(player).equalsIgnoreCase(nameOrUuid)) {
                return player;
            }
        }
        return null;
    }

    public LocationSnapshot location(Object player) {
        // Without a world the dimension defaults to "minecraft:overworld"; coordinates and angles
        // that can't be read become 0.
        Object world = invokeAny(player, List.of("level", "getCommandSenderWorld", "getWorld"));
        String dimension = dimension(world);
        return new LocationSnapshot(dimension,
            doubleCall(player, "getX"),
            doubleCall(player, "getY"),
            doubleCall(player, "getZ"),
            floatCall(player, List.of("getYRot", "getYaw")),
            floatCall(player, List.of("getXRot", "getPitch")));
    }

    public boolean teleport(Object player, LocationSnapshot snapshot) {
        if (player == null || snapshot == null) {
            return false;
        }
        try {
            // Only the three-double teleportTo is used, so the snapshot's dimension is not
            // applied; the rotation setters run afterwards and their failure does not change the
            // true result.
            Method method = player.getClass().getMethod("teleportTo", double.class, double.class, double.class);
            method.invoke(player, snapshot.x(), snapshot.y(), snapshot.z());
            invokeAny(player, List.of("setYRot", "setYaw"), snapshot.yaw());
            invokeAny(player, List.of("setXRot", "setPitch"), snapshot.pitch());
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public boolean giveItem(Object player, String itemId, int amount) {
        Object stack = itemStack(itemId, amount);
        if (stack == null || player == null) {
            return false;
        }
        Object inventory = invokeAny(player, List.of("getInventory"));
        Object added = invokeAny(inventory, List.of("add", "insertStack"), stack);
        // A result that is not a Boolean counts as success; on a false result the stack is dropped
        // instead, and true is still returned.
        boolean success = !(added instanceof Boolean bool) || bool;
        if (!success) {
            invokeAny(player, List.of("drop"), stack, false);
        }
        return true;
    }

    public boolean isPlayer(Object object) {
        if (object == null) {
            return false;
        }
        // Every entity has a UUID; only a player also carries a game profile.
        return uuid(object) != null && invokeAny(object, List.of("getGameProfile")) != null;
    }

    public Object damageSourceEntity(Object damageSource) {
        return invokeAny(damageSource, List.of("getEntity", "getAttacker", "getSource"));
    }

    public String damageKey(Object damageSource) {
        // The message id is lower-cased; when absent, type().msgId() is tried, and "" means
        // neither exists.
        Object msg = invokeAny(damageSource, List.of("getMsgId", "getName"));
        if (msg != null) {
            return String.valueOf(msg).toLowerCase(Locale.ROOT);
        }
        Object type = invokeAny(damageSource, List.of("type"));
        msg = invokeAny(type, List.of("msgId"));
        return msg == null ? "" : String.valueOf(msg).toLowerCase(Locale.ROOT);
    }

    public Object eventServer(Object event) {
        Object value = invokeAny(event, List.of("getServer"));
        // Falls back to the server set through setServer when the event carries none.
        return value == null ? server : value;
    }

    public Object eventDispatcher(Object event) {
        return invokeAny(event, List.of("getDispatcher"));
    }

    public void cancelEvent(Object event) {
        invokeAny(event, List.of("setCanceled", "setCancelled"), true);
    }

    public Object eventDamageSource(Object event) {
        return invokeAny(event, List.of("getSource", "getDamageSource"));
    }

    private Object itemStack(String itemId, int amount) {
        try {
            Class<?> idClass = firstClass("net.minecraft.resources.ResourceLocation", "net.minecraft.util.Identifier");
            // Tries the static parse, tryParse and of methods with one String; if none returns a
            // value, the public String constructor is used.
            Object id = staticInvoke(idClass, List.of("parse", "tryParse", "of"), itemId);
            if (id == null) {
                Constructor<?> constructor = idClass.getConstructor(String.class);
                id = constructor.newInstance(itemId);
            }
            Class<?> registries = firstClass("net.minecraft.core.registries.BuiltInRegistries", "net.minecraft.registry.Registries");
            Object itemRegistry = registries.getField("ITEM").get(null);
            Object item = invokeAny(itemRegistry, List.of("get"), id);
            // The registry's get may return an Optional or the item itself, so both shapes are
            // accepted.
            if (item instanceof Optional<?> optional) {
                item = optional.orElse(null);
            }
            if (item == null) {
                return null;
            }
            Class<?> stackClass = firstClass("net.minecraft.world.item.ItemStack", "net.minecraft.item.ItemStack");
            for (Constructor<?> constructor : stackClass.getConstructors()) {
                // Takes the first public two-argument constructor whose second parameter is int as
                // (item, count); the count is raised to at least 1, e.g. 0 becomes 1.
                if (constructor.getParameterCount() == 2 && constructor.getParameterTypes()[1] == int.class) {
                    return constructor.newInstance(item, Math.max(1, amount));
                }
            }
            return null;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private Object playerList() {
        return invokeAny(server, List.of("getPlayerList", "getPlayerManager"));
    }

    private String dimension(Object world) {
        Object key = invokeAny(world, List.of("dimension", "getRegistryKey"));
        Object location = invokeAny(key, List.of("location", "getValue"));
        return location == null ? "minecraft:overworld" : String.valueOf(location);
    }

    private Object component(String text) {
        try {
            Class<?> component = firstClass("net.minecraft.network.chat.Component", "net.minecraft.text.Text");
            return staticInvoke(component, List.of("literal"), text);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Returns the first class that loads and rethrows the last failure; called with no names it
     * throws a fresh ClassNotFoundException.
     */
    private Class<?> firstClass(String... names) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException exception) {
                last = exception;
            }
        }
        throw last == null ? new ClassNotFoundException() : last;
    }

    private Object staticInvoke(Class<?> owner, List<String> names, Object... args) {
        for (String name : names) {
            for (Method method : owner.getMethods()) {
                // Only the name and argument count are matched; a type mismatch throws
                // IllegalArgumentException and the next candidate is tried.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        return method.invoke(null, args);
                    } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return null;
    }

    // Tries each name in turn: declared methods up the class hierarchy first, then public methods.
    public Object invokeAny(Object target, List<String> names, Object... args) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            Class<?> current = target.getClass();
            while (current != null) {
                // Declared methods include non-public ones, hence setAccessible; each class up to
                // Object is searched.
                for (Method method : current.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        // Any call that does not throw ends the search, even if it returns null,
                        // so later names are not tried.
                        return method.invoke(target, args);
                    } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    }
                }
                current = current.getSuperclass();
            }
            // Public methods also cover inherited interface methods, which the declared-method
            // walk over superclasses does not reach.
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                try {
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    private boolean invokeVoid(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            method.invoke(target, args);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private Object field(Object target, String name) {
        try {
            // Public fields are tried first; the declared-field fallback looks only at the runtime
            // class itself, not its superclasses.
            Field field = target.getClass().getField(name);
            return field.get(target);
        } catch (ReflectiveOperationException ignored) {
            try {
                Field field = target.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignoredAgain) {
                return null;
            }
        }
    }

    private double doubleCall(Object target, String name) {
        Object value = invokeAny(target, List.of(name));
        // A missing or non-numeric result becomes 0.0.
        return value instanceof Number number ? number.doubleValue() : 0.0D;
    }

    private float floatCall(Object target, List<String> names) {
        Object value = invokeAny(target, names);
        return value instanceof Number number ? number.floatValue() : 0.0F;
    }

    private String stripMini(String text) {
        if (text == null) {
            return "";
        }
        // Removes every run of characters between angle brackets, whether or not it is a real tag.
        return text.replaceAll("<[^>]+>", "");
    }

    public record LocationSnapshot(String dimension, double x, double y, double z, float yaw, float pitch) {
    }
}
