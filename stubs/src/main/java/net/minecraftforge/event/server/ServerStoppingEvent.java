// Stand-in for Forge's ServerStoppingEvent: not the real Forge. The server is about to stop; nothing on it
// is read by the mod, so it carries nothing.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
