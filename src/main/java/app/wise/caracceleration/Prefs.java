/*
 * Stores and reads three user settings in one private SharedPreferences file: the metering mode,
 * the start detection mode and the start sensitivity. Each setting falls back to a default when it
 * has never been saved.
 */
package app.wise.caracceleration;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    /**
     * commit writes synchronously, and its success result is ignored.
     */
    static void saveModePref(Context context, String modePref) {
        // save metering mode in SharedPreferences
        SharedPreferences.Editor editor = context.getSharedPreferences("car_acceleration_meter_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("metering_mode", modePref);
        editor.commit();
    }

    /**
     * Defaults to "kmh", which MeterActivity compares exactly; any other stored string makes the
     * meter use mph.
     */
    static String loadModePref(Context context) {
        SharedPreferences settings = context.getSharedPreferences("car_acceleration_meter_prefs", Context.MODE_PRIVATE);
        String meteringModePref = settings.getString("metering_mode", "kmh");
        if (meteringModePref != null) {
            return meteringModePref;
        } else {
            return "kmh";
        }
    }

    static void saveStartDetectionModePref(Context context, String startDetectionModePref) {
        SharedPreferences.Editor editor = context.getSharedPreferences("car_acceleration_meter_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("start_detection_mode", startDetectionModePref);
        editor.commit();
    }

    /**
     * Defaults to "gps only" when the key has never been saved.
     */
    static String loadStartDetectionModePref(Context context) {
        SharedPreferences settings = context.getSharedPreferences("car_acceleration_meter_prefs", Context.MODE_PRIVATE);
        String startDetectionModePref = settings.getString("start_detection_mode", "gps only");
        if (startDetectionModePref != null) {
            return startDetectionModePref;
        } else {
            return "gps only";
        }
    }

    static void saveSensitivityPref(Context context, Integer sensitivityPref) {
        SharedPreferences.Editor editor = context.getSharedPreferences("car_acceleration_meter_prefs", Context.MODE_PRIVATE).edit();
        editor.putInt("start_sensitivity", sensitivityPref);
        editor.commit();
    }

    /**
     * Defaults to 5 when no sensitivity has been saved.
     */
    static Integer loadSensitivityPref(Context context) {
        SharedPreferences settings = context.getSharedPreferences("car_acceleration_meter_prefs", Context.MODE_PRIVATE);
        Integer sensitivityPref = settings.getInt("start_sensitivity", 5);
        if (sensitivityPref != null) {
            return sensitivityPref;
        } else {
            return 5;
        }
    }
}
