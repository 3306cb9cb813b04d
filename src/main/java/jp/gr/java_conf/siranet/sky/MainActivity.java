/*
 * Runs the main sky-map screen and keeps the shared `settings` object in step with stored
 * preferences, device sensors and downloaded orbit data. onCreate chooses a preference store,
 * calls loadSettings, builds the catalog, restores the saved search target, and wires up the
 * buttons, sensors, ads, remote config and deep links; loadSettings must run after setVersionCode
 * because its migration writes that code. The sensor listener turns accelerometer and magnetometer
 * readings into heading, pitch and roll, stores them in settings and redraws the sky view, while
 * the swipe button turns the same angles into pan and rotation values for touch control. Orbit and
 * comet data arrive on OkHttp background threads, fall back to cached preference text when a
 * request fails, and are appended to the catalog before the saved selection is checked again.
 * onPause writes the view state and selection and unregisters the sensors, which onResume
 * registers again.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.charmingstars.map.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Version code read at start-up, from the activity-private key "versioncode" or else the
     * shared key "versionCode"; -1 means none was stored, which marks a first launch. loadSettings
     * raises it to 78 once the magnitude migration has run, so onCreate copies it into
     * startVersionCode before that call.
     */
    int savedVersionCode;
    /**
     * Tracks whether the ad area is shown, so the sensor listener changes its visibility only when
     * the view crosses the -30° altitude line and not on every reading. It starts true, so the
     * first reading above that line hides the area.
     */
    private boolean adVisible = true;
    /**
     * Main-looper handler: the calibration updater and the ad-loading task are posted here, so the
     * views they touch are changed on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the calibration dialog is open. The sensor listener checks it to avoid
     * opening a second dialog, onPause and onResume stop and restart it, and both ways of closing
     * the dialog set it back to null.
     */
    private CalibrationStatusUpdater calibrationUpdater = null;
    /**
     * Set from the "don't show" checkbox in the calibration dialog. It is kept only in the saved
     * instance state (onSaveInstanceState and onRestoreInstanceState), not in preferences.
     */
    private boolean dontShowDialog = false;
    private SensorManager sensorManager = null;
    private SensorEventListener sensorListener = null;
    /**
     * Current search target. onPause writes its category, index and name to preferences; onCreate,
     * parseCometData and parseIssData read them back and rebuild it, and showSearchDialog clears
     * it.
     */
    private SearchItem selectedSearchItem = null;
    /**
     * Latest accelerometer and magnetometer readings. Each stays null until its sensor reports,
     * and the sensor listener computes nothing until both are set.
     */
    private float[] gravity = null;
    private float[] geomagnetic = null;
    /**
     * Raw orientation angles pass through this object's getEulerAngles before they are stored as
     * heading, pitch and roll.
     */
    private OrientationTracker orientationFilter;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * getString also accepts a numeric JSON value, because org.json converts it to text. A missing
     * key throws JSONException, and text that is not a number throws NumberFormatException from
     * parseDouble.
     */
    public Double parseDoubleField(JSONObject json, String key) throws JSONException {
        return Double.parseDouble(json.getString(key));
    }

    /**
     * Reads the settings from the given storage: the older activity-private one while its values
     * are being copied, else the shared preferences.
     */
    private void loadSettings(SharedPreferences preferences) {
        // Angles are stored as the raw long bits of a double in radians. When a key is absent, the
        // default position, given in degrees, is converted to radians and then to bits, so every
        // stored and default value decodes the same way.
        settings.setSwipeMove(preferences.getBoolean("swipeMove", false));
        settings.setLongitude(Double.longBitsToDouble(preferences.getLong("longtitude", Double.doubleToRawLongBits(Math.toRadians(defaultLongitude)))));
        double observerLatitude = Double.longBitsToDouble(preferences.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLatitude))));
        settings.setLatitude(observerLatitude);
        // The sine and cosine of the latitude are stored next to it. parseIssData passes them to
        // predictPasses.
        settings.setSinLatitude(Math.sin(observerLatitude));
        settings.setCosLatitude(Math.cos(observerLatitude));
        settings.setCorrectDirection(Double.longBitsToDouble(preferences.getLong("correctdirection", Double.doubleToRawLongBits(Math.toRadians(0.0)))));
        settings.setFixedDateTime(preferences.getBoolean("dateTime", false));
        // If no "calendar" value is stored, the default is the current time, because the Calendar
        // instance's own millis are passed as the fallback.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(preferences.getLong("calendar", calendar.getTimeInMillis()));
        settings.setCalendar(calendar);
        settings.setUseUtc(preferences.getBoolean("mUseUTC", false));
        // The magnetic declination is computed for the stored position at altitude 0 and at the
        // stored calendar time, not at the current time. GeomagneticField takes degrees and
        // returns degrees, which are converted to radians here. The sensor listener adds this
        // value to every heading.
        GeomagneticField geomagneticField = new GeomagneticField(
                (float) Math.toDegrees(settings.getLatitude()),
                (float) Math.toDegrees(settings.getLongitude()),
                0,
                settings.getCalendar().getTimeInMillis());
        settings.setMagneticDeclination(Math.toRadians(geomagneticField.getDeclination()));

        // Before version 78, "VM" was stored as an int; from then on it is the long bits of a
        // double. The branch reads the int, falls back to 5.0 when the key holds another type
        // (ClassCastException), and rewrites the value as a long. A first launch (savedVersionCode
        // -1) also takes this branch, so it stores 5.0. Later calls, such as the one from
        // onActivityResult, see 78 and take the else branch.
        if (savedVersionCode < 78) {
            try {
                settings.setMagnitudeLimit(preferences.getInt("VM", 5));
            } catch (ClassCastException ignored) {
                settings.setMagnitudeLimit(5.0);
            }
            SharedPreferences.Editor editor2 = preferences.edit();
            editor2.putLong("VM", Double.doubleToRawLongBits(settings.getMagnitudeLimit()));
            // getVersionCode() holds the current app version code here, because onCreate calls
            // setVersionCode(Utils.getVersionCode(this)) before loadSettings. Writing it marks the
            // migration as done.
            editor2.putInt("versionCode", settings.getVersionCode());
            editor2.commit();
            savedVersionCode = 78;
        } else {
            settings.setMagnitudeLimit(Double.longBitsToDouble(preferences.getLong("VM", 5L)));
        }

        // When no "bigFontSize" value is stored, the default follows the system font scale: a
        // scale of 1.15 gives true, and 1.0 gives false.
        if (getResources().getConfiguration().fontScale > 1) {
            settings.setBigFontSize(preferences.getBoolean("bigFontSize", true));
        } else {
            settings.setBigFontSize(preferences.getBoolean("bigFontSize", false));
        }

        settings.setShowCrosshair(preferences.getBoolean("crosshair", false));
        settings.setShowAltitudeAzimuth(preferences.getBoolean("altitude_azimuth", true));
        settings.setShowRaDec(preferences.getBoolean("ra_dec", false));
        settings.setShowBelowHorizon(preferences.getBoolean("belowhorizon", true));
        settings.setShowConstellationLines(preferences.getBoolean("constellation_line", true));
        settings.setShowConstellationNames(preferences.getBoolean("constellation_name", true));
        settings.setShowStarNames(preferences.getBoolean("star_name", true));
        settings.setUseIauNames(preferences.getBoolean("mIAU_name", false));
        settings.setDeveloperMode(preferences.getBoolean("developer", false));
        settings.setShowEcliptic(preferences.getBoolean("mEcliptic", false));
        settings.setShowEquator(preferences.getBoolean("mEquator", false));
        settings.setShowGalacticEquator(preferences.getBoolean("mGalacticEquator", false));
        settings.setShowCardinalPoints(preferences.getBoolean("mCardinalPoints", true));

        settings.setDisableSleepMode(preferences.getBoolean("mDisableSleepMode", false));
        settings.setShowMessier(preferences.getBoolean("mMessier", false));

        // SDKのバージョンが5以上だったら
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setShowSatellites(preferences.getBoolean("mSatellite", true));
        } else {
            settings.setShowSatellites(false);
        }

        settings.setShowPoles(preferences.getBoolean("mPole", false));
        settings.setEnableLanguage(preferences.getBoolean("mEnableLanguage", false));
        String localeString = preferences.getString("mLocale", "");
        Log.log("localeString " + localeString);
        // The locale is stored as Gson JSON of a Locale. When nothing can be read from it, the
        // null result falls back to the device default locale.
        Locale locale = (Locale) gson.fromJson(localeString, new TypeToken<Locale>() {
        }.getType());
        if (locale == null) {
            locale = Locale.getDefault();
        }

        settings.setLocale(locale);
        settings.setLanguageString(preferences.getString("mLanguageString", ""));
        settings.setShowMagneticSensorAccuracy(preferences.getBoolean("mMagneticSensorAccuracy", false));
    }

    /**
     * Both sensors are required, because the sensor listener's getRotationMatrix call needs a
     * gravity vector and a magnetic vector. sensorManager must be assigned first; onCreate does
     * this just before calling.
     */
    private boolean hasRequiredSensors() {
        Sensor acceleroMeter = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor geoMagnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        return acceleroMeter != null && geoMagnetic != null;
    }

    /**
     * Builds the search list. Each item holds a category code, the object's position in its source
     * list, and a display name. Categories: 1 star, 2 deep-sky, 3 planet, 4 sun, 5 moon, 6
     * constellation, 7 extra objects, 8 milky way, 9 argument star, 10 comet, 11 asteroid, 12
     * satellite. The isUseIauNames() flag selects alternateName instead of localName.
     */
    private List<SearchItem> buildSearchItems() {
        List<SearchItem> items = new ArrayList<>();
        Catalog catalog = settings.getCatalog();
        // Index i counts every element of each source list, including those skipped for an empty
        // name, so an item's index stays the object's position in that list. The saved-selection
        // checks rely on this when they compare by index.
        int i = 0;
        for (SkyObject2 star : catalog.stars) {
            if (settings.isUseIauNames()) {
                if (!"".equals(star.alternateName)) {
                    items.add(new SearchItem(1, i, star.alternateName));
                }
            } else {
                if (!"".equals(star.localName)) {
                    items.add(new SearchItem(1, i, star.localName));
                }
            }
            i++;
        }
        i = 0;
        for (SkyObject2 deepSkyObject : catalog.messierObjects) {
            if (settings.isUseIauNames()) {
                if (!"".equals(deepSkyObject.alternateName)) {
                    items.add(new SearchItem(2, i, deepSkyObject.alternateName));
                }
            } else {
                if (!"".equals(deepSkyObject.localName)) {
                    items.add(new SearchItem(2, i, deepSkyObject.localName));
                }
            }
            i++;
        }
        // The category 4 entry is a single item at index 0, and its name is taken from
        // catalog.ecliptic.
        if (settings.isUseIauNames()) {
            items.add(new SearchItem(4, 0, catalog.ecliptic.alternateName));
        } else {
            items.add(new SearchItem(4, 0, catalog.ecliptic.localName));
        }
        i = 0;
        for (OrbitalElements planet : catalog.planets) {
            if (settings.isUseIauNames()) {
                if (!"".equals(planet.alternateName)) {
                    items.add(new SearchItem(3, i, planet.alternateName));
                }
            } else {
                if (!"".equals(planet.localName)) {
                    items.add(new SearchItem(3, i, planet.localName));
                }
            }
            i++;
        }
        if (settings.showComets) {
            i = 0;
            for (StarRecord comet : catalog.comets) {
                if (settings.isUseIauNames()) {
                    if (!"".equals(comet.alternateName)) {
                        items.add(new SearchItem(10, i, comet.alternateName));
                    }
                } else {
                    if (!"".equals(comet.localName)) {
                        items.add(new SearchItem(10, i, comet.localName));
                    }
                }
                i++;
            }
        }
        if (settings.showMeteorShowers) {
            i = 0;
            for (SkyObject asteroid : catalog.asteroids) {
                if (settings.isUseIauNames()) {
                    if (!"".equals(asteroid.alternateName)) {
                        items.add(new SearchItem(11, i, asteroid.alternateName));
                    }
                } else {
                    if (!"".equals(asteroid.localName)) {
                        items.add(new SearchItem(11, i, asteroid.localName));
                    }
                }
                i++;
            }
        }
        if (settings.isUseIauNames()) {
            items.add(new SearchItem(5, 0, catalog.moon.alternateName));
        } else {
            items.add(new SearchItem(5, 0, catalog.moon.localName));
        }
        // Each constellation always gets an entry under alternateName. Outside IAU mode, a second
        // entry with the same index is added under localName when the two names differ, so either
        // name finds it. For example, names "A" and "B" give two rows pointing at the same index.
        if (settings.isShowMessier()) {
            i = 0;
            for (Constellation constellation : catalog.constellations) {
                if (settings.isUseIauNames()) {
                    items.add(new SearchItem(6, i, constellation.alternateName));
                } else {
                    items.add(new SearchItem(6, i, constellation.alternateName));
                    if (!constellation.localName.equals(constellation.alternateName)) {
                        items.add(new SearchItem(6, i, constellation.localName));
                    }
                }
                i++;
            }
        }
        if (settings.isShowSatellites()) {
            i = 0;
            // For satellites, i advances only when a satellite is not decayed, so the stored index
            // counts non-decayed entries. It equals the list position only when no earlier
            // satellite in the list is decayed.
            for (SatelliteOrbit satellite : catalog.satellites) {
                if (!satellite.isDecayed) {
                    if (settings.isUseIauNames()) {
                        items.add(new SearchItem(12, i, satellite.alternateName));
                    } else {
                        items.add(new SearchItem(12, i, satellite.alternateName));
                        if (!satellite.localName.equals(satellite.alternateName)) {
                            items.add(new SearchItem(12, i, satellite.localName));
                        }
                    }
                    i++;
                }
            }
        }
        if (settings.isShowPoles()) {
            // Requires catalog.poles to hold at least two entries.
            items.add(new SearchItem(7, 0, catalog.poles[0].localName));
            items.add(new SearchItem(7, 1, catalog.poles[1].localName));
        }
        if (settings.isShowGalacticEquator()) {
            items.add(new SearchItem(8, 0, catalog.galacticCenter.localName));
        }

        // The category 9 item is the single highlighted target set by setTargetStar, from a deep
        // link or from restored instance state.
        if (catalog.highlight != null) {
            items.add(new SearchItem(9, 0, catalog.highlight.localName));
        }
        // Items are ordered by String.compareTo on each item's toString() text. This is a
        // case-sensitive, code-unit order, so upper-case names sort before lower-case ones.
        Collections.sort(items,
                new SearchRowComparator());

        return items;
    }

    /**
     * google analyticsで使うメソッド。
     *
     * @param id          アイテムID
     * @param name        アイテム名
     * @param contentType アイテムのタイプ
     */
    protected void logContentSelected(String id, String name, String contentType) {
        // firebaseAnalytics is assigned by a runnable that onCreate posts to a separate thread.
        // Until that runnable has run, this method logs nothing, and a call such as the one at the
        // end of onCreate can be dropped.
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * The request is asynchronous; OkHttp runs both callbacks on a background thread. The response
     * body goes to parseCometData as it is. On a network failure the copy that parseCometData
     * cached last time is parsed instead, or an empty JSON array when there is none.
     */
    public void fetchAddOrbitData() {
        Request.Builder builder = new Request.Builder();
        String url = "https://constellation-map.example/addOrbitData.json";
        builder.url(url);
        final Request request = builder.build();
        OkHttpClient client = Utils.createHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                parseCometData(responseText);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                String responseText = preferences.getString("addOrbitData", "[]");
                parseCometData(responseText);
            }
        });
    }

    /**
     * "ads_num" sets how many indexed key groups are read. Each map key is the full remote-config
     * key, so ads_num 2 fills "ads_title_0", "ads_title_1" and the matching enable and url keys.
     * onCreate calls this after the defaults are set and again after a successful fetch, and the
     * later call overwrites the same keys.
     */
    public void loadAdsConfig() {
        settings.adsNum = (int) (remoteConfig.getLong("ads_num"));
        for (int i = 0; i < settings.adsNum; i++) {
            String key = String.format(Locale.US, "ads_title_%d", i);
            settings.adsTitles.put(key, remoteConfig.getString(key));

            key = String.format(Locale.US, "ads_enable_%d", i);
            settings.adsEnables.put(key, remoteConfig.getBoolean(key));

            key = String.format(Locale.US, "ads_url_%d", i);
            settings.adsUrls.put(key, remoteConfig.getString(key));
        }
    }

    /**
     * On failure this falls back to the last response cached under "orbitData", or to the orbit
     * data bundled as the string resource R.string.orbitData. parseIssData writes that cache only
     * after it has built a satellite.
     */
    public void fetchOrbitData() {
        Request.Builder builder = new Request.Builder();
        String url = "https://constellation-map.example/orbitData.json";
        builder.url(url);
        final Request request = builder.build();
        OkHttpClient client = Utils.createHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                parseIssData(responseText);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                String defaultData = getString(R.string.orbitData);
                String responseText = preferences.getString("orbitData", defaultData);

                parseIssData(responseText);
            }
        });
    }

    /**
     * Keeps entries whose version field equals "1.0", whose category is "Comet", and where
     * Utils.isTimeInRange accepts the current time against their start and end dates.
     * settings.comets is replaced on each call, while the loop after parsing appends to
     * catalog.comets. Any JSON or date error ends the method: entries parsed so far stay only in
     * settings.comets, nothing is copied to the catalog, and the response is not cached.
     */
    public void parseCometData(String responseText) {
        try {
            JSONArray jsonArray = new JSONArray(responseText);
            settings.comets = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String Version = jsonObject.getString("Verion");
                if (!"1.0".equals(Version)) {
                    continue;
                }

                String starId = jsonObject.getString("Id");
                String localName = jsonObject.getString("Name");
                String StartDate = jsonObject.getString("StartDate");
                String EndDate = jsonObject.getString("EndDate");
                // The dates carry no zone and are read as GMT in the pattern
                // yyyy-MM-dd'T'HH:mm:ss. Text that does not match throws ParseException, which the
                // outer catch handles.
                SimpleDateFormat apiFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                apiFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date startDate = apiFormatter.parse(StartDate);
                Date endDate = apiFormatter.parse(EndDate);
                Date curDate = new Date();
                if (Utils.isTimeInRange(curDate, startDate, endDate)) {
                    if (!"Comet".equals(jsonObject.getString("Category"))) {
                        continue;
                    }
                    Double semimajorAxis = parseDoubleField(jsonObject, "SemimajorAxis"); // 軸長
                    Double orbitalEccentricity = parseDoubleField(jsonObject, "OrbitalEccentricity");
                    Double inclination = parseDoubleField(jsonObject, "Inclination"); // 軌道傾斜角
                    Double longitudeOfPerihelion = parseDoubleField(jsonObject, "LongitudeOfPerihelion");
                    Double node = parseDoubleField(jsonObject, "Node");
                    Double meanAnomaly = parseDoubleField(jsonObject, "MeanAnomaly"); // 平均近点角
                    Double epoch = parseDoubleField(jsonObject, "Epoch"); // 元期

                    // Each StarRecord gets a fixed VEOpp of 1 and a VEDiameter of 0. The local
                    // name is passed in both name positions.
                    double VEDiameter = 0.000d;
                    settings.comets.add(
                            new StarRecord(
                                    starId,
                                    semimajorAxis, // SemimajorAxis
                                    orbitalEccentricity, // OrbitalEccentricity in e
                                    inclination, // Inclination in i
                                    longitudeOfPerihelion, // Longitude of perihelion
                                    node, // Node in Ω
                                    meanAnomaly, // Mean anomaly
                                    epoch, // Epoch
                                    1d, // VEOpp
                                    VEDiameter, // VEDiameter
                                    localName, localName));
                }
            }

            // The text is cached only after every entry has parsed, so fetchAddOrbitData's failure
            // path always reads a response that parsed in full.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("addOrbitData", responseText);
            editor.apply();
            for (StarRecord star : settings.comets) {
                settings.getCatalog().comets.add(star);
            }
            // A saved comet selection can only be matched once the comets are in the catalog, so
            // it is checked again here. The index must be in range and the name must equal that
            // comet's localName; otherwise the selection is cleared, and setSelectedStar receives
            // null.
            int category = preferences.getInt("mSearchStarName.mCategory", -1);
            int index = preferences.getInt("mSearchStarName.mIndex", -1);
            String name = preferences.getString("mSearchStarName.mName", "");
            if (category == 10) {
                selectedSearchItem = null;
                Catalog catalog = settings.getCatalog();
                if (index >= 0 && index < catalog.comets.size()) {
                    if (name.equals(catalog.comets.get(index).localName)) {
                        selectedSearchItem = new SearchItem(category, index, name);
                    }
                }
                settings.setSelectedStar(selectedSearchItem);
            }
        } catch (JSONException | ParseException ignored) {
        }
    }

    /**
     * Scans the array for the first entry whose NORAD_CAT_ID equals one fixed id, builds a single
     * SatelliteOrbit from it, caches the response and stops. Other entries are skipped. Both name
     * resources, "NORAD" plus the id and the same with an "IAU_" prefix, must exist: getIdentifier
     * returns 0 for a missing name, and getString(0) then throws Resources.NotFoundException.
     */
    public void parseIssData(String responseText) {
        try {
            JSONArray jsonArray = new JSONArray(responseText);
            int i;
            for (i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String norad = jsonObject.getString("NORAD_CAT_ID");
                if (!"25544".equals(norad)) {
                    continue;
                }
                String epoch = jsonObject.getString("EPOCH");
                // EPOCH is parsed in GMT to the millisecond: "S" counts milliseconds, so the digits
                // past the third (microseconds) are dropped first. A value in any other shape
                // throws ParseException, which ends parsing without adding a satellite or caching
                // the response.
                SimpleDateFormat apiFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                apiFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date epochDate = apiFormatter.parse(epoch.replaceFirst("(\\.\\d{3})\\d+$", "$1"));
                // The orbital elements are read as text and passed to SatelliteOrbit unchanged. A
                // missing key throws JSONException, which skips the satellite.
                Double MEAN_MOTION_DOT = Double.parseDouble(jsonObject.getString("MEAN_MOTION_DOT")); // 一次多項式係数
                Double MEAN_MOTION_DDOT = Double.parseDouble(jsonObject.getString("MEAN_MOTION_DDOT")); // 二次多項式係数
                Double BSTAR = Double.parseDouble(jsonObject.getString("BSTAR")); // 抗力係数
                Double INCLINATION = Double.parseDouble(jsonObject.getString("INCLINATION")); // 軌道傾斜角
                Double RA_OF_ASC_NODE = Double.parseDouble(jsonObject.getString("RA_OF_ASC_NODE")); // 昇交点赤経
                Double ECCENTRICITY = Double.parseDouble(jsonObject.getString("ECCENTRICITY")); // 離心率
                Double ARG_OF_PERICENTER = Double.parseDouble(jsonObject.getString("ARG_OF_PERICENTER")); // 近地点引数
                Double MEAN_ANOMALY = Double.parseDouble(jsonObject.getString("MEAN_ANOMALY")); // 平均近点角
                Double MEAN_MOTION = Double.parseDouble(jsonObject.getString("MEAN_MOTION")); // 平均運動
                // With the language override on, the names are resolved in a context whose
                // configuration carries only the chosen locale, the same way onCreate builds the
                // catalog. Otherwise the activity's own resources are used.
                Context configurationContext;
                if (settings.isEnableLanguage()) {
                    Configuration configuration = new Configuration();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        configuration.setLocale(settings.getLocale());
                    } else {
                        configuration.locale = settings.getLocale();
                    }
                    configurationContext = createConfigurationContext(configuration);
                } else {
                    configurationContext = this;
                }
                String localName = "NORAD" + norad;
                SatelliteOrbit rec = new SatelliteOrbit(
                        localName,
                        epochDate,
                        MEAN_MOTION_DOT,
                        MEAN_MOTION_DDOT,
                        BSTAR,
                        INCLINATION,
                        RA_OF_ASC_NODE,
                        ECCENTRICITY,
                        ARG_OF_PERICENTER,
                        MEAN_ANOMALY,
                        MEAN_MOTION);
                int resid = configurationContext.getResources().getIdentifier(localName, "string", configurationContext.getPackageName());
                int residAlternate = configurationContext.getResources().getIdentifier("IAU_" + localName, "string", configurationContext.getPackageName());
                rec.localName = configurationContext.getResources().getString(resid);
                rec.alternateName = configurationContext.getResources().getString(residAlternate);
                // Each successful call appends one more satellite. The prediction in the finally
                // block runs only while the list holds exactly one.
                settings.getCatalog().satellites.add(rec);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("orbitData", responseText);
                editor.apply();
                break;
            }
        } catch (JSONException ignored) {
        } catch (ParseException ignored) {
        } finally {
            // The finally block runs even when parsing failed. A saved satellite selection
            // (category 12, which onCreate always clears) is matched by index and name or cleared,
            // and passes are predicted when the catalog holds exactly one satellite; with zero or
            // several, satellitePasses keeps its previous value.
            int category = preferences.getInt("mSearchStarName.mCategory", -1);
            int index = preferences.getInt("mSearchStarName.mIndex", -1);
            String name = preferences.getString("mSearchStarName.mName", "");
            if (category == 12) {
                selectedSearchItem = null;
                Catalog catalog = settings.getCatalog();
                if (index >= 0 && index < catalog.satellites.size()) {
                    if (name.equals(catalog.satellites.get(index).localName)) {
                        selectedSearchItem = new SearchItem(category, index, name);
                    }
                }
                settings.setSelectedStar(selectedSearchItem);
            }
            Catalog catalog = settings.getCatalog();
            if (catalog.satellites.size() == 1) {
                SatelliteOrbit satellite = catalog.satellites.get(0);
                settings.satellitePasses = satellite.predictPasses(settings.getLongitude(),
                        settings.getLatitude(),
                        settings.getSinLatitude(),
                        settings.getCosLatitude());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.log("MainActivity onActivityResult");
        if (requestCode != 1) {
            return;
        }
        loadSettings(preferences);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.log("MainActivity onCreate");
        super.onCreate(savedInstanceState);
        HandlerThread handlerThread;
        // Analytics is set up on its own HandlerThread. The posted runnable sets the country and
        // language user properties and then quits the thread, so it handles this one task only.
        handlerThread = new HandlerThread("Firebase");
        handlerThread.start();
        Handler firebaseHandler = new Handler(handlerThread.getLooper());
        firebaseHandler.post(new Runnable() {
            @Override
            public void run() {
                firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Locale locale = Utils.getLocale(MainActivity.this);
                String country = locale.getCountry();
                String lang = locale.getLanguage();
                firebaseAnalytics.setUserProperty("country", country);
                firebaseAnalytics.setUserProperty("language", lang);
                handlerThread.quit();
            }
        });

        loadDefaultPosition();
        // An activity-private store that still holds "versioncode" is read from, and its values
        // are copied to the shared preferences further down (ps is true). Otherwise the shared
        // preferences and their "versionCode" key are used.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        boolean ps = false;

        savedVersionCode = sharedPreferences.getInt("versioncode", -1);
        if (-1 != savedVersionCode) {
            ps = true;
        }
        if (!ps) {
            sharedPreferences = preferences;
            savedVersionCode = sharedPreferences.getInt("versionCode", -1);
        }
        // The current version code must be in settings before loadSettings runs, because its
        // migration branch writes settings.getVersionCode() back to the store.
        settings.setVersionCode(Utils.getVersionCode(this));
        // Scale defaults to 2.6, and a stored negative value is also replaced by 2.6.
        settings.setScale(sharedPreferences.getFloat("scale", 2.6f));
        if (settings.getScale() < 0)
            settings.setScale(2.6f);

        // loadSettings raises savedVersionCode to 78, so the dialogs below use the code read here.
        final int startVersionCode = savedVersionCode;
        loadSettings(sharedPreferences);
        // With the language override on, the catalog is built from a context configured with the
        // chosen locale, so object names come from that locale's resources.
        if (settings.isEnableLanguage()) {
            Configuration configuration = new Configuration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(settings.getLocale());
            } else {
                configuration.locale = settings.getLocale();
            }
            Context config2 = createConfigurationContext(configuration);
            settings.initCatalog(config2);
        } else {
            settings.initCatalog(getApplicationContext());
        }
        // The saved selection is restored by category. -1 means none, and 9 (a deep-link target)
        // comes back only through instance state. Comet (10) and asteroid (11) entries must match
        // by index and name. Satellites (12) are cleared here and checked again in parseIssData.
        // Every other category is taken as stored, without a check.
        int category = preferences.getInt("mSearchStarName.mCategory", -1);
        int index = preferences.getInt("mSearchStarName.mIndex", -1);
        String name = preferences.getString("mSearchStarName.mName", "");

        if (category == -1 || category == 9) {
            selectedSearchItem = null;
        } else if (category == 10) {
            selectedSearchItem = null;
            Catalog catalog = settings.getCatalog();
            if (index >= 0 && index < catalog.comets.size()) {
                if (name.equals(catalog.comets.get(index).localName)) {
                    selectedSearchItem = new SearchItem(category, index, name);
                }
            }
        } else if (category == 11) {
            selectedSearchItem = null;
            Catalog catalog = settings.getCatalog();
            if (index >= 0 && index < catalog.asteroids.size()) {
                if (name.equals(catalog.asteroids.get(index).localName)) {
                    selectedSearchItem = new SearchItem(category, index, name);
                }
            }
        } else if (category == 12) {
            selectedSearchItem = null;
        } else {
            selectedSearchItem = new SearchItem(category, index, name);
        }
        settings.setSelectedStar(selectedSearchItem);
        setContentView(R.layout.activity_main);
        // Copies a subset of the settings from the activity-private store to the shared
        // preferences, then removes "versioncode" from the private store so the copy happens only
        // once. After this, sharedPreferences points at the private store, so the ad-touch values
        // read below come from it in this case and from the shared preferences otherwise.
        if (ps) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("swipeMove", settings.isSwipeMove());
            editor.putLong("longtitude", Double.doubleToRawLongBits(settings.getLongitude()));
            editor.putLong("latitude", Double.doubleToRawLongBits(settings.getLatitude()));
            editor.putLong("correctdirection", Double.doubleToRawLongBits(settings.getCorrectDirection()));
            editor.putBoolean("dateTime", settings.isFixedDateTime());
            editor.putLong("calendar", settings.getCalendar().getTimeInMillis());
            editor.putLong("VM", Double.doubleToRawLongBits(settings.getMagnitudeLimit()));
            editor.putBoolean("crosshair", settings.isShowCrosshair());
            editor.putBoolean("altitude_azimuth", settings.isShowAltitudeAzimuth());
            editor.putBoolean("belowhorizon", settings.isShowBelowHorizon());
            editor.putBoolean("constellation_line", settings.isShowConstellationLines());
            editor.putBoolean("constellation_name", settings.isShowConstellationNames());
            editor.putBoolean("star_name", settings.isShowStarNames());
            editor.putBoolean("mIAU_name", settings.isUseIauNames());
            editor.putBoolean("developer", settings.isDeveloperMode());
            editor.apply();
            sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = sharedPreferences.edit();
            editor2.remove("versioncode");
            editor2.apply();
        }

        // AdMob
        settings.setAdUnitId(getString(R.string.ad_unit_id));
        // MobileAds is initialized on a plain thread; initAdsTask then posts loadAdsTask to the UI
        // thread.
        new Thread(initAdsTask).start();

        // Remote config fetches at most once per hour. loadAdsConfig runs after the defaults are
        // applied and again after a successful fetch and activate; both listeners are tied to this
        // activity, so they run on the main thread.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
        final long cacheExpiration = 3600L; // 1 hour in seconds
        remoteConfigSettings.setMinimumFetchIntervalInSeconds(cacheExpiration);
        FirebaseRemoteConfigSettings configSettings = remoteConfigSettings.build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener(this, new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    loadAdsConfig();
                }
            }
        });

        remoteConfig.fetchAndActivate().addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    Log.log("fetch successed.");
                    loadAdsConfig();
                }
            }
        });

        // StartTime is overwritten on each launch, so shouldShowRateDialog measures minutes since
        // the current launch. This editor is used again for the FirstVersionCode and ratedUs
        // writes further down.
        SharedPreferences.Editor editor = preferences.edit();
        //アプリを起動した時間を取得し格納
        editor.putLong("StartTime", (new Date()).getTime());
        editor.apply();
        TouchAdLayout adArea = (TouchAdLayout) findViewById(R.id.ad_area);
        adArea.setAdTouchLastDate(sharedPreferences.getString("adTouchLastDate", "20180101"));
        adArea.setTouchNum(sharedPreferences.getInt("adTouchNum", 0));
        adArea.setThreshold(6);
        adArea.setScreenId("Main");
        settings.setRtlLanguage(isRtlLanguage(this));

        // Before the settings screen opens, sensor availability is written to preferences. The
        // screen is started with request code 1, which onActivityResult matches.
        ImageButton settingButton = (ImageButton) findViewById(R.id.settingImageButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PlaceActivity.class);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("sensorAvailable", settings.isSensorAvailable());
                editor.apply();
                startActivityForResult(intent, 1);
            }
        });

        ImageButton searchButton = (ImageButton) findViewById(R.id.searchImageButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        final ImageButton swipeOnButton = (ImageButton) findViewById(R.id.swipeOnButton);
        final ImageButton swipeOffButton = (ImageButton) findViewById(R.id.swipeOffButton);
        // sensorManager is assigned here, before hasRequiredSensors uses it. Without both sensors,
        // swipe mode is forced on, the accuracy display is turned off and both mode buttons are
        // hidden, so the user cannot switch to sensor mode.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        settings.setSensorAvailable(hasRequiredSensors());
        if (!settings.isSensorAvailable()) {
            settings.setSwipeMove(true);
            settings.setShowMagneticSensorAccuracy(false);
            swipeOnButton.setVisibility(View.GONE);
            swipeOffButton.setVisibility(View.GONE);
        } else {
            if (settings.isSwipeMove()) {
                swipeOnButton.setVisibility(View.GONE);
                swipeOffButton.setVisibility(View.VISIBLE);
            } else {
                swipeOnButton.setVisibility(View.VISIBLE);
                swipeOffButton.setVisibility(View.GONE);
            }
        }

        // Turns the current sensor orientation into pan and rotation values, so that swipe mode
        // starts from the view the user is looking at. The view's forward, up and side axes,
        // (0,0,1), (0,1,0) and (-1,0,0), are rotated by heading, pitch and roll (roll offset by π)
        // and remapped as (x,y,z)→(y,-x,z).
        swipeOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double heading = settings.getHeading();
                double pitch = settings.getPitch();
                double roll = settings.getRoll();
                roll += Math.PI;

                AstroMath.Vector3 z = new AstroMath.Vector3(0, 0, 1);
                z.rotateZ(heading);
                z.rotateX(pitch);
                z.rotateY(roll);
                AstroMath.Vector3 zeropoint = new AstroMath.Vector3(z.y, -z.x, z.z);

                z.set(0, 1, 0);
                z.rotateZ(heading);
                z.rotateX(pitch);
                z.rotateY(roll);
                AstroMath.Vector3 axis2 = new AstroMath.Vector3(z.y, -z.x, z.z);

                z.set(-1, 0, 0);
                z.rotateZ(heading);
                z.rotateX(pitch);
                z.rotateY(roll);
                AstroMath.Vector3 axis1 = new AstroMath.Vector3(z.y, -z.x, z.z);

                double panX, panY, rotationAngle;
                // When the forward axis has z exactly 1.0, p and q would be undefined, so panX
                // comes from the up axis alone and panY and the rotation are 0. Otherwise panX is
                // the mean of p and q, the rotation is half their difference, and panY follows
                // from panX.
                if (zeropoint.z == 1.0) {
                    panX = Math.atan2(axis2.y, -axis2.z);
                    panY = 0.0;
                    rotationAngle = 0.0;
                } else {
                    double p = Math.atan2(-axis2.y - axis1.z, -axis1.y + axis2.z);
                    double q = Math.atan2(-axis2.y + axis1.z, -axis2.z - axis1.y);
                    panX = (p + q) / 2.0;
                    panY = Math.atan2(axis2.x / Math.cos(panX), zeropoint.x);
                    rotationAngle = (p - q) / 2.0;
                }
                settings.setPanX(panX);
                settings.setPanY(panY);
                settings.setRotationAngle(rotationAngle);
                // The drag offsets are reset so that only the newly derived pan and rotation place
                // the view.
                settings.setDragX(0.0);
                settings.setDragY(0.0);
                settings.setDragRotation(0.0);

                settings.setSwipeMove(true);
                swipeOnButton.setVisibility(View.GONE);
                swipeOffButton.setVisibility(View.VISIBLE);
            }
        });

        // Returns to sensor mode. Pan and rotation keep their values; the next switch to swipe
        // mode overwrites them.
        swipeOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setSwipeMove(false);
                swipeOnButton.setVisibility(View.VISIBLE);
                swipeOffButton.setVisibility(View.GONE);
            }
        });
        orientationFilter = new OrientationTracker();
        sensorListener = new SensorEventListener() {
            // The system calls this, and onSensorChanged also calls it for every magnetic reading,
            // so the dialog checks run often. Accuracy is always recorded first. The dialog is
            // then skipped if it is suppressed, already open, or the accuracy is above
            // SENSOR_STATUS_UNRELIABLE, or if less than 60000 ms (one minute) has passed since
            // showCalibrateDialog stored the last warning time.
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
                    return;
                }

                settings.magneticSensorAccuracy = accuracy;

                if (dontShowDialog) {
                    return;
                }

                if (calibrationUpdater != null) {
                    return;
                }

                // Only show this when the sensor is unreliable
                if (accuracy > SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    return;
                }

                // Rate limit the calibration pop-up
                long current_time = System.currentTimeMillis();
                if ((current_time - preferences.getLong("Last calibration warning time", 0)) < 60000) {
                    return;
                }

                showCalibrateDialog();
            }

            public void onSensorChanged(SensorEvent event) {

                switch (event.sensor.getType()) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        // The values are cloned because the framework may reuse a SensorEvent and
                        // its array for later events.
                        geomagnetic = event.values.clone();
                        onAccuracyChanged(event.sensor, event.accuracy);
                        break;
                    case Sensor.TYPE_ACCELEROMETER:
                        gravity = event.values.clone();
                        break;
                }

                if ((gravity == null) || (geomagnetic == null)) return;

                float[] r = new float[9];
                // The rotation matrix is remapped to match the display rotation, so the angles
                // follow the screen as held. The 0° and 180° rotations both keep the X and Y axes.
                SensorManager.getRotationMatrix(r, null, gravity, geomagnetic);
                float[] rr = new float[9];

                int rotation;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    rotation = getDisplay().getRotation();
                } else {
                    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    rotation = manager.getDefaultDisplay().getRotation();
                }
                if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                    SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Y, rr);
                } else if (rotation == Surface.ROTATION_90) {
                    SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rr);
                } else if (rotation == Surface.ROTATION_270) {
                    SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, rr);
                }

                float[] values = new float[3];
                SensorManager.getOrientation(rr, values);

                float[] output = orientationFilter.getEulerAngles(values);
                // The heading adds the user's direction correction and the magnetic declination
                // from loadSettings to the magnetometer heading. Pitch and roll are stored without
                // changes.
                final double heading = output[0] + settings.getCorrectDirection() + settings.getMagneticDeclination();
                final double pitch = output[1];
                final double roll = output[2];

                settings.setHeading(heading);
                settings.setPitch(pitch);
                settings.setRoll(roll);

                // The latitude from fillGeoFromVector is used as the view's altitude. At or below
                // -30°, for example at -45°, the ad area is shown; above it, the area is hidden
                // with INVISIBLE, which keeps its layout space. The adVisible flag limits this to
                // changes.
                AstroMath.GeoPosition orientation = new AstroMath.GeoPosition();
                AstroMath.fillGeoFromVector(orientation, heading, pitch, roll);
                double alt = orientation.latitude;
                if (alt <= Math.toRadians(-30)) {
                    if (!adVisible) {
                        View adsView = findViewById(R.id.ad_area);
                        adsView.setVisibility(View.VISIBLE);
                        adVisible = true;
                    }
                } else {
                    if (adVisible) {
                        View adsView = findViewById(R.id.ad_area);
                        adsView.setVisibility(View.INVISIBLE);
                        adVisible = false;
                    }
                }
                // The sky view is invalidated on every sensor event so that it redraws with the
                // new angles.
                final View skyView = findViewById(R.id.skyview);
                skyView.invalidate();
            }
        };

        // 電源使用設定に応じて
        if (settings.isDisableSleepMode()) {
            // The keep-screen-on flag is added here and in onResume and cleared in onPause, so it
            // applies only while the screen is in the foreground.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (settings.isUseUtc()) {
            settings.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        } else {
            settings.setTimeZone(TimeZone.getDefault());
        }

        // The dialogs appear only on a fresh start, not when the activity is recreated with saved
        // state. A startVersionCode of -1 means a first launch: the installed version is recorded
        // and a welcome or no-sensor message is shown. Otherwise upgrade notes appear by
        // threshold: a saved code of 50 shows both notes, and 55 shows only the second.
        if (savedInstanceState == null) {
            if (-1 == startVersionCode) {

                // give people the welcome message
                editor.putInt("FirstVersionCode", Utils.getVersionCode(this));
                editor.apply();

                int id = 0;
                AlertDialog.Builder alertDialog;
                if (!settings.isSensorAvailable()) {
                    id = getResources().getIdentifier("not_available_msg", "string", getPackageName());
                    alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setNegativeButton(R.string.close, null);
                    alertDialog.setMessage(String.format(getResources().getString(id), defaultPlace));
                } else {
                    id = getResources().getIdentifier("welcome_msg", "string", getPackageName());
                    alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setNegativeButton(R.string.close, null);
                    alertDialog.setMessage(String.format(getResources().getString(id), defaultPlace));
                }
                alertDialog.show();
            } else {

                // give people the version release notes if we've updated the version
                // and we haven't just installed
                // Show message when migrating to v.52
                if (startVersionCode < 52) {
                    int id = getResources().getIdentifier("versionCode_52_msg", "string", getPackageName());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setNegativeButton(R.string.close, null);
                    alertDialog.setMessage(String.format(getResources().getString(id)));
                    alertDialog.show();
                }

                if (startVersionCode < 59) {
                    int id = getResources().getIdentifier("versionCode_59_msg", "string", getPackageName());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setNegativeButton(R.string.close, null);
                    alertDialog.setMessage(String.format(getResources().getString(id)));
                    alertDialog.show();
                }
            }

            // first installed version
            int firstVersionCode = preferences.getInt("FirstVersionCode", -1);
            if (-1 != startVersionCode && firstVersionCode <= 29) {
                editor.putBoolean("ratedUs", true);
                editor.apply();
            }
        }

        // Load TLE data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Orbit data is loaded only on Lollipop and later, the same condition under which
            // loadSettings lets satellites be shown.
            fetchOrbitData();
            fetchAddOrbitData();
        }

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            Log.logWithTag("check1", "link " + deepLink);
                            if (deepLink == null) {
                                return;
                            }

                            // The q parameter must split into exactly three parts: "ra,dec,name",
                            // with the angles in degrees. For example, "10.5,-20,Foo" highlights
                            // Foo at 10.5° and -20°. split with limit 0 drops trailing empty
                            // strings, so "1,2," gives two parts and is ignored, and a number that
                            // fails to parse is dropped silently.
                            String q = deepLink.getQueryParameter("q");

                            if (q != null) {
                                String[] tokens = q.split(",", 0);
                                if (tokens.length == 3) {
                                    double ra, dec;
                                    try {
                                        ra = Double.parseDouble(tokens[0]);
                                        dec = Double.parseDouble(tokens[1]);
                                        String targetName = tokens[2];
                                        setTargetStar(ra, dec, targetName);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.logWithTag("check1", "getDynamicLink:onFailure " + e);
                    }
                });

        // The logged text has the form "maker / model / a / m", where a and m are 1 or 0 depending
        // on whether an accelerometer and a magnetometer are present.
        String mobileInfo = Build.MANUFACTURER + " / " + Build.MODEL + " / " +
                ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) ? "1" : "0") + " / " +
                ((sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) ? "1" : "0");
        logContentSelected(mobileInfo, mobileInfo, "compass");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press calls shouldShowRateDialog, which also updates its counters in
        // preferences. The key is then passed to super either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shouldShowRateDialog()) {
                showRateDialog();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.log("MainActivity onPause");
        super.onPause();
        // Unregistering the listener stops sensor updates while the screen is in the background;
        // onResume registers it again.
        sensorManager.unregisterListener(sensorListener);

        // 電源使用設定に応じて
        if (settings.isDisableSleepMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        SharedPreferences.Editor editor = preferences.edit();

        // Only the scale, font size, swipe mode, position and selection are saved here. The
        // position is stored as raw long bits, in the same way loadSettings reads it.
        editor.putFloat("scale", settings.getScale());
        editor.putBoolean("bigFontSize", settings.isBigFontSize());
        editor.putBoolean("swipeMove", settings.isSwipeMove());
        editor.putLong("longtitude", Double.doubleToRawLongBits(settings.getLongitude()));
        editor.putLong("latitude", Double.doubleToRawLongBits(settings.getLatitude()));
        // Persist the selected star category, index, and name
        if (selectedSearchItem != null) {
            // A null selection is stored as category -1, index -1 and an empty name, which
            // onCreate reads as no selection.
            editor.putInt("mSearchStarName.mCategory", selectedSearchItem.category);
            editor.putInt("mSearchStarName.mIndex", selectedSearchItem.index);
            editor.putString("mSearchStarName.mName", selectedSearchItem.name);
        } else {
            editor.putInt("mSearchStarName.mCategory", -1);
            editor.putInt("mSearchStarName.mIndex", -1);
            editor.putString("mSearchStarName.mName", "");
        }
        editor.apply();

        // Stop the calibration updater
        if (calibrationUpdater != null) {
            // The updater is stopped but kept, so onResume can restart it while the calibration
            // dialog is still open.
            calibrationUpdater.setRunning(false);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.logWithTag("check1", "MainActivity onRestoreInstanceState");
        // -999 is the default for a missing ra; only ra is checked before the highlighted target
        // is rebuilt through setTargetStar. This needs the catalog that onCreate builds.
        dontShowDialog = savedInstanceState.getBoolean("mDontshowDialog");
        if (settings.getCatalog() != null) {
            double ra = savedInstanceState.getDouble("mArgumentStar.ra", -999d);
            double dec = savedInstanceState.getDouble("mArgumentStar.dec", -999d);
            String targetName = savedInstanceState.getString("mArgumentStar.name", "");
            if (ra != -999.0) {
                setTargetStar(ra, dec, targetName);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.log("MainActivity onResume");
        super.onResume();
        // Both sensors are registered at SENSOR_DELAY_UI. The keep-screen-on flag and a running
        // calibration updater are restored to match what onPause undid.
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        // 電源使用設定に応じて
        if (settings.isDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Resume the calibration updater
        if (calibrationUpdater != null) {
            // Posting again restarts the one-second loop that onPause ended by clearing the
            // running flag.
            calibrationUpdater.setRunning(true);
            uiHandler.post(calibrationUpdater);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.logWithTag("check1", "MainActivity onSaveInstanceState");
        // The highlighted target is saved only when one exists. Its ra, dec and name are taken
        // from catalog.highlight's longitude, latitude and localName.
        outState.putBoolean("mDontshowDialog", dontShowDialog);

        Catalog catalog = settings.getCatalog();
        if (catalog != null && catalog.highlight != null) {
            outState.putDouble("mArgumentStar.ra", catalog.highlight.longitude);
            outState.putDouble("mArgumentStar.dec", catalog.highlight.latitude);
            outState.putString("mArgumentStar.name", catalog.highlight.localName);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Log.log("MainActivity onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.log("MainActivity onStop");
        super.onStop();
    }

    /**
     * Returns false when the user has already rated, or when Utils.minutesBetween finds less than
     * one minute since this launch's StartTime. Otherwise each call adds 1 to both counters and
     * stores them. The first dialog shows when the total reaches 2, and each later one after 5
     * more calls; for example, calls 2, 7 and 12 each return true. After three dialogs
     * (openDialogsTimes 3), it never returns true again.
     */
    public boolean shouldShowRateDialog() {

        boolean shouldShow = false;
        if (preferences.getBoolean("ratedUs", false)) {
            return shouldShow;
        }

        int preInstalledTime = Utils.minutesBetween(preferences.getLong("StartTime", (new Date()).getTime()), (new Date()).getTime());
        if (preInstalledTime < 1) {
            return shouldShow;
        }

        int validExecuteTimes = preferences.getInt("validExecuteTimes", 0);
        int validExecuteTimesFromOpenDialog = preferences.getInt("validExecuteTimesFromOpenDialog", 0);
        validExecuteTimes++;
        validExecuteTimesFromOpenDialog++;
        int openDialogsTimes = preferences.getInt("openDialogsTimes", 0);
        if ((openDialogsTimes == 0 && validExecuteTimes >= 2) ||
                (openDialogsTimes == 1 && validExecuteTimesFromOpenDialog >= 5) ||
                (openDialogsTimes == 2 && validExecuteTimesFromOpenDialog >= 5)) {
            openDialogsTimes++;
            validExecuteTimesFromOpenDialog = 0;
            shouldShow = true;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("validExecuteTimes", validExecuteTimes);
        editor.putInt("validExecuteTimesFromOpenDialog", validExecuteTimesFromOpenDialog);
        editor.putInt("openDialogsTimes", openDialogsTimes);
        Log.log("validExecuteTimes" + validExecuteTimes);
        Log.log("validExecuteTimesFromOpenDialog" + validExecuteTimesFromOpenDialog);
        Log.log("openDialogsTimes" + openDialogsTimes);
        editor.apply();
        return shouldShow;
    }

    public void setTargetStar(double ra, double dec, String target) {
        Catalog catalog = settings.getCatalog();
        // The given degrees are converted to radians, and any earlier highlight is replaced. The
        // selection goes only to settings; the selectedSearchItem field is not changed, so onPause
        // does not save this target to preferences.
        catalog.highlight = new SkyObject2("", ra * Math.PI / 180.0, dec * Math.PI / 180.0, -999.0, 0.0, target, "", 0);
        SearchItem item = new SearchItem(9, 0, target);
        settings.setSelectedStar(item);
    }

    /**
     * Shows the calibration help and starts the updater, which refreshes the accuracy text every
     * second. Cancelling the dialog or pressing close both stop the updater and clear the field,
     * which lets the sensor listener open the dialog again. The warning time is stored last, for
     * the one-minute limit in onAccuracyChanged.
     */
    public void showCalibrateDialog() {
        // inflate a new view and setup click listeners
        View view = LayoutInflater.from(this).inflate(R.layout.calibrate_dialog_layout, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // shut down the updater
                calibrationUpdater.setRunning(false);
                calibrationUpdater = null;
            }
        });

        final AlertDialog dialog = alertDialog.show();

        // force the layout to fill the alert dialog side-edge-to-edge
        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();
        // The window attributes are changed after show(), once the dialog's window exists, so that
        // the width becomes MATCH_PARENT.
        Window window = dialog.getWindow();
        lParams.copyFrom(window.getAttributes());
        lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lParams);

        // setup close button
        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calibrationUpdater.setRunning(false);
                calibrationUpdater = null;
                dialog.dismiss();
            }

        });

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.dontshowCheckBox);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dontShowDialog = checkBox.isChecked();
            }
        });

        final WebView webview = (WebView) view.findViewById(R.id.webview);
        // On Android 10 and later, when the system is in night mode, the help page is rendered
        // with forced dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                webview.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }
        webview.loadUrl(getString(R.string.howto_calibrate_url));

        calibrationUpdater = new CalibrationStatusUpdater((TextView) view.findViewById(R.id.accuracy));
        uiHandler.post(calibrationUpdater);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("Last calibration warning time", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The rate button calls rateApp and closes the dialog. The close button closes the dialog and
     * also finishes the activity.
     */
    public void showRateDialog() {
        // inflate a new view and setup click listeners
        View view = LayoutInflater.from(this).inflate(R.layout.rate_dialog_layout, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);

        final AlertDialog alert = alertDialog.show();
        Button rateButton = view.findViewById(R.id.rateUsButton);
        rateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.log("alertDialog onClick");
                rateApp();
                alert.dismiss();
            }

        });

        ImageButton button = (ImageButton) view.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                finish();
            }
        });
    }

    /**
     * Opening search first clears the current selection and hides the four direction arrows, so
     * the selection is cleared even if the user closes the dialog without choosing. The list is
     * rebuilt from the current catalog and settings on each call.
     */
    public void showSearchDialog() {
        // inflate a new view and setup click listeners
        View view = LayoutInflater.from(this).inflate(R.layout.search_dialog_layout, null);
        selectedSearchItem = null;
        settings.setSelectedStar(null);
        findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.arrow_up).setVisibility(View.INVISIBLE);
        findViewById(R.id.arrow_down).setVisibility(View.INVISIBLE);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);

        final AlertDialog dialog = alertDialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);
        final AutoCompleteTextView searchText = view.findViewById(R.id.searchAutoCompleteTextView);
        final StarListAdapter adapter = new StarListAdapter(this, R.layout.star_name_row, buildSearchItems()) {
            @Override
            protected void onStarClick(View v, int index) {
                super.onStarClick(v, index);
                // A chosen row becomes the selection. The keyboard is hidden, and the dialog is
                // dismissed on the main thread 10 ms later.
                selectedSearchItem = getItem(index);
                settings.setSelectedStar(selectedSearchItem);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                };
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(runnable, 10);
            }
        };

        // Suggestions start after one typed character. The drop-down is one third of the sky
        // view's height, for example 500 px for a 1500 px view.
        searchText.setThreshold(1);
        searchText.setAdapter(adapter);
        searchText.setDropDownHeight(((SkyView) findViewById(R.id.skyview)).getHeight() / 3);

        // Show the keyboard after a short delay
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, 10);
    }

    /**
     * Shows the magnetometer accuracy from settings and reposts itself on uiHandler every 1000 ms
     * while running. setRunning(false) only stops the next repost; a run already posted still
     * updates the text once.
     */
    class CalibrationStatusUpdater implements Runnable {
        TextView accuracyView;
        boolean running = false;

        CalibrationStatusUpdater(TextView v) {
            accuracyView = v;
            running = true;
        }

        public void setRunning(boolean b) {
            running = b;
        }

        @Override
        public void run() {
            if (accuracyView != null) {
                // The cases 3 to 0 match SensorManager's HIGH, MEDIUM, LOW and UNRELIABLE accuracy
                // constants. Any other value, such as -1, shows the no-contact text.
                switch (settings.magneticSensorAccuracy) {
                    case 3:
                        accuracyView.setText(getResources().getString(R.string.SENSOR_STATUS_ACCURACY_HIGH));
                        break;
                    case 2:
                        accuracyView.setText(getResources().getString(R.string.SENSOR_STATUS_ACCURACY_MEDIUM));
                        break;
                    case 1:
                        accuracyView.setText(getResources().getString(R.string.SENSOR_STATUS_ACCURACY_LOW));
                        break;
                    case 0:
                        accuracyView.setText(getResources().getString(R.string.SENSOR_STATUS_UNRELIABLE));
                        break;
                    default:
                        accuracyView.setText(getResources().getString(R.string.SENSOR_STATUS_NO_CONTACT));
                }

                if (running) {
                    uiHandler.postDelayed(this, 1000);
                }
            }
        }
    }

    /**
     * Orders search rows by comparing their toString() text with String.compareTo.
     */
    static class SearchRowComparator implements Comparator<SearchItem> {
        @Override
        public int compare(SearchItem o1, SearchItem o2) {
            return o1.toString().compareTo(o2.toString());
        }
    }

    final Runnable initAdsTask = new Runnable() {
        @Override
        public void run() {
            // The completion listener does nothing. loadAdsTask is posted to the UI thread right
            // after initialize returns, without waiting for initialization to complete.
            MobileAds.initialize(
                    MainActivity.this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                        }
                    });
            uiHandler.post(loadAdsTask);
        }
    };

    final Runnable loadAdsTask = new Runnable() {
        @Override
        public void run() {
            // The ad unit id is resolved with the developer-mode flag, and the ad layout is
            // created with the size that Utils.getAdSize computes for this activity.
            com.google.android.gms.ads.AdSize adSize = Utils.getAdSize(MainActivity.this);
            createAdLayout(MainActivity.this,
                    Utils.resolveAdUnitId(MainActivity.this, settings.getAdUnitId(), settings.isDeveloperMode()),
                    adSize);
        }
    };
}
