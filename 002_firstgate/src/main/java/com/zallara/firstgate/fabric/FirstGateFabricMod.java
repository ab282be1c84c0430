/*
 * Connects a dedicated server's Fabric API events to a shared ModRuntime, looking up every event
 * class by name at run time instead of referencing it directly. onInitializeServer initializes the
 * runtime, then registers four groups of handlers in turn: commands, lifecycle, player join and
 * quit, and damage. Each handler is a dynamic proxy that implements the Fabric callback interface
 * and forwards its arguments to the runtime, and callRegister attaches it to the event. Player
 * handlers first turn the connection handler into a player through the MinecraftReflection bridge.
 * Each group catches its own failures and logs a warning, so a missing event disables only that
 * feature.
 */
package com.zallara.firstgate.fabric;

import com.zallara.firstgate.core.mod.MinecraftReflection;
import com.zallara.firstgate.core.mod.ModRuntime;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.api.DedicatedServerModInitializer;

public final class FirstGateFabricMod implements DedicatedServerModInitializer {
	public static final String MOD_ID = "firstgate";

	/**
	 * One runtime instance is shared by every proxy below, so commands, lifecycle, join, quit and
	 * damage handling all act on the same state.
	 */
	private final ModRuntime runtime = new ModRuntime("Fabric");
	private final MinecraftReflection bridge = new MinecraftReflection();

	@Override
	public void onInitializeServer() {
		// The runtime is initialized before any callback is registered, and the register methods
		// run in this order.
		this.runtime.initialize();
		registerCommandEvent();
		registerLifecycleEvents();
		registerPlayerEvents();
		registerDamageEvent();
		this.runtime.log("Fabric adapter initialized.");
	}

	private void registerCommandEvent() {
		try {
			Class<?> cbClass = Class.forName("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback");
			Object event = cbClass.getDeclaredField("EVENT").get(null);
			// The proxy answers any method call on the callback interface by passing args[0], the
			// command dispatcher, to the runtime. It returns null because the callback returns
			// nothing.
			Object proxy = Proxy.newProxyInstance(cbClass.getClassLoader(), new Class[] { cbClass },
				(instance, method, args) -> {
					// args[0] = CommandDispatcher
					if (args != null && args.length >= 1) {
						this.runtime.registerCommands(args[0]);
					}
					return null;
				});
			callRegister(event, proxy);
			this.runtime.log("Fabric command callback registered.");
		} catch (Exception | LinkageError error) {
			this.runtime.warn("Fabric command registration unavailable; /firstgate and /rules are disabled: "
				+ error.getMessage());
		}
	}

	private void registerLifecycleEvents() {
		try {
			Class<?> lifecycleClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents");

			// ServerStarted — invoked once the server is ready.
			Object startedEvent = lifecycleClass.getDeclaredField("SERVER_STARTED").get(null);
			// innerInterface returns null when no nested interface has this name, and registration
			// is then skipped without a warning. A missing SERVER_STARTED field instead throws and
			// lands in the catch below.
			Class<?> startedCb = innerInterface(lifecycleClass, "ServerStarted");
			if (startedCb != null) {
				Object startProxy = Proxy.newProxyInstance(lifecycleClass.getClassLoader(), new Class[] { startedCb },
					(instance, method, args) -> {
						if (args != null && args.length >= 1) {
							// args[0] is the server object, passed to the runtime as is.
							this.runtime.serverStarted(args[0]);
						}
						return null;
					});
				callRegister(startedEvent, startProxy);
			}

			// ServerStopping — invoked before the server begins shutting down.
			Object stoppingEvent = lifecycleClass.getDeclaredField("SERVER_STOPPING").get(null);
			Class<?> stoppingCb = innerInterface(lifecycleClass, "ServerStopping");
			if (stoppingCb != null) {
				Object stopProxy = Proxy.newProxyInstance(lifecycleClass.getClassLoader(), new Class[] { stoppingCb },
					(instance, method, args) -> {
						// The arguments are ignored, and shutdown runs when the server begins
						// stopping.
						this.runtime.shutdown();
						return null;
					});
				callRegister(stoppingEvent, stopProxy);
			}
			this.runtime.log("Fabric lifecycle handlers registered.");
		} catch (Exception | LinkageError error) {
			this.runtime.warn("Fabric lifecycle handlers unavailable; web startup/shutdown may be limited: "
				+ error.getMessage());
		}
	}

