/*
 * Bundles a server with a name, tag and detail text, and builds its own backup manager and sync
 * session at construction, handing this object to the runner and bridge each one wraps.
 */
package app.ui;

import app.core.TaskRunner;


public final class ChannelSession {
    public final ChildBridgeServer host;
    public final String detail;
    public final SettingSyncSession controller;
    public final DesktopBackupManager store;
    public final String name;
    public final String tag;

    public ChannelSession(ChildBridgeServer server, String name, String tag, String detail) {
        this.host = server;
        this.name = name;
        this.tag = tag;
        this.detail = detail;
        // The backup manager reads server.context, so a null server throws here before either
        // field is set.
        this.store = new DesktopBackupManager(server.context, new TaskRunner(15, this));
        this.controller = new SettingSyncSession(new QuietTvBridge(1, this));
    }
}
