// Stand-in for Minecraft's Commands: not the real Minecraft. Owns the server's Brigadier dispatcher with the
// one vanilla command FirstGate runs (tellraw <player> <json>) and runs command lines, telling the source
// when a line fails.
package net.minecraft.commands;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // The target is one exact player name, where Minecraft's tellraw also takes selectors
        // matching several players.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("tellraw")
                .requires(source -> source.hasPermission(2))
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", StringArgumentType.word())
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("message", StringArgumentType.greedyString())
                                .executes(context -> {
                                    String name = StringArgumentType.getString(context, "targets");
                                    ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(name);
                                    if (target == null) {
                                        throw new CommandSyntaxException("No player was found");
                                    }
                                    target.sendSystemMessage(component(StringArgumentType.getString(context, "message")));
                                    return 1;
                                }))));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading "/" is allowed); a failure is told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + exception));
        }
    }

    /**
     * Colours, formatting, hover text and other click actions are dropped, unlike Minecraft's
     * component parsing.
     */
    private static Component component(String json) throws CommandSyntaxException {
        StringBuilder text = new StringBuilder();
        String[] click = new String[1];
        try {
            collect(JsonParser.parseString(json), text, click);
        } catch (JsonParseException | IllegalStateException exception) {
            throw new CommandSyntaxException("Invalid chat component: " + exception.getMessage());
        }
        Component component = Component.literal(text.toString());
        return click[0] == null ? component : component.withClickCommand(click[0]);
    }

    /** Joins the text of all parts; the first run_command click action becomes the component's. */
    private static void collect(JsonElement element, StringBuilder text, String[] click) {
        if (element.isJsonPrimitive()) {
            text.append(element.getAsString());
        } else if (element.isJsonArray()) {
            for (JsonElement part : element.getAsJsonArray()) {
                collect(part, text, click);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("text")) {
                text.append(object.get("text").getAsString());
            }
            JsonObject clickEvent = object.has("clickEvent") ? object.getAsJsonObject("clickEvent") : null;
            if (click[0] == null && clickEvent != null && "run_command".equals(clickEvent.get("action").getAsString())) {
                click[0] = clickEvent.get("value").getAsString();
            }
            if (object.has("extra")) {
                collect(object.get("extra"), text, click);
            }
        }
    }
}
