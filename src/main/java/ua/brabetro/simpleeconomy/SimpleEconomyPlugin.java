/*
 * Starts and stops the economy plugin. On enable it writes the default config if missing, opens
 * the SQLite store and loads every saved balance, and builds EconomyManager from config values
 * seeded with those balances. It then wires the join listener, the four commands, and the optional
 * Vault and PlaceholderAPI hooks to that single manager. Storage must load before the manager is
 * built, and the manager must hold the loaded accounts before any handler can reach it. On disable
 * the order reverses: services are unregistered, the manager is stopped, then storage drains and
 * closes.
 */
package ua.brabetro.simpleeconomy;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;

import ua.brabetro.simpleeconomy.command.BalanceCommand;
import ua.brabetro.simpleeconomy.command.BaltopCommand;
import ua.brabetro.simpleeconomy.command.EcoCommand;
import ua.brabetro.simpleeconomy.command.PayCommand;
import ua.brabetro.simpleeconomy.hook.EconomyPlaceholderExpansion;
import ua.brabetro.simpleeconomy.listener.PlayerJoinListener;
import ua.brabetro.simpleeconomy.service.BukkitPlayerLookup;
import ua.brabetro.simpleeconomy.service.EconomyManager;
import ua.brabetro.simpleeconomy.storage.AccountSnapshot;
import ua.brabetro.simpleeconomy.storage.SqliteEconomyStorage;
import ua.brabetro.simpleeconomy.util.MessageUtil;
import ua.brabetro.simpleeconomy.vault.VaultHook;

/**
 * Main plugin class. Handles lifecycle wiring (commands, listeners, Vault) and owns the
 * EconomyManager/SQLite storage instances.
 */
public class SimpleEconomyPlugin extends JavaPlugin {

    /**
     * Assigned before the load is attempted, so it is non-null even when initialization fails and
     * onDisable can still shut it down.
     */
    private SqliteEconomyStorage storage;
    /**
     * Stays null if storage initialization fails, which is why onDisable checks it before use.
     */
    private EconomyManager economyManager;
    private MessageUtil messageUtil;

    @Override
    public void onEnable() {
        // Must run before the getConfig reads below; each read falls back to the default given with
        // it when the key is absent.
        saveDefaultConfig();

        this.messageUtil = new MessageUtil(this);

        File dbFile = new File(getDataFolder(), "economy.db");
        this.storage = new SqliteEconomyStorage(dbFile, getLogger());

        List<AccountSnapshot> initialAccounts;
        try {
            // Blocks the enabling thread until the schema exists and all rows are read.
            initialAccounts = storage.initAndLoadAll();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Failed to initialize SQLite economy storage; disabling SimpleEconomy.", e);
            // Disabling runs onDisable, which finds a null manager and a storage without an
            // executor, so its shutdown only attempts a quiet close.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.economyManager = new EconomyManager(
                storage,
                new BukkitPlayerLookup(),
                getConfig().getDouble("starting-balance", EconomyManager.DEFAULT_STARTING_BALANCE),
                getConfig().getDouble("max-balance", EconomyManager.DEFAULT_MAX_BALANCE),
                getConfig().getString("currency-symbol", "$"),
                getConfig().getString("currency-singular", "Dollar"),
                getConfig().getString("currency-plural", "Dollars"),
                getConfig().getBoolean("allow-offline-players", true)
        );
        // Balances are seeded before the listener and commands are registered, so no handler sees
        // an empty manager.
        economyManager.loadInitialAccounts(initialAccounts);

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(economyManager), this);

        registerCommand("balance", new BalanceCommand(economyManager, messageUtil));
        registerCommand("baltop", new BaltopCommand(economyManager, messageUtil));
        registerCommand("pay", new PayCommand(economyManager, messageUtil));
        registerCommand("eco", new EcoCommand(economyManager, messageUtil));

        registerVaultIfAvailable();

        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new EconomyPlaceholderExpansion(this).register();
            getLogger().info("Registered PlaceholderAPI expansion (%simpleeconomy_*%).");
        }

        getLogger().info("SimpleEconomy enabled with " + initialAccounts.size() + " loaded account(s).");
    }

    @Override
    public void onDisable() {
        // Unregister services before shutting down storage.
        Bukkit.getServicesManager().unregisterAll(this);
        if (economyManager != null) {
            // The manager is stopped before storage.shutdown; storage also closes its own write
            // gate once shutdown starts.
            economyManager.stopAcceptingOperations();
        }
        if (storage != null) {
            storage.shutdown();
        }
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public SqliteEconomyStorage getStorage() {
        return storage;
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    private void registerCommand(String name, TabExecutor executor) {
        PluginCommand command = getCommand(name);
        // A command absent from plugin.yml is skipped with a warning instead of aborting enable,
        // so the other commands still work.
        if (command == null) {
            getLogger().warning("Command '" + name + "' is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /** Registers SimpleEconomy as Vault's Economy provider if the Vault API is present at runtime. */
    private void registerVaultIfAvailable() {
        try {
            // Probes for the Vault API class first; catching NoClassDefFoundError also covers
            // VaultHook failing to link against Vault types.
            Class.forName("net.milkbowl.vault.economy.Economy");
            VaultHook.register(this, economyManager);
            getLogger().info("Registered SimpleEconomy as Vault Economy provider (ServicePriority.Highest).");
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            getLogger().info("Vault API not present; running without Vault integration.");
        }
    }
}
