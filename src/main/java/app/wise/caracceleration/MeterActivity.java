/*
 * Times acceleration runs from GPS speed. Location fixes supply the speed, in km/h or mph
 * according to the saved mode, and decide readiness from fix accuracy. Accelerometer events start
 * a run and refresh the running clock. A run is armed only after an accurate fix shows the car
 * standing still; the first sensor event after speed rises above zero then resets state and stamps
 * the start in MeteringManager. Later fixes keep the samples that bracket each threshold. When a
 * threshold is crossed, an interpolated time is shown and saved: a history row is inserted at 60
 * and updated at 100.
 */
package app.wise.caracceleration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.wise.caracceleration.RaceHistoryContract.RaceHistoryEntry;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MeterActivity extends Activity {

    public Button startButton;
    /**
     * Metering mode read from Prefs; only the exact string "kmh" selects km/h, and any other value
     * is metered in mph.
     */
    public String mode;
    /**
     * Thresholds are compared with measured_speed in the current unit, so in mph mode speed_60
     * means 60 mph, and crossing it, not speed_100, ends the run.
     */
    public static int speed_100 = 100;
    public static int speed_60 = 60;
    /**
     * Unit label set by initPreferences and shown in the metering mode caption.
     */
    public static String speed_units = "";

    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final int INITIAL_REQUEST = 1337;

    public TextView speed_view;
    public TextView time_view;
    private TextView time_0_60;
    private TextView time_0_100;

    LocationManager mlocManager;
    public LocationListener mlocListener;

    public double force;

    public String provider;
    public MeteringManager meteringManager;
    public Interpolation interpolation;

    /**
     * Key "less" holds the latest {speed, seconds} sample below the threshold and "more" the
     * latest at or above it; initPreferences and initStart both replace these maps with empty
     * ones.
     */
    public Map<String, Object> timings_60 = new HashMap<>();
    public Map<String, Object> timings_100 = new HashMap<>();
    /**
     * Latches set when each threshold's time is taken; sampling continues until both are set, and
     * in mph mode reaching 60 sets both.
     */
    public boolean got_60_speed = false;
    public boolean got_100_speed = false;
    /**
     * Debug replay state: fake_speed is the scripted speed of the current fix and speeds_pointer
     * is the index of the next script entry.
     */
    public double fake_speed = 0.0;
    public double measured_speed = 0.0;
    /**
     * The car counts as moving only when measured_speed is strictly above this value.
     */
    public double zero_speed = 0.0;
    /**
     * Accuracy limit in metres; a fix makes gps_ready true when its reported accuracy is at or
     * below it, while currAccuracy keeps the last fix's value.
     */
    public int accuracy = 15;
    public float currAccuracy = 1000;

    public boolean debug = false;
    public int speeds_pointer = 0;

    public boolean gps_ready = false;

    /**
     * True while a run is being timed; any accurate stationary fix clears it, which cancels the
     * run.
     */
    public boolean started = false;
    private Sensor sensor;
    private SensorManager sensorManager;
    /**
     * Row id returned by the insert at the 60 threshold, used to update the same row at 100;
     * initStart resets it to 0.
     */
    public long _ID;
    /**
     * Wall-clock start of the run in milliseconds, formatted into the history row's date.
     */
    public long start_timestamp;
    /**
     * Set when an accurate fix shows no motion; together with gps_ready it arms the start, and
     * initGps clears it.
     */
    public boolean got_0_speed = false;

    /**
     * Built once in onCreate and reused by onResume to warn when no location provider is enabled.
     */
    public AlertDialog alertDialog = null;

    // Main activity menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens its screen with request code 0; unknown items fall through to the
        // default handling.
        switch (item.getItemId()) {
            case R.id.help:
                Intent helpActivityIntent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivityForResult(helpActivityIntent, 0);
                return true;
            case R.id.settings:
                Intent settingsActivityIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(settingsActivityIntent, 0);
                return true;
            case R.id.history:
                Intent raceHistoryActivityIntent = new Intent(getApplicationContext(), HistoryActivity.class);
                startActivityForResult(raceHistoryActivityIntent, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Make sure we have enough permissions
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so initGps below can still run without the permission;
            // in that case it skips requesting updates.
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        }

        // Starts the ads SDK with an empty completion callback; the banner request below is made
        // without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Enable ads
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        this.meteringManager = new MeteringManager();
        this.interpolation = new Interpolation();

        // registering activity for GPS and Sensor
        // read preferences
        this.initPreferences();

        // making sure GPS is enabled
        if (alertDialog == null) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle(getString(R.string.gps_error));
            alertbox.setMessage(getString(R.string.turn_on_gps));
            alertbox.setPositiveButton("Location Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);

                        }
                    });
            alertbox.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

            alertDialog = alertbox.create();
        } else if (!alertDialog.isShowing()) {
            if (this.provider == null || this.provider.equals("")) {
                this.alertDialog.show();
            }
        }
        if (this.alertDialog.isShowing() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            alertDialog.hide();
        }

        startButton = findViewById(R.id.start_button);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (this.alertDialog == null) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle(getString(R.string.gps_error));
            alertbox.setMessage(getString(R.string.turn_on_gps));
            alertbox.setPositiveButton(R.string.location_settings,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);
                        }
                    });
            alertbox.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

            this.alertDialog = alertbox.create();
        } else if (!alertDialog.isShowing()) {
            if (this.provider == null || this.provider.equals("")) {
                this.alertDialog.show();
            }
        }
        // The dialog is hidden whenever fine location is granted, so it stays visible only while
        // no provider was found and the permission is also missing.
        if (this.alertDialog.isShowing() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            alertDialog.hide();
        }

        // Uses sensorManager and sensor set by initSensor during onCreate; the accelerometer
        // listener is added here and removed in onPause, onStop and onDestroy.
        sensorManager.registerListener(accelerationListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        // A new manager resets acceleration_start to 0, and initPreferences reloads the mode,
        // clears the timings and restarts GPS with got_0_speed cleared, so a resumed screen begins
        // unarmed and picks up a mode saved while away.
        this.meteringManager = new MeteringManager();
        this.interpolation = new Interpolation();
        this.initPreferences();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.sensorManager.unregisterListener(accelerationListener);
        this.mlocManager.removeUpdates(mlocListener);
    }

    @Override
    protected void onDestroy() {
        this.sensorManager.unregisterListener(accelerationListener);
        this.mlocManager.removeUpdates(mlocListener);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping both listeners stops GPS and sensor callbacks while the screen is hidden;
        // onResume registers both again, GPS through initPreferences.
        this.sensorManager.unregisterListener(accelerationListener);
        this.mlocManager.removeUpdates(mlocListener);
    }


    /**
     * Handles each GPS fix. It converts and displays the speed, updates readiness and the start
     * button, and, while a run is timed, records samples and finalises threshold times.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // getSpeed is in metres per second; multiplying by 3.6 gives km/h, e.g. 27.78 m/s
            // becomes 100.0 km/h.
            double newSpeed = loc.getSpeed() * 3600.0 / 1000.0;

            // Debug mode replaces the fix's speed with a scripted value and the accuracy limit
            // with a scripted limit, one entry per fix; the reported accuracy still comes from the
            // fix.
            if (debug) {
                zero_speed = 0.0;
                double[] mockSpeed = {0.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 7, 12, 15, 25, 37, 44, 59, 66, 75, 83, 96, 102, 112, 125, 136, 142, 50, 40, 30, 20, 10, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0};
                int[] mockAccuracy = {4, 4, 4, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 4, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 4, 4, 4, 4, 4, 4, 10, 10, 10, 10, 10};
                fake_speed = mockSpeed[speeds_pointer];
                accuracy = mockAccuracy[speeds_pointer];
                // After entry 44 is read the pointer is reset to 0 and then incremented, so later
                // passes resume at entry 1.
                if (speeds_pointer >= 44) {
                    speeds_pointer = 0;
                }
                newSpeed = fake_speed;
                speeds_pointer++;
            }
            measured_speed = newSpeed;
            // Any mode other than "kmh" converts to mph, e.g. 100 km/h becomes about 62.14.
            if (!mode.equals("kmh")) {
                measured_speed = newSpeed / 1.609300;
            }

            currAccuracy = loc.getAccuracy();

            TextView gpsSignalValueText = findViewById(R.id.gpsSignalValue);
            gpsSignalValueText.setText(
                    String.format(Locale.getDefault(), "%s %.2f%s", getResources().getString(R.string.gps_accuracy), currAccuracy, getResources().getString(R.string.gps_accuracy_unit))
            );
            ProgressBar gpsSignalProgress = findViewById(R.id.gpsSignal);
            // Maps accuracy onto the bar so that 0 m is full and 50 m is empty, e.g. 10 m gives
            // 80; accuracies past 50 m produce negative values.
            gpsSignalProgress.setProgress(Math.round(100 - (currAccuracy / 50 * 100)));
            // With the default limit of 15 m, a fix reporting 12 m is ready and one reporting 20 m
            // is not.
            gps_ready = currAccuracy <= accuracy;
            if (gps_ready) {
                startButton.setText(R.string.ready);

                // An accurate stationary fix arms the start, cancels any run in progress and
                // resets the main timer.
                if (!isMoving()) {
                    got_0_speed = true;
                    started = false;
                    time_view.setText(R.string.time_0);
                }

                // Green means armed or running; red means the fix is accurate but the car has not
                // yet been seen stationary.
                if (!started) {
                    if (got_0_speed) {
                        startButton.setBackgroundResource(R.drawable.button_green);
                    } else {
                        startButton.setBackgroundResource(R.drawable.button_red);
                    }
                } else {
                    startButton.setBackgroundResource(R.drawable.button_green);
                    startButton.setText(R.string.race);
                }
            } else {
                startButton.setText(R.string.gps_not_ready);
                startButton.setBackgroundResource(R.drawable.button_red);
            }
            speed_view.setText(
                    String.format(Locale.getDefault(), "%.2f", measured_speed)
            );

            // Seconds since acceleration_start; the value is used only inside the started block
            // below.
            double timing = meteringManager.getAccelerationTiming(
                    SystemClock.elapsedRealtime()
            );

            // Sampling stops once both latches are set.
            if (started && (!got_60_speed || !got_100_speed)) {
                // Allocating a new array on each fix leaves the map entries from earlier fixes
                // unchanged.
                double[] v = new double[2];
                // Keeping only the latest sample below and the latest at or above a threshold
                // leaves the two fixes that bracket the crossing, e.g. 59 km/h at 4.1 s under
                // "less" and 66 km/h at 4.6 s under "more" for the 60 threshold.
                if (measured_speed < speed_60) {
                    v[0] = measured_speed;
                    v[1] = timing;
                    timings_60.put("less", v);
                } else {
                    v[0] = measured_speed;
                    v[1] = timing;
                    timings_60.put("more", v);
                }

                if (measured_speed < speed_100) {
                    v[0] = measured_speed;
                    v[1] = timing;
                    timings_100.put("less", v);
                } else {
                    v[0] = measured_speed;
                    v[1] = timing;
                    timings_100.put("more", v);
                }
                String resultString;
                // On the first fix at or above 60, the bracketing pair goes to Interpolation for
                // the displayed time, and a history row is inserted holding the start date and
                // this formatted time.
                if (measured_speed >= speed_60 && !got_60_speed) {
                    double result = interpolation.getInterpolatedResult(speed_60, timings_60);
                    resultString = String.format(Locale.getDefault(), "%.2f", result);
                    time_0_60.setText(resultString);
                    got_60_speed = true;

                    String measurement_date_string = DateUtils.formatDateTime(
                            getApplicationContext(),
                            start_timestamp,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL
                    );

                    ContentValues values = new ContentValues();
                    values.put(RaceHistoryEntry.COLUMN_NAME_DATE_TIME, measurement_date_string);
                    values.put(RaceHistoryEntry.COLUMN_NAME_TIME_TO_60, resultString);
                    // Insert the new row, returning the primary key value of the new row
                    RaceHistoryDbHelper dbHelper = new RaceHistoryDbHelper(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    // insert returns the new row id, or -1 on failure, in which case the later
                    // update matches no row.
                    _ID = db.insert(
                            RaceHistoryEntry.TABLE_NAME,
                            null,
                            values);
                    db.close();
                }

                // In km/h the run ends at 100. In mph the second clause ends it at 60 mph using
                // the 60 samples, so in mph mode this block and the one above fire on the same
                // fix.
                if ((measured_speed >= speed_100 && !got_100_speed) ||
                        (measured_speed >= speed_60 && !mode.equals("kmh") && !got_100_speed)) {
                    double result = mode.equals("kmh") ? interpolation.getInterpolatedResult(speed_100, timings_100)
                            : interpolation.getInterpolatedResult(speed_60, timings_60);
                    resultString = String.format(Locale.getDefault(), "%.2f", result);
                    // Only km/h has a separate 0-100 field and column; in mph mode the result goes
                    // only to the main timer.
                    if (mode.equals("kmh")) {
                        time_0_100.setText(resultString);
                    }
                    time_view.setText(resultString);
                    got_100_speed = true;
                    if (mode.equals("kmh")){
                        ContentValues values = new ContentValues();
                        values.put(RaceHistoryEntry.COLUMN_NAME_TIME_TO_100, resultString);
                        RaceHistoryDbHelper dbHelper = new RaceHistoryDbHelper(getApplicationContext());
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Because the 60 threshold is handled first, the row already exists even
                        // when a single fix crosses both thresholds.
                        db.update(RaceHistoryEntry.TABLE_NAME, values, "_id = " + _ID, null);
                        db.close();
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), getString(R.string.gps_disabled),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), getString(R.string.gps_enabled),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


    /**
     * Accelerometer events drive the start and the running clock, so the displayed time advances
     * on every sensor event rather than only on GPS fixes.
     */
    private final SensorEventListener accelerationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Magnitude of the acceleration vector in m/s², with gravity included, so it reads
            // about 9.8 at rest.
            force =
                    Math.sqrt(Math.pow(
                            event.values[0], 2) +
                                    Math.pow(event.values[1], 2) +
                                    Math.pow(event.values[2], 2)
                    );

            // Once armed, the first event after speed rises above zero starts the run; initStart
            // sets started to false, so started must be set to true after the call.
            if (isMoving() && !started) {
                if (gps_ready && got_0_speed) {
                    initStart();
                    started = true;
                }
            }

            // Refreshes the running time until the run-ending threshold is reached; after that the
            // interpolated result stays on screen.
            if (isMoving() && started && !got_100_speed) {
                time_view.setText(
                        String.format(
                                Locale.getDefault(),
                                "%.2f", meteringManager.getAccelerationTiming(SystemClock.elapsedRealtime())
                        )
                );
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    public void initSensor() {
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Takes the first accelerometer the system lists; on a device without one the list is
        // empty and get(0) throws.
        this.sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
    }

    public void initGps() {
        // init GPS and listener
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        // provider only feeds the no-provider dialog check; updates are always requested from
        // GPS_PROVIDER, with no minimum time or distance.
        this.provider = mlocManager.getBestProvider(criteria, true);
        // Requesting updates again for the same listener replaces its request; a new listener
        // would stay registered beside the old one and see every fix twice.
        if (mlocListener == null) {
            mlocListener = new MyLocationListener();
        }
        // Without the permission no updates are requested until initGps runs again, e.g. on the
        // next resume.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        }
        // Clearing these flags requires a fresh accurate stationary fix before the next start.
        got_0_speed = false;
        gps_ready = false;
    }
    
    /**
     * Reloads the mode, rebinds and zeroes the result fields, sets the unit label and the 0-100
     * visibility, then looks up the sensor and restarts GPS; it is called from onCreate and from
     * every onResume.
     */
    public void initPreferences() {
        // init car settings data
        this.mode = Prefs.loadModePref(getApplicationContext());

        this.timings_60 = new HashMap<>();
        this.timings_100 = new HashMap<>();

        this.speed_view = findViewById(R.id.speed);
        this.time_view = findViewById(R.id.time);
        TextView metering_mode_view = findViewById(R.id.metering_mode);

        //results
        this.time_0_60 = findViewById(R.id.time_0_60);
        this.time_0_100 = findViewById(R.id.time_0_100);
        final TextView metering_mode_0_100 = findViewById(R.id.metering_mode_0_100);


        speed_view.setText(R.string.time_0);
        time_view.setText(R.string.time_0);
        time_0_60.setText(R.string.time_0);
        time_0_100.setText(R.string.time_0);

        // The 0-100 result and its label are shown only in km/h mode.
        if (mode.equals("kmh")) {
            speed_units = getString(R.string.kmh);
            time_0_100.setVisibility(View.VISIBLE);
            metering_mode_0_100.setVisibility(View.VISIBLE);
        } else {
            speed_units = getString(R.string.mph);
            time_0_100.setVisibility(View.GONE);
            metering_mode_0_100.setVisibility(View.GONE);
        }
        metering_mode_view.setText(
                String.format(Locale.getDefault(), "%s %s", getString(R.string.speed), speed_units)
        );
        // initialise the sensor after reading settings
        this.initSensor();
        // init the gps
        this.initGps();
    }

    /**
     * Clears results and latches for a new run and stamps its start on the realtime clock that fix
     * timings are measured against; it leaves started false for the caller to set.
     */
    private void initStart() {
        got_60_speed = false;
        got_100_speed = false;

        timings_60 = new HashMap<>();
        timings_100 = new HashMap<>();

        started = false;
        meteringManager.acceleration_start = SystemClock.elapsedRealtime();
        time_0_60.setText(R.string.time_0);
        time_0_100.setText(R.string.time_0);
        startButton.setText(R.string.race);
        // Wall-clock time, separate from the realtime start above, used only for the history row's
        // date.
        start_timestamp = new Date().getTime();
        _ID = 0;
    }

    /**
     * Any reported speed above zero_speed, however small, counts as moving.
     */
    private boolean isMoving() {
        return measured_speed > zero_speed;
    }

}
