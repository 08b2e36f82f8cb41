/*
 * Holds an export's name, file, extra JSON data and display label in final fields that are set
 * once in the constructor.
 */
package app.ui;

import java.io.File;

import org.json.JSONObject;

public final class ExportRecord {
	public final String name;
	public final File file;
	public final JSONObject extras;
	public final String label;

	public ExportRecord(String name, File file, JSONObject extras, String label) {
		this.name = name;
		this.file = file;
		this.extras = extras;
		this.label = label;
	}
}
