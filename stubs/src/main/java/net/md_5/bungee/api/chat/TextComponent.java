// Stand-in for the BungeeCord chat API: not the real BungeeCord chat library.
package net.md_5.bungee.api.chat;

import java.util.ArrayList;
import java.util.List;

/** Plain text with the section-sign codes that format it. */
public class TextComponent extends BaseComponent {
    private final String codes;
    private final String text;

    private TextComponent(String codes, String text) {
        this.codes = codes;
        this.text = text;
    }

    @Override
    public String toLegacyText() {
        return codes + text;
    }

    /** Splits legacy text into components, a new one wherever a code follows text. */
    public static BaseComponent[] fromLegacyText(String message) {
        List<BaseComponent> components = new ArrayList<>();
        StringBuilder codes = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < message.length(); index++) {
            char c = message.charAt(index);
            if (c == '\u00a7' && index + 1 < message.length()) {
                if (text.length() > 0) {
                    components.add(new TextComponent(codes.toString(), text.toString()));
                    codes.setLength(0);
                    text.setLength(0);
                }
                codes.append(c).append(message.charAt(++index));
            } else {
                text.append(c);
            }
        }
        if (text.length() > 0 || components.isEmpty()) {
            components.add(new TextComponent(codes.toString(), text.toString()));
        }
        return components.toArray(new BaseComponent[0]);
    }
}
