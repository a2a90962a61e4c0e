/*
 * EditText that reports every touch as unhandled, so the base class never processes taps and they
 * pass back to the parent view.
 */
package tool.sms.secret.boxes.subviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	// Touch events are ignored
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return false;

	}
}
