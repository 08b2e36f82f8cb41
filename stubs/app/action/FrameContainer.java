package app.action;

/** The decoder-reuse evaluation an input-format-changed event carries (ActionOptions under another name). */
public final class FrameContainer extends ActionOptions {
    public FrameContainer(String decoderName, int result, int discardReasons) {
        super(decoderName, result, discardReasons);
    }
}
