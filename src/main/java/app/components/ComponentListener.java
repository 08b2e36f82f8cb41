package app.components;

/**
 * Told on the main thread whenever a component's state, progress or message may have changed;
 * listeners then read ComponentManager.describeComponent or toStatusJson again.
 */
public interface ComponentListener {
    void onChanged();
}
