/*
 * Offers an automatic or a manual path: one button opens DetectionActivity, the other opens
 * MainActivity, and each stores a user_mode value in UserPrefs.
 */
package eu.chainfire.supersu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import eu.chainfire.supersu.prefs.UserPrefs;

public class GuideActivity extends Activity implements OnClickListener {

	private UserPrefs modeStore;

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Back stores 3. The call comes before killProcess, since nothing after that call runs.
		modeStore.saveInt("user_mode", 3);
		Process.killProcess(Process.myPid());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.autoButton:
				Intent detectionIntent = new Intent(GuideActivity.this, DetectionActivity.class);
				startActivity(detectionIntent);
				finish();

				// Auto stores 2, and manual below stores 1.
				modeStore.saveInt("user_mode", 2);

				break;
			case R.id.manualButton:
				Intent manualIntent = new Intent(GuideActivity.this, MainActivity.class);
				startActivity(manualIntent);
				finish();

				modeStore.saveInt("user_mode", 1);

				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		Button autoButton = (Button) findViewById(R.id.autoButton);
		Button manualButton = (Button) findViewById(R.id.manualButton);
		autoButton.setOnClickListener(this);
		manualButton.setOnClickListener(this);

		modeStore = new UserPrefs(this);
	}

}
