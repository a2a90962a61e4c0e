/*
 * A support form with a from-address field and a problem field. On send, the subject is taken from
 * the first 50 characters of the problem text and the fields are validated. System specs are then
 * appended, a space-separated tag string is built, and a background AsyncTask posts everything
 * form-encoded to support_url. The form values live in static fields, written on the UI thread and
 * read by the task. The back button is disabled while the request runs; success closes the screen,
 * and failure re-enables the send button.
 */
package tool.sms.secret.boxes.views.help;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

import tool.sms.secret.boxes.R;
import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.utilities.Utilities;

public class SendSupportEmailActivity extends Activity {

    /**
     * These are static, so they are shared by all instances and keep their values from one send to
     * the next. SendSupportRequest reads them in the background.
     */
    private static String DESCRIPTION;
    private static String FROM_EMAIL;

    private static String ZENDESK_TAGS;
    private static String SUBJECT;
    private static String TAG = "SendSupportEmailActivity";

    /**
     * Cleared in onPreExecute and set again in onPostExecute.
     */
    private boolean isBackButtonActive = true;
    private void getFormFields(){
        FROM_EMAIL = ((EditText) findViewById(R.id.help_from_field)).getText().toString();
        DESCRIPTION=((EditText)findViewById(R.id.help_problem_text)).getText().toString();
    }

    /**
     * All three values must be non-empty, and SUBJECT comes from DESCRIPTION, so an empty problem
     * text fails. When the problem text is empty, its label turns red, the from label turns red or
     * gray depending on the address, and a toast appears. When only the address is empty, the
     * problem label is reset to gray and false is returned without a toast.
     */
    private boolean isFormFieldsValid(){
        if(DESCRIPTION.length() == 0 || SUBJECT.length() == 0 || FROM_EMAIL.length() == 0){
            // check to make it easier for the user with color
            if(DESCRIPTION.length() == 0){
                ((TextView)findViewById(R.id.help_problem_label)).setTextColor(Color.RED);
                if(FROM_EMAIL.length() != 0){
                    ((TextView)findViewById(R.id.help_from_label)).setTextColor(getResources().getColor(R.color.gray_dark));
                }else{
                    ((TextView)findViewById(R.id.help_from_label)).setTextColor(Color.RED);
                }
                Toast.makeText(this, "Please fill out all fields", Toast.LENGTH_SHORT).show();
            }else{
                ((TextView)findViewById(R.id.help_problem_label)).setTextColor(getResources().getColor(R.color.gray_dark));
            }
            return false;
        }else{
            ((TextView)findViewById(R.id.help_problem_label)).setTextColor(getResources().getColor(R.color.gray_dark));
            ((TextView)findViewById(R.id.help_from_label)).setTextColor(getResources().getColor(R.color.gray_dark));
            return true;
        }
    }

