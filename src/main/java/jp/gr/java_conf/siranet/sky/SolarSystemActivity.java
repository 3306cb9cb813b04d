/*
 * Shows an animated solar-system screen whose clock is a reference calendar kept in shared
 * settings. onCreate loads the body catalog, in the chosen language if one is set, and restores
 * the saved settings and date from preferences. It also wires the ad area and the play, pause and
 * stop icons, which only change playState and the icons. The ticker runnable does the time work:
 * while the activity is resumed it runs every 100 ms, moves the reference calendar according to
 * playState and invalidates the foreground view so it redraws from that calendar.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.charmingstars.map.R;

import java.util.Calendar;

public class SolarSystemActivity extends BaseActivity {


    /**
     * Bound to the main looper, so the ticker runs on the UI thread, where findViewById and
     * invalidate may be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 1 = stopped, 2 = playing, 3 = paused
    private int playState;

    /**
     * In state 2 each tick adds 15 hours, so one real second (10 ticks) moves the view 150 hours,
     * or 6.25 days. State 3 leaves the calendar and view untouched. State 1 follows the wall clock
     * unless a fixed date is set, in which case nothing changes.
     */
    final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (playState == 2) {
                Calendar calendar = settings.getReferenceCalendar();
                calendar.add(Calendar.HOUR, 15);
                settings.setReferenceCalendar(calendar);
                findViewById(R.id.solarSystemViewForeground).invalidate();
            } else if (playState == 3) {

            } else if (playState == 1) {
                if (!settings.isFixedDateTime()) {
                    settings.setReferenceCalendar(Calendar.getInstance());
                    findViewById(R.id.solarSystemViewForeground).invalidate();
                }
            }
            // Reposting at the end keeps the loop alive whatever the state; only the
            // removeCallbacks in onPause stops it.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.log("SolarSystemActivity onCreate");
        super.onCreate(savedInstanceState);

        // The catalog's names are read through a context built from a Configuration holding only
        // the chosen locale. API 24 and later take setLocale; older levels set the locale field
        // directly.
        if (settings.isEnableLanguage()) {
            Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT >= 24) {
                config.setLocale(settings.getLocale());
            } else {
                config.locale = settings.getLocale();
            }
            Context context = createConfigurationContext(config);
            settings.initSolarSystemCatalog(context);
        } else {
            settings.initSolarSystemCatalog(getApplicationContext());
        }

        setContentView(R.layout.activity_solar_system);

        com.google.android.gms.ads.AdSize adSize = Utils.getAdSize(this);

        // The ad unit id is resolved together with the developer-mode flag, so a toggle made with
        // the tap counter below takes effect on the next onCreate.
        createAdLayout(this, Utils.resolveAdUnitId(this, settings.getAdUnitId(), settings.isDeveloperMode()), adSize);
        TouchAdLayout ad_area = findViewById(R.id.ad_area);
        ad_area.setScreenId("SolarSystem");

        // The view layers read this flag to put labels on the left and to right-align the date.
        settings.setRtlLanguage(isRtlLanguage(this));

        settings.setDisableSleepMode(preferences.getBoolean("mDisableSleepMode", false));

        // Fifteen taps on the ad button toggle developerMode; only the exact 15th tap toggles, and
        // later taps do nothing because the counter is never reset.
        tapCount = 0;
        ((Button) findViewById(R.id.ad_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                if (tapCount == 15) {
                    if (!settings.isDeveloperMode()) {
                        settings.setDeveloperMode(true);
                        Toast.makeText(SolarSystemActivity.this, getResources().getString(R.string.developer_ON_msg), Toast.LENGTH_LONG).show();
                    } else {
                        settings.setDeveloperMode(false);
                        Toast.makeText(SolarSystemActivity.this, getResources().getString(R.string.developer_OFF_msg), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // When "calendar" was never stored, the default is the current time just read, so the
        // restored calendar equals now.
        settings.setFixedDateTime(preferences.getBoolean("dateTime", false));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(preferences.getLong("calendar", calendar.getTimeInMillis()));
        settings.setCalendar(calendar);
        // The start reference time is the stored date when fixed and the current time otherwise;
        // the stop button repeats this same choice.
        if (settings.isFixedDateTime()) {
            settings.setReferenceCalendar(settings.getCalendar());
        } else {
            settings.setReferenceCalendar(Calendar.getInstance());
        }

        settings.setBigFontSize(preferences.getBoolean("bigFontSize", false));

        if (settings.isDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Stopped state: the play icon is shown, pause is hidden, and stop is dimmed to half alpha
        // because there is nothing to reset yet.
        findViewById(R.id.imageViewPlay).setVisibility(View.VISIBLE);
        findViewById(R.id.imageViewPause).setVisibility(View.GONE);
        findViewById(R.id.imageViewStop).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.imageViewStop)).setImageAlpha(128);
        playState = 1;

        ((ImageView) findViewById(R.id.imageViewPlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.imageViewPlay).setVisibility(View.GONE);
                findViewById(R.id.imageViewPause).setVisibility(View.VISIBLE);
                findViewById(R.id.imageViewStop).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageViewStop)).setImageAlpha(255);
                // From here the ticker advances time on its next run; this handler itself does not
                // redraw.
                playState = 2;
            }
        });
        ((ImageView) findViewById(R.id.imageViewPause)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.imageViewPlay).setVisibility(View.VISIBLE);
                findViewById(R.id.imageViewPause).setVisibility(View.GONE);
                findViewById(R.id.imageViewStop).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageViewStop)).setImageAlpha(255);
                // Stop stays at full alpha while paused, since the moved time can still be reset.
                playState = 3;
            }
        });
        ((ImageView) findViewById(R.id.imageViewStop)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.imageViewPlay).setVisibility(View.VISIBLE);
                findViewById(R.id.imageViewPause).setVisibility(View.GONE);
                findViewById(R.id.imageViewStop).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageViewStop)).setImageAlpha(128);
                // The reference time is reset now, and the view is invalidated at once rather than
                // waiting for the next tick.
                playState = 1;
                if (settings.isFixedDateTime()) {
                    settings.setReferenceCalendar(settings.getCalendar());
                } else {
                    settings.setReferenceCalendar(Calendar.getInstance());
                }
                findViewById(R.id.solarSystemViewForeground).invalidate();
            }
        });
    }

    @Override
    protected void onPause() {
        Log.log("SolarSystemActivity onPause");
        super.onPause();
        // Removing the ticker ends its self-reposting chain while the activity is not in the
        // foreground.
        handler.removeCallbacks(ticker);
        if (settings.isDisableSleepMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        Log.log("SolarSystemActivity onResume");
        super.onResume();
        // Posted with no delay, so the first tick runs right away; it pairs with the removal in
        // onPause.
        handler.post(ticker);
        if (settings.isDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStop() {
        Log.log("SolarSystemActivity onStop");
        super.onStop();
    }

    int tapCount;

}
