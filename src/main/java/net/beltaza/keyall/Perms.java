/*
 * Static helpers that wrap Bukkit Permissible checks and handle null input. They differ on an
 * empty node: has treats it as not held, while permits treats it as no requirement.
 */
package net.beltaza.keyall;

import org.bukkit.permissions.Permissible;

/**
 * Permission checks of the plugin in one place.
 *
 * <p>{@link #holdsWildcard} detects wildcard grants via a probe permission that is never
 * assigned to anyone directly - it only turns true when some broader grant covers it.
 */
public final class Perms {

    /** A permission that is never granted directly - answering true proves a wildcard grant. */
    static final String WILDCARD_PROBE = "skkeyall.wildcard-probe";

    private Perms() {}

    /**
     * Does the sender hold {@code node}? A null sender or a null or empty node yields false.
     * With {@code onlyIfSet} a node that is not explicitly set on the sender counts as absent.
     */
    public static boolean has(Permissible sender, String node, boolean onlyIfSet) {
        if (sender == null || node == null || node.isEmpty()) {
            return false;
        }
        // A node that holds only through its default value, without being set on the sender, fails
        // here.
        if (onlyIfSet && !sender.isPermissionSet(node)) {
            return false;
        }
        return sender.hasPermission(node);
    }

    /** Is the sender covered by a wildcard grant? False for a null sender. */
    public static boolean holdsWildcard(Permissible sender) {
        // The result depends entirely on how the permission backend resolves broader grants.
        return sender != null && sender.hasPermission(WILDCARD_PROBE);
    }

    /**
     * Requirement check where a null or empty node means "no requirement at all"; otherwise the
     * sender must hold the node.
     */
    public static boolean permits(Permissible sender, String node) {
        // An empty requirement passes even for a null sender. Only a real node needs a non-null
        // sender holding it.
        return node == null || node.isEmpty() || (sender != null && sender.hasPermission(node));
    }
}
