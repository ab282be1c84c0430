// Stand-in for Fabric API's PacketSender: not the real Fabric API. Only passed along on join; the stand-in
// server sends no packets, so it has no members.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
