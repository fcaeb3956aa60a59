// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's event, this stub has no handler list or superclass.
 */
public class PlayerGameModeChangeEvent {
    private final Player player;
    private final GameMode newGameMode;
    private boolean cancelled;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode) {
        this.player = player;
        this.newGameMode = newGameMode;
    }

    public Player getPlayer() {
        return player;
    }

    public GameMode getNewGameMode() {
        return newGameMode;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
