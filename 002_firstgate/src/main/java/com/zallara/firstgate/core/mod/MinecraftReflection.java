/*
 * Wraps reflective calls onto server, player, command-source, world, event and damage objects so
 * the rest of the program can use them without compiling against one set of names. Lookups go
 * through invokeAny, which tries candidate method names in order and returns the first call that
 * completes, or null; callers treat null as "not available" and move on to the next name, a field,
 * or a default value. The stored server object is the one piece of shared state: scheduling,
 * thread checks, player lookup, event server fallback and command dispatch all read it. With no
 * server set, tasks run inline and isServerThread reports true. Item stacks and chat components
 * are built by loading classes by name at call time.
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
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Reflection facade for Minecraft objects. Servers, players, worlds, permission sources and event
 * objects expose different method and field names across Minecraft versions and mappings.
 */
public final class MinecraftReflection {
    /**
     * Server handle read by execute, isServerThread, playerList, eventServer and runCommand; it
     * stays null until setServer is called, and null makes execute and callSync run work on the
     * calling thread.
     */
    private Object server;

    public void setServer(Object server) {
        this.server = server;
    }

    public Object server() {
        return server;
    }

    /**
     * Runs the task inline when there is no server or the caller is already on its thread;
     * otherwise it hands the task to the first listed public Runnable method the server class
     * exposes.
     */
    public void execute(Runnable task) {
        if (server == null) {
            task.run();
            return;
        }
        if (isServerThread()) {
            task.run();
            return;
        }
        // The first name that resolves wins; invokeVoid reports success once the call returns
        // without throwing, whatever the server then does with the task.
        for (String method : List.of("execute", "submitAndJoin", "runOnMainThread", "schedule")) {
            if (invokeVoid(server, method, new Class<?>[]{Runnable.class}, task)) {
                return;
            }
        }
        // No scheduling method was found, so the task runs on the caller's thread; callers cannot
        // assume the task ran on the server thread.
        task.run();
    }

