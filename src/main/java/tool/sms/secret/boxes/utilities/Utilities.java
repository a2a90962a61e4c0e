/*
 * Static helpers for screens and support: enabling or disabling a whole view tree, picking an
 * email from the device accounts, collecting device and version details into a text block,
 * starting PasswordActivity, and mailing the stored final PIN over authenticated SMTP.
 * getSystemSpecs builds its text from getSystemParams. sendEmailPinReminder reads the PIN through
 * Preferences and logs in through the nested SMTPAuthenticator, whose credentials come from string
 * resources. No state is kept between calls.
 */
package tool.sms.secret.boxes.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import tool.sms.secret.boxes.PasswordActivity;
import tool.sms.secret.boxes.R;

/**
 * Collection of useful methods common to all objects
 */
public class Utilities {

	
	public static final String BITLY_URL_STORE = "bitlyUrlStore";
	public static final String GOOGLE_CAMPAIGN = "tellfriend";
	public static final String GOOGLE_MEDIUM = "keepsafeapp";
	
	
	   /**
	     * Recursively traverse a view and set the enabled state of every element inside
	     */
	    public static void disableView(View v, boolean enable) {
	        // Set the enabled state of the view
	    	v.setEnabled(enable);

	        // Recursively apply it to all children
	        ViewGroup group = null;
	        // Only ViewGroups have children, so for any other view the recursion ends after its
	        // own state is set.
	        if (v instanceof ViewGroup) {
	            group = (ViewGroup) v;
	        }
	        if (group == null) {
	            return;
	        }
	        // Depth-first: each child applies the same flag to its whole subtree before the next
	        // sibling is visited.
	        for (int i = 0; i < group.getChildCount(); i++) {
	            disableView(group.getChildAt(i), enable);
	        }
	    }
	
	
	/**
	 * Attempts to try and return the email the user may use for account creation
	 * @param activity current activity context, to be used to query the account manager
	 * @return a valid email if possible, empty string otherwise
	 */
	public static String getPossibleEmail(Context activity) {
		
		final AccountManager manager = AccountManager.get(activity);
		String email = "";

		// collect all accounts on this device
		final Account[] accounts = manager.getAccounts();
		
		if (accounts.length > 0) {
			
			// Requires some text, an at sign, more text, a dot, then only lowercase letters to the
			// end. A name whose last part has capitals or digits is skipped.
			final Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
			// try and return a valid one, without caring about gmail accounts
			for (int k = 0; k < accounts.length; k++) {
				
				// verify email validity
				final boolean validEmail = emailPattern.matcher(accounts[k].name).matches();
				if (validEmail) {
					// Returns the first matching account in the order getAccounts lists them, and
					// later matches are never checked.
					return accounts[k].name;
				} 
			}
		}

		// Still the empty string here, both when the device has no accounts and when none of them
		// matches.
		return email;
	}

	/**
	 * Returns the KEEPSAFE client version as well as the device specs to the user
	 * @param context current activity context
	 * @return a Hashtable<Sring, String> containing the following keys
	 * "model", "firmware", "app_version" and "uuid"
	 */
	public static Hashtable<String, String> getSystemParams(Context context) {
		Hashtable<String, String> system = new Hashtable<String, String>();
		
		
		String deviceId = "";
		String appVersion = "";
		
		// All four puts come after both lookups. If reading the package version or the device UUID
		// throws, the exception is swallowed and the map comes back empty rather than partly
		// filled.
		try {
			// get the app version
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
					.versionName;
			
			DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
			deviceId = uuidFactory.getDeviceUuid().toString();
			
			system.put("model", Build.MODEL);
			system.put("firmware", Build.VERSION.RELEASE);
			system.put("app_version", appVersion);
			system.put("uuid", deviceId);
			
		} catch (Exception ex) {}
		
		return system;
	}
	
