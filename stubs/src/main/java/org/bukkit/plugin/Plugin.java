/* Stand-in for the Paper API (not the real one): only the members that SimpleEconomy and the stand-in server use. */
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
