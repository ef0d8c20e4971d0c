/* Stand-in of the Bukkit host API: a key such as minecraft:block.note_block.pling. Only the part
   after the colon is kept, the one member the plug-in reads. */
package org.bukkit;

public final class NamespacedKey {

    private final String key;

    private NamespacedKey(String key) {
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(key);
    }

    public String getKey() {
        return key;
    }
}
