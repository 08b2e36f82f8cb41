package app.dialog;

/**
 * This single KeyHandler is what PlayerState's Context constructor puts in surface.
 */
public interface Defaults {
  static final KeyHandler defaultHolder = new KeyHandler();
}
