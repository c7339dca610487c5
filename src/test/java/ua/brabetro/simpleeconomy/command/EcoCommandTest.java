/*
 * Checks eco give, take and set through the server, both from the console and from an operator
 * player, and the message each kind of refusal produces.
 */
package ua.brabetro.simpleeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ua.brabetro.simpleeconomy.PluginTestBase;

class EcoCommandTest extends PluginTestBase {

    @Test
    void giveTakeAndSetChangeTheBalance() throws Exception {
        start();
        server.handle("join Bob");
        // Carl is made operator before joining, so he holds simpleeconomy.admin when he runs eco.
        server.handle("op Carl");
        server.handle("join Carl");
        assertEquals("[CONSOLE] Gave $5.00 to Bob. New balance: $105.00\n", server.handle("eco give Bob 5"));
        // The lower-case "bob" resolves to Bob, and 105.00 minus 5.50 leaves 99.50.
        assertEquals("[Carl] Took $5.50 from Bob. New balance: $99.50\n", server.handle("as Carl eco take bob 5.5"));
        assertEquals("[CONSOLE] Set Bob's balance to $0.00.\n", server.handle("eco set Bob 0"));
        assertEquals("[CONSOLE] Bob's balance: $0.00\n", server.handle("balance Bob"));
        assertEquals("Completions: give\n", server.handle("tab console eco g"));
    }

    @Test
    void eachRefusalGetsItsMessage() throws Exception {
        start();
        server.handle("join Bob");
        assertEquals("[Bob] You don't have permission to do that.\n", server.handle("as Bob eco give Bob 5"));
        // 100.01 is more than the 100.00 Bob holds.
        assertEquals("[CONSOLE] Bob has only $100.00.\n", server.handle("eco take Bob 100.01"));
        assertEquals("[CONSOLE] That would go past the maximum balance of $1,000,000,000,000.00.\n",
                server.handle("eco give Bob 999999999999"));
        assertEquals("[CONSOLE] Invalid amount: 0\n", server.handle("eco give Bob 0"));
        // Set accepts zero but not a negative amount.
        assertEquals("[CONSOLE] Invalid amount: -1\n", server.handle("eco set Bob -1"));
        assertEquals("[CONSOLE] Usage: /eco <give|take|set> <player> <amount>\n", server.handle("eco add Bob 1"));
    }
}
