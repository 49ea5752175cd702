package com.dalvivik.android.doorbl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalvivik.android.doorbl.R;

/**
 * First step of the setup wizard.
 * 
 */
public class WizardStep1Activity extends SherlockActivity {

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_step1);
    }

    /** Called when the "Get started" button is clicked. */
    public void invokeGetStartedClick(final View view) {
        // Start the next step
        startActivity(new Intent(getApplicationContext(),
                WizardStep2Activity.class));
        // Finishing removes the welcome step from the back stack, so pressing Back in step two
        // does not show it again.
        finish();
    }

}
