/*
 * Exposes a label and lets callers reset, set or remove named states.
 */
package app.ui;

import java.io.IOException;

public interface ChildLink {
    public String getLabel();
    public void reset();
    public void setState(String state, boolean enabled) throws IOException;
    public void remove(String state);
}
