package app.ui;

import java.io.IOException;

import org.json.JSONException;

/**
 * An update applied to a loaded learning record (a {@link QuizSettingsStore} over its JSON) before
 * the record is saved again.
 */
public interface JsonReadable {
    void readFrom(QuizSettingsStore record) throws IOException, JSONException;
}
