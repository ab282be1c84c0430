/*
 * Suggests arguments for the firstgate and rules commands. The first argument of firstgate is
 * built from subcommand names; each is shown only if the sender holds its permission or
 * firstgate.admin, except help and version, which are always shown. Later arguments are chosen by
 * the lowercased subcommand: fixed option lists, player names from stored data and the online
 * list, or fixed numbers for protect. Every list is filtered with StringUtil.copyPartialMatches,
 * which keeps case-insensitive prefix matches in list order.
 */
package com.zallara.firstgate.bukkit.command;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public final class FirstGateTabCompleter implements TabCompleter {
    private final FirstGateBukkitPlugin plugin;

    public FirstGateTabCompleter(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The rules command takes one argument, accept.
        if (command.getName().equalsIgnoreCase("rules")) {
            // Any argument after the first gets no suggestions for rules.
            return args.length == 1 ? StringUtil.copyPartialMatches(args[0], List.of("accept"), new ArrayList<>()) : List.of();
        }
        if (args.length == 1) {
            // The order of the adds below is the order players see. For example, typing "re" with
            // only firstgate.reset suggests just "reset".
            List<String> options = new ArrayList<>();
            options.add("help");
            addIfAllowed(sender, options, "reload", "firstgate.reload");
            addIfAllowed(sender, options, "settutorial", "firstgate.setup");
            addIfAllowed(sender, options, "setmainspawn", "firstgate.setup");
            addIfAllowed(sender, options, "rules", "firstgate.rules");
            addIfAllowed(sender, options, "accept", "firstgate.rules");
            addIfAllowed(sender, options, "status", "firstgate.status");
            addIfAllowed(sender, options, "reset", "firstgate.reset");
            addIfAllowed(sender, options, "complete", "firstgate.reset");
            addIfAllowed(sender, options, "protect", "firstgate.protect");
            addIfAllowed(sender, options, "unprotect", "firstgate.protect");
            addIfAllowed(sender, options, "sendrules", "firstgate.admin");
            addIfAllowed(sender, options, "kit", "firstgate.kit.give");
            addIfAllowed(sender, options, "database", "firstgate.database");
            addIfAllowed(sender, options, "web", "firstgate.web");
            options.add("version");
            return StringUtil.copyPartialMatches(args[0], options, new ArrayList<>());
        }

        // Lowercased so that "WEB" or "Kit" completes the same as the lowercase forms; later
        // arguments are compared with equalsIgnoreCase or matched by prefix.
        String subCommand = args[0].toLowerCase();
        if (args.length == 2 && subCommand.equals("web")) {
            List<String> options = new ArrayList<>();
            addIfAllowed(sender, options, "status", "firstgate.web");
            addIfAllowed(sender, options, "url", "firstgate.web");
            addIfAllowed(sender, options, "start", "firstgate.web.start");
            addIfAllowed(sender, options, "stop", "firstgate.web.start");
            addIfAllowed(sender, options, "restart", "firstgate.web.start");
            addIfAllowed(sender, options, "token", "firstgate.web.token");
            addIfAllowed(sender, options, "reset-token", "firstgate.web.token");
            return StringUtil.copyPartialMatches(args[1], options, new ArrayList<>());
        }
        if (args.length == 2 && subCommand.equals("kit")) {
            return StringUtil.copyPartialMatches(args[1], List.of("give"), new ArrayList<>());
        }
        // The aliases db and storage complete the same as database, even though only database is
        // offered at the first position.
        if (args.length == 2 && List.of("database", "db", "storage").contains(subCommand)) {
            return StringUtil.copyPartialMatches(args[1], List.of("status", "migrate", "backup"), new ArrayList<>());
        }
        // Only these subcommands take a player name as their second argument; rules and accept get
        // nothing here.
        if (args.length == 2 && List.of("status", "reset", "complete", "protect", "unprotect", "sendrules").contains(subCommand)) {
            return StringUtil.copyPartialMatches(args[1], getKnownPlayers(), new ArrayList<>());
        }
        if (args.length == 3 && subCommand.equals("kit") && args[1].equalsIgnoreCase("give")) {
            return StringUtil.copyPartialMatches(args[2], getKnownPlayers(), new ArrayList<>());
        }
        if (args.length == 3 && subCommand.equals("protect")) {
            // A fixed set of suggestions; a value the player types that is not in the list is
            // still passed to the command as typed.
            return StringUtil.copyPartialMatches(args[2], List.of("5", "10", "30", "60"), new ArrayList<>());
        }
        return List.of();
    }

    /**
     * Stored names come first in their stored order, and online players not already present are
     * appended. The set drops exact duplicates only, so "Steve" and "steve" both stay.
     */
    private List<String> getKnownPlayers() {
        Set<String> names = new LinkedHashSet<>(plugin.getPlayerDataManager().getKnownPlayerNames());
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return new ArrayList<>(names);
    }

    private void addIfAllowed(CommandSender sender, List<String> options, String subCommand, String permission) {
        // firstgate.admin unlocks every permission-gated option in both the top-level and web
        // lists.
        if (sender.hasPermission("firstgate.admin") || sender.hasPermission(permission)) {
            options.add(subCommand);
        }
    }
}