    public void hideKeyboard(View view){
        InputMethodManager mgr = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(findViewById(R.id.help_problem_text).getWindowToken(),0);
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight, back presses are ignored. This applies to the system key
        // and to the on-screen back button, which calls this method.
        if(isBackButtonActive)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText editText= null;
        try {
            setContentView(R.layout.help_send_email);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Button backBtn = (Button)findViewById(R.id.help_support_back);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // The address is taken from the stored server email first, then from the device guess,
            // and otherwise left empty. Only in the empty case does the field get a listener that
            // shows black text while focused and gray otherwise.
            FROM_EMAIL = Preferences.getServerEmail(getApplicationContext());
            if(FROM_EMAIL == null){
                FROM_EMAIL = Utilities.getPossibleEmail(getApplicationContext());
            }

            editText = (EditText)findViewById(R.id.help_from_field);
            if(FROM_EMAIL == null){
                FROM_EMAIL = "";

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus){
                            ((EditText)findViewById(R.id.help_from_field)).setTextColor(Color.BLACK);
                        }else{
                            ((EditText)findViewById(R.id.help_from_field)).setTextColor(getResources().getColor(R.color.gray_dark));
                        }
                    }
                });
            }
            editText.setText(FROM_EMAIL);

        } catch(Exception e){
            e.printStackTrace();
            editText.setTextColor(getResources().getColor(R.color.gray_dark));
        }
    }

    public void sendSupportRequest(View view){
        getFormFields();

        if(DESCRIPTION != null){
            // For example, an 80-character description gives its first 50 characters as the
            // subject, and a 20-character one is used whole.
            if(DESCRIPTION.length() > 50){
                SUBJECT = DESCRIPTION.substring(0, 50);
            }else {
                SUBJECT = DESCRIPTION;
            }
        }else{
            SUBJECT = "KeepSafe support request";
        }

        if(isFormFieldsValid()){
            // The specs are appended only after validation, so the checks see only what the user
            // typed.
            DESCRIPTION = DESCRIPTION + Utilities.getSystemSpecs(this);
            Hashtable<String, String> params = Utilities.getSystemParams(this);

            // Tags are space-separated "key:value" pairs, with spaces inside values replaced by
            // underscores so each stays one token; for example, a firmware of "4.4 beta" becomes
            // "firmware:4.4_beta". This relies on getSystemParams supplying "firmware" and
            // "app_version".
            ZENDESK_TAGS = "";
            ZENDESK_TAGS += "model:" + Build.DEVICE.replace(' ', '_') + " ";
            ZENDESK_TAGS += "firmware:" + params.get("firmware").replace(' ', '_') + " ";
            ZENDESK_TAGS += "app_version:" + params.get("app_version").replace(' ', '_') + " ";
            ZENDESK_TAGS += "app_name:" + "KeepSMS" + " ";
            ZENDESK_TAGS += "os:" + "android" + " ";

            // This is the three-letter code, e.g. "eng" for English.
            String language = Locale.getDefault().getISO3Language();
            ZENDESK_TAGS += "device-language:" + language;

            new SendSupportRequest().execute();
        }
    }
    /**
     * onPreExecute locks the UI on the main thread, doInBackground posts the form, and
     * onPostExecute reports the result. An AsyncTask runs only once, so sendSupportRequest creates
     * a new one for each send.
     */
    private class SendSupportRequest extends AsyncTask<Void, Void, Boolean> {

        Button sendButton;
        public SendSupportRequest() {
            sendButton = (Button) findViewById(R.id.help_send_button);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Each value is URL-encoded as UTF-8 and joined with "&", which is the
                // application/x-www-form-urlencoded body format.
                String tempDescription = "description=" + URLEncoder.encode(DESCRIPTION, "UTF-8");
                String tempFromEmail = "email=" + URLEncoder.encode(FROM_EMAIL, "UTF-8");
                String tempSubject = "subject=" + URLEncoder.encode(SUBJECT, "UTF-8");
                String tempZendeskTags = "set_tags=" + URLEncoder.encode(ZENDESK_TAGS, "UTF-8");

                String postData = tempDescription + "&" + tempFromEmail + "&" + tempSubject + "&" + tempZendeskTags;
                String url = getString(R.string.support_url);

                URL requestUrl = new URL(url);
                Log.d(TAG, "Sending Request " + requestUrl.toExternalForm());
                Log.d(TAG, "Request Tags " + postData);
                HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // After encoding, the body is plain ASCII, so its byte count equals its character
                // count whatever the default charset is.
                con.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
                con.addRequestProperty("X-Zendesk-Mobile-API", "1.0");

                con.setUseCaches(false);
                con.setDoInput(true);
                con.setDoOutput(true);

                // Post the request
                DataOutputStream output = new DataOutputStream(con.getOutputStream());
                // writeBytes keeps only the low byte of each character, which is enough because
                // the body is ASCII.
                output.writeBytes(postData);
                output.flush();
                output.close();
                // Read the response
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()), 8192);
                String line = rd.readLine();
                rd.close();

                Log.d(TAG, line);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error while, submit request", e);
            }

            // Any exception, whether from encoding, the connection, writing or reading, ends up
            // here as a failed send.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            isBackButtonActive = true;

            // On success the screen closes. On failure the button becomes clickable again with
            // "Send again", and the text colors are restored so the user can edit and retry.
            if (sent) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.help_support_send_success), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.help_support_send_fail), Toast.LENGTH_LONG).show();
                // Update the UI back to active
                sendButton.setClickable(true);
                sendButton.setText("Send again");
                ((EditText)findViewById(R.id.help_problem_text)).setTextColor(Color.BLACK);
                ((EditText)findViewById(R.id.help_from_field)).setTextColor(getResources().getColor(R.color.gray_light));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The fields are grayed out and the button is made unclickable, so a second tap cannot
            // start another request while this one runs.
            isBackButtonActive = false;
            ((EditText)findViewById(R.id.help_problem_text)).setTextColor(getResources().getColor(R.color.gray_light));
            ((EditText)findViewById(R.id.help_from_field)).setTextColor(getResources().getColor(R.color.gray_light));
            sendButton.setText(R.string.button_sending);
            sendButton.setClickable(false);
        }
    }
}
