/*
 * A static screen that shows the tutorial layout; finishThis closes it and takes a View so a
 * layout's onClick can name it.
 */
package tool.sms.secret.boxes.views.sms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import tool.sms.secret.boxes.R;

/**
 * Shows how hiding works; PublicThreadViewActivity opens it after the first hide.
 */
public class PublicTutorialViewActivity extends Activity {

	public void finishThis(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_public_tutorial_view);
	}
}
