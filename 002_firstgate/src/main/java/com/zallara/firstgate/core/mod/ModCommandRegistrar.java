/*
 * Builds Brigadier command trees and registers them on a dispatcher that arrives as a plain
 * Object. Each executable node forwards the command source, a fixed subcommand name and any
 * captured arguments to ModRuntime's handleMainCommand or handleRulesCommand, so this class only
 * decides routing and who may see a branch. Admin-only branches are gated by ModRuntime.isAdmin
 * through requires. The two root names get identical trees from root(), and a separate top-level
 * "rules" command reaches the same rules handler.
 */
package com.zallara.firstgate.core.mod;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public final class ModCommandRegistrar {

    /**
     * Receives every dispatched command; the registrar keeps no other state, so registering twice
     * only adds duplicate nodes on the dispatcher.
     */
    private final ModRuntime runtime;

    public ModCommandRegistrar(final ModRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Anything that is not a CommandDispatcher is ignored without an error, leaving no commands
     * registered.
     */
    public void register(final Object dispatcherObject) {
        if (!(dispatcherObject instanceof CommandDispatcher<?> raw)) {
            return;
        }
        // Unchecked cast: the source type is treated as Object so it matches the Object-typed
        // builders, and ModRuntime receives the source as Object in every handler.
        final CommandDispatcher<Object> dispatcher = (CommandDispatcher<Object>) raw;

        // root() is called once per name and builds a separate tree each time, so "/firstgate
        // reload" and "/fg reload" reach the same handler with the same arguments.
        dispatcher.register(this.root("firstgate"));
        dispatcher.register(this.root("fg"));

        // Standalone "/rules" passes false to show the rules, and "/rules accept" passes true;
        // unlike the admin branches it has no requires check.
        dispatcher.register(
                this.literal("rules")
                        .executes(ctx -> this.runtime.handleRulesCommand(ctx.getSource(), false))
                        .then(this.literal("accept")
                                .executes(ctx -> this.runtime.handleRulesCommand(ctx.getSource(), true)))
        );
    }

    /**
     * Brigadier evaluates requires while parsing and suggesting, so a source failing isAdmin
     * cannot see or run that literal or any argument below it. The "database" and "web" branches
     * also execute on their own, falling back to the "status" action, and "accept" is reachable
     * both directly and under "rules".
     */
    private LiteralArgumentBuilder<Object> root(final String name) {
        // The bare root name runs "help". For "/fg protect Steve 10" the handler receives
        // "protect", "Steve" and "10": minutes is read as an int and turned back into a String,
        // and integer(1) rejects 0 or negative values at parse time, so the handler never gets
        // less than 1.
        return this.literal(name)
                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "help"))
                .then(this.literal("help")
                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "help")))
                .then(this.literal("reload")
                        .requires(source -> this.runtime.isAdmin(source))
                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "reload")))
                .then(this.literal("rules")
                        .executes(ctx -> this.runtime.handleRulesCommand(ctx.getSource(), false))
                        .then(this.literal("accept")
                                .executes(ctx -> this.runtime.handleRulesCommand(ctx.getSource(), true))))
                .then(this.literal("accept")
                        .executes(ctx -> this.runtime.handleRulesCommand(ctx.getSource(), true)))
                .then(this.literal("settutorial")
                        .requires(source -> this.runtime.isAdmin(source))
                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "settutorial")))
                .then(this.literal("setmainspawn")
                        .requires(source -> this.runtime.isAdmin(source))
                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "setmainspawn")))
                .then(this.literal("version")
                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "version")))
                .then(this.literal("status")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(RequiredArgumentBuilder.<Object, String>argument("player", StringArgumentType.word())
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "status", this.arg(ctx, "player")))))
                .then(this.literal("reset")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(RequiredArgumentBuilder.<Object, String>argument("player", StringArgumentType.word())
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "reset", this.arg(ctx, "player")))))
                .then(this.literal("complete")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(RequiredArgumentBuilder.<Object, String>argument("player", StringArgumentType.word())
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "complete", this.arg(ctx, "player")))))
                .then(this.literal("protect")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(RequiredArgumentBuilder.<Object, String>argument("player", StringArgumentType.word())
                                .then(RequiredArgumentBuilder.<Object, Integer>argument("minutes", IntegerArgumentType.integer(1))
                                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "protect", this.arg(ctx, "player"), String.valueOf(IntegerArgumentType.getInteger(ctx, "minutes")))))))
                .then(this.literal("unprotect")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(RequiredArgumentBuilder.<Object, String>argument("player", StringArgumentType.word())
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "unprotect", this.arg(ctx, "player")))))
                .then(this.literal("sendrules")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(RequiredArgumentBuilder.<Object, String>argument("player", StringArgumentType.word())
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "sendrules", this.arg(ctx, "player")))))
                .then(this.literal("kit")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(this.literal("give")
                                .then(RequiredArgumentBuilder.<Object, String>argument("player", StringArgumentType.word())
                                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "kit", "give", this.arg(ctx, "player"))))))
                .then(this.literal("database")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(this.literal("status")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "database", "status")))
                        .then(this.literal("migrate")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "database", "migrate")))
                        .then(this.literal("backup")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "database", "backup")))
                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "database", "status")))
                .then(this.literal("web")
                        .requires(source -> this.runtime.isAdmin(source))
                        .then(this.literal("status")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "status")))
                        .then(this.literal("start")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "start")))
                        .then(this.literal("stop")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "stop")))
                        .then(this.literal("restart")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "restart")))
                        .then(this.literal("token")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "token")))
                        .then(this.literal("reset-token")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "reset-token")))
                        .then(this.literal("url")
                                .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "url")))
                        .executes(ctx -> this.runtime.handleMainCommand(ctx.getSource(), "web", "status")));
    }

    /**
     * Fixes the source type to Object so the chained builders type-check without repeating generic
     * parameters at each call.
     */
    private LiteralArgumentBuilder<Object> literal(final String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /**
     * Reads a single-word argument, a token without spaces as StringArgumentType.word() allows.
     * The name must match an argument node on the executed path, here always "player", or
     * Brigadier throws IllegalArgumentException.
     */
    private String arg(final CommandContext<Object> context, final String name) {
        return StringArgumentType.getString(context, name);
    }
}
