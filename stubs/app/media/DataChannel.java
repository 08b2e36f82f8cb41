package app.media;

/** Stand-in for media3's ProgressiveMediaPeriod, under the app's name: it takes the seek map its extractor found (handleData is setSeekMap). */
public interface DataChannel {
    void handleData(app.channel.DataListener seekMap);
}
