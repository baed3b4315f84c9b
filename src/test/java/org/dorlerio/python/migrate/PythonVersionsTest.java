/*
 * Checks the three version helpers: normalizing the target option, comparing versions part by part
 * as numbers, and raising the version at the start of an image tag.
 */
package org.dorlerio.python.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PythonVersionsTest {

    @Test
    void targetDropsThePatchAndRefusesAnythingElse() {
        assertEquals("3.12", PythonVersions.normalizeTarget("3.12"));
        assertEquals("3.12", PythonVersions.normalizeTarget("3.12.4"));
        // "3" fails because the pattern needs a major and a minor, and "python3.12" fails because
        // matches() needs the whole text to be the version, with nothing in front.
        assertThrows(IllegalArgumentException.class, () -> PythonVersions.normalizeTarget("3"));
        assertThrows(IllegalArgumentException.class, () -> PythonVersions.normalizeTarget("python3.12"));
    }

    @Test
    void versionsCompareAsNumbers() {
        assertTrue(PythonVersions.isNewer("3.10", 3, 9));
        // As strings "3.9" would sort after "3.10", but parsed as ints 9 > 10 is false, so the
        // target is not newer.
        assertFalse(PythonVersions.isNewer("3.9", 3, 10));
        assertFalse(PythonVersions.isNewer("3.12", 3, 12));
        // A larger major wins whatever the minors are, because 4 > 3.
        assertTrue(PythonVersions.isNewer("4.0", 3, 13));
    }

    @Test
    void bumpKeepsTheRestOfTheTag() {
        assertEquals("3.12-slim", PythonVersions.bumpFirst("3.9.18-slim", "3.12"));
        assertEquals("3.12-ubuntu22.04", PythonVersions.bumpFirst("3.10-ubuntu22.04", "3.12"));
        // A tag already at 3.13 stays, since 3.12 is not newer than it.
        assertEquals("3.13-slim", PythonVersions.bumpFirst("3.13-slim", "3.12"));
        assertEquals("slim", PythonVersions.bumpFirst("slim", "3.12"));
        // lookingAt() only matches at the start, so a version later in the text, as in alpine3.18,
        // is left alone.
        assertEquals("alpine3.18", PythonVersions.bumpFirst("alpine3.18", "3.12"));
    }
}
