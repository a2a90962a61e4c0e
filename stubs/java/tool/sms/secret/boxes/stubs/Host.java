/*
 * install must precede the app's first SMS, contacts or SmsManager use; setting reads strings.xml
 * relative to the working directory.
 */
package tool.sms.secret.boxes.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.android.internal.telephony.ISms;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Puts in place the phone's parts that Robolectric, the app's host here, lacks: the SMS store,
 * the contacts and the SMS service. The SMS service stand-in answers SmsManager's questions with
 * defaults; Robolectric's own SmsManager shadow records what is sent.
 */
public final class Host {

	public static void install() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		// TelephonyManager drops a service whose binder is null.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	/** A string of the app's settings (src/main/res/values), for the stand-in servers run by hand. */
	public static String setting(String name) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate("/resources/string[@name='" + name + "']",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/res/values/strings.xml")));
	}
}
