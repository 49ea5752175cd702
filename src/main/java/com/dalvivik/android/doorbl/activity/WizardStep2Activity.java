/*
 * Second wizard screen: on creation it loads the shared settings and, when the telephony service
 * reports a line-1 number, stores that number in them. Its three button handlers open the login,
 * registration or doorbell screens. Only the doorbell choice marks the wizard as run, and none of
 * them finishes this screen, so Back returns here.
 */
package com.dalvivik.android.doorbl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.settings.AppSettings;

public class WizardStep2Activity extends SherlockActivity {

    protected AppSettings appSettings;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_step2);

        appSettings = AppSettings.getInstance(getApplicationContext());

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final String phoneNumber = telephonyManager.getLine1Number();
            // The reported number can be null when the device does not know it; the stored phone
            // number is then left unchanged.
            if (phoneNumber != null) {
                appSettings.setPhoneNumber(phoneNumber);
            }
        }
    }

    /** Called when the "log in" button is clicked. */
    public void invokeLogIn(final View view) {
        startActivity(new Intent(getApplicationContext(),
                LoginStep1Activity.class));
    }

    /** Called when the "register" button is clicked. */
    public void invokeRegister(final View view) {
        startActivity(new Intent(getApplicationContext(),
                RegisterStep1Activity.class));
    }

    public void invokeRingTheDoorBell(final View view) {
        // With this flag set and no saved login, StartActivity opens RingDoorbellActivity on later
        // launches instead of the wizard.
        appSettings.setRunSetupWizard(true);
        // Start the next activity
        startActivity(new Intent(getApplicationContext(),
                RingDoorbellActivity.class));
    }
}
