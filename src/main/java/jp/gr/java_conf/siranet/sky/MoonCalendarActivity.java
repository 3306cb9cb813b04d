/*
 * Shows one month as a grid of day cells, each holding the day number and a moon-phase icon. The
 * calendar field holds the first day of the shown month. Buttons, a date picker and horizontal
 * flings move it and call refreshCalendar, which rebuilds the headers and the grid from scratch.
 * Each icon gets its angle from getMoonAngle, which repositions the earth and moon of the Catalog
 * model for that cell's date. onCreate must build both model and calendar before the first
 * refreshCalendar.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.charmingstars.map.R;
import com.google.android.gms.ads.AdSize;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class MoonCalendarActivity extends BaseActivity
{
    /**
     * The displayed month. refreshCalendar treats its date as the first cell, so every path that
     * changes it keeps day 1. onCreate and the date picker set day 1, and the month steps only
     * move the month.
     */
    Calendar calendar;
    /**
     * Catalog whose earth and moon objects getMoonAngle repositions for every day it draws. It is
     * created in onCreate.
     */
    private Catalog model;
    private GestureDetector gestureDetector;

    /**
     * 月の位相角を求める．
     *
     * @param datetime 日時
     * @return 月の位相角(rad)
     */
    public double getMoonAngle(Date datetime) {
        model.earth.computeHeliocentric(datetime);
        // The earth position is negated to give the vector from the earth back to the origin of
        // its heliocentric coordinates. That vector's angle in the x-y plane is the reference
        // longitude.
        double diffX = -model.earth.posX;
        double diffY = -model.earth.posY;
        double diffZ = -model.earth.posZ;
        double rxy = Math.sqrt(diffX * diffX + diffY * diffY);
        // If the vector points straight along +z, its x-y angle is undefined and 0 is used
        // instead. This happens only when x and y are both zero and z is positive.
        double trueElongation = (Math.atan2(diffZ, rxy) == Math.PI / 2) ? 0 : Math.atan2(diffY, diffX);
        model.moon.updateFromEarth(datetime, model.earth);
        // The moon's ecliptic longitude minus the reference longitude, moved into the 0..2π range.
        // A value above 2π loses 2π once, and a negative value gains 2π until it is non-negative,
        // so -0.5 becomes about 5.78.
        double dt = model.moon.eclipticLongitude - trueElongation;
        if (dt > Math.PI * 2) {
            dt -= Math.PI * 2;
        }
        for (; dt < 0; dt += Math.PI * 2)
            ;
        return dt;
    }

    /**
     * 指定した日が当日かどうかを取得する
     *
     * @param calendar 指定日
     * @return 当日の場合，true
     */
    public boolean isToday(Calendar calendar) {
        // "Today" is taken in the settings' time zone, while the given calendar's fields are read
        // in its own zone. Only year, month and day are compared, so the time of day never
        // matters.
        Calendar today = Calendar.getInstance(settings.getTimeZone());
        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * カレンダーを再描画する
     */
    public void refreshCalendar() {
        // Short month names from the default locale, indexed from 0 for January as Calendar.MONTH
        // is.
        String[] monthNames = new DateFormatSymbols().getShortMonths();
        int monthIndex = calendar.get(Calendar.MONTH);
        Button prevMonthButton = findViewById(R.id.prevMonthButton);
        int prevMonthIndex = monthIndex - 1;

        // January wraps: 0 - 1 = -1, and adding 12 gives 11, December.
        if (prevMonthIndex < 0)
            prevMonthIndex += 12;

        prevMonthButton.setText(String.format("< %s", monthNames[prevMonthIndex]));
        Button monthText = findViewById(R.id.MonthButton);
        monthText.setText(DateUtils.formatDateTime(this, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
        Button nextMonthButton = findViewById(R.id.nextMonthButton);

        // December wraps the other way: index 11 becomes 0, January.
        if (monthIndex + 1 > 11)
            monthIndex -= 11;
        else {
            monthIndex++;
        }
        nextMonthButton.setText(String.format("%s >", monthNames[monthIndex]));
        // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for
        // Saturday. That is why the header loop runs from 1 to 7 and why the grid's weeks start on
        // Sunday.
        String[] dayOfWeek = new DateFormatSymbols().getShortWeekdays();
        LinearLayout moonWeekHeaderRow = findViewById(R.id.MoonCalendarColumn);
        // The header row and the grid are both cleared before rebuilding, so repeated refreshes
        // don't stack views.
        moonWeekHeaderRow.removeAllViews();

        for (int i = 1; i <= 7; i++) {
            RelativeLayout day_header_layout = new RelativeLayout(this);
            // Width 0 with weight 1 gives each of the seven headers an equal share of the row,
            // matching the day cells below.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            day_header_layout.setLayoutParams(param);
            moonWeekHeaderRow.addView(day_header_layout);
            TextView dayOfWeekLabel = new TextView(this);
            dayOfWeekLabel.setText(dayOfWeek[i]);
            int color = Utils.getColorCompat(this, R.color.white);
            dayOfWeekLabel.setTextColor(color);
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param2.addRule(RelativeLayout.CENTER_IN_PARENT);

            dayOfWeekLabel.setLayoutParams(param2);
            day_header_layout.addView(dayOfWeekLabel);
        }

        // Works on a clone so that stepping through the days leaves the displayed month unchanged.
        // Because calendar is on day 1, DAY_OF_WEEK - 1 is the number of blank cells before the
        // first day: 0 for Sunday, 6 for Saturday.
        Calendar tempCal = (Calendar) calendar.clone();
        int firstDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
        int lastDay = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // length is the cell index just past the last day. A 31-day month starting on a Wednesday
        // gives 3 + 31 = 34, so cells 3 to 33 are filled.
        int length = firstDayOfWeek + lastDay;
        LinearLayout tableLayout = findViewById(R.id.MoonCalendar);
        tableLayout.removeAllViews();
        int tmp = 0;

        // The grid always has six rows of seven cells, 42 in all. tmp counts cells across rows.
        for (int i = 0; i < 6; i++) {
            LinearLayout row_layout = new LinearLayout(this);
            row_layout.setOrientation(LinearLayout.HORIZONTAL);
            row_layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0, 1.0f));
            tableLayout.addView(row_layout);
            // A gray separator goes under a row only if the row's first cell index is below
            // length. In the 34 example, row 5 starts at cell 35 and gets no separator.
            if (tmp < length) {
                View rowop = new View(this);
                rowop.setBackgroundColor(Utils.getColorCompat(this, R.color.gray));
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                rowop.setLayoutParams(param2);
                tableLayout.addView(rowop);
            }
            for (int j = 0; j < 7; j++) {
                // Cells before the first day or after the last get an empty weighted View, so the
                // columns stay aligned.
                if (firstDayOfWeek <= tmp && tmp < length) {
                    LinearLayout day_layout = new LinearLayout(this);
                    day_layout.setOrientation(LinearLayout.VERTICAL);
                    day_layout.setLayoutParams(new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    row_layout.addView(day_layout);
                    TextView day_text = new TextView(this);
                    day_text.setGravity(Gravity.CENTER);
                    day_text.setText(String.format("%d", tempCal.get(Calendar.DAY_OF_MONTH)));
                    int color = Utils.getColorCompat(this, R.color.white);
                    day_text.setTextColor(color);
                    // Today's cell uses its own text color, made opaque, as the background and
                    // switches the text to black.
                    if (isToday(tempCal)) {
                        color = day_text.getCurrentTextColor();
                        day_text.setBackgroundColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
                        day_text.setTextColor(getResources().getColor(R.color.black));
                    }
                    day_text.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    day_layout.addView(day_text);
                    // The phase is computed for tempCal's time, which carries the hour and minute
                    // stored in calendar.
                    double moonAngle = getMoonAngle(tempCal.getTime());
                    MoonPhaseView moon = new MoonPhaseView(this);
                    moon.setBeta(moonAngle);
                    moon.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0, 1.0f));
                    day_layout.addView(moon);
                    // tempCal advances only on filled cells, so the date stays in step with the
                    // day numbers shown.
                    tempCal.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    View null_layout = new View(this);
                    null_layout.setLayoutParams(new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    row_layout.addView(null_layout);
                }
                tmp++;
            }
        }
    }

    /**
     * 画面生成
     *
     * @param savedInstanceState バンドル
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any refresh, because getMoonAngle reads it.
        model = new Catalog(this, 2);
        setContentView(R.layout.activity_moon_calendar);
        AdSize adSize = Utils.getAdSize(this);
        createAdLayout(this, Utils.resolveAdUnitId(this, settings.getAdUnitId(), settings.isDeveloperMode()), adSize);
        TouchAdLayout ad_area = findViewById(R.id.ad_area);
        ad_area.setScreenId("MoonCalendar");
        settings.setRtlLanguage(isRtlLanguage(this));
        settings.setFixedDateTime(preferences.getBoolean("dateTime", false));
        // The stored "calendar" preference, or now if absent, is passed to settings either way. It
        // is also used for display only when isFixedDateTime is true.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(preferences.getLong("calendar", calendar.getTimeInMillis()));
        settings.setCalendar(calendar);
        if (settings.isFixedDateTime())
            this.calendar = (Calendar) calendar.clone();
        else
            this.calendar = Calendar.getInstance();

        int year = this.calendar.get(Calendar.YEAR);
        int month = this.calendar.get(Calendar.MONTH);
        // Pins the date to day 1 at 12:00, which refreshCalendar needs in order to place the first
        // day in the right column.
        this.calendar.set(year, month, 1, 12, 0);

        Button prevMonthButton = findViewById(R.id.prevMonthButton);
        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 400 ms and re-enabled from the main looper, so rapid
                // taps within that window are ignored.
                prevMonthButton.setEnabled(false);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prevMonthButton.setEnabled(true);
                    }
                }, 400);
                // Month arithmetic on day 1 never spills into another month; for example, March 1
                // minus one month is February 1.
                MoonCalendarActivity.this.calendar.add(Calendar.MONTH, -1);
                refreshCalendar();
            }
        });

        Button nextMonthButton = findViewById(R.id.nextMonthButton);
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonthButton.setEnabled(false);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextMonthButton.setEnabled(true);
                    }
                }, 400);
                MoonCalendarActivity.this.calendar.add(Calendar.MONTH, 1);
                refreshCalendar();
            }
        });

        Button monthButton = findViewById(R.id.MonthButton);
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthButton.setEnabled(false);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        monthButton.setEnabled(true);
                    }
                }, 400);
                int mYear = MoonCalendarActivity.this.calendar.get(Calendar.YEAR);
                int mMonth = MoonCalendarActivity.this.calendar.get(Calendar.MONTH);
                int mDay = MoonCalendarActivity.this.calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpDialog = null;
                // The picker theme follows the night-mode bits. Only an explicit not-night setting
                // gives the light theme; night or undefined gives the dark theme.
                int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (uiMode == Configuration.UI_MODE_NIGHT_NO) {
                    dpDialog = new DatePickerDialog(MoonCalendarActivity.this, AlertDialog.THEME_HOLO_LIGHT,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month,
                                                      int dayOfMonth) {
                                    // The picked day is dropped. The month is set to day 1,
                                    // keeping calendar's hour and minute and zeroing the seconds.
                                    MoonCalendarActivity.this.calendar.set(year, month, 1,
                                            MoonCalendarActivity.this.calendar.get(Calendar.HOUR_OF_DAY),
                                            MoonCalendarActivity.this.calendar.get(Calendar.MINUTE), 0);
                                    refreshCalendar();
                                }
                            }, mYear, mMonth, mDay);
                } else {
                    dpDialog = new DatePickerDialog(MoonCalendarActivity.this, AlertDialog.THEME_HOLO_DARK,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month,
                                                      int dayOfMonth) {
                                    MoonCalendarActivity.this.calendar.set(year, month, 1,
                                            MoonCalendarActivity.this.calendar.get(Calendar.HOUR_OF_DAY),
                                            MoonCalendarActivity.this.calendar.get(Calendar.MINUTE), 0);
                                    refreshCalendar();
                                }
                            }, mYear, mMonth, mDay);
                }

                // The picker is limited to 1 January 1900 through 31 December 2099, then preset to
                // the shown date.
                DatePicker datePicker = dpDialog.getDatePicker();
                Calendar calendar = Calendar.getInstance();
                calendar.set(2099, Calendar.DECEMBER, 31);
                datePicker.setMaxDate(calendar.getTimeInMillis());
                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(1900, Calendar.JANUARY, 1);
                datePicker.setMinDate(calendar2.getTimeInMillis());
                dpDialog.updateDate(mYear, mMonth, mDay);
                dpDialog.show();
            }
        });
        this.gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    // Only the horizontal order of the start and end points matters. Velocity and
                    // vertical motion are ignored, so any fling moves exactly one month.
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                        // The swipe direction is reversed when isRtlLanguage is true. That flag
                        // is set from BaseActivity.isRtlLanguage in onCreate.
                        if (e2.getX() > e1.getX()) {
                            if (settings.isRtlLanguage()) {
                                MoonCalendarActivity.this.calendar.add(Calendar.MONTH, 1);
                            } else {
                                MoonCalendarActivity.this.calendar.add(Calendar.MONTH, -1);
                            }
                            refreshCalendar();
                        } else {
                            if (settings.isRtlLanguage()) {
                                MoonCalendarActivity.this.calendar.add(Calendar.MONTH, -1);
                            } else {
                                MoonCalendarActivity.this.calendar.add(Calendar.MONTH, 1);
                            }
                            refreshCalendar();
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        super.onLongPress(e);
                    }

                    // Double taps are consumed with no action. onDown returns true so the touch
                    // sequence is reported as handled.
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }
                });
        // The first draw happens only after model, calendar and the listeners are all in place.
        refreshCalendar();
    }

    /**
     * タッチイベントの受信
     *
     * @param event イベント
     * @return ジェスチャ検出器の処理結果
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // gestureDetector is set only in onCreate; until then touches are reported as unhandled.
        if (gestureDetector != null) {
            return this.gestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
