package app.heartbeat;

/**
 * Marker type under which heartbeat consumers are registered as a set component.
 */
public interface HeartBeatConsumer {
}
