/*
 * Works out which package-manager subcommands the given usage texts list with a user option, and
 * turns each into a shell command prefix. The constructor passes the usage text of two tools to
 * buildCommand for each subcommand name. buildCommand prefers "cmd package", then "pm", or returns
 * an empty string, and the has* flags mirror non-empty results. hasUserOption finds the
 * subcommand's usage line, joins its continuation lines and looks for "--user". getCommandByIndex
 * maps a numeric action to one of the built commands.
 */
package app.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PackageCommands {
    /**
     * Built from empty text, so every command is empty and every flag false.
     */
    public static final PackageCommands EMPTY = new PackageCommands("", "");

    public final String disableCommand;
    public final String disableUntilUsedCommand;
    public final String enableCommand;
    public final String disableUserCommand;
    public final String uninstallCommand;
    public final String defaultStateCommand;
    public final boolean hasEnable;
    public final boolean hasDisableUser;
    public final boolean hasUninstall;
    public final boolean hasDefaultState;
    public final String resolveActivityCommand;
    public final String setHomeActivityCommand;
    public final String installExistingCommand;

    public PackageCommands(String pmOutput, String cmdOutput) {
        disableCommand = buildCommand(pmOutput, cmdOutput, "disable");
        disableUntilUsedCommand = buildCommand(pmOutput, cmdOutput, "disable-until-used");
        enableCommand = buildCommand(pmOutput, cmdOutput, "enable");
        disableUserCommand = buildCommand(pmOutput, cmdOutput, "disable-user");
        uninstallCommand = buildCommand(pmOutput, cmdOutput, "uninstall");
        defaultStateCommand = buildCommand(pmOutput, cmdOutput, "default-state");
        hasEnable = !enableCommand.isEmpty();
        hasDisableUser = !disableUserCommand.isEmpty();
        hasUninstall = !uninstallCommand.isEmpty();
        hasDefaultState = !defaultStateCommand.isEmpty();
        resolveActivityCommand = buildCommand(pmOutput, cmdOutput, "resolve-activity");
        setHomeActivityCommand = buildCommand(pmOutput, cmdOutput, "set-home-activity");
        installExistingCommand = buildCommand(pmOutput, cmdOutput, "install-existing");
    }

    public static String buildCommand(String pmOutput, String cmdOutput, String name) {
        String prefix;
        // A subcommand that is listed without --user counts as unavailable here.
        if (hasUserOption(cmdOutput, name)) {
            prefix = "cmd package ";
        } else if (hasUserOption(pmOutput, name)) {
            prefix = "pm ";
        } else {
            return "";
        }
        return prefix + name;
    }

    public static boolean hasUserOption(String output, String command) {
        // Group 1 is the indent and group 2 the rest of the line, after an optional "usage:" label
        // and an optional pm or appops word. The name must be followed by a blank or a line end,
        // so for "disable" the line "disable-user [--user USER_ID] PKG" does not match.
        Matcher matcher = Pattern.compile("(?m)^([ \\t]*)(?:(?i:usage):[ \\t]*)?(?:(?:pm|appops)[ \\t]+)?" + Pattern.quote(command) + "(?=[ \\t]|$)([^\\r\\n]*)").matcher(output);
        String usage = "";
        if (matcher.find()) {
            StringBuilder builder = new StringBuilder(matcher.group(2));
            // The indent of the matched line decides which following lines count as its
            // continuation.
            int indent = matcher.group(1).length();
            for (String line : output.substring(matcher.end()).split("\\r?\\n")) {
                if (line.trim().isEmpty()) continue;
                int x;
                for (x = 0; x < line.length() && Character.isWhitespace(line.charAt(x)); x++) {
                }
                // Joining stops at a line indented no deeper than the matched line, or at one that
                // looks like the start of another command entry.
                if (x <= indent || line.trim().matches("(?:(?i:usage):\\s*)?(?:(?:pm|appops)\\s+)?[a-z][a-z0-9-]*(?:\\s.*)?"))
                    break;
                builder.append(' ').append(line.trim());
            }
            usage = command + " " + builder;
        }
        // Only the first match is checked; with no match usage stays empty and the result is
        // false.
        return usage.contains("--user");
    }

    /**
     * 0 default-state, 1 enable, 2 disable, 3 disable-user, 4 disable-until-used; any other index,
     * such as 5, gives an empty command.
     */
    public final String getCommandByIndex(int index) {
        return switch (index) {
            case 2 -> disableCommand;
            case 3 -> disableUserCommand;
            case 1 -> enableCommand;
            case 4 -> disableUntilUsedCommand;
            case 0 -> defaultStateCommand;
            default -> "";
        };
    }
}
