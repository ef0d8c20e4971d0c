/* Stand-in of the PlaceholderAPI host API: resolves %identifier_params% through the expansions. */
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    /**
     * Parameters holding whitespace leave a placeholder as written here; PlaceholderAPI itself
     * refuses whitespace only in the identifier.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");

    private PlaceholderAPI() {}

    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        if (papi == null || text == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = papi.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
