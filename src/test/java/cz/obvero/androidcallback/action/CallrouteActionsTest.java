package cz.obvero.androidcallback.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ObveroApiStandIn;

/** The client's own rules, against the API stand-in. */
public class CallrouteActionsTest {
	private ObveroApiStandIn api;

	@Before
	public void startApi() throws Exception {
		api = new ObveroApiStandIn(0, "alice:secret:1:+420999000111", "bob:pw:5:+420888000111");
		System.setProperty("obvero.api.url", "http://127.0.0.1:" + api.port() + "/api/v1/");
	}

	@After
	public void stopApi() {
		api.stop();
	}

	private static List<String[]> routes(CallrouteActions actions) throws Exception {
		return CallrouteActions.parseRoutings(actions.execGetRoutes());
	}

	@Test
	public void onlyRouteReplacesTheRoutesOfItsSourceAlone() throws Exception {
		CallrouteActions actions = new CallrouteActions("alice", "secret", "+420999000111");
		actions.execSetRoute("+420111", "+420222", false);
		actions.execSetRoute("+420111", "+420333", false);
		actions.execSetRoute("+420444", "+420555", false);
		assertEquals(3, routes(actions).size());

		actions.execSetRoute("+420111", "+420666", true);
		List<String[]> routes = routes(actions);
		assertEquals(2, routes.size());
		assertEquals("00420444", routes.get(0)[1]);
		assertEquals("00420666", routes.get(1)[2]);
	}

	@Test
	public void deletingFailsWhenTheRoutesCannotBeRead() {
		assertFalse(new CallrouteActions("alice", "secret", "+420888000111").execDelAllConditionedRoutes("+420111"));
		assertTrue(new CallrouteActions("alice", "secret", "+420999000111").execDelAllConditionedRoutes("+420111"));
	}

	@Test
	public void errorAnswersAndAFailedConnectionReachTheCaller() {
		assertEquals("error redirection_loop",
				new CallrouteActions("alice", "secret", "+420999000111").execSetRoute("+420111", "+420999000111", false));
		assertEquals("error authentication_failed", new BalanceAction("alice", "wrong").exec());
		api.stop();
		assertEquals("local_exception", new CallbackAction("alice", "secret", "00420111", "00420222").exec());
	}
}
