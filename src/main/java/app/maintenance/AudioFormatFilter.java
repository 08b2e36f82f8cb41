/*
 * Decides whether an audio format passes. Every format passes unless config.x is set,
 * capabilities.j is not true and the format has a known channel count above 2. Such a multichannel
 * format then passes if its mime is one of the four listed encodings and the SDK 32 helper
 * condition does not apply. Otherwise it passes only if capabilities.h, on SDK 32 or later,
 * accepts it through all of its checks.
 */
package app.maintenance;

import android.os.Build;

import com.google.common.base.Predicate;

import O.l_2;
import O.n;
import O.s_2;

import y.o_2;

public final class AudioFormatFilter implements Predicate {
    public final s_2 capabilities;
    public final l_2 config;

    public AudioFormatFilter(s_2 capabilities, l_2 config) {
        this.capabilities = capabilities;
        this.config = config;
    }

    @Override
    public boolean apply(Object input) {
        o_2 format = (o_2) input;
        if (config.x) {
            Boolean setting = capabilities.j;
            if (setting == null || !setting) {
                int channels = format.F;
                int mimeIndex = -1;
                // A count of -1 means unknown and passes, as do mono and stereo. For example, a
                // 6-channel audio/ac3 format on SDK 30 returns true, while a 6-channel format with
                // an unlisted mime returns false.
                if (channels != -1 && channels > 2) {
                    String mime = format.n;
                    if (mime != null) {
                        switch (mime) {
                            case "audio/eac3-joc":
                                mimeIndex = 0;
                                break;
                            case "audio/ac3":
                                mimeIndex = 1;
                                break;
                            case "audio/ac4":
                                mimeIndex = 2;
                                break;
                            case "audio/eac3":
                                mimeIndex = 3;
                                break;
                            default:
                                break;
                        }
                        switch (mimeIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                if (Build.VERSION.SDK_INT >= 32) {
                                    n audioHelper = capabilities.h;
                                    // On SDK 32 or later with h.b set, the listed encodings do not
                                    // pass outright but fall through to the full helper check
                                    // below.
                                    if (audioHelper != null && audioHelper.b) {
                                        break;
                                    }
                                }
                                return true;
                            default:
                                break;
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 32) {
                        n audioHelper = capabilities.h;
                        if (audioHelper != null && audioHelper.b && audioHelper.b() && capabilities.h.c()
                                && capabilities.h.a(capabilities.i, format)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }
}
