/*
 * Flips one static flag that screens check in onResume to decide whether to demand the PIN again.
 */
package tool.sms.secret.boxes.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Remembers that the screen went off, so that the next screen to resume asks for the PIN;
 * PasswordActivity sets wasScreenOn back to true on the right PIN.
 */
public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * Static and shared by the whole process; it starts true so the first screens open unlocked,
	 * and only onReceive sets it false.
	 */
	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			wasScreenOn = false;
		}
	}
}
