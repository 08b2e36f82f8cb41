package app.channel;

/**
 * Stand-in for media3's ExtractorOutput, under the name CoverStore's extractor-output role
 * uses: openRequest is track(id, type), flush is endTracks, addListener is seekMap.
 */
public interface Channel {
    Consumer openRequest(int id, int type);

    void addListener(DataListener seekMap);

    void flush();
}
