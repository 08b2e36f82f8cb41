package app.action;

/**
 * Stand-in for media3's DecoderReuseEvaluation, under the app's name: whether a decoder was
 * reused for a new format (result) and why not (discardReasons).
 */
public class ActionOptions {
    public final String decoderName;
    public final int result;
    public final int discardReasons;

    public ActionOptions(String decoderName, int result, int discardReasons) {
        this.decoderName = decoderName;
        this.result = result;
        this.discardReasons = discardReasons;
    }
}
