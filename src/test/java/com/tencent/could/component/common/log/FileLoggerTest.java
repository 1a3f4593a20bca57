package com.tencent.could.component.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;


import com.tencent.could.huiyansdk.utils.DebugLogger;
import com.tencent.could.huiyansdk.utils.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void writesLinesToItsFileAndRemovesOldFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file-writing path runs with the storage permissions held.
        shadowOf(app).grantPermissions(PermissionChecker.storagePermissions);
        File dir = new File(app.getCacheDir(), "huiyan-log");
        assertTrue(dir.mkdirs());
        long now = System.currentTimeMillis();
        File old = new File(dir, "old.txt");
        File recent = new File(dir, "recent.txt");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // One file is two days old and the other one hour old. The cleanup must drop the first and
        // keep the second.
        assertTrue(old.setLastModified(now - 2 * 86400000L));
        assertTrue(recent.setLastModified(now - 3600000L));

        LogConfig config = new LogConfig();
        config.logDirectory = dir.getPath();
        config.level = Log.INFO;
        FileLogger fileLogger = new FileLogger(app, config);
        LogManager.logger = new LogWrapper();
        LogManager.logger.fileLogger = fileLogger;
        LogManager.isEnabled = true;

        DebugLogger.Holder.instance.error("Camera", "open failed");
        DebugLogger.Holder.instance.info("Camera", "below the level");
        // Runs the writes queued on the logger thread before the file is read.
        shadowOf(fileLogger.logThread.getLooper()).idle();

        // The old file is removed off this thread, so wait up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());
        File[] logs = dir.listFiles((d, name) -> name.startsWith("log_"));
        // Only one log_ file is made, and the line below the level must not appear in it.
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        // Level 6 is Log.ERROR. The thread id is the caller's, not the logger thread's.
        assertTrue(lines.get(0), lines.get(0).endsWith(" 6 " + fileLogger.processId + "-"
                + Thread.currentThread().getId() + " " + app.getPackageName() + " Camera: open failed"));
        // Statics are reset so later tests don't write through this logger.
        LogManager.logger = null;
        LogManager.isEnabled = false;
        fileLogger.logThread.quit();
    }

    @Test
    public void debugEchoesEachLevelToLogcat() {
        Application app = RuntimeEnvironment.getApplication();
        LogConfig config = new LogConfig();
        config.logDirectory = new File(app.getCacheDir(), "huiyan-echo").getPath();
        config.debug = true;
        FileLogger fileLogger = new FileLogger(app, config);
        fileLogger.log(Log.DEBUG, "Echo", "frame 1");
        fileLogger.log(Log.WARN, "Echo", "dark");
        // 42 is not a log priority. It is echoed at ERROR, with the message prefixed so it ends
        // "msg: odd".
        fileLogger.log(42, "Echo", "odd");
        List<ShadowLog.LogItem> echoed = ShadowLog.getLogsForTag("Echo");
        assertEquals(Arrays.asList(Log.DEBUG, Log.WARN, Log.ERROR),
                Arrays.asList(echoed.get(0).type, echoed.get(1).type, echoed.get(2).type));
        // Known levels echo the message unchanged.
        assertEquals("dark", echoed.get(1).msg);
        assertTrue(echoed.get(2).msg.endsWith("msg: odd"));
        fileLogger.logThread.quit();
    }
}
