package app.ui;

import home.quiet.tv.RemoteNodeBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running remote-access node, seen from broadcasts: present only while the node service is
 * active; {@link #send} reports a TV state change (for example the screen going off) to it.
 */
public final class RemoteSession {
    private RemoteSession() {}

    public static RemoteSession getInstance() {
        return RemoteNodeBridge.serviceActive ? new RemoteSession() : null;
    }

    public void send(String name, boolean value) {
        RemoteNodeBridge.executor.execute(() -> {
            try {
                RemoteNodeBridge.submitRequest(new JSONObject().put("op", "state").put("name", name).put("value", value));
            } catch (Exception e) {
                DiagnosticLog2.logInfo("remote.state", "name=" + name + " delivered=false");
            }
        });
    }
}
