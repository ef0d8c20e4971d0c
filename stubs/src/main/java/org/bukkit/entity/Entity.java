/* Stand-in of the Bukkit/Paper host API: something in the world that can be told things. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    Location getLocation();

    /** Paper/Folia: the scheduler that runs tasks on this entity's own region thread. */
    EntityScheduler getScheduler();
}
