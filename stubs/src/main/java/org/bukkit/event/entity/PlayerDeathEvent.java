// Stand-in for the game server's API.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public record PlayerDeathEvent(Player player) {
    public Player getEntity() {
        return player;
    }
}
