/*
 * Turns raw logcat or dumpsys-style text into compact token lines for a report. extractLogLines
 * splits the text into lines and, for logcat input, keeps only lines with Bluetooth, input or
 * otherwise relevant tags. It strips quoted text and name fields, then pulls hashed device ids,
 * state key/value pairs, event keywords, components and service names into an ordered set per
 * line. That set is joined behind an optional header prefix. Output builds up in one ParseResult,
 * capped at 64 lines, along with counters for omitted and truncated lines. All patterns are
 * compiled once; eventPatterns is built in the static block index-aligned with eventKeywords.
 */
package app.ui;

import app.common.ParseResult;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LogcatParser {
    /**
     * Six colon-separated hex pairs in any case; the lookarounds stop a match inside a longer hex
     * run. Used with find() to scan lines and with matches() to validate a whole string.
     */
    public static final Pattern macAddressPattern = Pattern.compile("(?i)(?<![0-9a-f])(?:[0-9a-f]{2}:){5}[0-9a-f]{2}(?![0-9a-f])");
    /**
     * Groups: 1 timestamp, 2 pid, 3 tid, 4 one level letter from VDIWEF, 5 the tag up to the first
     * colon, 6 the message after it. Lines of any other shape do not match.
     */
    public static final Pattern logcatLinePattern = Pattern.compile("^\\s*(\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}\\.\\d+)\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEF])\\s+([^:]+):\\s*(.*)$");
    /**
     * Values are limited to true/false, hex up to 8 digits, or a signed decimal up to 9 digits, so
     * a 10-digit number yields no match at all rather than a shortened one.
     */
    public static final Pattern statePattern = Pattern.compile("(?i)\\b(status|reason|state|newState|oldState|prevState|previousState|bondState|connectionState|enabled|connected|pid|uid|deviceId|sources?|keyCode|scanCode|action|errorCode|hci_status|new_state|prev_state|mState|mConnectionState|capabilities|flags)\\s*[:=]\\s*(true\\b|false\\b|0x[0-9a-f]{1,8}\\b|-?[0-9]{1,9}\\b)");
    /**
     * Anchored at line start, so only a leading "Device N:" header with up to 6 digits counts.
     */
    public static final Pattern deviceIdPattern = Pattern.compile("(?i)^\\s*Device\\s+(\\d{1,6})\\s*:");
    /**
     * Quoted runs that stay on one line; these are blanked before extraction so quoted content
     * yields no state, event or component tokens.
     */
    public static final Pattern quotedTextPattern = Pattern.compile("\"[^\"\\r\\n]*\"|'[^'\\r\\n]*'");
    /**
     * Removes the key and its value up to the next comma, semicolon or line end.
     */
    public static final Pattern namePattern = Pattern.compile("(?i)\\b(?:name|alias|deviceName|remoteName|localName)\\s*[:=]\\s*[^,;\\r\\n]*");
    public static final Pattern servicePattern = Pattern.compile("(?:\\bid\\s*=|\\bcomponent\\s*[:=]|ComponentInfo\\{|mComponentName\\s*=)\\s*([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+){1,12}/[A-Za-z_.$][A-Za-z0-9_.$]{0,160})");
    public static final Pattern componentPattern = Pattern.compile("\\b(?:com\\.android\\.(?:bluetooth|server)|android\\.bluetooth|com\\.xiaomi\\.mitv|com\\.mitv\\.tvhome|home\\.quiet\\.tv|java\\.lang)(?:\\.[A-Za-z_$][A-Za-z0-9_$]*){0,12}\\b");
    /**
     * Matching ignores case, so plain words such as "on" or "off" in a message also produce ON or
     * OFF events. The array order must stay aligned with eventPatterns.
     */
    public static final String[] eventKeywords = {"BOND_NONE", "BOND_BONDING", "BOND_BONDED", "STATE_DISCONNECTED", "STATE_CONNECTING", "STATE_CONNECTED", "STATE_DISCONNECTING", "STATE_TURNING_ON", "STATE_TURNING_OFF", "STATE_ON", "STATE_OFF", "DISCONNECTED", "CONNECTING", "CONNECTED", "DISCONNECTING", "ON", "OFF", "bondStateChangeCallback", "createBond", "removeBond", "cancelBond", "AUTH_FAILED", "AUTH_FAILURE", "AUTH_TIMEOUT", "PIN_OR_KEY_MISSING", "authentication failed", "authentication timeout", "connection timeout", "FATAL EXCEPTION", "ANR", "Killing", "Force stopping", "HidHostService", "HidHostStateMachine", "BleRemoteService", "InputReader", "InputDispatcher", "EventHub", "Device added", "Device removed"};
    /**
     * Tags in this set keep their own name in the output prefix and can qualify a line by message
     * content alone.
     */
    public static final HashSet<String> knownTags = new HashSet<>(Arrays.asList(new String[]{"BluetoothManagerService", "BluetoothAdapter", "BluetoothDevice", "BluetoothBondStateMachine", "BondStateMachine", "AdapterService", "BluetoothHidHost", "HidHostService", "HidHostStateMachine", "BleRemoteService", "bt_btif", "bt_btm", "bt_hh", "bt_btif_dm", "bt_bta_dm", "InputReader", "InputDispatcher", "EventHub", "ActivityManager", "ActivityTaskManager", "PackageManager", "AndroidRuntime", "AccessibilityManagerService"}));
    public static final Pattern[] eventPatterns;

    static {
        Pattern[] arr = new Pattern[eventKeywords.length];
        for (int index = 0; index < eventKeywords.length; index++) {
            // Letters, digits and underscores on either side block a match, so "ON" inside
            // "STATE_ON" is not reported twice; Pattern.quote makes spaces and symbols literal.
            arr[index] = Pattern.compile("(?i)(?<![a-z0-9_])" + Pattern.quote(eventKeywords[index]) + "(?![a-z0-9_])");
        }
        eventPatterns = arr;
    }

    /**
     * Maps codes 10 to 12 to names; any other value comes back as UNKNOWN(n) rather than failing.
     */
    public static String bondStateName(int state) {
        if (state == 10) {
            return "NONE";
        }
        if (state == 11) {
            return "BONDING";
        }
        if (state == 12) {
            return "BONDED";
        }
        return "UNKNOWN(" + state + ")";
    }

    public static String adapterStateName(int state) {
        if (state == 10) {
            return "OFF";
        }
        if (state == 11) {
            return "TURNING_ON";
        }
        if (state == 12) {
            return "ON";
        }
        if (state == 13) {
            return "TURNING_OFF";
        }
        return "UNKNOWN(" + state + ")";
    }

    public static String connectionStateName(int state) {
        if (state == 0) {
            return "DISCONNECTED";
        }
        if (state == 1) {
            return "CONNECTING";
        }
        if (state == 2) {
            return "CONNECTED";
        }
        if (state == 3) {
            return "DISCONNECTING";
        }
        return "UNKNOWN(" + state + ")";
    }

    // Replaces a MAC address with a short salted SHA-256 prefix so the raw address is never reported.
    public static String anonymizedDeviceId(String salt, String macAddress) {
        // matches() needs the whole string to be a single address, so text with extra characters
        // also gives "unknown".
        if (macAddress == null || !macAddressPattern.matcher(macAddress).matches()) {
            return "unknown";
        }
        try {
            // Upper-casing first makes "aa:bb:…" and "AA:BB:…" hash to the same id; a different
            // salt gives a different id for the same address.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + macAddress.toUpperCase(Locale.ROOT)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("bt-");
            // Six digest bytes become 12 hex digits, e.g. "bt-" plus 12 characters; masking with
            // 255 prints a byte of -1 as "ff" instead of a sign-extended value.
            for (int index = 0; index < 6; index++) {
                sb.append(String.format(Locale.ROOT, "%02x", new Object[]{Integer.valueOf(digest[index] & 255)}));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, so callers see no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * source selects the rules: "logcat" enables header parsing and tag filtering, a name ending
     * in "_services" adds record and binding fields, and "stock_package" adds user and installed
     * fields. content must not be null.
     */
    public static ParseResult extractLogLines(String source, String content, String salt) {
        String prefix;
        ParseResult parseResult = new ParseResult(2);
        ArrayList<String> lines = (ArrayList<String>) parseResult.lines;
        boolean isLogcat = "logcat".equals(source);
        // Accepts LF or CRLF endings; split drops trailing empty strings.
        for (String line : content.split("\\r?\\n")) {
            // Lines are cut to 4096 characters before any regex runs on them.
            if (line.length() > 4096) {
                line = line.substring(0, 4096);
            }
            if (isLogcat) {
                Matcher matcher = logcatLinePattern.matcher(line);
                if (matcher.matches()) {
                    String tag = matcher.group(5).trim();
                    String message = matcher.group(6);
                    // Bluetooth tag: the lower-cased tag contains one of the listed words or
                    // starts with "bt_" or "bt-", e.g. "bt_hh" or "VendorBluetoothX".
                    boolean isBluetoothTag = tag.toLowerCase(Locale.ROOT).matches(".*(?:bluetooth|bondstate|adapterservice|hidhost|bleremote).*|bt[_-].*");
                    boolean isInputTag = tag.equals("InputReader") || tag.equals("InputDispatcher") || tag.equals("EventHub");
                    // Known tag whose message names one of the listed terms, e.g. an
                    // ActivityManager line that mentions bluetooth.
                    boolean isRelevantMessage = knownTags.contains(tag) && message.toLowerCase(Locale.ROOT).matches(".*(?:bluetooth|hidhost|bleremote|com\\.mitv\\.tvhome|home\\.quiet\\.tv).*");
                    if (!isBluetoothTag && !isInputTag && !isRelevantMessage) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("time=");
                    sb.append(matcher.group(1));
                    sb.append(" pid=");
                    sb.append(matcher.group(2));
                    sb.append(" tid=");
                    sb.append(matcher.group(3));
                    sb.append(" level=");
                    sb.append(matcher.group(4));
                    sb.append(" tag=");
                    // Tags outside knownTags are replaced by a generic label, so only listed tag
                    // names reach the output.
                    if (!knownTags.contains(tag)) {
                        tag = isBluetoothTag ? "bluetooth_vendor" : "input";
                    }
                    sb.append(tag);
                    prefix = sb.toString();
                    // From here on only the message body is tokenized, since the header fields are
                    // already in the prefix.
                    line = message;
                } else {
                    // Logcat lines that do not fit the header format are skipped without being
                    // counted as omitted.
                    continue;
                }
            } else {
                // Non-logcat input gets no prefix and every line is tokenized.
                prefix = "";
            }
            // Keeps tokens in first-seen order and drops repeats, so the same address twice gives
            // one device token.
            LinkedHashSet tokens = new LinkedHashSet();
            Matcher macMatcher = macAddressPattern.matcher(line);
            // Addresses are read from the raw line before quotes are blanked, so an address inside
            // quotes still yields a device token; at most 8 are taken.
            while (macMatcher.find() && tokens.size() < 8) {
                tokens.add("device=" + anonymizedDeviceId(salt, macMatcher.group()));
            }
            // Quoted text is blanked first, then name fields, so neither reaches the patterns
            // below.
            String sanitized = namePattern.matcher(quotedTextPattern.matcher(line).replaceAll(" ")).replaceAll(" ");
            Matcher stateMatcher = statePattern.matcher(sanitized);
            // Keys and values are lower-cased, e.g. "newState=0x0C" becomes "newstate=0x0c"; state
            // tokens stop once the set, device tokens included, holds 20.
            while (stateMatcher.find() && tokens.size() < 20) {
                tokens.add(stateMatcher.group(1).toLowerCase(Locale.ROOT) + "=" + stateMatcher.group(2).toLowerCase(Locale.ROOT));
            }
            Matcher deviceMatcher = deviceIdPattern.matcher(sanitized);
            if (deviceMatcher.find()) {
                tokens.add("deviceId=" + deviceMatcher.group(1));
            }
            // Keyed by match offset so events come out in line order; if two keywords start at the
            // same offset, the later one in the array wins. Events are not bound by the 20-token
            // cap.
            TreeMap eventsByPosition = new TreeMap();
            for (int index = 0; index < eventKeywords.length; index++) {
                Matcher eventMatcher = eventPatterns[index].matcher(sanitized);
                while (eventMatcher.find()) {
                    eventsByPosition.put(Integer.valueOf(eventMatcher.start()), "event=" + eventKeywords[index].replace(' ', '_'));
                }
            }
            tokens.addAll(eventsByPosition.values());
            Matcher componentMatcher = componentPattern.matcher(sanitized);
            int componentCount = 0;
            // The count is checked before adding, so at most 4 components are kept: the fifth find
            // sees 4 and breaks.
            while (componentMatcher.find()) {
                int nextCount = componentCount + 1;
                if (componentCount >= 4) {
                    break;
                }
                tokens.add("component=" + componentMatcher.group());
                componentCount = nextCount;
            }
            Matcher serviceMatcher = servicePattern.matcher(sanitized);
            if (serviceMatcher.find()) {
                tokens.add("service=" + serviceMatcher.group(1));
            }
            if (source.endsWith("_services")) {
                // These patterns are compiled again for every line of a services source.
                Matcher serviceRecordMatcher = Pattern.compile("ServiceRecord\\{[a-fA-F0-9]+\\s+u([0-9]+)\\s+([A-Za-z0-9_.]+/[A-Za-z0-9_.$]+)").matcher(sanitized);
                if (serviceRecordMatcher.find()) {
                    tokens.add("user=" + serviceRecordMatcher.group(1));
                    tokens.add("service=" + serviceRecordMatcher.group(2));
                }
                Matcher processRecordMatcher = Pattern.compile("ProcessRecord\\{[a-fA-F0-9]+\\s+([0-9]+):([A-Za-z0-9_.:]+)").matcher(sanitized);
                if (processRecordMatcher.find()) {
                    tokens.add("pid=" + processRecordMatcher.group(1));
                    tokens.add("process=" + processRecordMatcher.group(2));
                }
                Matcher bindingMatcher = Pattern.compile("\\b(isForeground|startRequested|hasBound|mBound|bindCount|connectionCount)\\s*[:=]\\s*(true\\b|false\\b|[0-9]+\\b)").matcher(sanitized);
                while (bindingMatcher.find() && tokens.size() < 20) {
                    tokens.add(bindingMatcher.group(1) + "=" + bindingMatcher.group(2));
                }
                // A nonblank services line with no tokens is counted as omitted here; blank lines
                // are not counted, and the check at the end only counts logcat, so no line is
                // counted twice.
                if (tokens.isEmpty() && !sanitized.trim().isEmpty()) {
                    parseResult.omittedLines++;
                }
            }
            if ("stock_package".equals(source)) {
                Matcher userMatcher = Pattern.compile("^\\s*User ([0-9]+):").matcher(sanitized);
                if (userMatcher.find()) {
                    tokens.add("user=" + userMatcher.group(1));
                }
                Matcher installedMatcher = Pattern.compile("\\binstalled=(true|false)\\b").matcher(sanitized);
                if (installedMatcher.find()) {
                    tokens.add("installed=" + installedMatcher.group(1));
                }
            }
            // Tokenless logcat lines count as omitted; for other sources, other than the services
            // case above, they are dropped silently.
            if (tokens.isEmpty()) {
                if (isLogcat) {
                    parseResult.omittedLines++;
                }
            } else {
                // At 64 lines logcat drops the oldest line to keep the newest 64, while other
                // sources keep the first 64 and skip later lines; both cases bump truncated.
                if (lines.size() >= 64) {
                    parseResult.truncated++;
                    if (isLogcat) {
                        lines.remove(0);
                    } else {
                        continue;
                    }
                }
                StringBuilder builder = new StringBuilder(prefix);
                Iterator iterator = tokens.iterator();
                while (iterator.hasNext()) {
                    String token = (String) iterator.next();
                    // Length is checked before each append, so a line may end up to one token plus
                    // a space beyond 850 characters.
                    if (builder.length() > 850) {
                        break;
                    }
                    // Avoids a leading space when the prefix is empty.
                    if (builder.length() > 0) {
                        builder.append(' ');
                    }
                    builder.append(token);
                }
                lines.add(builder.toString());
            }
        }
        return parseResult;
    }
}
