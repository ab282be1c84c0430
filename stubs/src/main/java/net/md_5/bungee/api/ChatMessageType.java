// Stand-in for the BungeeCord chat API: not the real BungeeCord chat library.
package net.md_5.bungee.api;

/** Where a message shows: the chat box, or the line above the hotbar. */
public enum ChatMessageType {
    CHAT,
    SYSTEM,
    ACTION_BAR
}
