package app.ui;

/**
 * Callback that receives a result string together with the token it belongs to.
 */
public interface ResultListener {

    /**
     * Delivers a result.
     * @param token Object identifying the request the result belongs to.
     * @param value Result value.
     */
    void onResult(Object token, String value);
}
