/*
 * Accepts streamed uploads for a CoverSheetController. Section parsing hands the stream, length
 * and stop condition to receiveUpload with the stored code and tag, then answers with a fixed JSON
 * acknowledgement. Raw payload reads are refused. Both kind values take the same path in each
 * method.
 */
package app.ui;

import app.core.StatusCodes;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class StreamResponseHandler implements StreamParser {
    public final int kind;
    public final CoverSheetController handler;
    public final int code;
    public final String tag;

    public StreamResponseHandler(CoverSheetController handler, int code, String tag, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.code = code;
        this.tag = tag;
    }

    @Override
    public final String parseSection(BufferedInputStream stream, long length, String type, String name, TimedStopCondition stopCondition) throws IOException {
        switch (kind) {
            case 0: {
                int code = this.code;
                String tag = this.tag;
                // The stream goes to receiveUpload unread. An IOException from it propagates, so
                // no acknowledgement is returned.
                this.handler.receiveUpload(code, tag, stream, length, stopCondition);
                break;
            }
            default: {
                int code = this.code;
                String tag = this.tag;
                this.handler.receiveUpload(code, tag, stream, length, stopCondition);
                break;
            }
        }
        return "{\"received\":true}";
    }

    @Override
    public final String readPayload(BufferedInputStream stream, long length, String type, TimedStopCondition stopCondition, long limit) {
        switch (kind) {
            case 0:
                // readPayload never returns a value, because every path ends in an exception. Only
                // parseSection can accept data.
                StatusCodes.throwImagesOnly();
                throw null;
            default:
                StatusCodes.throwImagesOnly();
                throw null;
        }
    }
}
