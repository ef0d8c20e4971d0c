/*
 * LuckPerms matches players by UUID more reliably than by name (names change, offline players are
 * looked up), so its command lines get the UUID where a player is named.
 */
package net.beltaza.keyall.lib.text;

import java.util.Locale;

/**
 * Rewrites LuckPerms command lines to address players by UUID.
 */
public final class LuckPermsCommands {

    private LuckPermsCommands() {}

    /**
     * "lp user %player% ..." and "/luckperms user %player% ..." become "... %uuid% ...";
     * any other command is returned unchanged.
     */
    public static String useUuid(String command) {
        if (command == null) {
            return null;
        }
        String line = command.trim();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        String label = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        return label.equals("lp") || label.equals("luckperms") ? command.replace("%player%", "%uuid%") : command;
    }
}
