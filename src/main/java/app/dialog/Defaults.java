package app.dialog;

/**
 * This single KeyHandler is what PlayerState's Context constructor puts in mMenu.
 */
public interface Defaults {
  static final KeyHandler defaultHolder = new KeyHandler();
}
