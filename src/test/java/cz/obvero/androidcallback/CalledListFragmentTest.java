package cz.obvero.androidcallback;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "land")
public class CalledListFragmentTest extends AppTestBase {

	@Test
	public void listsSentNumbersNewestFirstAndResendsInTheirOwnMode() throws Exception {
		configure();
		ObveroActivity activity = start();
		send(activity, CALLED);
		Thread.sleep(1100); // the history's time has whole seconds
		mode(activity, R.id.modeSkypeCallback);
		send(activity, "alice.skype");

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("alice.skype", ((Map<?, ?>) list.getAdapter().getItem(0)).get("called_contact"));
		assertEquals(CALLED, ((Map<?, ?>) list.getAdapter().getItem(1)).get("called_contact"));

		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("[00420111222333 -> 00420777888999, +420111222333 -> skype:alice.skype, "
				+ "00420111222333 -> 00420777888999]", api.callbacks().toString());
	}
}
