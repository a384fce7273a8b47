package cz.obvero.androidcallback.action;

/**
 * Asks the Obvero API for the account's credit.
 */
public class BalanceAction {

	private final ObveroApi api;

	public BalanceAction(String user, String password) {
		api = new ObveroApi(user, password);
	}

	/**
	 * Returns the credit as text, an "error ..." answer, or "local_exception".
	 */
	public String exec() {
		return api.request("GET", "balance");
	}
}
