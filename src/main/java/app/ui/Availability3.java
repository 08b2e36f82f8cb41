/*
 * Declares one boolean query, isAvailable, that callers use to check availability.
 */
package app.ui;

public interface Availability3 {
   boolean isAvailable();
}