	/**
	 * Returns a formatted "response"
	 * @param context current activity context
	 */
	public static String getSystemSpecs(Context context) {

		// If getSystemParams returned an empty map, each get yields null and the text below shows
		// the word null in every field.
		Hashtable<String, String> system = Utilities.getSystemParams(context);

		String model = system.get("model");
		String firmware = system.get("firmware");
		String appVersion = "\nVersion: " + system.get("app_version");
		String deviceUuid = "\nID: " + system.get("uuid");
	
		
		
		String userEmailMsg = "\n\n\nPlease do not delete the following device information:";
		
		// Resulting layout: blank lines, the notice, then Model, Firmware, Version and ID, each on
		// its own line.
		userEmailMsg += "\nModel: " + model + "\nFirmware: "
				+ firmware + appVersion + deviceUuid;
	
		return userEmailMsg;
	}
	
	
	/**
	 * Logs only in debug builds
	 */
	public static void log(String tag, String msg){
		if(tag==null)
			tag ="null";
		if(msg == null)
			msg = "null";
		if("RELEASE".equalsIgnoreCase("DEBUG"))
			Log.d(tag,msg);
	}
	
	public static void showPasswordActivity(Activity activity){
		Intent intent=new Intent(activity, PasswordActivity.class);
		// NO_HISTORY keeps the started activity off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		activity.startActivity(intent);
	}
	
	public static void sendEmailPinReminder(Context context, String email) throws SendFailedException, MessagingException {
		// Null when no final PIN is stored, and the body then shows the word null.
		String pin = Preferences.getFinalPIN(context);
		// Create properties, get Session
		Properties props = new Properties();

		props.put("mail.transport.protocol", "smtp");// protocol
		props.put("mail.smtp.host", context.getString(R.string.smtp_host));// SMTP server
		props.put("mail.smtp.port", context.getString(R.string.smtp_port));              // port
		props.put("mail.smtp.auth", "true");            // use SMTP authentication
		// STARTTLS is both enabled and required, so the connection fails if the server does not
		// offer it. The server's identity is checked against its certificate.
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");
		props.put("mail.smtp.ssl.checkserveridentity", "true");
		
		// The PIN is inserted as-is inside a bold element, between localized heading and paragraph
		// strings.
		String emailBody = "<h2>KeepSMS "+ context.getString(R.string.pin_reminder_text) +"</h2><p>" + context.getString(R.string.pin_reminder_email_body_p1) + ": <b>" + 
				pin + "</b>.</p><p><i>KeepSMS team</i></p>";
			
		// Get a session that authenticates against the SMTP server
		Session session = Session.getDefaultInstance(props, new SMTPAuthenticator(context));
		//  Create an instance of Transport for the session.
		final Transport transport = session.getTransport();
		// Instantiate a message
		final MimeMessage message = new MimeMessage(session);
		
		// The alternative multipart holds only the single HTML part built below.
		final MimeMultipart multipart = new MimeMultipart("alternative");
		final MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setContent(emailBody,"text/html;charset=utf-8");    // the content and its charset
		multipart.addBodyPart(htmlPart);
		message.setContent(multipart);  
		
		//Set message attributes
		message.setFrom(new InternetAddress(context.getString(R.string.smtp_user)));
		
		// The subject is encoded as UTF-8 so the localized reminder text survives.
		message.setSubject("KeepSMS " + context.getString(R.string.pin_reminder_text) , "utf-8");
		
		// Set the recipients of the message
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(email));
		
		// Connect to the SMTP server
		transport.connect();

		// Send the message to the server
		transport.sendMessage(message,
				message.getRecipients(Message.RecipientType.TO));

		// Disconnect
		transport.close();
	}
	
	/**
	 * Supplies the SMTP login when the session authenticates, which mail.smtp.auth set to true
	 * causes on connect. It keeps the context only to read string resources.
	 */
	static private class SMTPAuthenticator extends Authenticator {
        private final Context context;

        SMTPAuthenticator(Context context) {
            this.context = context;
        }

        /**
         * Reads both resources on every call. The login name and the message's sender address both
         * come from the smtp_user resource.
         */
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(context.getString(R.string.smtp_user), context.getString(R.string.smtp_password));
        }
 }

}
