package cz.obvero.androidcallback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;

/** The callback number taken from the SIM while none is set. */
public class ObveroPrefsTest extends AppTestBase {
	private static final String SIM = "+420600100200";

	@Before
	public void simWithNumber() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(SIM);
	}

	private String backNum() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("pref_other_back_num", "");
	}

	@Test
	public void withReadSmsGrantedTheFirstStartStoresTheSimNumber() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
		start();
		assertEquals(SIM, backNum());
	}

	@Test
	public void grantingReadSmsThroughTheRequestStoresTheSimNumber() {
		ObveroActivity activity = start();
		assertEquals("", backNum());
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
		activity.onRequestPermissionsResult(120, new String[] { Manifest.permission.READ_SMS },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(SIM, backNum());
	}
}
