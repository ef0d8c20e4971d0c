/* Stand-in of the Bukkit host API: only the item types that the shipped menu-admin.yml names. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    CLOCK, NETHER_STAR, LEVER, COMPARATOR, EXPERIENCE_BOTTLE, REPEATER, BOOK, WRITABLE_BOOK, BARRIER;

    /** "minecraft:clock", "Clock" and "CLOCK" all name CLOCK; null when nothing matches. */
    public static Material matchMaterial(String name) {
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (material.name().equals(filtered)) {
                return material;
            }
        }
        return null;
    }
}
