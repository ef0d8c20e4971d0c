/*
 * Stand-in of the Minecraft server: a player. What the player receives is printed, marked with the
 * player's name and the kind of message. Permissions are set by the console verbs op and perm.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final StandInInventory ownInventory = new StandInInventory(null, 36, "Inventory");
    private final StandInInventory.View crafting =
            new StandInInventory.View(new StandInInventory(null, 5, "Crafting"));
    private volatile StandInInventory.View open;
    volatile boolean online;
    /**
     * Operator status lives only in this object and is lost when the process ends; a real server
     * keeps it in its ops file.
     */
    volatile boolean op;
    volatile long lastPlayed;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The UUID an offline-mode server gives a name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean hasPermission(String node) {
        return server.permitted(permissions, op, node);
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, "chat", message);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print(name, "sound", sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name, "title", title + " | " + subtitle + " (" + fadeIn + "/" + stay + "/" + fadeOut + " ticks)");
    }

    @Override
    public void sendActionBar(String message) {
        server.print(name, "actionbar", message);
    }

    @Override
    public Location getLocation() {
        // Always the same spot, unlike a real player's location, which follows their movement.
        return new Location(0, 64, 0);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = new StandInInventory.View((StandInInventory) inventory);
        server.print(name, "inventory", "opened \"" + open.getTitle() + "\"");
        return open;
    }

    @Override
    public void closeInventory() {
        if (open != null) {
            server.print(name, "inventory", "closed \"" + open.getTitle() + "\"");
            open = null;
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventory.View view = open;
        return view == null ? crafting : view;
    }

    @Override
    public EntityScheduler getScheduler() {
        // Paper gives every entity this scheduler on ordinary servers too; here the call always
        // throws.
        throw new UnsupportedOperationException("The stand-in server is not Folia.");
    }
}
