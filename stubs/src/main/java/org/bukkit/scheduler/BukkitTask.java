// Stand-in for the Bukkit server API: a task handed to the scheduler; nothing calls its members.
package org.bukkit.scheduler;

/**
 * Empty, unlike Bukkit's, which declares getTaskId and cancel.
 */
public interface BukkitTask {
}
