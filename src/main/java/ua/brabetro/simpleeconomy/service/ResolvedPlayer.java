/*
 * A player that a typed name resolved to: the UUID that holds the account and the name to show.
 */
package ua.brabetro.simpleeconomy.service;

import java.util.UUID;

public record ResolvedPlayer(UUID uuid, String name) {
}
