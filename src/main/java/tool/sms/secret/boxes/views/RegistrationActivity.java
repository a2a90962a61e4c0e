/*
 * Shows an email entry screen, fills it with a guessed address and records that the screen has
 * been shown. register() saves the address only if it matches the email pattern, then hands the
 * result to registrationComplete(). On success the activity opens the thread view, unless it was
 * started with the "settings" extra, and finishes. The "no thanks" link opens the thread view
 * without saving anything.
 */
package tool.sms.secret.boxes.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tool.sms.secret.boxes.R;
import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.utilities.Utilities;
import tool.sms.secret.boxes.views.sms.ThreadViewActivity;

public class RegistrationActivity extends Activity {

    private ProgressDialog mDialog = null;
    private EditText mEmail = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.registration);
            // save away the fact this activity has been shown
            Preferences.setShownRegistration(RegistrationActivity.this, true);
            mEmail = (EditText) findViewById(R.id.registration_email);
            ((TextView) findViewById(R.id.noThanks)).setOnClickListener(new RegistrationListener());


            String email = Utilities.getPossibleEmail(this);
            if(email == null)
                email = "";
            mEmail.setText(email);
            mEmail.setSelection(email.length());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The register button: keeps a valid address as the PIN reminder's.
     */
    public void register(View view) {
        // The dialog goes up before validation, and registrationComplete cancels it on both
        // branches.
        mDialog = ProgressDialog.show(this, null, getString(R.string.registering));
        String email = mEmail.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Preferences.setFinalEmail(this, email);
            registrationComplete(true);
        } else {
            registrationComplete(false);
        }
    }

    /**
     * Must only be called after register(), since it cancels the dialog that register() created.
     * On failure the activity stays open so the user can correct the address.
     */
    public void registrationComplete(boolean success) {
        mDialog.cancel();
        if (success) {
            Toast.makeText(this, getString(R.string.registration_success), Toast.LENGTH_LONG).show();
            // SettingsActivity sets this extra, so in that case the activity just finishes back to
            // the settings list.
            if (!this.getIntent().hasExtra("settings")) {
                this.startActivity(new Intent(RegistrationActivity.this, ThreadViewActivity.class));
            }
            this.finish();
        } else {
            Toast.makeText(this, getString(R.string.registration_failure), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the thread view without saving an address or finishing this activity.
     */
    class RegistrationListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent myIntent = new Intent(RegistrationActivity.this, ThreadViewActivity.class);
            startActivity(myIntent);
        }
    }
}
