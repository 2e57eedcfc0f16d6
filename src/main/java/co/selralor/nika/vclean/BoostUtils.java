/*
 * Static helpers for the boost screen: an inclusive random range, a total memory reading from
 * /proc/meminfo, a needle rotation, an ad shown on alternate calls, and a process list filter. The
 * fragment runs the same filter before and after a boost, so the two list sizes can be compared.
 */
package co.selralor.nika.vclean;

import android.app.ActivityManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.startapp.sdk.adsbase.StartAppAd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class BoostUtils {
    /**
     * Flipped after each call that completes, so the ad SDK is shown every other time.
     */
    static private boolean useStartApp;

    /**
     * Both ends are inclusive: min 110 and max 120 give bound 11 and results from 110 to 120.
     */
    static public int randomInRange(Random random, int min, int max){
        int bound = max - min + 1;
        return random.nextInt(bound) + min;
    }

    /**
     * Reads the second whitespace-separated token of the first line and multiplies it by 1024,
     * treating it as kilobytes; gives -1 if reading fails.
     */
    public static long readTotalMemory() {
        long  result = -1;
        try {
            FileReader fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String load = in.readLine();
            String []arr = load.split("\\s+");
            for (String n: arr){
                Log.i(load, n +"\t");
            }
            result = Integer.valueOf(arr[1]).intValue() * 1024L;
            in.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Pivot x and y are fractions of the view's own size; fillAfter keeps the end angle, so
     * callers must start the next rotation from the angle they stored.
     */
    static public void rotateView(View view, float start, float end, float x, float y, int duration) {
        RotateAnimation animation =
                new RotateAnimation(start,
                        end,
                        Animation.RELATIVE_TO_SELF, x,
                        Animation.RELATIVE_TO_SELF, y);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * If anything throws before the flip, the exception is caught and useStartApp keeps its value,
     * so the next call tries the same branch.
     */
    static void showInterstitialAd(MainActivity activity) {
        try {
            String name;
            if (useStartApp) {
                name = "startApp";
                StartAppAd.showAd(activity);
            }
            else
                name = "also";

            ((MyApplication) activity.getApplication()).trackEvent("Ad", name);
            useStartApp = !useStartApp;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void removeKillableProcesses(List<ActivityManager.RunningAppProcessInfo> processes) {
        // An explicit iterator allows removal while walking the list without a
        // ConcurrentModificationException.
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();

        while (iterator.hasNext()) {

            ActivityManager.RunningAppProcessInfo info = iterator.next();
            int level = info.importance;
            String packageName = info.processName;

            // Foreground and visible processes are dropped, as are
            // launcher processes. Removal happens in place, so the list must be modifiable.
            if( level <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE || packageName.contains("launcher"))
                iterator.remove();
        }
    }
}
