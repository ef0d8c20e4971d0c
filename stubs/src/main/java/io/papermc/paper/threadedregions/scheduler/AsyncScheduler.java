/* Stand-in of the Paper/Folia host API: tasks off the region threads. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {

    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
