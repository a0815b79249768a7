/*
 * Builds a component that adds an empty HeartBeatConsumer to the set registered under
 * HeartBeatConsumer.class.
 */
package app.heartbeat;

import com.google.firebase.components.Component;

public abstract class HeartBeatComponents {
    public static Component create() {
        return Component.intoSet(new HeartBeatConsumer() {
        }, HeartBeatConsumer.class);
    }
}
