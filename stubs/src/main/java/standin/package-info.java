/**
 * Stand-in hosts for running FirstGate here: a Bukkit server and a Minecraft dedicated server
 * with its Fabric, Forge and NeoForge loaders. They are plain stand-ins, not the real programs.
 */
package standin;
