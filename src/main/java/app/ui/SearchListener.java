package app.ui;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives the input search after each stage: the stage text, the candidates found so far and the
 * per-channel report. Returning false stops the later stages.
 */
public interface SearchListener {
    boolean publish(String stage, ArrayList items, JSONObject report);
}
