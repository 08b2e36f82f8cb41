/*
 * Declares one editing callback over a DeviceProfile that may fail with IOException.
 */
package app.ui;

import java.io.IOException;

public interface ConfigEditor {
    void edit(DeviceProfile settings) throws IOException;
}
