// Stand-in for Minecraft's chat Component: not the real Minecraft. Plain text, optionally with a
// run-command click action (as tellraw builds it).
package net.minecraft.network.chat;

public class Component {
    private final String text;
    private final String clickCommand;

    private Component(String text, String clickCommand) {
        this.text = text;
        this.clickCommand = clickCommand;
    }

    public static Component literal(String text) {
        return new Component(text, null);
    }

    public Component withClickCommand(String command) {
        return new Component(text, command);
    }

    public String getString() {
        return text;
    }

    public String getClickCommand() {
        return clickCommand;
    }
}
