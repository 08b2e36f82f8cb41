package app.storage;

/**
 * Stand-in under the app's name AtomicFile2. Built from audio processor steps it is media3's
 * DefaultAudioSink.DefaultAudioProcessorChain: the steps an audio sink runs in order.
 */
public final class AtomicFile2 {
    public final app.audio.ProcessorStep[] steps;

    public AtomicFile2(app.audio.ProcessorStep[] steps) {
        this.steps = steps;
    }
}
