package app.layout;

/**
 * An item view's bounds before or after a change, as kept in a {@link PoolEntry} for item
 * animations. Nothing here runs item animations, so nothing fills it in yet.
 */
public class StreamSource {
}
