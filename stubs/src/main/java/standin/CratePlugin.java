/*
 * Stand-in of a crate plug-in: "crate key give <player> <crate> <amount>" adds virtual keys to a
 * player's count, tells the player and answers the sender, as a crate plug-in's key command does.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CratePlugin extends JavaPlugin {

    /** player name (lower case) -> crate -> keys held. */
    private final Map<String, Map<String, Integer>> keys = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getCommand("crate").setExecutor((sender, command, label, args) -> {
            if (args.length != 5 || !args[0].equalsIgnoreCase("key") || !args[1].equalsIgnoreCase("give")) {
                return false;
            }
            int amount;
            try {
                amount = Integer.parseInt(args[4]);
            } catch (NumberFormatException e) {
                return false;
            }
            OfflinePlayer target = null;
            for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
                if (known.getName().equalsIgnoreCase(args[2])) {
                    target = known;
                }
            }
            if (target == null || amount < 1) {
                sender.sendMessage("No player " + args[2] + " or no amount - nothing given.");
                return true;
            }
            String crate = args[3].toLowerCase(Locale.ROOT);
            int held = keys.computeIfAbsent(target.getName().toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                    .merge(crate, amount, Integer::sum);
            sender.sendMessage("Gave " + amount + " " + crate + " key(s) to " + target.getName() + " (" + held + " held).");
            if (target instanceof Player player && player.isOnline()) {
                player.sendMessage("You received " + amount + " " + crate + " key(s).");
            }
            return true;
        });
    }

    /** How many keys of a crate the player holds. */
    public int keys(String player, String crate) {
        return keys.getOrDefault(player.toLowerCase(Locale.ROOT), Map.of()).getOrDefault(crate, 0);
    }
}
