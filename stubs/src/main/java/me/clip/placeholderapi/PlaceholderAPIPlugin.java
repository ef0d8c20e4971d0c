/*
 * Stand-in of the PlaceholderAPI plug-in: keeps the registered expansions and answers
 * "papi parse <player> <text>".
 */
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {

    private static PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // This stub answers only parse and checks no permission on the sender, whereas
        // PlaceholderAPI's own parse command requires one.
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                return false;
            }
            OfflinePlayer target = null;
            for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
                if (known.getName().equalsIgnoreCase(args[1])) {
                    target = known;
                }
            }
            String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            sender.sendMessage(PlaceholderAPI.setPlaceholders(target, text));
            return true;
        });
    }

    @Override
    public void onDisable() {
        expansions.clear();
        if (instance == this) {
            instance = null;
        }
    }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
