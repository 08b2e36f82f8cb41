/*
 * Parses activity, window and fragment dump text into an immutable snapshot of one user's
 * foreground state. It captures the resumed component, the focused window component, the resumed
 * activity's intent action with data and extras flags, and up to eight fragment classes with
 * selected state tokens. parse() finds the resumed component first, because the intent scan and
 * the fragment scan both compare against it, and an empty result turns both scans off.
 * resolveComponent normalizes every component, so dot-prefixed class names compare equal to full
 * ones. describeState and toDebugString turn the snapshot into log text.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FocusDumpInfo {
    // 只匹配目标用户的 ActivityRecord，避免跨用户误判。
	public static final Pattern resumedActivityPattern = Pattern.compile(
		"(?:topResumedActivity|mResumedActivity)\\s*[:=]\\s*ActivityRecord\\{"
			+ "[^\\r\\n}]*?\\bu(\\d+)\\s+"
			+ "([A-Za-z_][\\w.]*)/([A-Za-z_.$][\\w.$]*)");
	/**
	 * The user group is optional, so window entries without a u-prefixed id still match. A space
	 * or closing brace must follow the class name.
	 */
	public static final Pattern currentFocusPattern = Pattern.compile(
		"mCurrentFocus=Window\\{[^\\r\\n}]*?"
			+ "(?:\\bu(\\d+)\\s+)?([A-Za-z_][\\w.]*)/([A-Za-z_.$][\\w.$]*)[\\s}]");
	public static final Pattern activityLinePattern = Pattern.compile(
		"^\\s*ACTIVITY\\s+([A-Za-z_][\\w.]*)/([A-Za-z_.$][\\w.$]*)(?:\\s|$)");
	public static final Pattern historyActivityPattern = Pattern.compile(
		"Hist #\\d+: ActivityRecord\\{[^\\r\\n}]*?\\bu(\\d+)\\s+"
			+ "([A-Za-z_][\\w.]*)/([A-Za-z_.$][\\w.$]*)");
	/**
	 * Captures the class name on a line that starts with #n: and has a hex hash in braces right
	 * after the name.
	 */
	public static final Pattern fragmentPattern = Pattern.compile(
		"^\\s*#\\d+: ([A-Za-z_.$][\\w.$]*)\\{[0-9a-fA-F]+(?:[ #}])");
	/**
	 * Matches whole state tokens such as mState=5 or mHidden=false. mState allows an optional
	 * minus sign and one or two digits.
	 */
	public static final Pattern fragmentStatePattern = Pattern.compile(
		"\\b(mState=-?\\d{1,2}|mHidden=(?:true|false)|"
			+ "mAdded=(?:true|false)|mDetached=(?:true|false)|"
			+ "mUserVisibleHint=(?:true|false))\\b");
	public static final Pattern intentActionPattern = Pattern.compile(
		"(?:^|[ {])act=([A-Za-z_][\\w.]*)");

	public FocusDumpInfo(
		String resumed,
		String focused,
		String action,
		ArrayList<String> candidates,
		boolean dataPresent,
		boolean extrasPresent) {
		this.resumed = resumed;
		this.focused = focused;
		this.action = action;
		this.candidates = candidates;
		this.dataPresent = dataPresent;
		this.extrasPresent = extrasPresent;
	}

	/**
	 * Builds the package, a slash and then the class. A class that starts with a dot is first
	 * combined with the package through TagKeys.concat.
	 */
	public static String resolveComponent(String packageName, String className) {
		StringBuilder component = TagKeys
			.join(packageName, "/");
		return component.append(className.startsWith(".")
			? TagKeys.concat(packageName, className)
			: className).toString();
	}

	public static FocusDumpInfo parse(
		int launchUserId,
		String activities,
		String windows,
		String fragments) {
		Matcher resumedMatcher = resumedActivityPattern.matcher(activities);
		LinkedHashSet<String> resumedComponents = new LinkedHashSet<>();
		while (resumedMatcher.find()) {
			if (!Integer.toString(launchUserId).equals(resumedMatcher.group(1))) {
				continue;
			}
			resumedComponents.add(resolveComponent(
				resumedMatcher.group(2),
				resumedMatcher.group(3)));
		}
		// If the user has no resumed component, or more than one distinct one, resumed is empty.
		// The set merges duplicates, so topResumedActivity and mResumedActivity naming the same
		// component count as one.
		String resumed = resumedComponents.size() == 1
			? resumedComponents.iterator().next()
			: "";

		// The one-element array records whether the current history record is the resumed
		// component. Only the first intent line after such a record is read, and then the flag is
		// cleared so later intent lines of that record are skipped.
		boolean[] resumedIntentScope = new boolean[]{false};
		String action = "";
		boolean dataPresent = false;
		boolean extrasPresent = false;
		for (String line : activities.split("\\r?\\n")) {
			Matcher historyMatcher =
				historyActivityPattern.matcher(line);
			if (historyMatcher.find()) {
				resumedIntentScope[0] =
					Integer.toString(launchUserId).equals(
						historyMatcher.group(1))
					&& resumed.equals(resolveComponent(
						historyMatcher.group(2),
						historyMatcher.group(3)));
				continue;
			}
			String trimmed = line.trim();
			if (resumedIntentScope[0]
				&& (trimmed.startsWith("Intent {")
				|| trimmed.startsWith("intent={")
				|| trimmed.startsWith("mIntent="))) {
				Matcher matcher = intentActionPattern.matcher(trimmed);
				if (matcher.find()) action = matcher.group(1);
				dataPresent = trimmed.contains("dat=");
				extrasPresent = trimmed.contains("(has extras)")
					|| trimmed.contains("extras=");
				resumedIntentScope[0] = false;
			}
		}

		// The last matching window wins. Entries without a user id are accepted, and entries for
		// other users are skipped.
		Matcher focusMatcher = currentFocusPattern.matcher(windows);
		String focused = "";
		while (focusMatcher.find()) {
			if (focusMatcher.group(1) != null
				&& !Integer.toString(launchUserId).equals(focusMatcher.group(1))) {
				continue;
			}
			focused = resolveComponent(
				focusMatcher.group(2),
				focusMatcher.group(3));
		}

		LinkedHashMap<String, Map<String, String>> measured = new LinkedHashMap<>();
		String visibleActivity = "";
		boolean inActiveFragmentSection = false;
		String currentFragmentClassName = "";
		for (String line : fragments.split("\\r?\\n")) {
			Matcher activityMatcher = activityLinePattern.matcher(line);
			if (activityMatcher.find()) {
				// Each ACTIVITY header starts a section that is scanned only if it names the
				// resumed component. Every section is skipped when resumed is empty.
				visibleActivity = !resumed.isEmpty()
					&& resumed.equals(resolveComponent(
						activityMatcher.group(1),
						activityMatcher.group(2)))
					? resumed : "";
				inActiveFragmentSection = false;
				currentFragmentClassName = "";
				continue;
			}
			if (visibleActivity.isEmpty()) continue;

			String trimmed = line.trim();
			// An mIntent line here overrides any action and flags taken from the activities dump.
			if (trimmed.startsWith("mIntent=")) {
				Matcher matcher = intentActionPattern.matcher(trimmed);
				if (matcher.find()) action = matcher.group(1);
				dataPresent = trimmed.contains("dat=");
				extrasPresent = trimmed.contains("(has extras)")
					|| trimmed.contains("extras=");
			}
			if (trimmed.startsWith("Active Fragments")
				|| trimmed.startsWith("Added Fragments")) {
				inActiveFragmentSection = true;
				currentFragmentClassName = "";
				continue;
			}
			// These headers end the fragment list, so fragments under the back stack or view
			// hierarchy are not collected.
			if (trimmed.startsWith("Back Stack")
				|| trimmed.startsWith("FragmentManager misc state")
				|| trimmed.startsWith("View Hierarchy")) {
				inActiveFragmentSection = false;
			}
			if (!inActiveFragmentSection) continue;

			Matcher fragmentMatcher = fragmentPattern.matcher(line);
			if (fragmentMatcher.find()) {
				currentFragmentClassName = fragmentMatcher.group(1);
				// At most eight classes are kept, in first-seen order. A repeated class reuses its
				// map, and state lines under a class that was not kept are dropped by the
				// containsKey check below.
				if (!measured.containsKey(currentFragmentClassName)
					&& measured.size() < 8) {
					measured.put(
						currentFragmentClassName,
						new LinkedHashMap<String, String>());
				}
				continue;
			}
			if (!measured.containsKey(currentFragmentClassName)) continue;
			Matcher stateMatcher = fragmentStatePattern.matcher(line);
			while (stateMatcher.find()) {
				String token = stateMatcher.group(1);
				// Tokens are keyed by the name before '=', so a later value for the same name
				// replaces the earlier one but keeps its first position.
				measured.get(currentFragmentClassName).put(
					token.substring(0, token.indexOf('=')), token);
			}
		}

		// Each candidate is the class name followed by its tokens in bracketed list form when any
		// were found, for example Foo[mState=7, mAdded=true]; a class without tokens is just Foo.
		ArrayList<String> candidates = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> entry : measured.entrySet()) {
			candidates.add(entry.getKey()
				+ (entry.getValue().isEmpty()
				? ""
				: entry.getValue().values().toString()));
		}
		return new FocusDumpInfo(
			resumed,
			focused,
			action,
			candidates,
			dataPresent,
			extrasPresent);
	}

	/**
	 * Appends the candidate list to describeState. The fixed suffix records that candidates come
	 * from active or added sections, were not checked for visibility and are capped at eight.
	 */
	public final String toDebugString() {
		String state = describeState();
		String support = " candidates=" + candidates
			+ " scope=active_or_added_not_verified_visible limit=8";
		return state + support;
	}

	/**
	 * Empty fields print as unknown.
	 */
	public final String describeState() {
		return "resumed=" + (resumed.isEmpty() ? "unknown" : resumed)
			+ " focused=" + (focused.isEmpty() ? "unknown" : focused)
			+ " action=" + (action.isEmpty() ? "unknown" : action)
			+ " dataPresent=" + dataPresent
			+ " extrasPresent=" + extrasPresent;
	}

	public final String resumed;
	public final String focused;
	public final String action;
	public final ArrayList<String> candidates;
	public final boolean dataPresent;
	public final boolean extrasPresent;

}
