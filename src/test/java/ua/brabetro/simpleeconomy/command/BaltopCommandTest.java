/*
 * Checks that baltop lists accounts richest first, that a count limits the lines, and that a
 * non-number gets the usage line.
 */
package ua.brabetro.simpleeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ua.brabetro.simpleeconomy.PluginTestBase;

class BaltopCommandTest extends PluginTestBase {

    @Test
    void listsTheRichestFirst() throws Exception {
        start();
        server.handle("join Alex");
        server.handle("join Bob");
        server.handle("join Carl");
        server.handle("eco give Bob 50");
        // From the 100.00 start these leave Bob at 150, Alex at 100 and Carl at 50.
        server.handle("eco take Carl 50");
        assertEquals("[CONSOLE] Top balances:\n[CONSOLE] 1. Bob: $150.00\n[CONSOLE] 2. Alex: $100.00\n"
                + "[CONSOLE] 3. Carl: $50.00\n", server.handle("baltop"));
        assertEquals("[CONSOLE] Top balances:\n[CONSOLE] 1. Bob: $150.00\n[CONSOLE] 2. Alex: $100.00\n",
                server.handle("baltop 2"));
        // A count of 0 is raised to one line rather than refused.
        assertEquals("[CONSOLE] Top balances:\n[CONSOLE] 1. Bob: $150.00\n", server.handle("baltop 0"));
        assertEquals("[CONSOLE] Usage: /baltop [count]\n", server.handle("baltop x"));
    }
}
