/*
 * Checks the logging facade by reading what reached ShadowLog under Logger's tag. Each test sets
 * the static threshold with Logger.init, clears the captured log, calls each level and compares
 * the priority and text that came out. The After hook puts the level back to ERROR so one test's
 * setting does not leak into the next.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void resetLevel() {
        Logger.init(LogLevel.ERROR);
    }

    private static List<String> logged() {
        // Each captured entry becomes its Log priority number and message, for example "6 e 1" for
        // the first error below.
        return ShadowLog.getLogsForTag(Logger.TAG).stream()
                .map(item -> item.type + " " + item.msg).collect(Collectors.toList());
    }

    @Test
    public void onlyLevelsFromTheConfiguredOneOnAreWritten() {
        Logger.init(LogLevel.WARN);
        assertTrue(Logger.isAllowed(LogLevel.ERROR));
        assertTrue(Logger.isAllowed(LogLevel.WARN));
        assertFalse(Logger.isAllowed(LogLevel.INFO));
        assertFalse(Logger.isAllowed(LogLevel.DEBUG));

        ShadowLog.clear();
        Logger.error("e %d", 1);
        // The text holds a percent sign and is logged unchanged, so an Error argument is not
        // treated as a format string.
        Logger.warn(Error.of("w 100%"));
        Logger.info("i");
        Logger.debug("d");
        // errorD writes at ERROR level yet is dropped under WARN; the D variants pass only when
        // the threshold allows debug output.
        Logger.errorD("errorD needs debug");
        assertEquals(List.of(Log.ERROR + " e 1", Log.WARN + " w 100%"), logged());
    }

    @Test
    public void verboseLetsEveryLevelAndTheDebugVariantsThrough() {
        Logger.init(LogLevel.VERBOSE);
        assertTrue(Logger.isAllowed(LogLevel.VERBOSE));

        ShadowLog.clear();
        Logger.verbose("v");
        Logger.debug("d");
        Logger.infoD("i");
        Logger.warnD("w");
        // Only the formatted message is compared; the exception passed first does not show up in
        // it.
        Logger.errorD(new IllegalStateException("boom"), "e %s", "x");
        assertEquals(List.of(Log.VERBOSE + " v", Log.DEBUG + " d", Log.INFO + " i", Log.WARN + " w", Log.ERROR + " e x"), logged());
    }
}
