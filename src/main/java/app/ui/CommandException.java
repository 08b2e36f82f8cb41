package app.ui;

import java.io.IOException;

/** A failed command; the message carries the failure code and the command text. */
public final class CommandException extends IOException {
  public final String command;
  /**
   * The command text is also kept as its own field, apart from the message.
   */
  public CommandException(String command, int code) { super("命令失败（" + code + "）：" + command); this.command = command; }
}
