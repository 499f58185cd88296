/*
 * Hands out one shared BinderConnection per user service, created on first request;
 * ServiceBridge.configure removes it again.
 */
package app.update;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One BinderConnection per user service, keyed by its instance tag or, without one, its class.
 */
public final class ShizukuServiceConnection {
    public static final Map<String, BinderConnection> connections =
            Collections.synchronizedMap(new HashMap<>());

    public static BinderConnection get(ServiceHandle service) {
        // A tag takes precedence, so services sharing a tag share one connection even with
        // different classes.
        String key = service.instanceName != null
                ? service.instanceName
                : service.component.getClassName();
        // Holding the map's own lock makes lookup and insert one step, so two threads never each
        // create a connection for one key.
        synchronized (connections) {
            BinderConnection connection = connections.get(key);
            if (connection == null) {
                connection = new BinderConnection(service);
                connections.put(key, connection);
            }
            return connection;
        }
    }
}
