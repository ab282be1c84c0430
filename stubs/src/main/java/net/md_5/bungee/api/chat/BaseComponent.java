// Stand-in for the BungeeCord chat API: not the real BungeeCord chat library.
package net.md_5.bungee.api.chat;

/** A piece of chat text. */
public abstract class BaseComponent {
    /** The text with its formatting as section-sign codes. */
    public abstract String toLegacyText();
}
