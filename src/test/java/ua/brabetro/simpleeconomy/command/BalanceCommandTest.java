/*
 * Exercises the balance command through the server: a player's own balance, another player's found
 * by a lower-case name, the usage line for the console without a name, tab completion, and the
 * permission refusal.
 */
package ua.brabetro.simpleeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ua.brabetro.simpleeconomy.PluginTestBase;

class BalanceCommandTest extends PluginTestBase {

    @Test
    void showsOwnAndOthersBalances() throws Exception {
        start();
        server.handle("join Alex");
        server.handle("join Bob");
        server.handle("eco give Bob 5");
        assertEquals("[Alex] Your balance: $100.00\n", server.handle("as Alex balance"));
        assertEquals("[Alex] Bob's balance: $105.00\n", server.handle("as Alex balance bob"));
        assertEquals("[CONSOLE] Usage: /balance <player>\n", server.handle("balance"));
        // Bob is offered but not the sender, Alex.
        assertEquals("Completions: Bob\n", server.handle("tab Alex balance "));
        // Without the permission, even a bare balance is refused.
        server.handle("perm Alex simpleeconomy.balance false");
        assertEquals("[Alex] You don't have permission to do that.\n", server.handle("as Alex balance"));
    }
}
