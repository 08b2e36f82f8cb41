package hosts.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for a host: the HOME proxy app's control provider (package home.quiet.tv.proxy, authority
 * home.quiet.tv.proxy.control), which the maintenance API calls. It serves the epoch it was prepared with
 * once enabled.
 */
public class ProxyControl extends ContentProvider {
    long epoch = -1L;
    boolean enabled;

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (method.equals("prepare")) epoch = extras.getLong("epoch");
        if (method.equals("enable")) enabled = extras.getLong("epoch") == epoch;
        Bundle reply = new Bundle();
        reply.putBoolean("valid", true);
        reply.putBoolean("enabled", enabled);
        reply.putLong("epoch", epoch);
        return reply;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
