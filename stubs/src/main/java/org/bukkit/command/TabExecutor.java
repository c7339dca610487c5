/* Stand-in for the Paper API (not the real one): only the members that SimpleEconomy and the stand-in server use. */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
