// Stand-in for a Minecraft dedicated server with the Fabric, Forge or NeoForge loader: not the real
// server or loaders. It loads the mod the way the chosen loader does, fires command registration and
// server started, then takes lines: a plain line is a command run as the console, the verbs act as
// players and the server would.
package standin.mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.neoforged.neoforge.common.NeoForge;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ModStandIn {
    /** Vanilla damage message ids; the Bukkit cause names FALL, FIRE, FIRE_TICK, HOT_FLOOR, LAVA, ENTITY_ATTACK and
     *  PROJECTILE are taken too, so one script drives both stand-ins. */
    private static final List<String> DAMAGE_IDS = List.of("fall", "inFire", "onFire", "hotFloor", "lava", "player",
            "mob", "arrow");
    private static final Object CAPTURE_LOCK = new Object();
    /** The loaders' game buses as this stand-in's bus, which also posts events and forgets listeners. */
    private static final EventBus FORGE_BUS = (EventBus) MinecraftForge.EVENT_BUS;
    private static final EventBus NEOFORGE_BUS = (EventBus) NeoForge.EVENT_BUS;
    private static ByteArrayOutputStream capture;
    private static boolean teeInstalled;

    private final String loader;
    private final MinecraftServer server = new MinecraftServer();
    private boolean stopped;

    private ModStandIn(String loader) {
        this.loader = loader;
    }

    /** args: fabric|forge|neoforge, the mod jar. The working directory is the server directory. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -cp <stubs hosts jar> standin.mod.ModStandIn <fabric|forge|neoforge> <mod jar>");
            System.exit(2);
        }
        URLClassLoader modClasses = new URLClassLoader(new URL[] {Path.of(args[1]).toUri().toURL()},
                ModStandIn.class.getClassLoader());
        ModStandIn standIn = start(args[0], Path.of("").toAbsolutePath(), modClasses);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!standIn.stopped && (line = input.readLine()) != null) {
            System.out.println("> " + line);
            standIn.run(line);
        }
        standIn.stop();
        System.exit(0);
    }

    public static ModStandIn start(String loader, Path serverDir, ClassLoader modClasses) {
        installTee();
        System.setProperty("user.dir", serverDir.toAbsolutePath().toString());
        ModStandIn standIn = new ModStandIn(loader.toLowerCase(Locale.ROOT));
        try {
            switch (standIn.loader) {
                case "fabric" -> {
                    CommandRegistrationCallback.EVENT.clear();
                    ServerLifecycleEvents.SERVER_STARTED.clear();
                    ServerLifecycleEvents.SERVER_STOPPING.clear();
                    ServerPlayConnectionEvents.JOIN.clear();
                    ServerPlayConnectionEvents.DISCONNECT.clear();
                    ServerLivingEntityEvents.ALLOW_DAMAGE.clear();
                    loadFabric(modClasses);
                }
                case "forge" -> {
                    FORGE_BUS.clear();
                    loadModAnnotated(modClasses, "META-INF/mods.toml", net.minecraftforge.fml.common.Mod.class);
                }
                case "neoforge" -> {
                    NEOFORGE_BUS.clear();
                    loadModAnnotated(modClasses, "META-INF/neoforge.mods.toml", net.neoforged.fml.common.Mod.class);
                }
                default -> throw new IllegalArgumentException("Unknown loader: " + loader + " (fabric, forge or neoforge)");
            }
        } catch (ReflectiveOperationException | IOException exception) {
            throw new IllegalStateException("Could not load the mod: " + exception, exception);
        }
        standIn.server.startThread();
        standIn.onServerThread(() -> {
            standIn.fireRegisterCommands();
            standIn.fireServerStarted();
            print("Server started (" + standIn.loader + ")");
        });
        startCapture();
        return standIn;
    }

    /**
     * Handles one input line as main() does and returns what was printed since the previous line was
     * handled (the runtime's own timers print between lines too).
     */
    public synchronized String run(String line) {
        String text = line.trim();
        if (text.isEmpty() || stopped) {
            return "";
        }
        try {
            String[] words = text.split("\\s+");
            if (words[0].equals("stop")) {
                stop();
            } else if (words[0].equals("wait")) {
                // The mod's timers count real time, so the ticks (50 ms each) really pass.
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                Thread.sleep(ticks * 50L);
                print("waited " + ticks + " ticks");
            } else {
                onServerThread(() -> handle(text, words));
            }
            if (!stopped) {
                onServerThread(() -> { });
            }
        } catch (RuntimeException | InterruptedException exception) {
            print("error: " + exception);
        }
        String printed = endCapture();
        if (!stopped) {
            startCapture();
        }
        return printed;
    }

    /** Server stopping, then the server thread ends. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Only server stopping is fired. The real loaders follow it with a server stopped event,
        // which a mod never receives here.
        onServerThread(this::fireServerStopping);
        try {
            server.halt();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        print("Server stopped");
    }

    /** Prints a line as the server shows it, without colour codes. */
    public static void print(String line) {
        System.out.println(line.replaceAll("§.", ""));
    }

    private void handle(String line, String[] words) {
        switch (words[0]) {
            case "join" -> join(words);
            case "quit" -> quit(words);
            case "as" -> {
                ServerPlayer player = online(words, 3, "as <name> <command line>");
                if (player != null) {
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(),
                            line.split("\\s+", 3)[2]);
                }
            }
            case "move" -> move(words);
            case "damage" -> damage(words);
            case "inv" -> {
                ServerPlayer player = online(words, 2, "inv <name>");
                if (player != null) {
                    StringBuilder items = new StringBuilder();
                    for (ItemStack stack : player.getInventory().getItems()) {
                        items.append(' ').append(stack);
                    }
                    print(player.getName() + " inventory:" + (items.length() == 0 ? " empty" : items));
                }
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
    }

    private void join(String[] words) {
        if (words.length < 2) {
            print("Usage: join <name> [op]");
            return;
        }
        if (server.getPlayerList().getPlayerByName(words[1]) != null) {
            print(words[1] + " is already online");
            return;
        }
        boolean op = words.length > 2 && words[2].equalsIgnoreCase("op");
        // A joining player always starts at 0.5, 64, 0.5 in the overworld, with permission level 4
        // for op and 0 otherwise. A real server uses the player's saved position or the world
        // spawn and reads op levels from its op list.
        ServerPlayer player = new ServerPlayer(server, words[1], op ? 4 : 0, server.overworld(), 0.5, 64.0, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        print(player.getName() + " joined" + (op ? " as op" : ""));
        switch (loader) {
            case "fabric" -> {
                ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(player);
                PacketSender sender = new PacketSender() { };
                for (ServerPlayConnectionEvents.Join listener : ServerPlayConnectionEvents.JOIN.listeners()) {
                    listener.onPlayReady(handler, sender, server);
                }
            }
            case "forge" -> FORGE_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
            default -> NEOFORGE_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
        }
    }

    private void quit(String[] words) {
        ServerPlayer player = online(words, 2, "quit <name>");
        if (player == null) {
            return;
        }
        print(player.getName() + " left");
        switch (loader) {
            case "fabric" -> {
                ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(player);
                for (ServerPlayConnectionEvents.Disconnect listener : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
                    listener.onPlayDisconnect(handler, server);
                }
            }
            case "forge" -> FORGE_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
            default -> NEOFORGE_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        }
        server.getPlayerList().remove(player);
    }

    private void move(String[] words) {
        ServerPlayer player = online(words, 6, "move <name> <dimension> <x> <y> <z>");
        if (player == null) {
            return;
        }
        String dimension = words[2].contains(":") ? words[2] : "minecraft:" + words[2];
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            print("unknown dimension " + words[2]);
            return;
        }
        player.teleportTo(level, Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                Double.parseDouble(words[5]), player.getYRot(), player.getXRot());
        print(player.getName() + " is in " + dimension + " at " + player.getX() + ", " + player.getY() + ", " + player.getZ());
    }

    private void damage(String[] words) {
        String usage = "damage <name> <cause> [by <player> | by mob | by arrow from <player>]";
        ServerPlayer victim = online(words, 3, usage);
        if (victim == null) {
            return;
        }
        Entity attacker = null;
        if (words.length > 3) {
            String by = String.join(" ", List.of(words).subList(3, words.length));
            Matcher matcher = Pattern.compile("by (?:arrow from )?(\\S+)").matcher(by);
            if (!matcher.matches()) {
                print("Usage: " + usage);
                return;
            }
            if (by.equals("by mob")) {
                attacker = new Mob("Zombie", victim.level(), victim.getX() + 1, victim.getY(), victim.getZ());
            } else {
                attacker = server.getPlayerList().getPlayerByName(matcher.group(1));
                if (attacker == null) {
                    print(matcher.group(1) + " is not online");
                    return;
                }
            }
        }
        String msgId = switch (words[2].toUpperCase(Locale.ROOT)) {
            case "FALL" -> "fall";
            case "FIRE" -> "inFire";
            case "FIRE_TICK" -> "onFire";
            case "HOT_FLOOR" -> "hotFloor";
            case "LAVA" -> "lava";
            case "PROJECTILE" -> "arrow";
            case "ENTITY_ATTACK" -> attacker instanceof ServerPlayer ? "player" : "mob";
            default -> DAMAGE_IDS.stream().filter(id -> id.equalsIgnoreCase(words[2])).findFirst().orElse(null);
        };
        if (msgId == null) {
            print("Unknown damage cause: " + words[2] + " (known: " + String.join(", ", DAMAGE_IDS) + ")");
            return;
        }
        DamageSource source = new DamageSource(msgId, attacker);
        boolean cancelled;
        switch (loader) {
            case "fabric" -> {
                boolean allowed = true;
                // Every damage is offered with an amount of 1.0F whatever the cause. Real damage
                // carries the actual amount, so a listener that decides by amount sees a fixed
                // value here.
                for (ServerLivingEntityEvents.AllowDamage listener : ServerLivingEntityEvents.ALLOW_DAMAGE.listeners()) {
                    allowed = allowed && listener.allowDamage(victim, source, 1.0F);
                }
                cancelled = !allowed;
            }
            case "forge" -> {
                var event = new net.minecraftforge.event.entity.living.LivingDamageEvent(victim, source);
                FORGE_BUS.post(event);
                cancelled = event.isCanceled();
            }
            default -> {
                var event = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(victim, source);
                NEOFORGE_BUS.post(event);
                cancelled = event.isCanceled();
            }
        }
        print("damage to " + victim.getName() + " (" + msgId + "): " + (cancelled ? "cancelled" : "applied"));
    }

    /** The online player named by words[1], or null after printing why not. */
    private ServerPlayer online(String[] words, int minWords, String usage) {
        if (words.length < minWords) {
            print("Usage: " + usage);
            return null;
        }
        ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
        if (player == null) {
            print(words[1] + " is not online");
        }
        return player;
    }

    private void fireRegisterCommands() {
        var dispatcher = server.getCommands().getDispatcher();
        switch (loader) {
            case "fabric" -> {
                for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
                    callback.register(dispatcher);
                }
            }
            case "forge" -> FORGE_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
            default -> NEOFORGE_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher));
        }
    }

    private void fireServerStarted() {
        switch (loader) {
            case "fabric" -> {
                for (ServerLifecycleEvents.ServerStarted listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) {
                    listener.onServerStarted(server);
                }
            }
            case "forge" -> FORGE_BUS.post(new net.minecraftforge.event.server.ServerStartedEvent(server));
            default -> NEOFORGE_BUS.post(new net.neoforged.neoforge.event.server.ServerStartedEvent(server));
        }
    }

    private void fireServerStopping() {
        switch (loader) {
            case "fabric" -> {
                for (ServerLifecycleEvents.ServerStopping listener : ServerLifecycleEvents.SERVER_STOPPING.listeners()) {
                    listener.onServerStopping(server);
                }
            }
            case "forge" -> FORGE_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent());
            default -> NEOFORGE_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent());
        }
    }

    /** Runs the task on the server thread and waits for it; what it throws is printed. */
    private void onServerThread(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable throwable) {
                done.completeExceptionally(throwable);
            }
        });
        try {
            done.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException exception) {
            exception.getCause().printStackTrace();
            print("error: " + exception.getCause());
        } catch (java.util.concurrent.TimeoutException exception) {
            print("error: the server thread did not answer within 30 seconds");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fabric: creates each class in fabric.mod.json's entrypoints.server and calls onInitializeServer. */
    private static void loadFabric(ClassLoader modClasses) throws ReflectiveOperationException, IOException {
        JsonObject json;
        try (InputStream in = modClasses.getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json not found");
            }
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement entry : json.getAsJsonObject("entrypoints").getAsJsonArray("server")) {
            // Each entry must be a plain class name. Real Fabric also accepts an object with
            // adapter and value keys, and Class::member references; here those throw when read as
            // a string or fail to load as a class.
            Class<?> type = Class.forName(entry.getAsString(), true, modClasses);
            DedicatedServerModInitializer initializer =
                    (DedicatedServerModInitializer) type.getDeclaredConstructor().newInstance();
            initializer.onInitializeServer();
        }
    }

    /**
     * Forge and NeoForge: reads the modId from the mods toml, scans the classes next to it for the @Mod
     * annotation with that id and constructs that class.
     */
    private static void loadModAnnotated(ClassLoader modClasses, String toml, Class<? extends Annotation> modAnnotation)
            throws ReflectiveOperationException, IOException {
        URL tomlUrl = modClasses.getResource(toml);
        if (tomlUrl == null) {
            throw new IOException(toml + " not found");
        }
        String modId;
        try (InputStream in = tomlUrl.openStream()) {
            Matcher matcher = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IOException("no modId in " + toml);
            }
            modId = matcher.group(1);
        }
        byte[] descriptor = ("L" + modAnnotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        Method value = modAnnotation.getMethod("value");
        for (String className : annotatedClasses(tomlUrl, descriptor)) {
            Class<?> type = Class.forName(className, false, modClasses);
            Annotation mod = type.getAnnotation(modAnnotation);
            if (mod != null && modId.equals(value.invoke(mod))) {
                type.getDeclaredConstructor().newInstance();
                return;
            }
        }
        throw new ClassNotFoundException("no class annotated @Mod(\"" + modId + "\")");
    }

    /** Names of the classes (in the jar or directory holding the toml) whose bytes mention the descriptor. */
    private static List<String> annotatedClasses(URL tomlUrl, byte[] descriptor) throws IOException {
        List<String> names = new ArrayList<>();
        if (tomlUrl.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) tomlUrl.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (contains(in.readAllBytes(), descriptor)) {
                                names.add(entry.getName());
                            }
                        }
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Path.of(tomlUrl.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException exception) {
                throw new IOException(exception);
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    if (contains(Files.readAllBytes(file), descriptor)) {
                        names.add(root.relativize(file).toString().replace(java.io.File.separatorChar, '/'));
                    }
                }
            }
        }
        names.replaceAll(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'));
        return names;
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** System.out and System.err also write into the capture from start() on; run() takes what it holds. */
    private static synchronized void installTee() {
        if (teeInstalled) {
            return;
        }
        teeInstalled = true;
        System.setOut(new PrintStream(new Tee(System.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(System.err), true, StandardCharsets.UTF_8));
    }

    private static void startCapture() {
        synchronized (CAPTURE_LOCK) {
            capture = new ByteArrayOutputStream();
        }
    }

    private static String endCapture() {
        System.out.flush();
        System.err.flush();
        synchronized (CAPTURE_LOCK) {
            String text = capture.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
            capture = null;
            return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        }
    }

    private static final class Tee extends OutputStream {
        private final OutputStream target;

        Tee(OutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            target.write(b);
            synchronized (CAPTURE_LOCK) {
                if (capture != null) {
                    capture.write(b);
                }
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            target.write(bytes, offset, length);
            synchronized (CAPTURE_LOCK) {
                if (capture != null) {
                    capture.write(bytes, offset, length);
                }
            }
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }
    }
}
