/*
 * Holds one boolean flag plus a mode fixed at construction; the constructors differ only in how
 * the flag is obtained. One reads the first bits of a frame's buffer and either sets the flag or
 * rejects the header with FormatException, another stores a given value, and the Context
 * constructor creates a ConfigHolder and asks the callback for a handler on the given looper.
 * setFlag writes the flag the same way in every mode.
 */
package app.media;

import app.core.ButtonClickListener;
import app.core.Logger;
import app.core.ReceivedApkRequest;

import app.config.ConfigHolder;

import android.content.Context;
import android.os.Looper;

import java.nio.ByteBuffer;

final public class HeaderFlag {
	final public int mode;
    public HeaderFlag(Context context, Looper looper, ButtonClickListener callback, int mode) {
		this.mode = mode;
        switch (mode) {
           case 2:
                // Mode 2 passes 7 to ConfigHolder and any other mode passes 6; the handler call is
                // the same in both.
                new ConfigHolder(context.getApplicationContext(), 7);
                callback.createHandler(looper, null);
                return;
            default:
                new ConfigHolder(context.getApplicationContext(), 6);
                callback.createHandler(looper, null);
                return;
        }
    }

	public void setFlag(boolean flag) {
		switch (mode) {
			case 1:
				if (this.flag != flag) {
					this.flag = flag;
				}
				break;
			default:
				if (this.flag != flag) {
					this.flag = flag;
				}
				break;
		}

	}

	public HeaderFlag(Platform platform, Frame frame) throws FormatException {
		this.mode = 0;
		boolean value;
		int bits;
		int type = frame.type;
		ByteBuffer byteBuffer = frame.buffer;
		// Only frames of type 3 or 6 are accepted.
		Logger.require(type == 6 || type == 3);
		int length = Math.min(4, byteBuffer.remaining());
		byte[] header = new byte[length];
		// Copies up to 4 bytes through a read-only view, so the frame buffer's own position is
		// left unchanged.
		byteBuffer.asReadOnlyBuffer().get(header);
		ReceivedApkRequest receivedApkRequest = new ReceivedApkRequest(header, length);
		// Throws NullPointerException when platform is null.
		platform.getClass();
		boolean firstBit = receivedApkRequest.readBit();
		// A set first bit means flag false; otherwise a 2-bit value and one more bit follow, and a
		// set bit there rejects the header.
		if (firstBit) {
			value = false;
		} else {
			bits = receivedApkRequest.readBits(2);
			if (receivedApkRequest.readBit()) {
				if (bits != 3 && bits != 0) {
					receivedApkRequest.readBit();
				}
				receivedApkRequest.byteAlign();
				throw new FormatException();
			}
			value = true;
		}
		this.flag = value;
	}
	public HeaderFlag(boolean flag) {
		mode=3;
		this.flag=flag;
	}

	public boolean flag;
}
