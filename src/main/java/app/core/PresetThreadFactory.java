/*
 * Creates threads whose name, daemon flag and wrapping are chosen by the kind fixed at
 * construction. Kinds 2 and 3 hand the task to PriorityRunnable with 0 and 1 rather than passing
 * it straight to the thread. Kind 0 is the only case that never calls setDaemon.
 */
package app.core;

import app.ui.PriorityRunnable;

import java.util.concurrent.ThreadFactory;

/** Thread factory that picks a preset thread name by kind. */
public final class PresetThreadFactory implements ThreadFactory {

    /**
     * Fixed for the factory's life, so every thread it makes gets the same preset.
     */
    public final int kind;

    public PresetThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return switch (kind) {
            // Without a setDaemon call, this thread inherits the daemon status of the thread that
            // creates it.
            case 0 -> new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
            case 1 -> {
                Thread thread = new Thread(runnable, "QuietTV-component-timeout");
                thread.setDaemon(true);
                yield thread;
            }
            case 2 -> {
                // The thread runs the PriorityRunnable, which receives the original task and 0.
                Thread thread = new Thread(new PriorityRunnable(runnable, 0), "quiet-bluetooth-evidence");
                thread.setDaemon(true);
                yield thread;
            }
            case 3 -> {
                Thread thread = new Thread(new PriorityRunnable(runnable, 1), "quiet-diagnostic-log");
                thread.setDaemon(true);
                yield thread;
            }
            case 4 -> {
                Thread thread = new Thread(runnable, "quiet-diagnostic-probe");
                thread.setDaemon(true);
                yield thread;
            }
            case 5 -> {
                Thread thread = new Thread(runnable, "greeting-avatar");
                thread.setDaemon(true);
                yield thread;
            }
            case 6 -> {
                Thread thread = new Thread(runnable, "phone-settings-task");
                thread.setDaemon(true);
                yield thread;
            }
            // Negative kinds and kinds above 6 all land here, e.g. kind 9 yields a daemon named
            // QuietTV-update-timeout.
            default -> {
                Thread thread = new Thread(runnable, "QuietTV-update-timeout");
                thread.setDaemon(true);
                yield thread;
            }
        };
    }
}
