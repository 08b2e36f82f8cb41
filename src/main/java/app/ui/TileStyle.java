/*
 * Derives the display values of a settings tile once, in the constructor, from its flags and
 * names.
 */
package app.ui;

import app.util.KeyCodeNames;
import app.core.StatusCodes;

public final class TileStyle {
	public final int phase;
	public final int kind;
	public final String label;
	public final int level;
	public final int offset;
	public final int category;
	public final boolean isEnabled;
	public final boolean isCompact;
	public final boolean isWide;
	public final boolean isSpecial;

	public TileStyle(boolean complete, String detail, boolean selectedGroup, boolean expandedGroup,
			boolean group, boolean active, String label, int level, String stateName, String hint,
			int offset, boolean portable, boolean bootProof) {
		// Kind is 2 when complete, otherwise 1 for empty detail and 3 for any other detail.
		kind = complete ? 2 : detail.isEmpty() ? 1 : 3;
		// The first match wins: expanded, then selected (3 if a group), then active, then an empty
		// label.
		this.phase = expandedGroup
				? 4
				: selectedGroup ? group ? 3 : 2 : active ? 5 : label.isEmpty() ? 1 : 6;
		this.level = level;
		// Stays 14 when no candidate's step name equals stateName.
		int parent = 14;
		for (int candidate : KeyCodeNames.values(14)) {
			if (StatusCodes.getUpdateStepName(candidate).equals(stateName)) {
				parent = candidate;
				break;
			}
		}
		category = parent;
		// The stored label comes from hint; the label parameter only feeds phase.
		this.label = hint;
		this.offset = offset;
		isWide = level == 3 && !portable;
		isSpecial = level == 7 && bootProof;
		isCompact = !portable && active && category == 4;
		// For example, category 14, the no-match default, is enabled whatever the offset.
		isEnabled = category == 4 || category == 14 || offset >= 0 || level == 9 || level == 13 || level == 14;
	}
}
