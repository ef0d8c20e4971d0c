/* Stand-in of the Bukkit host API: something that holds permissions. */
package org.bukkit.permissions;

public interface Permissible {

    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}
