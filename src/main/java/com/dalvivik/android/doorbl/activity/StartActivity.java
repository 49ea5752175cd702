package com.dalvivik.android.doorbl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;

/**
 * Entry point with no layout of its own: it only picks the first real screen from saved settings,
 * then closes, so that Back from that screen leaves the app.
 */
public class StartActivity extends Activity {

    /** Log utility. */
    private static final Logger logger = Logger.getLogger(StartActivity.class
            .getSimpleName(), 4);

    /** Application settings. */
    protected AppSettings appSettings;

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preferences
        appSettings = AppSettings.getInstance(getApplicationContext());

        // A saved login wins over the wizard flag, so a logged-in user never lands on the ring
        // screen from here.
        if (appSettings.hasUserLogin()) {
            // Login details are saved, go to the Doorbl main window
            startActivity(new Intent(getApplicationContext(),
                    DoorblActivity.class));

        } else if (appSettings.hasRunSetupWizard()) {
            // User has already used the setup wizard
            startActivity(new Intent(getApplicationContext(),
                    RingDoorbellActivity.class));

        } else {
            // User has not run the setup wizard: show wizard step 1
            startActivity(new Intent(getApplicationContext(),
                    WizardStep1Activity.class));
        }
        finish();
    }

}
