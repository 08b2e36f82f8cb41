package app.media2;

import com.google.common.collect.ImmutableList;

import extractor.ChoiceAction;
import extractor.Channel;
import app.extractor.ExtractorInput2;
import extractor.PositionHolder;
import extractor.Source;

import java.util.List;

import jpeg.JpegSource;

/**
 * Forwards every Source call to one inner extractor that is chosen at construction and never
 * replaced.
 */
public final class ImageFormatExtractor implements Source {
    public final int type;
    public final Source fixedFormatExtractor;

    // type 1 reads PNG, any other value BMP; marker only tells this constructor apart from the flags one
    public ImageFormatExtractor(int type, byte marker) {
        this.type = type;
        this.fixedFormatExtractor = type == 1 ? new ChoiceAction(35152, 2, "image/png") : new ChoiceAction(16973, 2, "image/bmp");
    }

    public ImageFormatExtractor(int flags) {
        this.type = 2;
        // Bit 0 of flags picks the ChoiceAction variant, otherwise JpegSource; type is always 2
        // here, so release is passed on.
        this.fixedFormatExtractor = (flags & 1) != 0 ? new ChoiceAction(65496, 2, "image/jpeg") : new JpegSource();
    }

    @Override // extractor.Source
    public void init(Channel output) {
        this.fixedFormatExtractor.init(output);
    }

    @Override // extractor.Source
    public boolean sniff(ExtractorInput2 input) {
        return this.fixedFormatExtractor.sniff(input);
    }

    @Override // extractor.Source
    public int read(ExtractorInput2 input, PositionHolder seekPosition) {
        return this.fixedFormatExtractor.read(input, seekPosition);
    }

    @Override // extractor.Source
    public void seek(long timeUs, long timeUs2) {
        this.fixedFormatExtractor.seek(timeUs, timeUs2);
    }

    @Override // extractor.Source
    public void release() {
        // The PNG and BMP variants do not pass release on
        if (this.type != 0 && this.type != 1) {
            this.fixedFormatExtractor.release();
        }
    }

    @Override // extractor.Source
    public Source unwrap() {
        // Returns this wrapper, not the inner extractor.
        return this;
    }

    @Override // extractor.Source
    public List getFailureDetails() {
        // Always returns an empty list, whatever the inner extractor holds.
        return ImmutableList.of();
    }
}
