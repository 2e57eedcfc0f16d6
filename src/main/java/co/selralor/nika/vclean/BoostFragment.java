/*
 * Runs a one-tap memory boost screen. A button click records free memory and the list of
 * non-visible, non-launcher processes, then boostRunnable works through that list one process per
 * 300 ms tick on the shared handler, turning a gauge needle and calling killBackgroundProcesses on
 * each process. When the list runs out it stores the day and hour in default SharedPreferences,
 * shows the memory change and the drop in process count, and re-enables the button a second later.
 * daysSince and hoursSince read those stored values to pick the gauge color, the resting needle
 * angle and the last-boost text whenever the view is built. Retained fields such as boosting and
 * processIndex carry a running boost across view rebuilds, while the needle angles, the texts and
 * the button state also go through the saved Bundle.
 */
package co.selralor.nika.vclean;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class BoostFragment extends Fragment {

    /**
     * Vertical pivot of the main needle, as a fraction of the needle's own height, so it turns
     * about a point near its bottom.
     */
    float pivotY = 0.85f;
    private TransitionDrawable buttonTransition;
    LinearLayout rootLayout;
    /**
     * Current main needle angle; each tick adds degreeStep, and smallDegree follows the same
     * pattern with smallDegreeStep.
     */
    float degree;
    float smallDegree;
    float degreeStep;
    float smallDegreeStep;
    /**
     * Reset in onResume so the layout listener resizes the gauge parts once per resume.
     */
    boolean layoutAdjusted = false;
    ImageButton boostButton;
    ImageView mainLine;
    TextView mainText;
    ImageView smallLine;
    ImageView speedView ;
    TextView lastBootText;

    Random random;

    /**
     * True from the click until the finishing branch; onCreateView, onResume and
     * onSaveInstanceState branch on it.
     */
    boolean boosting;
    /**
     * Available memory in whole MB, taken at the click and compared after the last tick.
     */
    private long memBefore;

    /**
     * Size of the filtered process list at the click; the final "Killed" count and the step sizes
     * are derived from it.
     */
    private int processCount;
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses;
    private ActivityManager activityManager;

    Handler handler;
    /**
     * Position of the next process in runningProcesses; each tick moves it on by one.
     */
    int processIndex;
    /**
     * Each call handles one tick: it syncs the sound with the volume setting, then either handles
     * the next process and re-posts itself, or finishes the boost.
     */
    Runnable boostRunnable = new Runnable() {
        boolean volumeOn;
        AssetFileDescriptor asset;
        MediaPlayer player;

        @Override
        public void run() {
            // The setting is read on every tick, so turning volume off during a boost stops the
            // looping sound at the next tick.
            volumeOn = prefs.getBoolean("volume", true);

            if (player != null && !volumeOn && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            } else if (player == null && volumeOn) {
                try {
                    asset = getActivity().getAssets().openFd("boost.mp3");
                    player =new MediaPlayer();
                    player.setLooping(true);
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                    // Only the player keeps using the descriptor after setDataSource, so the asset
                    // is closed before the synchronous prepare.
                    asset.close();
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A player that failed to prepare is dropped, so the next tick tries again.
                    if (player != null)
                        player.release();
                    player = null;
                }
            }

            if (processIndex < runningProcesses.size()) {
                // Every fourth tick sets the same text again, which makes the switcher replay its
                // slide animation.
                if (bottomSwitcher != null && processIndex % 4 == 0)
                    bottomSwitcher.setText("Optimizing");
                ActivityManager.RunningAppProcessInfo info = runningProcesses.get(processIndex);
                int level = info.importance;
                String packageName = info.processName;
                if (smallLine != null)
                    BoostUtils.rotateView(smallLine, smallDegree, smallDegree + smallDegreeStep, 0.5f, pivotY, 300);
                BoostUtils.rotateView(mainLine, degree, degree + degreeStep, 0.5f, pivotY, 300);

                degree += degreeStep;
                smallDegree += smallDegreeStep;
                processIndex++;

                // Only processes less important than visible that are not launchers are named and
                // killed; killBackgroundProcesses is called three times for each name.
                if (level > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE && !packageName.contains("launcher")) {
                    mainText.setText(packageName);
                    for (int i = 0; i < 3; i++)
                        activityManager.killBackgroundProcesses(packageName);
                }
                // Re-posting continues the chain; the finishing branch does not re-post, so the
                // chain ends there.
                handler.postDelayed(this, 300L);
            }
            else {
                // The sound stops looping and jumps to 13000 ms, so only its tail plays once; the
                // player is released when that finishes.
                if (player != null) {
                    player.setLooping(false);
                    player.seekTo(13000);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            player.release();
                            player = null;
                        }
                    });
                }
                Calendar calendar = Calendar.getInstance();
                // This runs before the new day and hour are committed, so it reads the previous
                // boost's values.
                updateLastBootText(calendar);

                // A fresh snapshot is filtered the same way as at the click, so countLeft can be
                // compared with processCount; e.g. 12 before and 9 left gives "Killed: 3 tasks".
                runningProcesses = new ArrayList<>(activityManager.getRunningAppProcesses());
                BoostUtils.removeKillableProcesses(runningProcesses);
                int countLeft = runningProcesses.size();
                // commit writes synchronously; daysSince and hoursSince read these two keys.
                prefs.edit().putInt("day_in_year", calendar.get(Calendar.DAY_OF_YEAR))
                        .putInt("last_hour", calendar.get(Calendar.HOUR_OF_DAY))
                        .commit();
                lastBootText.setText(" just now!");

                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // Whole MB by integer division, matching memBefore.
                long memAfter = memoryInfo.availMem / (1024 * 1024);
                long difference = memAfter - memBefore;

                // The magnitude is shown whichever way available memory moved; e.g. 820 MB before
                // and 790 after shows "Freed: 30MB".
                if (difference < 0)
                    difference *= -1;

                mainText.setText("Freed: " + Long.toString(difference) + "MB Killed: " +
                        Integer.toString(processCount - countLeft) + " tasks");
                if (bottomSwitcher != null)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomSwitcher.setText(getString(R.string.device_optimize));
                        }
                    }, 5000L);
                // The static image replaces the clear one, so a later onSaveInstanceState stores
                // "btn" as false.
                boostButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.boost_btn));
                boosting = false;
                // One second later the button is enabled again; on the first run the overlay is
                // shown instead of an ad, and first_run is stored as false so this happens only
                // once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boostButton.setEnabled(true);
                        if (firstRun) {
                            showFirstBootOverlay();
                            firstRun = false;
                            prefs.edit().putBoolean("first_run", false).commit();
                            return;
                        }
                        BoostUtils.showInterstitialAd((MainActivity) getActivity());
                    }
                }, 1000L);
                return;
            }
        }
    };

    /**
     * Alternates a forward and a reverse 2000 ms transition every 2000 ms, so the button pulses
     * until its callbacks are removed from the handler.
     */
    private Runnable pulseRunnable = new Runnable() {
        boolean forward = true;
        @Override
        public void run() {
            if (forward)
                buttonTransition.startTransition(2000);
            else
                buttonTransition.reverseTransition(2000);
            forward = !forward;
            handler.postDelayed(pulseRunnable, 2000L);
        }
    };

    private TextSwitcher bottomSwitcher;
    private Animation slideOut;
    private Animation slideIn;
    SharedPreferences prefs;

    /**
     * Maps time since the last boost to a gauge color. On the same day the hours decide it: 0
     * gives Green4, 1–2 Green3, 3–4 Green2, 5–6 Green1, more Green0, and a missing stored hour
     * gives white. Days 1–4 give red1 to red4, while -1 (no boost yet) and 5 or more fall to the
     * default red.
     */
    private int statusColor(Calendar calendar, Context context) {
        int daysSince = daysSince(calendar, prefs);

        switch (daysSince) {
            case 0:
                int hours = hoursSince(calendar, prefs);
                if (hours == -1) return Color.WHITE;
                else if (hours == 0)
                    return context.getResources().getColor(R.color.Green4);
                else if (hours <= 2)
                    return context.getResources().getColor(R.color.Green3);
                else if (hours <= 4)
                    return context.getResources().getColor(R.color.Green2);
                else if (hours <= 6)
                    return context.getResources().getColor(R.color.Green1);
                else
                    return context.getResources().getColor(R.color.Green0);
            case 1:
                return context.getResources().getColor(R.color.red1);
            case 2:
                return context.getResources().getColor(R.color.red2);
            case 3:
                return context.getResources().getColor(R.color.red3);
            case 4:
                return context.getResources().getColor(R.color.red4);
            default:
                return Color.RED;
        }
    }

    boolean firstRun;
    /**
     * Chooses the resting needle angle from the time since the last boost. No boost gives
     * -100..-90, the same day gives a higher angle the more recent the boost, one day gives -30,
     * and older gives -90..-70. Ranges are inclusive, as randomInRange returns.
     */
    private float pickDegree(Calendar calendar) {
        int daysSince = daysSince(calendar, prefs);
        switch (daysSince) {
            case -1:
                return  BoostUtils.randomInRange(random, -100, -90);
            case 0:
                int hours = hoursSince(calendar, prefs);
                if (hours == -1) {
                    BoostUtils.randomInRange(random, -90, -80);
                    return -30;
                }
                int hoursDegree;
                if (hours == 0)
                    hoursDegree = BoostUtils.randomInRange(random, 90, 100);
                else if (hours <= 2)
                    hoursDegree = BoostUtils.randomInRange(random, 80, 85);
                else if (hours <= 4)
                    hoursDegree = BoostUtils.randomInRange(random, 60, 70);
                else
                    hoursDegree = BoostUtils.randomInRange(random, 40, 60);
                return hoursDegree;

            case 1:
                return -30;
            default:
                return BoostUtils.randomInRange(random, -90, -70);
        }
    }

    public static BoostFragment newInstance() {
        return new BoostFragment();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BoostFragment() {

    }

    /**
     * Takes a snapshot of the current root layout as the overlay's background, so the message
     * appears over a still image of the screen. The OK button removes the overlay and then shows
     * the ad.
     */
    private void showFirstBootOverlay() {
        final LinearLayout overlay = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.first_boost_massage, null);

        rootLayout.setDrawingCacheEnabled(true);
        rootLayout.setDrawingCacheQuality(LinearLayout.DRAWING_CACHE_QUALITY_LOW);
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(rootLayout.getDrawingCache());
            BitmapDrawable bitmapDrawable = new BitmapDrawable(rootLayout.getResources(),bitmap);
            overlay.setBackground(bitmapDrawable);
        }
        finally {
            // Drawing cache is switched off in finally, so it is reset even if createBitmap
            // throws.
            rootLayout.setDrawingCacheEnabled(false);
        }

        // Index 0 puts the overlay first among the root's children.
        rootLayout.addView(overlay, 0);
        overlay.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootLayout.removeView(overlay);
                BoostUtils.showInterstitialAd((MainActivity)getActivity());
            }
        });
    }


    /**
     * Works from a fresh Calendar.getInstance(). No stored day gives "never!"; on the same day the
     * hour gap is shown, e.g. stored hour 9 and now 14 gives "5 hours!"; otherwise the day count
     * is shown.
     */
    private void updateLastBootText(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        int daysSince = daysSince(now, prefs);
        if (daysSince == -1)
            lastBootText.setText("never!");
        else if (daysSince == 0) {
            int hoursSince = hoursSince(now, prefs);
            if (hoursSince == 0)
                lastBootText.setText("last hour");
            else if (hoursSince == 1)
                lastBootText.setText("1 hours!");
            else
                lastBootText.setText(Integer.toString(hoursSince) + " hours!");
        }else if (daysSince == 1)
            lastBootText.setText(Integer.toString(daysSince) + " day!");
        else
            lastBootText.setText(Integer.toString(daysSince) + " days!");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields, the handler and both runnables survive configuration changes, so a rebuilt view
        // can see boosting still true and carry on from processIndex.
        setRetainInstance(true);

        AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        random = new Random();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Loaded once and reused by the switcher each time a view is built.
        slideIn = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_right);
        slideOut = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_right);

        Log.i("BoostFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("BoostFragment", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_boost, container, false);

        rootLayout = (LinearLayout) view.findViewById(R.id.root);
        boostButton = (ImageButton) view.findViewById(R.id.button);
        mainLine = (ImageView) view.findViewById(R.id.line);
        mainText = (TextView) view.findViewById(R.id.text);
        bottomSwitcher = (TextSwitcher) view.findViewById(R.id.small_text_container);
        if (bottomSwitcher != null) {
            bottomSwitcher.setInAnimation(slideIn);
            bottomSwitcher.setOutAnimation(slideOut);
            // TextSwitcher builds its two children through this factory, each from
            // bottom_text_row.
            bottomSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    return inflater.inflate(R.layout.bottom_text_row, null);
                }
            });
        }

        speedView = (ImageView) view.findViewById(R.id.speed);
        ImageView smallSpeedView = (ImageView) view.findViewById(R.id.small_speed);
        smallLine = (ImageView) view.findViewById(R.id.small_line);

        lastBootText = (TextView) view.findViewById(R.id.text_last_boot);

        activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        handler = new Handler();

        // The gauge drawable must be a TransitionDrawable whose first layer is a LayerDrawable
        // with a GradientDrawable first, or the casts here and below throw.
        final TransitionDrawable transitionDrawable = (TransitionDrawable) speedView.getDrawable();

        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new boost starts the small needle at -90 and the process walk at the first
                // entry.
                processIndex = 0;
                smallDegree = -90;

                boostButton.setEnabled(false);

                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                memBefore = memoryInfo.availMem / (1024 * 1024);
                // Copied into an ArrayList because removeKillableProcesses removes entries in
                // place.
                runningProcesses = new ArrayList<>(activityManager.getRunningAppProcesses());

                BoostUtils.removeKillableProcesses(runningProcesses);

                processCount = runningProcesses.size();
                // Gauge transition lasts 300 ms per process to match the ticks; e.g. 10 processes
                // take 3000 ms.
                int countDown = processCount * 300;
                transitionDrawable.startTransition(countDown);

                // Spreads the needle's travel from its current angle to a random 110..120 evenly
                // over the ticks; e.g. from -30 to 114 over 8 processes is 18 per tick.
                degreeStep = (BoostUtils.randomInRange(random, 110, 120) - degree) / processCount;
                // The small needle sweeps 180 degrees in total, from -90 to 90.
                smallDegreeStep = (180.0f / processCount);

                // Pulsing stops and the button shows the clear drawable, which is not a
                // transition, so a save during the boost stores "btn" false.
                handler.removeCallbacks(pulseRunnable);
                boostButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.clear_boost_btn));
                handler.post(boostRunnable);
                boosting = true;
            }
        });
        Calendar calendar = Calendar.getInstance();


        int statusColor = statusColor(calendar, getActivity());
        LayerDrawable layers = (LayerDrawable) transitionDrawable.getDrawable(0);
        GradientDrawable backgroundDrawable = (GradientDrawable) layers.getDrawable(0);
        // Paints the time-since-boost color onto the gauge's background layer.
        backgroundDrawable.setColor(statusColor);
        // If a boost is still running when the view is rebuilt, the transition resumes with the
        // time left, 300 ms per remaining process, and the new button stays disabled until the end.
        if (!boosting){
            // Only an idle view takes the button's drawable for the pulse and places the needles;
            // a running boost keeps the retained angles.
            buttonTransition = (TransitionDrawable) boostButton.getDrawable();
            if (savedInstanceState == null) {
                degree = pickDegree(calendar);
                smallDegree = -90;
            }
            else {
                degree = savedInstanceState.getFloat("degree");
                smallDegree = savedInstanceState.getFloat("smallDegree");
            }

            // A zero-length rotation with fillAfter sets the needle at its angle at once; the
            // small needle pivots at 0.81 of its height.
            BoostUtils.rotateView(mainLine, 0, degree, 0.5f, pivotY, 0);
            if (smallLine != null)
                BoostUtils.rotateView(smallLine, 0, -90, 0.5f, 0.81f, 0);
            updateLastBootText(calendar);
        }
        else {
            transitionDrawable.startTransition((processCount - processIndex) * 300);
            boostButton.setEnabled(false);
        }

        // A saved non-transition button means no pulsing was under way, so the static image is
        // shown; otherwise the pulse restarts.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("btn"))
            boostButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.boost_btn));
        else handler.post(pulseRunnable);

        if (savedInstanceState != null) {
            if (bottomSwitcher != null)
                bottomSwitcher.setText(savedInstanceState.getString("bottomRow"));
            mainText.setText(savedInstanceState.getString("mainRow"));
        }
        // Read on every view build so the finishing tick knows whether to show the first-run
        // overlay.
        firstRun = prefs.getBoolean("first_run", true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        layoutAdjusted = false;
        Log.i("BoostFragment", "onResume");
        if (!boosting)
            processIndex = 0;
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        long totalMemory;
        // totalMem exists from API 16; older devices read /proc/meminfo through BoostUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            totalMemory = (memoryInfo.totalMem / (1024 * 1024));
        else
            totalMemory = BoostUtils.readTotalMemory() / (1024 * 1024);

        // The listener runs after layout, when speedView has real sizes, and removes itself on its
        // first call.
        lastBootText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                lastBootText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!layoutAdjusted) {
                    layoutAdjusted = true;
                    LinearLayout linearLayout = (LinearLayout) lastBootText.getParent();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                    // Sizes follow the gauge: e.g. a 500 px high gauge gives the text block an 80
                    // px bottom margin, and the needle a 250 px height with a 200 px margin.
                    layoutParams.bottomMargin = (int)(speedView.getHeight() * 0.16);
                    layoutParams.width = (int)(speedView.getWidth() * 0.292);
                    linearLayout.setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) mainLine.getLayoutParams();
                    lineParams.bottomMargin = (int) (speedView.getHeight() * 0.4);
                    lineParams.height = (int) (speedView.getHeight() * 0.5);
                    mainLine.setLayoutParams(lineParams);

                    // The parents must be a RelativeLayout inside a RelativeLayout for these
                    // casts; the outer container is then sized to the gauge.
                    RelativeLayout container = (RelativeLayout) linearLayout.getParent();
                    ViewGroup.LayoutParams containerParams = container.getLayoutParams();
                    containerParams.width = speedView.getWidth();
                    containerParams.height = speedView.getHeight();
                    container.setLayoutParams(containerParams);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The new view starts its own pulse, so the old view's chain ends here.
        handler.removeCallbacks(pulseRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True only while the button still shows its pulsing transition drawable.
        outState.putBoolean("btn", boostButton.getDrawable() instanceof TransitionDrawable);
        outState.putString("mainRow", mainText.getText().toString());
        // Angles are saved only when idle; during a boost the retained fields keep them.
        if (!boosting) {
            outState.putFloat("degree", degree);
            outState.putFloat("smallDegree", smallDegree);
        }
        if (bottomSwitcher != null) {
            // The switcher's current child is the TextView made by the factory.
            TextView smallText = (TextView) bottomSwitcher.getCurrentView();
            outState.putString("bottomRow", smallText.getText().toString());
        }
    }

    /**
     * Difference in day of year from the stored day_in_year, counted on into the next year, or -1
     * when no boost was recorded.
     */
    public int daysSince(Calendar calendar, SharedPreferences prefs) {
        int storedDay = prefs.getInt("day_in_year", -1);
        if (storedDay == -1)
            return -1;
        // e.g. a boost stored on day 360 and a current day 5, after a non-leap year, gives 5 - 360
        // + 365 = 10.
        int days = calendar.get(Calendar.DAY_OF_YEAR) - storedDay;
        // A boost in the previous year leaves a negative difference, so that year's days are added.
        if (days < 0)
            days += new GregorianCalendar().isLeapYear(calendar.get(Calendar.YEAR) - 1) ? 366 : 365;
        return days;
    }

    /**
     * Hour difference on the clock alone, ignoring the day, so callers use it only when daysSince
     * is 0; e.g. stored 9 and now 14 gives 5.
     */
    public int hoursSince(Calendar calendar, SharedPreferences prefs) {
        int storedHour = prefs.getInt("last_hour", -1);
        if (storedHour == -1)
            return -1;
        else
            return calendar.get(Calendar.HOUR_OF_DAY) - storedHour;
    }
}
