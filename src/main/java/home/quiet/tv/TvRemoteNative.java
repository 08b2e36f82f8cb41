package home.quiet.tv;

abstract class TvRemoteNative {
    /**
     * Implemented natively; its library must be loaded before calling this.
     */
    public static native String call(String requestJson);
}
