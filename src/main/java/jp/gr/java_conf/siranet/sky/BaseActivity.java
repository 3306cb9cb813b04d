/*
 * Base activity for the app's screens. In onCreate it fetches the shared AppSettings and opens the
 * private "DataSave" preferences. It offers helpers to put an ad banner into the ad_area view, to
 * read the default map position from locale-specific string resources, to detect right-to-left
 * languages and to open the store page for rating. On each pause it writes the version, the
 * developer flag and the ad-touch counters back to preferences. Subclasses must call
 * super.onCreate before using settings or preferences. Their layouts need an ad_area
 * TouchAdLayout, because onPause and createAdLayout look it up and use it without a null check.
 */
package jp.gr.java_conf.siranet.sky;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.charmingstars.map.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BaseActivity extends AppCompatActivity {
    /**
     * Language codes treated as right-to-left. Some languages appear under both an older and a
     * newer code, so the check matches whichever form Locale.getLanguage returns.
     */
    private static final Set<String> rtlLanguages;

    static {
        Set<String> languages = new HashSet<>();
        languages.add("ar");
        languages.add("dv");
        languages.add("fa");
        languages.add("ha");
        languages.add("he");
        languages.add("iw");
        languages.add("ji");
        languages.add("ps");
        languages.add("ur");
        languages.add("yi");
        // Wrapping the set as unmodifiable means the shared static set cannot change after class
        // initialisation.
        rtlLanguages = Collections.unmodifiableSet(languages);
    }

    protected AppSettings settings;
    protected com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * These three stay null or 0 until loadDefaultPosition runs.
     */
    protected String defaultPlace;
    protected double defaultLatitude;
    protected double defaultLongitude;
    protected SharedPreferences preferences;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses use settings and preferences after super.onCreate, so these must be set
        // here first.
        settings = AppSettings.getInstance();

        // The same file later receives "ratedUs" from rateApp and the counters written in onPause.
        preferences = getSharedPreferences("DataSave", MODE_PRIVATE);
    }

    /**
     * Replaces the contents of ad_area with a new banner. WebViewActivity passes the ids and sizes
     * from Utils.resolveAdUnitId and Utils.getAdSize.
     */
    public void createAdLayout(Context context, String adUnitId, com.google.android.gms.ads.AdSize size) {
        Log.log("AdMobCreateLayout start");

        // The cast fails with a ClassCastException unless the ad_area view is a TouchAdLayout.
        final RelativeLayout rl = (TouchAdLayout) findViewById(R.id.ad_area);
        // Clearing first keeps repeated calls from stacking several banners.
        rl.removeAllViews();

        com.google.android.gms.ads.BaseAdView mAdView = new com.google.android.gms.ads.AdView(context);
        mAdView.setAdUnitId(adUnitId);
        mAdView.setAdSize(size);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

        rl.addView(mAdView, 0, layoutParams);
        // The load request goes out only after the view is attached and configured.
        mAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * Resource names are tried from most to least specific. For ja_JP the order is defpos_ja_JP,
     * then defpos_ja, then defpos__JP, then plain defpos.
     */
    protected void loadDefaultPosition() {
        final Locale locale = Utils.getLocale(this);
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        @SuppressLint("DiscouragedApi") int resId = getResources().getIdentifier("defpos_" + language + "_" + country, "string", getPackageName());
        if (resId == 0) resId = getResources().getIdentifier("defpos_" + language, "string", getPackageName());
        if (resId == 0) resId = getResources().getIdentifier("defpos__" + country, "string", getPackageName());
        if (resId == 0) resId = getResources().getIdentifier("defpos", "string", getPackageName());
        // If all four lookups fail, resId is 0 and getString throws, so the plain defpos resource
        // must exist.
        final String defposStr = getResources().getString(resId);
        // The value must have the form "place/latitude/longitude". For example, "Place/35.0/135.0"
        // gives the place name, latitude 35.0 and longitude 135.0. Fewer parts or non-numeric
        // coordinates throw.
        final String[] defposArray = defposStr.split("/");
        defaultPlace = defposArray[0];
        defaultLatitude = Double.parseDouble(defposArray[1]);
        defaultLongitude = Double.parseDouble(defposArray[2]);
    }

    /**
     * Needs settings, so it only works after onCreate has run.
     */
    public boolean isRtlLanguage(Context context) {
        // Depending on isEnableLanguage, the language comes either from the app settings
        // or from the system locale.
        final Locale locale =  settings.isEnableLanguage() ? settings.getLocale() : Utils.getLocale(context);
        // Only the language part is compared, so "ar" and "ar_EG" both count as right-to-left.
        return rtlLanguages.contains(locale.getLanguage());
    }

    public void rateApp() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The market: scheme needs an app to handle it; without one, nothing opens and the flag
        // below stays unset.
        i.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // This line is reached only when startActivity did not throw.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ratedUs", true);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // apply writes asynchronously, so saving on every pause keeps the values even if the
        // process is killed later.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("versionCode", settings.getVersionCode());
        editor.putBoolean("developer", settings.isDeveloperMode());

        // The counter and date are static in TouchAdLayout, so this stores the totals shared by
        // all screens.
        TouchAdLayout adTouchLayout = (TouchAdLayout) findViewById(R.id.ad_area);
        editor.putString("adTouchLastDate", adTouchLayout.getLastDate());
        editor.putInt("adTouchNum", adTouchLayout.getTouchNum());

        editor.apply();
    }
}
