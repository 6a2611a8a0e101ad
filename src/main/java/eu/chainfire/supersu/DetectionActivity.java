/*
 * Runs a two-step root check off the main thread and shows progress, a not-rooted result or an
 * error. onCreate builds a DetectionManager, whose HandlerThread handles check requests and posts
 * outcome codes back to uiHandler. uiHandler either shows a section or, when root was found,
 * queues the su version check, and on success opens MainActivity. The manager's state field is
 * written on the background thread and read on the main one, and it picks which section showState
 * displays. onDestroy quits the background looper and clears the manager reference.
 */
package eu.chainfire.supersu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.supersu.prefs.RootHelper;

public class DetectionActivity extends Activity implements OnClickListener {

	private final String emptyText = "";

	/**
	 * Message codes posted by DetectionHandler: 0 no root, 1 root found, 2 su check failed, 3 su
	 * check passed. The first three also serve as showState keys for the progress, result and
	 * error sections.
	 */
	private final int stateProgress = 0;
	private final int stateRooted = 1;
	private final int stateDenied = 2;
	private final int stateFinished = 3;

	DetectionManager detectionManager;
	RotateAnimation spinAnimation;
	private View progressView;
	private View resultView;
	private View errorView;


	private TextView percentText;
	private ImageView iconView;
	/**
	 * Runs on the main thread. Message 0 arrives when no root was found, and by then the manager
	 * state is 1, so showState shows the result section. A result that arrives after onDestroy,
	 * from a check that was still running, is dropped.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (detectionManager == null) return;

			switch(msg.what){
				case stateProgress:
					spinAnimation.cancel();
					showState(detectionManager.getState());

					break;
				// Root was found, so the spin keeps going while su is probed. The manager state is
				// still 0, so startSuCheck queues the probe.
				case stateRooted:
					setPercent("95");

					detectionManager.startSuCheck();

					break;
				case stateDenied:
					spinAnimation.cancel();
					showState(detectionManager.getState());
					break;
				// Reached only when the su probe passed. finish removes this screen, so going back
				// from MainActivity does not return here.
				case stateFinished:
					setPercent("100");
					spinAnimation.cancel();

					Intent intent = new Intent(DetectionActivity.this, MainActivity.class);
					startActivity(intent);
					finish();

					break;
			}

		}
	};

	/**
	 * Builds a spin that turns from 360 to 0 degrees about the view centre, one turn per 1000 ms,
	 * repeating until cancel is called.
	 */
	private void createAnimation() {
		// Rotation
		spinAnimation = new RotateAnimation(360, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setDuration(1000);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setRepeatMode(Animation.RESTART);
		spinAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
	}

	/**
	 * Shows exactly one of the three sections. Any other value, such as 3, leaves visibility
	 * unchanged.
	 */
	private void showState(int state){
		switch (state){
			case stateProgress:
				progressView.setVisibility(View.VISIBLE);
				resultView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);

				break;
			case stateRooted:
				progressView.setVisibility(View.GONE);
				resultView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);

				break;
			case stateDenied:
				progressView.setVisibility(View.GONE);
				resultView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);

