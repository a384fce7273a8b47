package cz.obvero.androidcallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;

public class MainFragmentTest extends AppTestBase {

	@Test
	public void typedNumberIsSentAsCallbackInTheZeroZeroForm() {
		configure();
		ObveroActivity activity = start();
		send(activity, CALLED);
		assertEquals("[00420111222333 -> 00420777888999]", api.callbacks().toString());
	}

	@Test
	public void routeOverviewListsTheRoutesOfThePublicNumber() {
		configure();
		ObveroActivity activity = start();
		mode(activity, R.id.modeCallForward);
		send(activity, CALLED);
		click(activity, R.id.btnGet);
		assertEquals(activity.getString(R.string.route_line, "00420111222333", "00420777888999"),
				message(latestDialog()));
	}

	@Test
	public void withoutRoutesTheOverviewSaysSo() {
		configure();
		ObveroActivity activity = start();
		mode(activity, R.id.modeCallForward);
		click(activity, R.id.btnGet);
		assertEquals(activity.getString(R.string.no_routes), message(latestDialog()));
	}

	@Test
	public void historyTabLeavesTheDetachedFragmentAloneAndTheNewViewGetsTheCredit() {
		configure();
		ObveroActivity activity = start();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		idle();
		activity.balanceClickHandler(null);
		idle();
		assertNull(activity.mainFragment.getTypedNumberToCall());

		bar.selectTab(bar.getTabAt(0));
		idle();
		assertEquals(activity.getString(R.string.credit, "123.45"),
				((TextView) activity.findViewById(R.id.tvCredit)).getText().toString());
	}
}
