/*
 * Checks pay through the server: money moving between two players with both told, each refusal and
 * its message, and tab completion of names and amounts.
 */
package ua.brabetro.simpleeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ua.brabetro.simpleeconomy.PluginTestBase;

class PayCommandTest extends PluginTestBase {

    @Test
    void payMovesTheMoneyAndTellsBothPlayers() throws Exception {
        start();
        server.handle("join Alex");
        server.handle("join Bob");
        assertEquals("[Alex] You paid $12.50 to Bob. Your balance: $87.50\n"
                + "[Bob] You received $12.50 from Alex. Your balance: $112.50\n", server.handle("as Alex pay Bob 12.50"));
        assertEquals("[CONSOLE] Bob's balance: $112.50\n", server.handle("balance Bob"));
    }

    @Test
    void eachRefusalGetsItsMessage() throws Exception {
        start();
        server.handle("join Alex");
        server.handle("join Bob");
        assertEquals("[Alex] You cannot pay yourself.\n", server.handle("as Alex pay alex 5"));
        assertEquals("[Alex] Invalid amount: 0\n", server.handle("as Alex pay Bob 0"));
        // A third decimal place is refused, not rounded, unlike amounts that arrive through Vault.
        assertEquals("[Alex] Invalid amount: 1.005\n", server.handle("as Alex pay Bob 1.005"));
        assertEquals("[Alex] You don't have enough money. Your balance: $100.00\n", server.handle("as Alex pay Bob 100.01"));
        // 1e13 is read as a number and refused for passing the cap, not as invalid text.
        assertEquals("[Alex] That would go past the maximum balance of $1,000,000,000,000.00.\n",
                server.handle("as Alex pay Bob 1e13"));
        // With Bob at the cap, even 1.00 more is refused.
        server.handle("eco set Bob 1000000000000");
        assertEquals("[Alex] That would go past the maximum balance of $1,000,000,000,000.00.\n",
                server.handle("as Alex pay Bob 1"));
        assertEquals("[Alex] Usage: /pay <player> <amount>\n", server.handle("as Alex pay Bob"));
        // The console has no balance to pay from.
        assertEquals("[CONSOLE] Only players can use this command.\n", server.handle("pay Bob 1"));
    }

    @Test
    void tabCompletionOffersOtherNamesThenAmounts() throws Exception {
        start();
        server.handle("join Alex");
        server.handle("join alice");
        server.handle("join Bob");
        // "A" matches alice regardless of case, while Alex is left out because he is the sender.
        assertEquals("Completions: alice\n", server.handle("tab Alex pay A"));
        // Fixed amounts are filtered by the typed prefix "1".
        assertEquals("Completions: 10, 100, 1000\n", server.handle("tab Alex pay Bob 1"));
    }
}
