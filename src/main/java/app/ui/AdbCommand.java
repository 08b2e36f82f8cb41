/*
 * Declares one operation that runs an ADB step for a PhoneTask and returns its result as a
 * JSONObject.
 */
package app.ui;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public interface AdbCommand {
    JSONObject execute2(PhoneTask task)
            throws IOException, InterruptedException, ExecutionException, TimeoutException, JSONException;
}
