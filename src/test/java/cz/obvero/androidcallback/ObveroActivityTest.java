package cz.obvero.androidcallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ObveroActivityTest extends AppTestBase {

	@Test
	public void portraitShowsTwoTabs() {
		configure();
		ObveroActivity activity = start();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(2, bar.getTabCount());
		assertEquals(activity.getString(R.string.change_mode_standard_callback), bar.getTabAt(0).getText());
		assertEquals(activity.getString(R.string.tab_title_in_portrait_mode), bar.getTabAt(1).getText());
		assertNotNull(activity.findViewById(R.id.edPhone));

		activity.findViewById(R.id.action_change_mode).performClick();
		idle();
		assertNotNull(shadowOf(app).getLatestPopupWindow());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsBothFragmentsAndTheModeTitle() {
		configure();
		ObveroActivity activity = start();
		assertNotNull(activity.findViewById(R.id.main_content).findViewById(R.id.edPhone));
		assertNotNull(activity.findViewById(R.id.called_list).findViewById(android.R.id.list));
		assertEquals(activity.getString(R.string.change_mode_standard_callback),
				activity.getSupportActionBar().getTitle());
	}

	@Test
	public void withNothingConfiguredTheWelcomeDialogShows() {
		ObveroActivity activity = start();
		assertEquals(activity.getString(R.string.dlg_title_welcome), shadowOf(latestDialog()).getTitle());
	}

	@Test
	public void telLaunchWithoutDialerSaysSoThenOrdersTheStandbyCallback() {
		configure();
		setPref("pref_set_default_mode", app.getString(R.string.call_method_direct_call_mode));
		setPref("pref_set_standby_mode", app.getString(R.string.call_method_callback_mode));
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + CALLED)));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.dlg_title_cannot_make_direct_call), shadowOf(latestDialog()).getTitle());
		assertEquals("[00420111222333 -> 00420777888999]", api.callbacks().toString());
	}
}
