/* Stand-in for the Paper API (not the real one): only the members that SimpleEconomy and the stand-in server use. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getName();

    String getVersion();
}
