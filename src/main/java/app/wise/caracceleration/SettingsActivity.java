/*
 * Binds three controls of the settings layout to Prefs. Each control is set from its saved value
 * in onCreate, and from then on every change is written back at once, with no save button. The
 * radio group maps its two buttons to the two mode strings, the spinner stores the text of its
 * entry, and the seek bar shifts its position by one.
 */
package app.wise.caracceleration;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Shows the saved settings and saves each change at once through Prefs; MeterActivity re-reads
 * the metering mode in its onResume.
 */
public class SettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // metering mode, saved as "kmh" or "mph"
        RadioGroup metering_mode_group = findViewById(R.id.metering_mode_group);
        // Any saved mode other than "kmh" checks the mph button.
        metering_mode_group.check(
                Prefs.loadModePref(getApplicationContext()).equals("kmh") ? R.id.kmh : R.id.mph
        );
        // The listener is attached only after the initial check, so setting the saved mode on the
        // group does not write it back.
        metering_mode_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Prefs.saveModePref(getApplicationContext(), checkedId == R.id.kmh ? "kmh" : "mph");
            }
        });

        // start detection mode; the spinner's entries are the saved values themselves
        final String[] start_detection_modes = getResources().getStringArray(R.array.start_detection_modes);
        Spinner start_detection_mode = findViewById(R.id.start_detection_mode);
        // The saved text is looked up in the resource array, so a stored value must match an entry
        // exactly; one that matches none gives -1.
        start_detection_mode.setSelection(
                Arrays.asList(start_detection_modes).indexOf(Prefs.loadStartDetectionModePref(getApplicationContext()))
        );
        start_detection_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes the array loaded above, so the spinner's entries must come in
                // the same order as that array.
                Prefs.saveStartDetectionModePref(getApplicationContext(), start_detection_modes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // start sensitivity from 1 to 10, on a bar that runs from 0 to 9
        final TextView start_sensitivity_value = findViewById(R.id.start_sensitivity_value);
        SeekBar start_sensitivity = findViewById(R.id.start_sensitivity);
        int sensitivity = Prefs.loadSensitivityPref(getApplicationContext());
        start_sensitivity_value.setText(getString(R.string.start_sensitivity, sensitivity));
        // A saved 5, for example, puts the thumb at 4, and onProgressChanged adds the one back.
        start_sensitivity.setProgress(sensitivity - 1);
        // Attached after setProgress, so setting the saved position does not save it again.
        start_sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so changes made in code save too: progress 7 saves 8
                // and shows 8 in the label.
                Prefs.saveSensitivityPref(getApplicationContext(), progress + 1);
                start_sensitivity_value.setText(getString(R.string.start_sensitivity, progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
