package cz.obvero.androidcallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.TextView;

import cz.obvero.androidcallback.action.CallrouteActions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs on the Obvero API, through ObveroActivity. */
public class ApiTest extends AppTestBase {

	private static String credit(ObveroActivity activity) {
		return ((TextView) activity.findViewById(R.id.tvCredit)).getText().toString();
	}

	@Test
	public void creditShowsAfterStart() {
		configure();
		assertEquals(app.getString(R.string.credit, "123.45"), credit(start()));
	}

	@Test
	public void wrongPasswordGivesAccessDeniedAndTheLastKnownCredit() {
		configure();
		setPref("pref_sec_password", "wrong");
		setPref("last_known_credit_state", "99.00");
		ObveroActivity activity = start();
		assertEquals(app.getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd),
				ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.credit_last_known, "99.00"), credit(activity));
	}

	@Test
	public void callForwardAddsShowsAndRemovesTheRoute() throws Exception {
		configure();
		ObveroActivity activity = start();
		mode(activity, R.id.modeCallForward);
		send(activity, CALLED);
		assertEquals(app.getString(R.string.toast_call_routing_changed), ShadowToast.getTextOfLatestToast());

		click(activity, R.id.btnGet);
		assertEquals(app.getString(R.string.route_line, "00420111222333", "00420777888999"),
				message(latestDialog()));

		click(activity, R.id.btnStorno);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.toast_rules_for_conditioned_routing_removed),
				ShadowToast.getTextOfLatestToast());
		assertTrue(CallrouteActions.parseRoutings(new CallrouteActions("alice", "secret", PUBLIC).execGetRoutes())
				.isEmpty());
	}

	@Test
	public void redirectAndCallSetsTheOnlyRouteThenDialsThePublicNumber() throws Exception {
		configure();
		new CallrouteActions("alice", "secret", PUBLIC).execSetRoute(BACK, "00420555000111", false);
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PUBLIC));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.server.telecom";
		dialer.activityInfo.name = "CallActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(call, dialer);

		ObveroActivity activity = start();
		mode(activity, R.id.modeRedirectAndCall);
		send(activity, CALLED);

		String routes = new CallrouteActions("alice", "secret", PUBLIC).execGetRoutes();
		assertEquals(1, CallrouteActions.parseRoutings(routes).size());
		assertEquals("00420777888999", CallrouteActions.parseRoutings(routes).get(0)[2]);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:" + PUBLIC, started.getDataString());
	}

	@Test
	public void withTheApiDownTheCallbackFallsBackToSmsWhenDataAndSmsIsSet() {
		configure();
		setPref("pref_sec_callback_behavior", app.getString(R.string.send_settings_via_data_sms));
		ObveroActivity activity = start();
		api.stop();
		send(activity, "+420777000021");
		assertEquals("1234#" + BACK + "#+420777000021",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
