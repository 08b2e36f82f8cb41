/*
 * Abstracts a remote backend offering key listing and lookup, config and URL JSON fetches, and
 * requests carrying a method, body and authorization.
 */
package app.ui;

import java.io.IOException;

import org.json.JSONObject;

public interface RemoteService {
    String[] listKeys();

    JSONObject fetchConfig() throws IOException;

    QuizSettingsStore request(String path, String method, Object body, String authorization, Condition2 condition) throws IOException;

    Object getValue(String key);

    JSONObject fetchJson(String url) throws IOException;
}
