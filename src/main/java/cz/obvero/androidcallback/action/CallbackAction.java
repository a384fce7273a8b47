package cz.obvero.androidcallback.action;

/**
 * Orders a callback through the Obvero API: the exchange calls the caller, then connects the
 * recipient, which may be "skype:" and a Skype name.
 */
public class CallbackAction {

	private final ObveroApi api;
	private final String caller;
	private final String recipient;

	public CallbackAction(String user, String password, String caller, String recipient) {
		api = new ObveroApi(user, password);
		this.caller = caller;
		this.recipient = recipient;
	}

	/**
	 * Returns "callback_ordered", an "error ..." answer, or "local_exception".
	 */
	public String exec() {
		return api.request("POST", "callback", "caller", caller, "recipient", recipient);
	}
}
