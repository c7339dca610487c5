/* Stand-in for the Paper API (not the real one): only the members that SimpleEconomy and the stand-in server use. */
package org.bukkit.command;

public abstract class Command {

    private final String name;
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }
}
