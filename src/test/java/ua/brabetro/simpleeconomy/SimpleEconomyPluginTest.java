/*
 * End-to-end tests on the server that PluginTestBase starts, covering behaviour that spans several
 * parts: accounts surviving a stop and restart through economy.db, account creation and renaming
 * on join, settings read from config.yml, the plugin disabling itself when storage cannot open,
 * and the placeholder expansion. Each test drives the server with text commands through handle and
 * compares the exact lines sent back, so message wording is part of what is checked.
 */
package ua.brabetro.simpleeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class SimpleEconomyPluginTest extends PluginTestBase {

    @Test
    void disableSavesTheAccountsAndTheNextEnableLoadsThem() throws Exception {
        StandInServer first = start();
        assertTrue(Files.exists(folder.resolve("plugins/SimpleEconomy/config.yml")));
        first.handle("join Alex");
        first.handle("join Bob");
        // With the starting balance of 100.00, this leaves Alex at 87.50 and Bob at 112.50, the
        // figures the second start must show.
        first.handle("as Alex pay Bob 12.50");
        assertNotNull(Bukkit.getServicesManager().load(Economy.class));
        first.handle("stop");
        // Once stopped, the Economy provider is no longer registered.
        assertNull(first.load(Economy.class));
        assertTrue(Files.exists(folder.resolve("plugins/SimpleEconomy/economy.db")));

        // start reuses the same temporary folder, so the second server reads the database the
        // first one wrote. It also replaces server, so only this second server is stopped after
        // the test.
        StandInServer second = start();
        assertTrue(second.output().contains("SimpleEconomy enabled with 2 loaded account(s)."));
        assertEquals("[CONSOLE] Alex's balance: $87.50\n", second.handle("balance Alex"));
        assertEquals("[CONSOLE] Bob's balance: $112.50\n", second.handle("balance Bob"));
    }

    @Test
    void joinOpensAnAccountAndANewNameOnAKnownUuidRenamesIt() throws Exception {
        start();
        server.handle("join Alex 00000000-0000-0000-0000-000000000001");
        assertEquals("[Alex] Your balance: $100.00\n", server.handle("as Alex balance"));
        server.handle("quit Alex");
        // Same UUID under a new name: baltop shows a single line for Sam, so the existing account
        // was renamed rather than a second one opened.
        server.handle("join Sam 00000000-0000-0000-0000-000000000001");
        assertEquals("[CONSOLE] Top balances:\n[CONSOLE] 1. Sam: $100.00\n", server.handle("baltop"));
    }

    @Test
    void settingsFromConfigYmlAreFollowed() throws Exception {
        Path config = Files.createDirectories(folder.resolve("plugins/SimpleEconomy")).resolve("config.yml");
        // The config is written before start, so the plugin reads these values. The start of 5
        // shows as "EUR 5.00". Stranger never joined, so the custom not-found text appears with
        // {player} filled in.
        Files.writeString(config, "starting-balance: 5\ncurrency-symbol: \"EUR \"\nallow-offline-players: false\n"
                + "messages:\n  player-not-found: \"Nobody called {player}\"\n");
        start();
        server.handle("join Alex");
        assertEquals("[Alex] Your balance: EUR 5.00\n", server.handle("as Alex balance"));
        assertEquals("[Alex] Nobody called Stranger\n", server.handle("as Alex pay Stranger 1"));
    }

    @Test
    void unusableStorageDisablesThePluginAndStopStaysClean() throws Exception {
        // A directory in the database file's place makes the storage fail to open.
        Files.createDirectories(folder.resolve("plugins/SimpleEconomy/economy.db"));
        start();
        assertTrue(server.output().contains("[SEVERE] [SimpleEconomy] Failed to initialize SQLite economy storage"));
        assertFalse(Bukkit.getServer().getPluginManager().isPluginEnabled("SimpleEconomy"));
        assertNull(Bukkit.getServicesManager().load(Economy.class));
        assertEquals("Stopping the server\n", server.handle("stop"));
        // Cleared so that the after-test hook does not send stop a second time.
        server = null;
    }

    @Test
    void placeholdersAnswerThroughTheRegisteredExpansion() throws Exception {
        start();
        server.handle("join Bob");
        server.handle("eco give Bob 1234.5");
        // 100.00 plus 1234.50 is 1334.50. The balance and balance_formatted placeholders give the
        // same formatted text, balance_raw has no symbol or grouping, and an unknown placeholder
        // is left as written.
        assertEquals("[CONSOLE] $1,334.50 $1,334.50 1334.50 %simpleeconomy_nope%\n", server.handle(
                "papi parse Bob %simpleeconomy_balance% %simpleeconomy_balance_formatted% %simpleeconomy_balance_raw% %simpleeconomy_nope%"));
    }
}
