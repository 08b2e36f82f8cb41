package app.action;

/** Stand-in for the base of media3's DecoderCounters, under the app's name; DecoderCounters extends it. */
public class CounterState {
}
