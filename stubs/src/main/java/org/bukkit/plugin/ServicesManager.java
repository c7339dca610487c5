/* Stand-in for the Paper API (not the real one): only the members that SimpleEconomy and the stand-in server use. */
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider of the highest priority for the service, or null. */
    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
