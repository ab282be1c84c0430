// Stand-in for Fabric API's Event: not the real Fabric API. Keeps the registered listeners; the stand-in
// server calls them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return listeners;
    }

    /** Forgets every listener (a new stand-in server starts with none). */
    public void clear() {
        listeners.clear();
    }
}