	private void registerPlayerEvents() {
		try {
			Class<?> connClass = Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents");

			Object joinEvent = connClass.getDeclaredField("JOIN").get(null);
			Class<?> joinCb = innerInterface(connClass, "Join");
			if (joinCb != null) {
				Object joinProxy = Proxy.newProxyInstance(connClass.getClassLoader(), new Class[] { joinCb },
					(instance, method, args) -> {
						// Join(ServerPlayNetworkHandler, PacketSender, MinecraftServer)
						if (args != null && args.length >= 3) {
							// serverStarted is called again on every join with args[2], the
							// server. It therefore runs once at startup and once per join, and
							// each of these calls gets the server.
							this.runtime.serverStarted(args[2]);
						}
						if (args != null && args.length >= 1) {
							// The bridge converts the network handler in args[0] into the player
							// object that handleJoin expects.
							this.runtime.handleJoin(this.bridge.playerFromConnectionHandler(args[0]));
						}
						return null;
					});
				callRegister(joinEvent, joinProxy);
			}

			Object disconnectEvent = connClass.getDeclaredField("DISCONNECT").get(null);
			Class<?> disconnectCb = innerInterface(connClass, "Disconnect");
			if (disconnectCb != null) {
				Object discProxy = Proxy.newProxyInstance(connClass.getClassLoader(), new Class[] { disconnectCb },
					(instance, method, args) -> {
						// Disconnect(ServerPlayNetworkHandler, MinecraftServer)
						if (args != null && args.length >= 1) {
							this.runtime.handleQuit(this.bridge.playerFromConnectionHandler(args[0]));
						}
						return null;
					});
				callRegister(disconnectEvent, discProxy);
			}
			this.runtime.log("Fabric join/disconnect handlers registered.");
		} catch (Exception | LinkageError error) {
			this.runtime.warn("Fabric join/disconnect handlers unavailable; onboarding will not run automatically: "
				+ error.getMessage());
		}
	}

	private void registerDamageEvent() {
		try {
			Class<?> entityEventsClass = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents");
			Object allowDamageEvent = entityEventsClass.getDeclaredField("ALLOW_DAMAGE").get(null);
			Class<?> allowDamageCb = innerInterface(entityEventsClass, "AllowDamage");
			if (allowDamageCb == null) {
				// If the callback interface is missing, the method returns without logging
				// anything, so neither the success message nor the warning appears.
				return;
			}
			Object proxy = Proxy.newProxyInstance(entityEventsClass.getClassLoader(), new Class[] { allowDamageCb },
				(instance, method, args) -> {
					// AllowDamage(LivingEntity, DamageSource, float) -> boolean
					if (args != null && args.length >= 2) {
						// Fabric lets the damage through when the callback returns true, so the
						// runtime's answer is negated. If shouldCancelDamage returns true, the
						// callback returns false and the damage is blocked.
						return !this.runtime.shouldCancelDamage(args[0], args[1]);
					}
					// With fewer than two arguments the damage is allowed.
					return true;
				});
			callRegister(allowDamageEvent, proxy);
			this.runtime.log("Fabric protection handler registered: damage cancellation active.");
		} catch (Exception | LinkageError error) {
			this.runtime.warn("Fabric protection handler unavailable; timed protection still tracks but damage cancellation is disabled: "
				+ error.getMessage());
		}
	}

	/**
	 * The Event class is loaded through the event's own class loader without being initialized.
	 * The first public register method that takes one argument is then called. Exceptions from
	 * invoke reach the caller's catch block.
	 */
	private static void callRegister(Object event, Object listener) throws Exception {
		Class<?> eventApiClass;
		try {
			eventApiClass = Class.forName("net.fabricmc.fabric.api.event.Event", false,
				event.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			// Event API class not visible; fall back to scanning the event's class hierarchy.
			callRegisterFallback(event, listener);
			return;
		}
		for (Method m : eventApiClass.getMethods()) {
			if ("register".equals(m.getName()) && m.getParameterCount() == 1) {
				m.invoke(event, listener);
				return;
			}
		}
		callRegisterFallback(event, listener);
	}

	/**
	 * Walks from the event's runtime class up through its superclasses and checks declared
	 * methods, including non-public ones. If setAccessible fails, the error is ignored and invoke
	 * may throw instead. If no class in the chain has a one-argument register method,
	 * NoSuchMethodException is thrown.
	 */
	private static void callRegisterFallback(Object event, Object listener) throws Exception {
		Class<?> cls = event.getClass();
		while (cls != null) {
			for (Method m : cls.getDeclaredMethods()) {
				if ("register".equals(m.getName()) && m.getParameterCount() == 1) {
					try { m.setAccessible(true); } catch (Exception ignored) { /* module restriction */ }
					m.invoke(event, listener);
					return;
				}
			}
			cls = cls.getSuperclass();
		}
		throw new NoSuchMethodException("register() not found on " + event.getClass());
	}

	/**
	 * Matches on simple name and requires an interface, so a nested class with the same name is
	 * skipped.
	 */
	private static Class<?> innerInterface(Class<?> outer, String simpleName) {
		for (Class<?> declared : outer.getDeclaredClasses()) {
			if (simpleName.equals(declared.getSimpleName()) && declared.isInterface()) {
				return declared;
			}
		}
		return null;
	}
}
