/*
 * An immutable balances-table row: player UUID, username, balance in cents and update time.
 */
package ua.brabetro.simpleeconomy.storage;

import java.util.Objects;
import java.util.UUID;

public record AccountSnapshot(UUID uuid, String username, long balanceCents, long updatedAt) {

    public AccountSnapshot {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(username, "username");
    }
}
