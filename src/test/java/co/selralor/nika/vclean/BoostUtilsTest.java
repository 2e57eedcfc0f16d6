/*
 * Tests BoostUtils on its own: the inclusive ends of randomInRange, which processes
 * removeKillableProcesses leaves, and the total memory read from /proc/meminfo.
 */
package co.selralor.nika.vclean;

import static co.selralor.nika.vclean.BoostFragmentTest.process;
import static org.junit.Assert.assertEquals;

import android.app.ActivityManager.RunningAppProcessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BoostUtilsTest {

    /** A Random whose nextInt always gives the given end of its range. */
    private static Random fixed(boolean top) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                // With top set, 120 can come back only if the bound passed to nextInt reaches the
                // upper end.
                return top ? bound - 1 : 0;
            }
        };
    }

    @Test
    public void randomInRangeIncludesBothEnds() {
        assertEquals(110, BoostUtils.randomInRange(fixed(false), 110, 120));
        assertEquals(120, BoostUtils.randomInRange(fixed(true), 110, 120));
    }

    @Test
    public void removeKillableProcessesKeepsBackgroundAppsOnly() {
        List<RunningAppProcessInfo> processes = new ArrayList<>(Arrays.asList(
                process("com.example.foreground", 100), process("com.example.visible", 200),
                process("com.example.service", 300), process("com.android.launcher3", 400),
                process("com.example.cached", 400)));

        // Works in place: foreground (100), visible (200) and launcher entries go, and the
        // survivors keep their order.
        BoostUtils.removeKillableProcesses(processes);

        assertEquals(2, processes.size());
        assertEquals("com.example.service", processes.get(0).processName);
        assertEquals("com.example.cached", processes.get(1).processName);
    }

    @Test
    public void readTotalMemoryGivesMemTotalInBytes() throws Exception {
        String first = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        // The first line's second field is MemTotal in kilobytes, so the test needs a host with
        // /proc/meminfo.
        long kilobytes = Long.parseLong(first.split("\\s+")[1]);

        assertEquals(kilobytes * 1024, BoostUtils.readTotalMemory());
    }
}
