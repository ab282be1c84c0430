// Stand-in for NeoForge's ServerStoppingEvent: not the real NeoForge. The server is about to stop; nothing on it
// is read by the mod, so it carries nothing.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
