package hosts.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for a host: the HOME proxy app's control provider (package home.quiet.tv.proxy, authority
 * home.quiet.tv.proxy.control), which the maintenance API and the guard's proxy upgrade call. prepare keeps
 * the epoch and original home (not enabled, mode ORIGINAL); enable, confirm and pause hold only for that
 * epoch; status reports enabled, epoch and original, with a problem while not enabled. An unknown method
 * or a wrong epoch answers valid=false with a problem.
 */
public class ProxyControl extends ContentProvider {
    long epoch = -1L;
    String original = "";
    boolean enabled;

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle in = extras == null ? new Bundle() : extras;
        long asked = in.getLong("epoch", -1L);
        String problem = null;
        Bundle reply = new Bundle();
        switch (method) {
            case "prepare" -> {
                epoch = asked;
                original = in.getString("original", "");
                enabled = false;
                reply.putString("mode", "ORIGINAL");
            }
            case "enable" -> {
                if (asked == epoch) enabled = true;
                else problem = "代理版本不一致";
            }
            case "confirm" -> {
                if (asked != epoch) problem = "代理版本不一致";
                else if (!enabled) problem = "代理尚未启用";
            }
            case "pause" -> {
                if (asked == epoch) enabled = false;
                else problem = "代理版本不一致";
            }
            case "status" -> {
                if (!enabled) reply.putString("problem", "代理尚未启用");
            }
            default -> problem = "不支持的代理操作：" + method;
        }
        reply.putBoolean("valid", problem == null);
        if (problem != null) reply.putString("problem", problem);
        reply.putBoolean("enabled", enabled);
        reply.putLong("epoch", epoch);
        reply.putString("original", original);
        return reply;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
