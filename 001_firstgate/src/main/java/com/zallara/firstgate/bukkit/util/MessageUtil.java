/*
 * Turns config.yml text into chat, title, action-bar and sound output for command senders and
 * players. The text goes through format just before it is sent. format makes one pass over <name>
 * and </name> tokens. An opening token whose name is a placeholder key takes that value, a colour
 * or style name becomes a section-sign code, and any other token is copied as it is. The send
 * methods look the text up by path and add the messages.prefix before passing it on to sendText.
 */
package com.zallara.firstgate.bukkit.util;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends config messages and literal texts. Messages are read from config.yml on every call, so a
 * reload takes effect at once. <key> tokens are filled from the placeholders, <green>-style tags
 * become legacy colour codes, and any other <...> token is kept as written.
 */
public final class MessageUtil {
    /**
     * Group 1 holds the slash of a closing tag and group 2 the name; only lowercase letters and
     * underscores match, so a token such as <B> or <a1> is never touched.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-z_]+)>");
    /**
     * Each name maps to the code character written after the section sign; a name missing here
     * stays as plain text unless a placeholder supplies it.
     */
    private static final Map<String, Character> CODES = Map.ofEntries(
        Map.entry("black", '0'), Map.entry("dark_blue", '1'), Map.entry("dark_green", '2'), Map.entry("dark_aqua", '3'),
        Map.entry("dark_red", '4'), Map.entry("dark_purple", '5'), Map.entry("gold", '6'), Map.entry("gray", '7'),
        Map.entry("dark_gray", '8'), Map.entry("blue", '9'), Map.entry("green", 'a'), Map.entry("aqua", 'b'),
        Map.entry("red", 'c'), Map.entry("light_purple", 'd'), Map.entry("yellow", 'e'), Map.entry("white", 'f'),
        Map.entry("obfuscated", 'k'), Map.entry("bold", 'l'), Map.entry("strikethrough", 'm'), Map.entry("underlined", 'n'),
        Map.entry("italic", 'o'), Map.entry("reset", 'r')
    );

    private final FirstGateBukkitPlugin plugin;

    public MessageUtil(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    /**
     * A missing or blank message sends nothing.
     */
    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        String text = plugin.getConfig().getString(path);
        if (text != null && !text.isBlank()) {
            sendText(sender, text, true, placeholders);
        }
    }

    public void sendText(CommandSender sender, String text, boolean prefix, Map<String, String> placeholders) {
        // The prefix is joined on before formatting, so tags and placeholders inside it are filled
        // too; when the prefix key is missing, nothing is added in front.
        sender.sendMessage(format((prefix ? plugin.getConfig().getString("messages.prefix", "") : "") + text, placeholders));
    }

    public void sendTitle(Player player, String title, String subtitle, Map<String, String> placeholders) {
        if (title.isBlank() && subtitle.isBlank()) {
            return;
        }
        // The numbers are fade-in, stay and fade-out in ticks; if only one of the two texts is
        // blank, it is still sent, as an empty line.
        player.sendTitle(format(title, placeholders), format(subtitle, placeholders), 10, 70, 20);
    }

    public void sendActionBar(Player player, String text, Map<String, String> placeholders) {
        if (!text.isBlank()) {
            // The section codes that format produces are turned back into coloured components,
            // because this call takes components, not a plain string.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(format(text, placeholders)));
        }
    }

    public void playSound(Player player, String sound) {
        if (!sound.isBlank()) {
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        }
    }

    public String format(String text, Map<String, String> placeholders) {
        Matcher matcher = TAG.matcher(text);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(2);
            String replacement = matcher.group();
            // Placeholders win over colour names, but only on opening tags: with player=Bob,
            // <green>Hi <player></green> becomes §aHi Bob§r.
            if (matcher.group(1).isEmpty() && placeholders.containsKey(name)) {
                replacement = placeholders.get(name);
            } else if (CODES.containsKey(name)) {
                // A closing tag ends the styling with a reset.
                replacement = "\u00a7" + (matcher.group(1).isEmpty() ? CODES.get(name) : 'r');
            }
            // quoteReplacement keeps any $ or backslash in a value literal. The scan goes on after
            // the inserted text, so a value such as <yellow> is never formatted itself.
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    public List<String> formats(List<String> lines, Map<String, String> placeholders) {
        return lines.stream().map(line -> format(line, placeholders)).toList();
    }
}
