package app.audio;

/** Stand-in for media3's AudioProcessor, under the app's name: one step of an audio processing chain. */
public interface ProcessorStep {
}
