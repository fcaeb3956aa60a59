// Stand-in for the game server's API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Consumer<Object>> handlers = new ArrayList<>();

    /** Each public @EventHandler method gets the events of the type that it takes. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class)) continue;
            handlers.add(event -> {
                if (!method.getParameterTypes()[0].isInstance(event)) return;
                try {
                    // A failing handler throws out to the caller here, while Bukkit logs the error
                    // and goes on to the other handlers.
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public void callEvent(Object event) {
        handlers.forEach(handler -> handler.accept(event));
    }
}
