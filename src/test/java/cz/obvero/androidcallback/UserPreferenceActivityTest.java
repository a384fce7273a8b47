package cz.obvero.androidcallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;

public class UserPreferenceActivityTest extends AppTestBase {

	@Test
	public void settingsItemOpensTheScreenWhereSmsOnlySendsTheCallbackAsSms() {
		configure();
		ObveroActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserPreferenceActivity.class.getName(), started.getComponent().getClassName());

		UserPreferenceActivity settings = Robolectric.buildActivity(UserPreferenceActivity.class, started).setup().get();
		ListPreference sendBy = (ListPreference) settings.findPreference("pref_sec_callback_behavior");
		sendBy.setValueIndex(2);

		send(activity, CALLED);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1234#" + BACK + "#" + CALLED, sms.getText());
		assertTrue(api.callbacks().isEmpty());
	}
}
