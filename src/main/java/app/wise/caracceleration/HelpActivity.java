/*
 * Inflates the help layout as the whole content of the screen and does nothing else.
 */
package app.wise.caracceleration;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a short text on how to time a run.
 */
public class HelpActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
