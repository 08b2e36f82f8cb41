package app.ui;

import java.io.IOException;

/**
 * Thrown when the phone asks for a file or resource it may not read (a name outside the allowed
 * pattern, or one that is not in the TV's catalog). Carries a fixed user-facing message.
 */
public final class AccessDeniedException extends IOException {
    public AccessDeniedException() {
        super("无权访问此文件");
    }
}
