/*
 * Builds the settings list in code and rebuilds it whenever a check box changes. The list has
 * entries that launch PasswordActivity and RegistrationActivity, a custom-notification check box,
 * and a vibrate check box. Each check-box change writes the new value through Preferences, flips
 * the box and recreates the whole screen, so the visible entries follow the stored flags. The
 * notification message is edited in a dialog whose OK button stores the trimmed text. On resume,
 * the password screen is shown whenever ScreenReceiver reports that the screen was not on.
 */
package tool.sms.secret.boxes.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import tool.sms.secret.boxes.PasswordActivity;
import tool.sms.secret.boxes.R;
import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.utilities.Utilities;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "SettingsActivity";
    private static final boolean DEBUG = false;
    public static final String PREFS_NAME = "PrefsFile";
    private static final String HIDE_PASSWORD="hide_password";
    private static final String ENABLE_CUSTOM_NOTIFICATION="notification-message";
    private PreferenceScreen mCustomNotificationPref;
    private static final String TOGGLE_VIBRATE="private_cam";

    /**
     * Reads the stored flags on every call and creates fresh preference objects, including a new
     * mCustomNotificationPref. That is why calling it again after a change shows the updated
     * state.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = this.getPreferenceManager()
                .createPreferenceScreen(this);

        // Inline preferences
        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle(R.string.setting_menu);
        root.addPreference(inlinePrefCat);

        // Change pwd
        final Intent mainIntent = new Intent(this, PasswordActivity.class);
        mainIntent.putExtra("isResetting",true);

        PreferenceScreen screen = this.getPreferenceManager()
                .createPreferenceScreen(this);
        // A PreferenceScreen with an intent starts that intent when tapped instead of opening a
        // sub-screen.
        screen.setIntent(mainIntent);
        screen.setTitle(R.string.setting_change_pwd);
        inlinePrefCat.addPreference(screen);

        // pin reminder

        final Intent intent = new Intent(this, RegistrationActivity.class);
        // This extra makes RegistrationActivity return here on success instead of opening the
        // thread view.
        intent.putExtra("settings", true);
        PreferenceScreen registerScreen = this.getPreferenceManager()
                .createPreferenceScreen(this);
        registerScreen.setIntent(intent);
        registerScreen.setTitle(R.string.enable_pin_reminder);
        registerScreen.setSummary(R.string.setting_register_description);
        inlinePrefCat.addPreference(registerScreen);

        // Custom Notification Message
        CheckBoxPreference customNotification = new CheckBoxPreference(this);
        customNotification.setKey(ENABLE_CUSTOM_NOTIFICATION);
        customNotification.setTitle("Set custom notification");
        // The checked state comes from the Preferences flag rather than from the key's own saved
        // value.
        customNotification.setChecked(Preferences.isCustomNotificationSet(SettingsActivity.this));

        inlinePrefCat.addPreference(customNotification);
        customNotification.setOnPreferenceChangeListener(this);

        mCustomNotificationPref = this.getPreferenceManager()
                .createPreferenceScreen(this);
        mCustomNotificationPref.setTitle("Edit notification:");
        // The summary shows the message that is currently stored.
        mCustomNotificationPref.setSummary(Preferences.getMessageNotification(this));
        mCustomNotificationPref.setOnPreferenceClickListener(new CustomEditTextListener());
        // The edit entry is added only while custom notification is on. Because each toggle
        // rebuilds the hierarchy, this is what makes the entry appear and disappear.
        if(Preferences.isCustomNotificationSet(SettingsActivity.this))
            inlinePrefCat.addPreference(mCustomNotificationPref);
        else
            inlinePrefCat.removePreference(mCustomNotificationPref);

        CheckBoxPreference vibrate = new CheckBoxPreference(this);
        vibrate.setKey(TOGGLE_VIBRATE);
        vibrate.setTitle(R.string.setting_toggle_vibrate);
        vibrate.setSummary(R.string.setting_toggle_vibrate_description);
        vibrate.setChecked(Preferences.isVibrateSet(SettingsActivity.this));
        inlinePrefCat.addPreference(vibrate);
        vibrate.setOnPreferenceChangeListener(this);

        return root;
    }

    /**
     * Pre-fills the box with the stored message, puts the cursor at its end and asks for the
     * keyboard to be visible. OK is handled by SetCustomEditTextListener; Cancel has no listener
     * and just dismisses.
     */
    private void showCustomNotificationDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set custom notification");
        final EditText custom = new EditText(this);
        custom.setInputType(InputType.TYPE_CLASS_TEXT);
        custom.setText(Preferences.getMessageNotification(SettingsActivity.this));
        custom.setSelection(custom.getText().toString().length());
        builder.setView(custom);

        builder.setPositiveButton(getResources().getString(R.string.ok), new SetCustomEditTextListener(custom));
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);

        final AlertDialog dialog =builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    PreferenceScreen mPrefScreen;
    /**
     * Written only in onPreferenceChange, as the value just stored for custom notification.
     */
    private boolean mIsCustomNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefScreen = createPreferenceHierarchy();
        setPreferenceScreen(mPrefScreen);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // wasScreenOn is a static flag on ScreenReceiver; when it is false, returning to this
        // screen asks for the password first.
        if(!ScreenReceiver.wasScreenOn) {
            Utilities.showPasswordActivity(SettingsActivity.this);
        }
    }


    /**
     * The listener runs before the box changes its own state, so isChecked() still holds the old
     * value and each stored value is its negation. For example, if vibrate is checked (true),
     * setVibrate(false) is stored. The cast relies on only check boxes registering this listener,
     * which holds for the two shown here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        CheckBoxPreference check = (CheckBoxPreference) preference;
        // Check if we have to change the  check box setting
        if(preference.getKey().equals(HIDE_PASSWORD)){
            Preferences.setPromptPasswordWhenHiding(this, check.isChecked());
        }
        if(preference.getKey().equals(TOGGLE_VIBRATE)){
            Preferences.setVibrate(getApplicationContext(), !check.isChecked());
        }

        if(preference.getKey().equals(ENABLE_CUSTOM_NOTIFICATION)){
            mIsCustomNotification = !check.isChecked();
            Preferences.setIsCustomNotification(SettingsActivity.this, mIsCustomNotification);
        }
        // The box is flipped by hand to match the value just stored. The screen is then rebuilt so
        // the edit entry shows or hides, and the new checked state is returned.
        check.setChecked(!check.isChecked());
        mPrefScreen = createPreferenceHierarchy();
        setPreferenceScreen(mPrefScreen);
        return check.isChecked();

    }

    /**
     * Opens the edit dialog and returns false, leaving the click unconsumed.
     */
    class CustomEditTextListener implements Preference.OnPreferenceClickListener{

        @Override
        public boolean onPreferenceClick(Preference preference) {
            showCustomNotificationDialog();
            return false;
        }
    }

    /**
     * Keeps the dialog's EditText so the OK handler can read it after the dialog closes.
     */
    class SetCustomEditTextListener implements DialogInterface.OnClickListener{
        private EditText mEditText;

        public SetCustomEditTextListener(EditText editText){
            mEditText = editText;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Trimming means an entry of only spaces is stored as an empty string.
            String value = mEditText.getText().toString().trim();
            Preferences.setMessageNotification(getApplicationContext(), value);
            // The summary on the current entry is updated directly, with no rebuild, and the
            // custom flag is set on as well.
            mCustomNotificationPref.setSummary(value);
            Preferences.setIsCustomNotification(getApplicationContext(), true);
        }
    }
}
