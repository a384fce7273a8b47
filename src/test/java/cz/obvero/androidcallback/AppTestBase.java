package cz.obvero.androidcallback;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ObveroApiStandIn;

/**
 * Runs ObveroActivity against the API stand-in on 127.0.0.1, with AsyncTasks run at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String BACK = "+420111222333";
	static final String PUBLIC = "+420999000111";
	static final String CALLED = "+420777888999";

	ObveroApiStandIn api;
	Application app;

	@Before
	public void startApi() throws Exception {
		api = new ObveroApiStandIn(0, "alice:secret:123.45:" + PUBLIC, "bob:pw:5:+420888000111");
		System.setProperty("obvero.api.url", "http://127.0.0.1:" + api.port() + "/api/v1/");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** alice's account, the callback number, the SMS PIN and the public number; no SMS prompt. */
	void configure() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_sec_user", "alice")
				.putString("pref_sec_password", "secret").putString("pref_other_back_num", BACK)
				.putString("pref_sec_obvero_pin", "1234").putString("pref_adv_public_number", PUBLIC)
				.putBoolean("pref_sec_callback_confirmation", false).commit();
	}

	void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	ObveroActivity start() {
		return start(new Intent(app, ObveroActivity.class));
	}

	ObveroActivity start(Intent intent) {
		ObveroActivity activity = Robolectric.buildActivity(ObveroActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the item of the change-mode menu. */
	static void mode(ObveroActivity activity, int itemId) {
		PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.edPhone));
		popup.inflate(R.menu.obvero_change_mode_menu);
		activity.onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
	}

	/** Types the number into edPhone and presses btnCallback. */
	static void send(ObveroActivity activity, String number) {
		((EditText) activity.findViewById(R.id.edPhone)).setText(number);
		click(activity, R.id.btnCallback);
	}

	static void click(ObveroActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
