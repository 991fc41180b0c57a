// Stand-in for the Bukkit server API: disables a plug-in.
package org.bukkit.plugin;

public interface PluginLoader {
	void disablePlugin(Plugin plugin);
}
