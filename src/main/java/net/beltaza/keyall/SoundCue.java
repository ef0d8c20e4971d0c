/*
 * Wraps one optional sound as a lower-case key string with a volume and a pitch. The factory
 * methods normalise and check the key once. A blank or malformed key gives back the shared silent
 * instance, so play only needs a null test.
 */
package net.beltaza.keyall;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * One configured sound: a key plus volume and pitch, or no sound at all.
 *
 * <p>Sound keys may carry a namespace of their own
 * ({@code plugin:entity.bat_swarm.fly_away}), so the key is played as a string
 * rather than looked up in an enum.
 *
 * <p>Two spellings are accepted: the native {@code block.note_block.pling} and
 * the enum style {@code BLOCK_NOTE_BLOCK_PLING}. The enum style is only
 * rewritten, through the server's sound registry, when the key has no dot, so
 * dotted keys keep their underscores.
 *
 * <p>An empty or invalid key yields a silent cue.
 */
public final class SoundCue {

    /**
     * Shared instance returned for every silent case. Its null name is what makes play do nothing.
     */
    private static final SoundCue SILENT = new SoundCue(null, 1f, 1f);

    private final String name; // null = silent
    private final float volume;
    private final float pitch;

    private SoundCue(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A cue that plays nothing. */
    public static SoundCue silent() {
        return SILENT;
    }

    /**
     * Read {@code <key>.sound}, {@code <key>.volume} and {@code <key>.pitch} from
     * a config section. A missing or blank sound means silence.
     */
    public static SoundCue from(ConfigurationSection cfg, String key, Logger log) {
        ConfigurationSection sec = cfg == null ? null : cfg.getConfigurationSection(key);
        if (sec == null) {
            return SILENT;
        }
        String raw = sec.getString("sound", "");
        // A blank sound key lets an alternative name key supply the sound instead. Volume and
        // pitch are read the same way either way.
        if (raw.isEmpty() && sec.contains("name")) {
            return named(sec.getString("name", ""),
                    (float) sec.getDouble("volume", 1.0),
                    (float) sec.getDouble("pitch", 1.0), "sounds." + key, log);
        }
        return named(raw,
                (float) sec.getDouble("volume", 1.0),
                (float) sec.getDouble("pitch", 1.0), "sounds." + key, log);
    }

    /** Build a cue from a raw sound name; validates it once, here. */
    public static SoundCue named(String raw, float volume, float pitch, String where, Logger log) {
        String resolved = normalise(raw);
        if (resolved.isEmpty()) {
            return SILENT;
        }
        // The key is already lower case at this point, so only the characters allowed by this
        // pattern decide validity. The pattern allows an optional part after a colon, which may
        // also contain slashes.
        if (!resolved.matches("[a-z0-9._-]+(:[a-z0-9._/-]+)?")) {
            log.warning(where + ": '" + raw + "' is not a valid sound key - muted.");
            return SILENT;
        }
        return new SoundCue(resolved, volume, pitch);
    }

    /** Rewrite the enum style only when the key has no dot. */
    private static String normalise(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        // Applies only to keys with an underscore and no dot. The server's sound registry tells
        // which underscores stand for dots (BLOCK_NOTE_BLOCK_PLING is block.note_block.pling);
        // a name it does not know gets every underscore turned into a dot.
        if (s.indexOf('.') < 0 && s.indexOf('_') >= 0) {
            for (Keyed sound : Registry.SOUNDS) {
                String key = sound.getKey().getKey();
                if (key.replace('.', '_').equalsIgnoreCase(s)) {
                    return key;
                }
            }
            s = s.replace('_', '.');
        }
        return s.toLowerCase(Locale.ROOT);
    }

    /** Play to one player. Safe to call with no sound or no player. */
    public void play(Player player) {
        if (name == null || player == null) {
            return;
        }
        player.playSound(player.getLocation(), name, volume, pitch);
    }
}
