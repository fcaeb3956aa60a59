// Stand-in for the game server's API.
package org.bukkit.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a listener's handler method; kept at run time so that the server finds it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
}
