/*
 * Text helpers for every line the plugin shows: %name% placeholders, & colour codes, colour
 * stripping for plain output, and the action bar. A placeholder whose name is not in the map stays
 * as written, so text meant for PlaceholderAPI or a literal percent sign passes through.
 */
package net.beltaza.keyall.lib.text;

import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Placeholder and colour handling.
 */
public final class Text {

    /** The characters that may follow & or § as a colour or format code (x starts a hex colour). */
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern COLOUR = Pattern.compile("[&\u00a7][0-9A-Fa-fK-Ok-oRrXx]");

    private Text() {}

    /**
     * Replaces each %name% whose name is a key of {@code values}. Scanning goes on after an
     * unknown name at its closing percent sign, which may open the next placeholder, so
     * "%d%d %h%h" with d=2 and h=7 gives "2d 7h".
     */
    public static String apply(String template, Map<String, String> values) {
        if (template == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(template.length());
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int close = c == '%' ? template.indexOf('%', i + 1) : -1;
            String value = close < 0 ? null : values.get(template.substring(i + 1, close));
            if (value != null) {
                out.append(value);
                i = close + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Turns &-codes into the section-sign codes the client reads. */
    public static String chat(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes colour codes written with & or §, for plain text such as the console. */
    public static String strip(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }

    /** Colours {@code text} and shows it above the player's hot bar. */
    @SuppressWarnings("deprecation") // the String form is kept by Paper for legacy-coloured text.
    public static void actionBar(Player player, String text) {
        player.sendActionBar(chat(text));
    }
}
