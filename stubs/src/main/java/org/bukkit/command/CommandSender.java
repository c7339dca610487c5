/* Stand-in for the Paper API (not the real one): only the members that SimpleEconomy and the stand-in server use. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
