package org.dorlerio.python.migrate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The version rules both recipes share: the target option, the numeric comparison, and the
 * bump of the version that an image tag starts with.
 */
final class PythonVersions {

    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.\\d+)?");

    private PythonVersions() {
    }

    /** `3.12` and `3.12.4` give `3.12`; anything else is refused. */
    static String normalizeTarget(String version) {
        Matcher m = VERSION.matcher(version);
        if (!m.matches()) {
            throw new IllegalArgumentException("Python version must be MAJOR.MINOR or MAJOR.MINOR.PATCH, was: " + version);
        }
        return m.group(1) + "." + m.group(2);
    }

    /** The parts are compared as numbers, so 3.10 is newer than 3.9. */
    static boolean isNewer(String target, int major, int minor) {
        String[] parts = target.split("\\.");
        int targetMajor = Integer.parseInt(parts[0]);
        int targetMinor = Integer.parseInt(parts[1]);
        return targetMajor > major || targetMajor == major && targetMinor > minor;
    }

    /**
     * The version that the text starts with becomes the target when it is older; the rest of the
     * text stays, so `3.9.18-slim` gives `3.12-slim`, while `slim` and `alpine3.18` stay.
     */
    static String bumpFirst(String text, String target) {
        Matcher m = VERSION.matcher(text);
        if (m.lookingAt() && isNewer(target, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))) {
            return target + text.substring(m.end());
        }
        return text;
    }
}