				break;
		}
	}

	private void setPercent(String text){
		percentText.setText(text);
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Ends the whole process after the normal back handling, and the detection thread ends
		// with it.
		Process.killProcess(Process.myPid());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.howToRoot:

				RootHelper.openUrl(this, RootHelper.howToRootUrl);

				break;
			case R.id.binaryFaq:

				RootHelper.openUrl(this, RootHelper.binaryFaqUrl);

				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		detectionManager = new DetectionManager(this);

		setContentView(R.layout.activity_detection);

		// Views
		progressView = findViewById(R.id.progressSection);
		resultView = findViewById(R.id.resultSection);
		errorView = findViewById(R.id.errorSection);

		Button howToRoot = (Button) findViewById(R.id.howToRoot);
		Button binaryFaq = (Button) findViewById(R.id.binaryFaq);
		howToRoot.setOnClickListener(this);
		binaryFaq.setOnClickListener(this);

		percentText = (TextView) findViewById(R.id.percentText);

		iconView = (ImageView) findViewById(R.id.icon);

		// A new manager starts in state 0, so this shows the progress section.
		int state = detectionManager.getState();

		showState(state);
		createAnimation();

		// State 0 means no result yet, so the screen shows 80 and spins the icon until a result
		// arrives.
		if(state == 0){
			setPercent("80");
			iconView.startAnimation(spinAnimation);
		}

		// Queues message 0 on the background thread. The call returns at once, and the outcome
		// comes back through uiHandler.
		detectionManager.startRootCheck();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// The spin is started only in state 0, and it is cancelled here if that state remains.
		if(detectionManager.getState() == 0){
			spinAnimation.cancel();
		}

		// Quitting the looper drops check requests that are still queued.
		detectionManager.quit();
		detectionManager = null;
	}

	interface STATE {
	}

	/**
	 * Owns the background HandlerThread and the state field: 0 while checking or after success, 1
	 * when not rooted, 2 when the su check failed.
	 */
	static class DetectionManager {
		final DetectionActivity activity;
		private final int busyState;
		private Handler handler;
		private final int idleState;
		int state;

		public DetectionManager(DetectionActivity activity) {
			this.idleState = 0;
			this.busyState = 1;
			this.activity = activity;
			this.state = 0;
			// Each manager starts its own thread, and quit ends that thread's looper.
			HandlerThread handlerThread = new HandlerThread("super_su_detection");
			handlerThread.start();
			this.handler = new DetectionHandler(this, handlerThread.getLooper());
		}

		public void quit() {
			this.handler.getLooper().quit();
		}

		public int getState() {
			return this.state;
		}

		/**
		 * Both start methods do nothing once state has left 0, so a check that has produced a
		 * result is not run again.
		 */
		public void startRootCheck() {
			if (this.state == 0) {
				this.handler.sendEmptyMessage(0);
			}
		}

		public void startSuCheck() {
			if (this.state == 0) {
				this.handler.sendEmptyMessage(1);
			}
		}

		/**
		 * Runs on the manager's thread, so the blocking root and su probes and the 700 ms pauses
		 * stay off the main thread.
		 */
		static class DetectionHandler extends Handler {
			final DetectionManager manager;

			public DetectionHandler(DetectionManager manager, Looper looper) {
				super(looper);
				this.manager = manager;
			}

			public void handleMessage(Message message) {
				super.handleMessage(message);
				switch (message.what) {
					case 0:
						// Message 0 checks for root, pauses, then reports. If rooted, state stays
						// 0 and code 1 is posted. If not rooted, state is set to 1 before code 0
						// is posted, so uiHandler reads the new state.
						boolean rooted = RootHelper.isRooted();
						// An interrupted pause only prints the trace, and the result is still
						// reported.
						try {
							Thread.sleep(700L);
						}
						catch (InterruptedException exception) {
							exception.printStackTrace();
						}
						if (rooted) {
							this.manager.activity.uiHandler.sendEmptyMessage(1);
							return;
						}
						this.manager.state = 1;
						this.manager.activity.uiHandler.sendEmptyMessage(0);
						return;
					case 1:
						int probeVersion = SuperUser.probeVersion("su");
						try {
							Thread.sleep(700L);
						}
						catch (InterruptedException exception) {
							exception.printStackTrace();
						}
						// A negative probe result fails, while 0 passes, as does 277 or above. For
						// example, 276 sets state 2 and posts 2, while 277 posts 3 and leaves
						// state at 0.
						if (probeVersion < 0 || (probeVersion > 0 && probeVersion < 277)) {
							this.manager.state = 2;
							this.manager.activity.uiHandler.sendEmptyMessage(2);
							return;
						}
						this.manager.activity.uiHandler.sendEmptyMessage(3);
						return;
				}
			}
		}
	}
}
