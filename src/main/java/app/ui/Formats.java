/*
 * Turns a failure into a short log line of key=value tokens, and reduces arbitrary strings to
 * pattern-checked tokens or a fixed fallback. describeFailure maps the throwable's type to a
 * reason code and appends the cause chain and top stack frames built by describeCauses. Class and
 * method names pass through sanitizeToken, so unexpected characters become unknown.
 */
package app.ui;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Formats {
  public static final AtomicLong sequence = new AtomicLong();

  public static String describeFailure(Throwable error) {
    // Order matters because subclasses are tested before their supertypes: SocketTimeoutException
    // is an InterruptedIOException, and both are IOExceptions, so testing IOException earlier
    // would hide them.
    String reason =
        error instanceof SettingsIOException ? ((SettingsIOException) error).target
            : error instanceof OutOfMemoryError ? "out_of_memory"
                : error instanceof EOFException ? "incomplete_input"
                    : error instanceof FileNotFoundException ? "file_missing_or_denied"
                        : error instanceof SocketTimeoutException ? "io_timeout"
                            : error instanceof InterruptedIOException ? "io_interrupted"
                                : error instanceof SecurityException ? "permission_denied"
                                    : error instanceof IOException ? "io_error" : "platform_error";
    String source =
        error instanceof SettingsIOException
            ? " check=" + ((SettingsIOException) error).source : "";
    return "reason=" + reason + source + " " + describeCauses(error);
  }

  public static String describeCauses(Throwable error) {
    StringBuilder value = new StringBuilder();
    Throwable current = error;
    // Deepest cause that was listed; its stack frames are appended below.
    Throwable last = null;
    // Lists at most six causes. A cause that returns itself from getCause ends the walk early.
    for (int i = 0; i < 6 && current != null; i++) {
      if (i > 0) {
        value.append(' ');
      }
      value.append("cause").append(i).append('=').append(sanitizeToken(current.getClass().getName()));
      last = current;
      Throwable next = current.getCause();
      if (next == current) {
        break;
      }
      current = next;
    }
    if (last != null) {
      StackTraceElement[] stack = last.getStackTrace();
      // Up to three top frames of the deepest listed cause, each formatted as frame0=a.B.run:42.
      for (int i = 0; i < Math.min(3, stack.length); i++) {
        value.append(" frame").append(i).append('=')
            .append(sanitizeToken(stack[i].getClassName())).append('.')
            .append(sanitizeToken(stack[i].getMethodName())).append(':').append(stack[i].getLineNumber());
      }
    }
    return value.toString();
  }

  public static String sanitizeProfileId(String value) {
    // Null or anything other than user- followed by 36 hex digits or dashes becomes builtin.
    return value != null && value.matches("user-[a-f0-9-]{36}") ? value : "builtin";
  }

  public static String sanitizeAgent(String value) {
    // Only a name/version pair of at most 96 characters, such as client/1.2, is kept.
    return value != null && value.length() <= 96
            && value.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")
        ? value
        : "unknown";
  }

  public static String sanitizeToken(String value) {
    // Null, over 160 characters, or any other character such as a space gives unknown; a nested
    // class name like a.B$C passes.
    return value != null && value.length() <= 160 && value.matches("[A-Za-z0-9_.$-]+")
        ? value
        : "unknown";
  }
}