    /**
     * Returns the callable's result computed through execute, blocking the caller for at most ten
     * seconds; the wrapper routes every Throwable into the future, so nothing escapes the
     * scheduled task.
     */
    public <T> T callSync(Callable<T> callable) throws Exception {
        // On the server thread, waiting for a future that the same thread would have to complete
        // later could never finish, so the call runs directly.
        if (isServerThread()) return callable.call();
        CompletableFuture<T> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            // If execute ran the task inline, the future is already complete and get returns at
            // once; a timeout only stops the waiting, and the task may still run later.
            return future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the task's failure: Exceptions and Errors are rethrown as they are, and any
            // other Throwable is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex) throw ex;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException("Server did not respond in time.");
        }
    }

    /**
     * A missing thread-check method, or an answer that is not a Boolean, counts as being on the
     * server thread.
     */
    public boolean isServerThread() {
        if (server == null) return true;
        Object result = invokeAny(server, List.of("isSameThread", "isOnThread", "isMainThread", "isTickingThread"));
        return !(result instanceof Boolean bool) || bool;
    }

    /**
     * A null source is permitted, and a Boolean answer from hasPermission(level) or
     * hasPermissionLevel(level) is used as given. Without such an answer, the source is allowed
     * only when no player stands behind it. For example, a console-like source with no permission
     * method gets true, while such a player gets false.
     */
    public boolean hasPermission(Object source, int level) {
        if (source == null) return true;
        Object result = invokeAny(source, List.of("hasPermission", "hasPermissionLevel"), level);
        if (result instanceof Boolean bool) return bool;
        return playerFromSource(source) == null;
    }

    public Object playerFromSource(Object source) {
        if (source == null) return null;
        // A getter that throws, such as one that demands a player, is swallowed inside invokeAny,
        // so the next name is tried; results of these getters are returned without the isPlayer
        // check.
        for (String method : List.of("getPlayerOrException", "getPlayerOrThrow", "getPlayer")) {
            Object player = invokeAny(source, List.of(method));
            if (player != null) return player;
        }
        // The entity fallback alone is filtered through isPlayer, so a non-player entity behind
        // the source yields null.
        Object entity = invokeAny(source, List.of("getEntity"));
        return isPlayer(entity) ? entity : null;
    }

    /**
     * Extract the ServerPlayer from a ServerPlayNetworkHandler by trying several field names
     * and getter methods across Minecraft versions.
     */
    public Object playerFromConnectionHandler(Object handler) {
        if (handler == null) return null;
        // Try common field names
        for (String field : List.of("player", "serverPlayer", "entity", "playerEntity")) {
            Object value = field(handler, field);
            if (value != null && isPlayer(value)) return value;
        }
        // Try getter methods
        Object result = invokeAny(handler, List.of("getPlayer", "getPlayerEntity", "player"));
        // A getter result is returned as it is, without the isPlayer check the field pass applies.
        if (result != null) return result;
        // Try iterating all fields looking for something with a UUID
        for (Field f : handler.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                Object val = f.get(handler);
                if (val == null) continue;
                // Treat anything that yields a UUID as the player
                if (uuid(val) != null) return val;
            } catch (Exception ignored) {}
        }
        return null;
    }

    public Object playerFromEvent(Object event) {
        if (event == null) return null;
        // getEntity is tried before getPlayer, and whichever is found first must pass isPlayer or
        // the result is null.
        Object player = invokeAny(event, List.of("getEntity", "getPlayer"));
        return isPlayer(player) ? player : null;
    }

    /**
     * Resolves in three steps: a direct UUID getter, then the id of the game profile, then a field
     * named uuid holding a UUID or a parseable string. A value that is not a UUID falls through;
     * for example, a getter returning an int moves on to the profile step.
     */
    public UUID uuid(Object player) {
        if (player == null) return null;
        Object value = invokeAny(player, List.of("getUUID", "getUuid", "uuid", "getEntityId"));
        if (value instanceof UUID uuid) return uuid;
        Object profile = invokeAny(player, List.of("getGameProfile", "gameProfile"));
        if (profile != null) {
            value = invokeAny(profile, List.of("getId", "getUuid", "id"));
            if (value instanceof UUID uuid) return uuid;
        }
        value = field(player, "uuid");
        if (value instanceof UUID uuid) return uuid;
        // A malformed string makes UUID.fromString throw, and the method then returns null.
        if (value instanceof String text) {
            try {
                return UUID.fromString(text);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    public String name(Object playerOrSource) {
        // A null argument and any object whose name cannot be resolved both give "server", so
        // callers cannot tell the two apart.
        if (playerOrSource == null) return "server";
        Object profile = invokeAny(playerOrSource, List.of("getGameProfile", "gameProfile"));
        if (profile != null) {
            Object name = invokeAny(profile, List.of("getName", "name"));
            if (name instanceof String text && !text.isBlank()) return text;
        }
        // Each method's result is used directly when it is a non-blank String. Otherwise it is
        // treated as a text object and asked for its plain string.
        for (String method : List.of("getName", "getScoreboardName", "getDisplayName", "name")) {
            Object result = invokeAny(playerOrSource, List.of(method));
            if (result instanceof String text && !text.isBlank()) return text;
            // invokeAny returns null for a null target, so a missing method just moves on to the
            // next name.
            Object string = invokeAny(result, List.of("getString", "getLiteralString", "asString", "getContents"));
            if (string instanceof String text && !text.isBlank()) return text;
        }
        return "server";
    }

    public void send(Object target, String message) {
        // Tags are stripped before building the component, and nothing is sent when the target or
        // the component is null.
        Object component = component(stripMini(message));
        if (target == null || component == null) return;
        // getMethod needs an exact match on the component's runtime class, so this succeeds only
        // when the parameter is declared with exactly that class.
        if (invokeVoid(target, "sendSystemMessage",
                new Class<?>[]{component.getClass()},
                component)) {
            return;
        }
        // Next tries any public sendSystemMessage or sendMessage, with the component first. Extra
        // boolean parameters get false and others get null. A primitive non-boolean parameter then
        // makes invoke throw IllegalArgumentException, and that overload is skipped.
        for (Method method : target.getClass().getMethods()) {
            if ((method.getName().equals("sendSystemMessage") || method.getName().equals("sendMessage"))
                    && method.getParameterCount() >= 1) {
                try {
                    Object[] args = new Object[method.getParameterCount()];
                    args[0] = component;
                    for (int i = 1; i < args.length; i++) args[i] = method.getParameterTypes()[i] == boolean.class ? false : null;
                    method.invoke(target, args);
                    return;
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }
        }
        // Last it tries sendSuccess(Supplier, boolean) with the overlay flag false; the supplier
        // hands back the same component on every call.
        for (Method method : target.getClass().getMethods()) {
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
        // Returns a fresh mutable copy of the server's collection. If there is no player list or
        // the result is not a Collection, it returns an immutable empty list.
        Object players = invokeAny(list, List.of("getPlayers", "players", "getAll", "getAllPlayers"));
        if (players instanceof Collection<?> collection) return new ArrayList<>(collection);
        return List.of();
    }

    /**
     * Lookup order is by UUID if the text parses, then an exact getPlayerByName, then a
     * case-insensitive scan. For example, "steve" finds a player named "Steve" only in the scan.
     */
    public Object findPlayer(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) return null;
        Object list = playerList();
        if (list == null) return null;
        try {
            // Text that is not a UUID makes fromString throw IllegalArgumentException, which skips
            // the UUID lookup.
            UUID uuid = UUID.fromString(nameOrUuid);
            Object byUuid = invokeAny(list, List.of("getPlayer"), uuid);
            if (byUuid != null) return byUuid;
        } catch (IllegalArgumentException ignored) {
        }
        Object byName = invokeAny(list, List.of("getPlayerByName"), nameOrUuid);
        if (byName != null) return byName;
        for (Object player : onlinePlayers()) {
            if (name(player).equalsIgnoreCase(nameOrUuid)) return player;
        }
        return null;
    }

    /**
     * Always returns a snapshot: missing getters give 0.0 and the overworld dimension. A null
     * player yields all zeros and "minecraft:overworld".
     */
    public LocationSnapshot location(Object player) {
        Object world = invokeAny(player, List.of("level", "getLevel", "getCommandSenderWorld", "getWorld", "serverLevel"));
        String dimension = dimension(world);
        return new LocationSnapshot(
                dimension,
                doubleCall(player, "getX"),
                doubleCall(player, "getY"),
                doubleCall(player, "getZ"),
                floatCall(player, List.of("getYRot", "getYaw", "yRot")),
                floatCall(player, List.of("getXRot", "getPitch", "xRot"))
        );
    }

    /**
     * Returns true as soon as one teleport call completes. The snapshot's dimension is never used,
     * so the player moves within their current world.
     */
    public boolean teleport(Object player, LocationSnapshot location) {
        if (player == null || location == null) return false;
        for (Method method : player.getClass().getMethods()) {
            // The first pass needs exactly three double parameters. Rotation is then applied
            // through invokeAny, and a failure to set it is ignored and does not change the
            // result.
            if ((method.getName().equals("teleportTo") || method.getName().equals("teleport")) && method.getParameterCount() == 3) {
                Class<?>[] params = method.getParameterTypes();
                if (params[0] == double.class && params[1] == double.class && params[2] == double.class) {
                    try {
                        method.invoke(player, location.x(), location.y(), location.z());
                        invokeAny(player, List.of("setYRot", "setYaw", "setYBodyRot"), location.yaw());
                        invokeAny(player, List.of("setXRot", "setPitch"), location.pitch());
                        return true;
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        for (Method method : player.getClass().getMethods()) {
            // The second pass passes x, y, z, yaw and pitch to a five-parameter teleportTo or
            // moveTo, checking only that the first parameter is a double.
            if ((method.getName().equals("teleportTo") || method.getName().equals("moveTo")) && method.getParameterCount() == 5) {
                Class<?>[] params = method.getParameterTypes();
                if (params[0] == double.class) {
                    try {
                        method.invoke(player, location.x(), location.y(), location.z(), location.yaw(), location.pitch());
                        return true;
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when the stack cannot be built or the player is null. Once an inventory
     * add or direct give is attempted, the result is true even if nothing was added.
     */
    public boolean giveItem(Object player, String material, int amount) {
        Object itemStack = itemStack(material, amount);
        if (itemStack == null || player == null) return false;
        Object inventory = invokeAny(player, List.of("getInventory", "inventory", "getPlayerInventory"));
        if (inventory != null) {
            Object added = invokeAny(inventory, List.of("add", "insertStack", "pickup", "addItem"), itemStack);
            // A void add method returns null, which counts as success; only an explicit Boolean
            // false triggers the drop.
            boolean success = !(added instanceof Boolean bool) || bool;
            if (!success) {
                // The drop call passes the stack plus false, so only two-argument drop methods can
                // match.
                invokeAny(player, List.of("drop", "dropItem", "spawnAtLocation"), itemStack, false);
            }
            return true;
        }
        invokeAny(player, List.of("addItem", "give"), itemStack);
        return true;
    }

    public boolean isPlayer(Object object) {
        if (object == null) return false;
        // Every entity has a UUID; only a player also carries a game profile.
        return uuid(object) != null && invokeAny(object, List.of("getGameProfile", "gameProfile")) != null;
    }

    public Object damageSourceEntity(Object damageSource) {
        // Returns the first of these getters that answers, or null when none exists or
        // damageSource is null.
        return invokeAny(damageSource, List.of("getEntity", "getAttacker", "getSource"));
    }

    public String damageKey(Object damageSource) {
        Object msg = invokeAny(damageSource, List.of("getMsgId", "getName"));
        // Lowercasing with Locale.ROOT keeps the key independent of the default locale, where some
        // languages map "I" to a dotless lowercase letter.
        if (msg != null) return String.valueOf(msg).toLowerCase(Locale.ROOT);
        Object type = invokeAny(damageSource, List.of("type"));
        // Falls back to type().msgId(); when neither path answers, the key is the empty string.
        msg = invokeAny(type, List.of("msgId"));
        return msg == null ? "" : String.valueOf(msg).toLowerCase(Locale.ROOT);
    }

    public Object eventServer(Object event) {
        Object value = invokeAny(event, List.of("getServer"));
        // Prefers the server carried by the event and uses the stored server only when the event
        // exposes none.
        return value == null ? server : value;
    }

    public Object eventDispatcher(Object event) {
        return invokeAny(event, List.of("getDispatcher"));
    }

    public void cancelEvent(Object event) {
        // Passes true to the first cancel setter found; events without one are left unchanged.
        invokeAny(event, List.of("setCanceled", "setCancelled"), true);
    }

    public Object eventDamageSource(Object event) {
        return invokeAny(event, List.of("getSource", "getDamageSource"));
    }

    /**
     * Builds an item stack in four steps: identifier, item registry, item, stack. Each failure
     * logs to standard error and returns null. Material is expected as "namespace:path".
     */
    private Object itemStack(String material, int amount) {
        // Step 1: Resolve Identifier
        Class<?> idClass = null;
        try {
            idClass = firstClass("net.minecraft.resources.ResourceLocation", "net.minecraft.util.Identifier");
        } catch (ClassNotFoundException e) {
            System.err.println("[FirstGate] itemStack: no ResourceLocation class: " + e.getMessage());
            return null;
        }
        // Single-string factories come first, so for example "minecraft:diamond" is parsed whole.
        Object id = staticInvoke(idClass, List.of("parse", "tryParse", "of", "create", "fromNamespaceAndPath"), material);
        if (id == null && material.contains(":")) {
            // The limit of 2 splits only at the first colon: "a:b:c" becomes "a" and "b:c".
            String[] parts = material.split(":", 2);
            id = staticInvoke(idClass, List.of("of", "create", "tryBuild", "fromNamespaceAndPath", "parse"), parts[0], parts[1]);
            // also try constructor with two args
            if (id == null) {
                try { id = idClass.getDeclaredConstructor(String.class, String.class).newInstance(parts[0], parts[1]); } catch (ReflectiveOperationException ignored) {}
            }
        }
        if (id == null) {
            // last resort: try constructor with single string
            try { id = idClass.getDeclaredConstructor(String.class).newInstance(material); } catch (ReflectiveOperationException ignored) {}
        }
        if (id == null) {
            System.err.println("[FirstGate] itemStack: could not create Identifier for '" + material + "'");
            return null;
        }

        // Step 2: Get item registry
        Class<?> registriesClass = null;
        try {
            registriesClass = firstClass("net.minecraft.core.registries.BuiltInRegistries",
                    "net.minecraft.registry.Registries", "net.minecraft.core.Registry");
        } catch (ClassNotFoundException e) {
            System.err.println("[FirstGate] itemStack: no Registries class: " + e.getMessage());
            return null;
        }
        Object itemRegistry = null;
        // Reads static fields, so get(null) needs no instance; the first non-null value is the
        // registry.
        for (String fieldName : List.of("ITEM", "ITEMS", "item")) {
            try {
                Object value = registriesClass.getField(fieldName).get(null);
                if (value != null) {
                    itemRegistry = value;
                    break;
                }
            } catch (Exception ignored) {}
        }
        if (itemRegistry == null) {
            System.err.println("[FirstGate] itemStack: ITEM registry field not found in " + registriesClass.getName());
            return null;
        }

        // Step 3: Get the item by identifier
        Object item = null;
        // Each lookup name is tried alone with the identifier, and the first non-null answer is
        // kept; an empty Optional becomes null on the next line.
        for (String mName : List.of("get", "getOptionalValue", "getOrEmpty", "getValue", "byKey")) {
            item = invokeAny(itemRegistry, List.of(mName), id);
            if (item != null) break;
        }
        if (item instanceof Optional<?> opt) item = opt.orElse(null);
        if (item != null) {
            // The lookup may return a holder/reference; try to unwrap
            Object unwrapped = invokeAny(item, List.of("value", "get", "unwrap"));
            if (unwrapped != null && unwrapped != item && !(unwrapped instanceof Optional)) item = unwrapped;
        }
        if (item == null) {
            System.err.println("[FirstGate] itemStack: item not found for '" + material + "' (id=" + id + ")");
            return null;
        }

        // Step 4: Create ItemStack
        try {
            Class<?> stackClass = firstClass("net.minecraft.world.item.ItemStack", "net.minecraft.item.ItemStack");
            for (Constructor<?> ctor : stackClass.getDeclaredConstructors()) {
                // A constructor taking the item and an int count is preferred, and the count is
                // clamped to at least 1, so an amount of 0 or -5 gives a stack of 1.
                if (ctor.getParameterCount() == 2 && ctor.getParameterTypes()[1] == int.class) {
                    try { return ctor.newInstance(item, Math.max(1, amount)); } catch (Exception ignored) {}
                }
            }
            // Maybe single arg
            for (Constructor<?> ctor : stackClass.getDeclaredConstructors()) {
                if (ctor.getParameterCount() == 1) {
                    try { return ctor.newInstance(item); } catch (Exception ignored) {}
                }
            }
        } catch (ClassNotFoundException e) {
            System.err.println("[FirstGate] itemStack: no ItemStack class: " + e.getMessage());
        }
        return null;
    }

    /**
     * Send a message to the action bar (the line above the hotbar) if possible.
     * Falls back to other action bar method names.
     */
    public void sendActionBar(Object player, String message) {
        // Tags are stripped first, and nothing is sent when the player or the component is null.
        Object component = component(stripMini(message));
        if (player == null || component == null) return;
        // Try sendMessage(Component, boolean) with the overlay flag set
        for (Method m : player.getClass().getMethods()) {
            // Passing true as the boolean argument is what requests the overlay line instead of
            // chat.
            if ("sendMessage".equals(m.getName()) && m.getParameterCount() == 2
                    && m.getParameterTypes()[1] == boolean.class) {
                try { m.invoke(player, component, true); return; } catch (Exception ignored) {}
            }
        }
        // Then sendSystemMessage(Component, boolean) with overlay=true
        for (Method m : player.getClass().getMethods()) {
            if ("sendSystemMessage".equals(m.getName()) && m.getParameterCount() == 2
                    && m.getParameterTypes()[1] == boolean.class) {
                try { m.invoke(player, component, true); return; } catch (Exception ignored) {}
            }
        }
        // Fallback: other method names
        invokeAny(player, List.of("sendActionBarMessage", "sendActionBar", "displayClientMessage"), component);
    }

    /** Send a clickable green bold message. Uses tellraw if possible, falls back to styled text. */
    public void sendClickable(Object player, String displayText, String command) {
        // name() turns a null or unresolvable player into the literal target "server".
        String pName = name(player);
        // Escape quotes in command for JSON
        String escaped = command.replace("\\", "\\\\").replace("\"", "\\\"");
        String json = "[{\"text\":\"" + escapeJson(displayText)
                + "\",\"color\":\"green\",\"bold\":true,"
                + "\"clickEvent\":{\"action\":\"run_command\",\"value\":\"" + escaped + "\"},"
                + "\"hoverEvent\":{\"action\":\"show_text\",\"contents\":[{\"text\":\"Click to run: " + escaped + "\"}]}}]";
        // Falls back to a plain text line only when runCommand reports that no dispatch method
        // answered.
        if (!runCommand("tellraw " + pName + " " + json)) {
            // Fallback: send as plain text line
            send(player, "§a§l[Click or type: " + command + "]");
        }
    }

    /** Execute a vanilla server command with the server's command source. Tries several MC versions. */
    public boolean runCommand(String command) {
        // Without a server there is no command manager or source, so it reports false at once.
        if (server == null) return false;
        Object cmdManager = invokeAny(server, List.of("getCommandManager", "getCommands", "commands", "dispatcher"));
        Object source = invokeAny(server, List.of("createCommandSourceStack", "getCommandSource", "createCommandSource", "source"));
        if (cmdManager != null && source != null) {
            for (String execName : List.of("execute", "executeWithPrefix", "performPrefixedCommand",
                    "performCommand", "dispatch")) {
                // A void dispatch method that takes these arguments returns null but did run.
                boolean voidFits = voidMethodFits(cmdManager, execName, source, command);
                Object result = invokeAny(cmdManager, List.of(execName), source, command);
                if (result != null || voidFits) return true;
            }
        }
        // Last resort: server side method
        for (String execName : List.of("executeCommand", "processCommand", "handleChat")) {
            boolean voidFits = voidMethodFits(server, execName, source, command);
            Object result = invokeAny(server, List.of(execName), source, command);
            if (result != null || voidFits) return true;
        }
        return false;
    }

    /**
     * Matches a public void method by name and arity whose parameters accept each argument's
     * runtime type. A null argument fits any parameter, and a primitive parameter never fits
     * because isInstance is false for primitive classes.
     */
    private boolean voidMethodFits(Object target, String name, Object... args) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != void.class || method.getParameterCount() != args.length) continue;
            boolean fits = true;
            for (int index = 0; index < args.length; index++) {
                fits &= args[index] == null || method.getParameterTypes()[index].isInstance(args[index]);
            }
            if (fits) return true;
        }
        return false;
    }

    private String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes come first, so the escapes added after them are not doubled; carriage returns
        // are dropped and newlines kept as the JSON escape.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    private Object playerList() {
        // Returns null when the server is null, because invokeAny returns null for a null target.
        return invokeAny(server, List.of("getPlayerList", "getPlayerManager", "playerList", "players"));
    }

    /**
     * Reads the world's key and then its location. Failing that, it uses a direct dimension key as
     * text; when the world is null or nothing answers, it defaults to "minecraft:overworld".
     */
    private String dimension(Object world) {
        if (world == null) return "minecraft:overworld";
        Object key = invokeAny(world, List.of("dimension", "getRegistryKey", "dimensionTypeId"));
        Object location = invokeAny(key, List.of("location", "getValue", "registry", "getPath"));
        if (location != null) return String.valueOf(location);
        Object directKey = invokeAny(world, List.of("getDimensionKey", "dimensionKey"));
        if (directKey != null) return String.valueOf(directKey);
        return "minecraft:overworld";
    }

    private Object component(String message) {
        try {
            // Returns null when neither component class can be loaded, or when no static factory
            // accepts the single string.
            Class<?> component = firstClass("net.minecraft.network.chat.Component", "net.minecraft.text.Text");
            Object result = staticInvoke(component, List.of("literal", "translatable", "of", "text"), message);
            if (result == null) result = staticInvoke(component, List.of("literal"), message);
            return result;
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Returns the first class that loads, in the order given. If none loads it rethrows the last
     * failure, and with no names at all it throws a fresh ClassNotFoundException.
     */
    private Class<?> firstClass(String... names) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                last = e;
            }
        }
        throw last == null ? new ClassNotFoundException() : last;
    }

    /**
     * Matches public methods by name and argument count only. An argument type mismatch throws
     * IllegalArgumentException and moves on to the next candidate.
     */
    private Object staticInvoke(Class<?> type, List<String> names, Object... args) {
        for (String name : names) {
            for (Method method : type.getMethods()) {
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

    /**
     * For each name in order, declared methods are searched up the class chain and made
     * accessible, then the public methods. The first call that completes wins even if it returns
     * null, so a void or null-returning method ends the search but looks like "not found" to
     * callers. Matching is by arity only: type mismatches and exceptions thrown by the method
     * itself are swallowed and the next candidate is tried.
     */
    public Object invokeAny(Object target, List<String> names, Object... args) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        try {
                            method.setAccessible(true);
                            return method.invoke(target, args);
                        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                        }
                    }
                }
            }
            // getMethods also lists public interface methods, which the superclass walk above does
            // not visit.
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        return method.invoke(target, args);
                    } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses exact parameter types and public methods only, and reports true once the call returns
     * without throwing, whatever it returns.
     */
    private boolean invokeVoid(Object target, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = target.getClass().getMethod(name, parameterTypes);
            method.invoke(target, args);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * A public field, inherited ones included, is read first; then a field declared on the runtime
     * class itself is made accessible. The result is null when neither exists or access fails.
     */
    private Object field(Object target, String name) {
        try {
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
        // Missing getters and non-numeric results become 0.0, so callers cannot tell an absent
        // coordinate from a real zero.
        return value instanceof Number number ? number.doubleValue() : 0.0D;
    }

    private float floatCall(Object target, List<String> names) {
        Object value = invokeAny(target, names);
        return value instanceof Number number ? number.floatValue() : 0.0F;
    }

    private String stripMini(String raw) {
        if (raw == null) return "";
        // Removes every run between angle brackets, not just known tags: "<green>Ready" becomes
        // "Ready" and "x <y> z" becomes "x  z". A null string becomes "".
        return raw.replaceAll("<[^>]+>", "");
    }

    /**
     * Immutable position and facing; teleport reads x, y, z, yaw and pitch but never the
     * dimension.
     */
    public record LocationSnapshot(String dimension, double x, double y, double z, float yaw, float pitch) {
    }
}
