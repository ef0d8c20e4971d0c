/* Stand-in of the PlaceholderAPI host API: a set of %identifier_...% placeholders. */
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value of one placeholder; null leaves it as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with the running PlaceholderAPI; false when it is absent or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.register(this);
    }

    public boolean unregister() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.unregister(this);
    }
}
