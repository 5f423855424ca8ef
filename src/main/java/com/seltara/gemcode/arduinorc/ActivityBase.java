package com.seltara.gemcode.arduinorc;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity that sets up logging when it starts; subclasses build the chain of log targets.
 */
public class ActivityBase extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        initializeLogging();
    }

    /** Set up targets to receive log data */
    public void initializeLogging() {
    }
}
