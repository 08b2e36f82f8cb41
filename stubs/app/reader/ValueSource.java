package app.reader;

/**
 * Stand-in for media3's Mp4 SampleSizeBox, under the app's name: length is the fixed
 * sample size (-1 when sizes vary), position the sample count, next the next sample's size.
 */
public interface ValueSource {
    int length();

    int position();

    int next();
}
