/* Stand-in of the Bukkit host API: the server's registries. Only the sound registry, holding the
   sounds that the shipped settings.yml names. */
package org.bukkit;

import java.util.List;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Sound> SOUNDS = List.of("entity.player.levelup", "block.note_block.pling", "entity.villager.no")
            .stream().<Sound>map(key -> () -> NamespacedKey.minecraft(key)).toList()::iterator;
}
