/*
 * Android activity that keeps a periodic login check running while it is visible and saves the
 * board state when paused. onResume reads "Email", "Period" and "Message" from the launching
 * intent, creates a WwwContactThread for "login_email" if logged is false, and starts a thread
 * that repeats that every period seconds. onPause rotates the save files, sends "logout_email"
 * when logged with a positive period, and stops the thread. onThreadResult handles replies, and
 * shared fields are changed inside blocks synchronized on the activity.
 */
package pl.qualanix.edumatrix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import pl.qualanix.edumatrix.protaction.EdumatrixActivity;
import pl.qualanix.edumatrix.protaction.WwwContactThread;

public class MainActivity extends EdumatrixActivity {
	public static final String FILENAME = "Edumatrix.state";
	public static final String FILENAME_LAST = "Edumatrix.last.state";
	/**
	 * Static so the polling thread and other classes reach the current activity through
	 * getInstance; it is set in onResume and never cleared.
	 */
	private static MainActivity instance = null;

	private String email = null;
	/**
	 * A false value makes the next onResume send a login again, which is how a resume after
	 * onPause's logout re-logs in.
	 */
	private boolean logged = true;
	private int triesLeft = 3;
	private int period = 0;
	private Thread connectionCheckingThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		logged = getIntent().getBooleanExtra("Logged", true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (this) {
			instance = this;
			email = getIntent().getStringExtra("Email");
			period = getIntent().getIntExtra("Period", 0);
			// Reset on each resume, so onThreadResult allows three retries per visible session.
			triesLeft = 3;
			if (!logged) {
				new WwwContactThread(this, "login_email", email);
				logged = true;
			}
			String message = getIntent().getStringExtra("Message");
			if (message != null && !netMessageShown(message))
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			if (period > 0) {
				connectionCheckingThread = new Thread() {
					public void run() {
						while (true) {
							try {
								// period is read on every pass, so a new value stored by
								// onThreadResult applies from the next wait; period 30 sleeps
								// 30000 ms.
								Thread.sleep(period * 1000);
								new WwwContactThread(instance, "login_email", email);
							} catch (InterruptedException e) {
								// Interrupting from onPause or onThreadResult ends the loop here.
								return;
							}
						}
					}
				};
				connectionCheckingThread.start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		synchronized (this) {
			// Keeps one previous save: when there is a current file, the old backup is deleted
			// and the current file becomes the backup before saveState writes a new one.
			File fileLast = new File(getFilesDir(), FILENAME_LAST);
			File file = new File(getFilesDir(), FILENAME);
			try {
				if (fileLast.exists() && file.exists()) {
					fileLast.delete();
				}
				if (file.exists()) {
					file.renameTo(fileLast);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			MainView.getInstance().saveState(FILENAME);
			if (logged && period > 0) {
				new WwwContactThread(null, "logout_email", null);
				logged = false;
			}
			if (connectionCheckingThread != null) {
				connectionCheckingThread.interrupt();
				try {
					// Waits at most 10 s, then drops the reference so the next onResume starts a
					// fresh thread.
					connectionCheckingThread.join(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connectionCheckingThread = null;
			}
		}
	}

	/**
	 * Setting logged false before finish makes onPause skip the logout request.
	 */
	public void logout() {
		synchronized (this) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("Logout", true);
			setResult(Activity.RESULT_OK, resultIntent);
			logged = false;
			finish();
		}
	}

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	public void onSmsDialogResult(String code) {
	}

	@Override
	public void onThreadResult(final String result) {
		synchronized (this) {
			// Version and period are updated only when decode accepts the reply; a zero timeout
			// while logged stops polling instead of storing 0.
			if (loginState.decode(result)) {
				checkVersion(loginState);
				int period = loginState.getTimeoutInSeconds();
				if (loginState.isLogged()) {
					if (loginState.getTimeoutInSeconds() == 0 && connectionCheckingThread != null) {
						connectionCheckingThread.interrupt();
						connectionCheckingThread = null;
					} else
						this.period = period;
				}
			}
			// A logged-out state ends the activity and hands the raw reply back as "ThreadResult".
			if (!loginState.isLogged()) {
				synchronized (this) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("ThreadResult", result);
					setResult(Activity.RESULT_OK, resultIntent);
					logged = false;
					finish();
				}
			} else if (result != null && result.contains("Exception")) {
				if (triesLeft > 0) {
					new WwwContactThread(this, "login_email", email);
					triesLeft--;
				} else {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("ThreadResult", result);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			} else if (!netMessageShown(result))
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		}
	}

	public String getEmail() {
		return email;
	}
}
