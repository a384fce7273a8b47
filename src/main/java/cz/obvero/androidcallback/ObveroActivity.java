/*
 * Takes a destination, which is typed, picked from contacts, delivered as the data of the
 * launching intent or replayed from history, and dispatches it according to the mode held in
 * app_mode. The modes are: a callback ordered through the API or by SMS, a callback to a
 * "skype:"-prefixed contact through the API, a direct dial, a route change followed by a dial of
 * the public number, and route forwarding. Network work runs in AsyncTask subclasses whose
 * onPostExecute reports through toasts, the fragment's progress bar and the static stage field.
 * That field drives a single fallback to a standby call method when an intent-launched attempt
 * fails. Dispatches add a row to the called-list table, and the mode is kept in the activity's
 * private SharedPreferences so it survives restarts.
 */
package cz.obvero.androidcallback;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.obvero.androidcallback.action.BalanceAction;
import cz.obvero.androidcallback.action.CallbackAction;
import cz.obvero.androidcallback.action.CallrouteActions;
import cz.obvero.androidcallback.support.ObveroPrefs;
import cz.obvero.androidcallback.support.dbInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Serves as the callback target of both fragments and of the mode popup menu. The fragments reach
 * dispatch, history and GUI updates through the interface methods, and this class reaches them
 * through the public mainFragment and calledListFragment fields.
 */
public class ObveroActivity extends ActionBarActivity implements MainFragment.MainInterface,
		CalledListFragment.calledListInterface, OnMenuItemClickListener
{

	/**
	 * Log tag used only when reading a picked contact fails in onActivityResult.
	 */
	private static final String DEBUG_TAG = "cz.obvero.androidcallback.ObveroActivity";

	/**
	 * Current dispatch mode, one of the APP_MODE_ values. onCreate reads it back from the activity
	 * preferences, and it is written there by onSaveInstanceState, contactClickHandler and
	 * onMenuItemClick. makeCallFromCalledList overwrites it from a history row.
	 */
	private int app_mode = 1;
	// callback ordered via Obvero API or via SMS
	private static final int APP_MODE_STANDARD_CALLBACK = 1;
	/**
	 * Sends the destination as free text with a "skype:" prefix through the API. onCreate replaces
	 * it with standard callback for intent launches, because the intent carries a phone number.
	 */
	private static final int APP_MODE_SKYPE_CALLBACK = 2;
	// use Obvero API to manage routes - either set forward for the public
	// number or show state of routes
	private static final int APP_MODE_CALL_FORWARD = 3;
	/**
	 * Dials the destination with ACTION_CALL on the device itself.
	 */
	private static final int APP_MODE_DIRECT_CALL = 4;
	// use Obvero API to change redirection and then do usual outgoing call
	// to the Obvero public number
	private static final int APP_MODE_REDIRECT_AND_CALL = 5;
	/**
	 * Ids for showDialog. onCreateDialog builds the dialog for an id the first time it is shown,
	 * and the platform caches it, so a dialog's text is fixed from then on. The route overview is
	 * the exception, because it is removed before each show.
	 */
	private static final int DLG_NO_VALID = 0;
	private static final int DLG_NO_VALID_TO_API_USE = 1;
	private static final int DLG_NO_VALID_TO_ROUTE = 2;
	private static final int DLG_NO_VALID_FOR_DIRECT_CALL = 3;
	private static final int DLG_DATA_CONNECTIVITY_NEEDED = 4;
	private static final int DLG_DATA_CONNECTIVITY_NEEDED_FOR_SKYPE_CALLBACK = 5;
	private static final int DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING = 6;
	private static final int DLG_SMS_SEND_CONFIRMATION = 7;
	private static final int DLG_INSERT_SKYPE_CONTACT = 8;
	private static final int DLG_REALLY_MAKE_CALLBACK = 9;
	private static final int DLG_REALLY_MAKE_CALL_ROUTE = 10;
	private static final int DLG_REALLY_REMOVE_ROUTE_SETTINGS = 11;
	private static final int DLG_ROUTE_OVERVIEW = 12;
	private static final int DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE = 13;

	/**
	 * Request code that onActivityResult matches to recognise a result from the contact picker
	 * launched in contactClickHandler.
	 */
	private static final int CONTACT_PICKER_REQUEST = 1001; // data from
															// Contact-picker
	private volatile String callTo = ""; // number selected by user interface

	/**
	 * Static, so it survives activity recreation and can be written by the static nested
	 * TabListener. Stage-two fallbacks dial this value, not callTo.
	 */
	private static String previouslyTypedContact = "";

	/**
	 * Fallback state for launches that carry a number. onCreate sets ONE. The first failure moves
	 * ONE to TWO, and switchAppToModeForStageTwo then tries the standby method. A failure in TWO
	 * moves to OFF, and a started call or callback sets OFF. Being static, it outlives activity
	 * recreation and is shared by every instance.
	 */
	private static int stage = 0;
	private static final int APP_IN_STAGE_OFF = 0;
	private static final int APP_IN_STAGE_ONE = 1;
	private static final int APP_IN_STAGE_TWO = 2;

	/**
	 * Configuration holder created in onCreate. Every validity check, credential and number used
	 * for dispatch comes from here.
	 */
	private volatile ObveroPrefs prefs = null;

	/**
	 * Last known connectivity, starting at true. Only a "local_exception" result from a task sets
	 * it false, and most other results set it true again. The do* methods read it to pick data or
	 * SMS, or to show a connectivity dialog without trying the network.
	 */
	private volatile boolean networkIsPresent = true;

	/**
	 * Lazily created by getDbHelper and closed and set to null in onStop, so every reader must go
	 * through getDbHelper rather than the field.
	 */
	private dbInterface dbHelper = null;

	/**
	 * Caller number kept by callbackOverSMS, so that the SMS can still be built after a
	 * confirmation dialog or a permission request returns.
	 */
	private String caller_for_dialog = null;

	/**
	 * Called number kept alongside caller_for_dialog for the same deferred SMS send.
	 */
	private String called_for_dialog = null;

	/**
	 * Public so the static TabListener can assign it. In portrait mode it stays null until the
	 * first tab is selected.
	 */
	public MainFragment mainFragment = null;
	/**
	 * Assigned in the same way as mainFragment. Callers check it for null before calling
	 * updateList.
	 */
	public CalledListFragment calledListFragment = null;

	/**
	 * Tags used to find fragments that the fragment manager restored after a configuration change.
	 */
	private String MainFragmentTag = "Main";
	private String CalledListFragmentTag = "Called";

	/**
	 * Message shown by DLG_ROUTE_OVERVIEW, written just before that dialog is rebuilt.
	 */
	private volatile String routeOverviewMessage = "";

	/**
	 * Request codes for the two runtime permissions asked for here. onRequestPermissionsResult
	 * forwards any other code to ObveroPrefs.
	 */
	private final int REQUEST_CODE_FOR_SEND_SMS_PERMISSION = 121;
	private final int REQUEST_CODE_FOR_CALL_PHONE_PERMISSION = 122;


	/**
	 * Maps a mode to its title string. Any value outside the five modes yields the undefined-error
	 * string, so a bad persisted value shows up in the title instead of failing.
	 */
	private String getTitleByAppMode(int appMode) {
		String title = "";
		switch (appMode) {
			case APP_MODE_STANDARD_CALLBACK: {
				title = getString(R.string.change_mode_standard_callback);
				break;
			}
			case APP_MODE_DIRECT_CALL: {
				title = getString(R.string.change_mode_direct_call);
				break;
			}
			case APP_MODE_SKYPE_CALLBACK: {
				title = getString(R.string.change_mode_skype_callback);
				break;
			}
			case APP_MODE_CALL_FORWARD: {
				title = getString(R.string.change_mode_call_forward);
				break;
			}
			case APP_MODE_REDIRECT_AND_CALL: {
				title = getString(R.string.change_mode_redirect_and_call);
				break;
			}
			default: {
				title = getString(R.string.change_mode_undefined_error_case);
				break;
			}
		}

		return title;
	}

	/**
	 * Applies the default call method from settings. The "actual mode" value keeps the current
	 * app_mode. The callback, direct-call and redirect-and-call values set their mode, and any
	 * other value also leaves app_mode unchanged, so forwarding and the skype mode are never
	 * chosen here.
	 */
	private void switchAppToDefaultMode() {
		String firstModeInApp = prefs.getDefaultCallMethod();
		if (!firstModeInApp.equals(getString(R.string.call_method_actual_mode))) {
			if (firstModeInApp.equals(getString(R.string.call_method_callback_mode)))
				app_mode = APP_MODE_STANDARD_CALLBACK;
			else if (firstModeInApp.equals(getString(R.string.call_method_direct_call_mode)))
				app_mode = APP_MODE_DIRECT_CALL;
			else if (firstModeInApp.equals(getString(R.string.call_method_redirect_and_call)))
				app_mode = APP_MODE_REDIRECT_AND_CALL;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lifecycle order: restore the typed contact, load settings and the stored mode, read a
		// number from the intent, attach the fragments for the current layout, ask for
		// confirmation if a number arrived, then fetch the balance.
		super.onCreate(savedInstanceState);

		// Only recreated activities have a bundle, so a fresh launch keeps whatever the static
		// previouslyTypedContact already held.
		if (savedInstanceState != null)
			previouslyTypedContact = savedInstanceState.getString(getString(R.string.stored_typed_contact));

		Fragment existingMainFragment = null;
		Fragment existingCalledListFragment = null;
		boolean oldMainFragmentToRemove = false;
		boolean oldCalledListFragmentToRemove = false;

		setContentView(R.layout.container);

		// Must come before the intent handling below, which asks it for the history and
		// default-mode settings.
		prefs = new ObveroPrefs(this);

		// when a tel is commanded from action
		Intent intent = getIntent();

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		// Falls back to standard callback when no mode was ever stored.
		app_mode = sharedPref.getInt(getString(R.string.stored_app_mode), APP_MODE_STANDARD_CALLBACK);

		if (intent.getData() != null) {
			// The scheme-specific part of the data URI is the number. For example,
			// "tel:555-123-456" gives "555-123-456", and removing the dashes leaves "555123456".
			callTo = intent.getData().getSchemeSpecificPart();
			if (callTo != null) {
				callTo = callTo.replaceAll("-", "");
				// Also recorded as the typed contact, so the stage-two fallback dials the same
				// number.
				previouslyTypedContact = callTo;
			}

			// Marks this run as intent-launched, which permits one fallback to the standby method
			// if the first attempt fails.
			stage = APP_IN_STAGE_ONE;

			if (prefs.getUseLastCallMethodFromHistorySettings()) {
				// getDbHelper assigns the dbHelper field, which is why the next line can use the
				// field directly.
				SQLiteDatabase db = getDbHelper().getWritableDatabase();
				int new_mode = dbHelper.getLatestAppModeForNumberFromHistory(db, callTo);
				// The history lookup is read as "no entry" when it returns 0. In that case the
				// default call method from settings decides instead.
				if (new_mode != 0) {
					this.app_mode = new_mode;
				} else {
					switchAppToDefaultMode();
				}
			} else {
				switchAppToDefaultMode();
			}

			// A number from an intent is never sent as a skype contact.
			if (app_mode == APP_MODE_SKYPE_CALLBACK)
				app_mode = APP_MODE_STANDARD_CALLBACK;
		}

		// Landscape layout shows both fragments side by side, with the mode as the action bar
		// title. For each fragment the code first looks in its container. If the fragment is only
		// found by tag, it is removed and a fresh one is added in the same transaction.
		if (findViewById(R.id.fragment_container_landscape) != null) {

			ActionBar actionbar = getSupportActionBar();
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionbar.setTitle(getTitleByAppMode(app_mode));
			actionbar.setDisplayShowTitleEnabled(true);

			existingMainFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
			if (existingMainFragment == null) {
				existingMainFragment = getSupportFragmentManager().findFragmentByTag(MainFragmentTag);

				if (existingMainFragment == null) {
					mainFragment = new MainFragment();
				} else {
					// removing and adding new from saved instance
					oldMainFragmentToRemove = true;
					mainFragment = new MainFragment();
				}

				FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

				if (oldMainFragmentToRemove)
					tr.remove(existingMainFragment);

				tr.add(R.id.main_content, mainFragment, MainFragmentTag);
				tr.commit();
			} else {
				// A fragment already restored in its container is reused as it is.
				mainFragment = (MainFragment) existingMainFragment;
			}

			existingCalledListFragment = getSupportFragmentManager().findFragmentById(R.id.called_list);
			if (existingCalledListFragment == null) {
				existingCalledListFragment = getSupportFragmentManager().findFragmentByTag(CalledListFragmentTag);

				if (existingCalledListFragment == null) {
					calledListFragment = new CalledListFragment();
				} else {
					// removing and adding new from saved instance
					oldCalledListFragmentToRemove = true;
					calledListFragment = new CalledListFragment();
				}

				FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

				if (oldCalledListFragmentToRemove)
					tr.remove(existingCalledListFragment);

				tr.add(R.id.called_list, calledListFragment, CalledListFragmentTag);
				tr.commit();
			} else {
				calledListFragment = (CalledListFragment) existingCalledListFragment;
			}
		} else if (findViewById(R.id.fragment_container_portrait) != null) {
			// Portrait layout uses tabs. Fragments restored from an earlier configuration are
			// removed, because TabListener creates fresh ones when a tab is selected and writes
			// them into the fields.
			existingMainFragment = getSupportFragmentManager().findFragmentByTag(MainFragmentTag);

			existingCalledListFragment = getSupportFragmentManager().findFragmentByTag(CalledListFragmentTag);

			if (existingMainFragment != null) {
				FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
				tr.remove(existingMainFragment);
				tr.commit();
			}

			if (existingCalledListFragment != null) {
				FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
				tr.remove(existingCalledListFragment);
				tr.commit();
			}

			ActionBar actionbar = getSupportActionBar();
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionbar.setDisplayShowTitleEnabled(false);

			// The first tab carries the mode title. updateGui later rewrites tab 0 whenever the
			// mode changes.
			Tab tab = actionbar.newTab().setText(getTitleByAppMode(app_mode))
					.setTabListener(new TabListener<MainFragment>(this, MainFragmentTag, MainFragment.class));

			actionbar.addTab(tab);

			tab = actionbar.newTab().setText(getString(R.string.tab_title_in_portrait_mode))
					.setTabListener(new TabListener<CalledListFragment>(this, CalledListFragmentTag, CalledListFragment.class));

			actionbar.addTab(tab);
		}

		// The confirmation is asked for only on a fresh start, so rotating the screen does not ask
		// again. callTo stays set, and the Yes button of the dialog calls executeHandler, which
		// reads and clears it.
		if (!callTo.equals("") && (savedInstanceState == null)) {
			/*
			 * App run from action is using the mode of calling chosen from
			 * history or from settings of UserPreferenceActivity.
			 */

			if (app_mode == APP_MODE_STANDARD_CALLBACK) {
				// Standard callback, direct call and redirect-and-call all share the
				// DLG_REALLY_MAKE_CALLBACK confirmation. Only forwarding uses its own.
				if (prefs.isValid()) {
					showDialog(DLG_REALLY_MAKE_CALLBACK);
				} else {
					showDialog(DLG_NO_VALID);
				}
			} else if (app_mode == APP_MODE_CALL_FORWARD) {

				if (prefs.isValidForObveroAPI()) {
					if (prefs.isValidForRoutingAndParallelRinging()) {
						showDialog(DLG_REALLY_MAKE_CALL_ROUTE);
					} else {
						showDialog(DLG_NO_VALID_TO_ROUTE);
					}
				} else {
					showDialog(DLG_NO_VALID_TO_API_USE);
				}
			} else if (app_mode == APP_MODE_DIRECT_CALL) {
				/*
				 * doing direct call
				 */

				if (prefs.isValidForDirectCall()) {
					showDialog(DLG_REALLY_MAKE_CALLBACK);
				} else {
					showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
				}

			} else if (app_mode == APP_MODE_REDIRECT_AND_CALL) {
				/*
				 * redirect and do direct call afterwards
				 */

				if (prefs.isValidForDirectCall()) {
					if (prefs.isValidForObveroAPI()) {
						if (prefs.isValidForRoutingAndParallelRinging()) {
							showDialog(DLG_REALLY_MAKE_CALLBACK);
						} else {
							showDialog(DLG_NO_VALID_TO_ROUTE);
						}
					} else {
						showDialog(DLG_NO_VALID_TO_API_USE);
					}
				} else {
					showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
				}

			}
		}

		// Check whether is app valid to perform independent settings request
		if (!prefs.isValid()) {
			// Runs on every creation, whether or not a number arrived. Incomplete settings bring
			// up the welcome dialog, and complete ones fetch the credit in the background.
			showDialog(DLG_NO_VALID);
		} else {
			new AsyncBalance().execute(prefs.getUser(), prefs.getPassword());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The mode goes to persistent preferences rather than the bundle, so it also survives a
		// full restart. The typed text goes to the bundle for onCreate to read back.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(getString(R.string.stored_app_mode), app_mode);
		editor.commit();

		// Needs mainFragment to be set. When the field returns null, the last stored
		// previouslyTypedContact is saved instead.
		String typed = mainFragment.getTypedNumberToCall();
		if (typed != null)
			savedInstanceState.putString(getString(R.string.stored_typed_contact), typed);
		else if (previouslyTypedContact != null)
			savedInstanceState.putString(getString(R.string.stored_typed_contact), previouslyTypedContact);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void deleteEntryClickHandler(View view) {
		// Clears both the shown number and any pending callTo. previouslyTypedContact keeps its
		// value.
		mainFragment.displayCalledNumber("");
		callTo = "";
	}

	@Override
	public void contactClickHandler(View view) {

		// The mode is saved before leaving for the picker, so it is kept if the activity is
		// recreated while the picker is open.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(getString(R.string.stored_app_mode), app_mode);
		editor.commit();

		// The setting chooses between a phone-number picker, whose result is a single phone data
		// row, and a contact picker, whose result is a whole contact. onActivityResult reads the
		// same setting to interpret the result, so the setting must not change while the picker is
		// open.
		if (!prefs.getChangeChooseContactBehaviorSettings()) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
			contactPickerIntent.setType(Phone.CONTENT_TYPE);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
		} else {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

			startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
		}
	}

	@Override
	public int getAppMode() {
		return app_mode;
	}

	@Override
	public String getPreviouslyTypedContact() {
		// Outside the skype mode, only values made of digits, "#", "*" and "+" are returned.
		// Anything else is cleared for good. For example, "+420123" is returned as it is, while
		// "john" becomes "". In the skype mode the stored text is returned unchanged.
		if (app_mode != APP_MODE_SKYPE_CALLBACK) {
			if (previouslyTypedContact.matches("[0-9#*+]+")) {
				return previouslyTypedContact;
			} else {
				previouslyTypedContact = "";
				return previouslyTypedContact;
			}
		} else
			return previouslyTypedContact;
	}

	@Override
	public void getCredit() {
		mainFragment.showProgressbar();
		new AsyncBalance().execute(prefs.getUser(), prefs.getPassword());
	}

	@Override
	public void balanceClickHandler(View view) {
		// Check whether is app valid to perform this action
		if (!prefs.isValid()) {
			showDialog(DLG_NO_VALID);
		} else {
			mainFragment.showProgressbar();
			new AsyncBalance().execute(prefs.getUser(), prefs.getPassword());
		}
	}

	@Override
	public void callbackClickHandler(View view) {

		// Copies the typed text into callTo, which executeHandler then trims, consumes and
		// dispatches.
		callTo = mainFragment.getTypedNumberToCall();

		executeHandler(view);

	}

	public void stornoClickHandler(View view) {
		// Removing the routing rules needs API credentials and a public number. A confirmation
		// dialog comes first, and its Yes button starts AsyncDelAllConditionedRoutes.
		if (!prefs.isValidForObveroAPI()) {
			showDialog(DLG_NO_VALID_TO_API_USE);
		} else if (!prefs.isValidForRoutingAndParallelRinging()) {
			showDialog(DLG_NO_VALID_TO_ROUTE);
		} else {
			showDialog(DLG_REALLY_REMOVE_ROUTE_SETTINGS);
		}
	}

	public void getClickHandler(View view) {
		// Same validity chain as stornoClickHandler. The route state returned for the public
		// number goes to mainFragment.showCallRoutes.
		if (!prefs.isValidForObveroAPI()) {
			showDialog(DLG_NO_VALID_TO_API_USE);
		} else if (!prefs.isValidForRoutingAndParallelRinging()) {
			showDialog(DLG_NO_VALID_TO_ROUTE);
		} else {
			mainFragment.showProgressbar();
			new AsyncGetRoutes().execute(prefs.getUser(), prefs.getPassword(), prefs.getObveroPublicNumber());
		}
	}

	private boolean switchAppToModeForStageTwo() {
		// Acts only in stage TWO and returns true when a call or callback was started. It dials
		// previouslyTypedContact, not callTo, because callTo has already been consumed by then.
		// With an invalid configuration it shows a dialog and leaves stage at TWO. The "do
		// nothing" setting ends the fallback with OFF, and an unknown setting changes nothing.
		if (stage == APP_IN_STAGE_TWO) {

			boolean launched = true;

			String standby_modus = prefs.getStandbyCallMethod();
			if (standby_modus.equals(getString(R.string.call_method_direct_call_mode))) {

				if (prefs.isValidForDirectCall()) {
					try {
						// Pauses the UI thread for 1.5 s before switching mode and starting the
						// standby attempt.
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						Log.w("cz.obvero.androidcallback.ObveroActivity.switchAppToModeForStageTwo()",
								"thread sleep failed !");
					}
					// The mode must be set first, because doDirectCall does nothing outside the
					// direct and redirect modes. If this dial fails too, doDirectCall moves TWO to
					// OFF, so the fallback cannot repeat.
					app_mode = APP_MODE_DIRECT_CALL;
					updateGui(app_mode, null);
					doDirectCallAndAskForPermissionBefore(previouslyTypedContact);
				} else {
					showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
					launched = false;
				}

			} else if (standby_modus.equals(getString(R.string.call_method_callback_mode))) {

				if (prefs.isValid()) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						Log.w("cz.obvero.androidcallback.ObveroActivity.switchAppToModeForStageTwo()",
								"thread sleep failed !");
					}
					app_mode = APP_MODE_STANDARD_CALLBACK;
					updateGui(app_mode, null);
					// A callback that fails here moves stage from TWO to OFF in
					// AsyncCallbackOverObveroAPI, so the fallback runs only once.
					doCallback(previouslyTypedContact);
				} else {
					showDialog(DLG_NO_VALID);
					launched = false;
				}

			} else if (standby_modus.equals(getString(R.string.call_method_do_nothing))) {
				stage = APP_IN_STAGE_OFF;
				launched = false;
			} else {
				launched = false;
			}

			return launched;

		} else {
			return false;
		}
	}

	public void executeHandler(View view) {

		// callTo is the pending destination that any of the entry paths may have set. It is
		// trimmed and cleared first, so each value is dispatched at most once. For example, "  123
		// " is dispatched as "123".
		String number = callTo.trim();

		callTo = "";

		// An empty destination opens the contact picker, and the picked number comes back into
		// this method through onActivityResult. In the skype mode, which has no picker, a dialog
		// asks for a contact instead.
		if (number.length() == 0) {
			if (app_mode != APP_MODE_SKYPE_CALLBACK) {
				contactClickHandler(null);
			} else {
				showDialog(DLG_INSERT_SKYPE_CONTACT);
			}
		} else {

			// Refreshes the credit in parallel with the dispatch below. balanceClickHandler still
			// applies its own isValid check.
			if (prefs.isValidForObveroAPICallback()) {
				balanceClickHandler(view);
			}

			// Each mode is dispatched only after the settings that mode needs are confirmed.
			// Otherwise the dialog for the first missing group is shown, checked in the order
			// direct call, API, routing.
			if (app_mode == APP_MODE_STANDARD_CALLBACK) {
				if (prefs.isValid()) {
					doCallback(number);
				} else {
					showDialog(DLG_NO_VALID);
				}
			} else if (app_mode == APP_MODE_SKYPE_CALLBACK) {
				if (prefs.isValidForObveroAPICallback()) {
					doCallback(number);
				} else {
					showDialog(DLG_NO_VALID_TO_API_USE);
				}
			} else if (app_mode == APP_MODE_DIRECT_CALL) {
				if (prefs.isValidForDirectCall()) {
					doDirectCallAndAskForPermissionBefore(number);
				} else {
					showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
				}
			} else if (app_mode == APP_MODE_REDIRECT_AND_CALL) {
				if (prefs.isValidForDirectCall()) {
					if (prefs.isValidForObveroAPI()) {
						if (prefs.isValidForRoutingAndParallelRinging()) {
							doRedirectAndCall(number);
						} else {
							showDialog(DLG_NO_VALID_TO_ROUTE);
						}
					} else {
						showDialog(DLG_NO_VALID_TO_API_USE);
					}
				} else {
					showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
				}
			} else if (app_mode == APP_MODE_CALL_FORWARD) {
				if (prefs.isValidForObveroAPI()) {
					if (prefs.isValidForRoutingAndParallelRinging()) {
						doForward(number);
					} else {
						showDialog(DLG_NO_VALID_TO_ROUTE);
					}
				} else {
					showDialog(DLG_NO_VALID_TO_API_USE);
				}


			}
		}

	}

	private void doDirectCallAndAskForPermissionBefore(String number_for_call) {
		// Direct dialing needs the CALL_PHONE runtime permission. If it is missing, the number is
		// parked in callTo, and onRequestPermissionsResult dials callTo once the permission is
		// granted.
		int hasCallPhonePermission = ContextCompat.checkSelfPermission(ObveroActivity.this,
				Manifest.permission.CALL_PHONE);
		if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
			callTo = number_for_call; // Keep number in buffer to call
										// when permission-dialog is done
			if (!ActivityCompat.shouldShowRequestPermissionRationale(ObveroActivity.this,
					Manifest.permission.CALL_PHONE)) {
				// The explanatory dialog is shown when shouldShowRequestPermissionRationale
				// returns false, and only its OK button makes the request. When it returns true,
				// the request is made directly.
				showMessageOKCancel(getString(R.string.call_phone_permission_appeal),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(ObveroActivity.this,
										new String[] { Manifest.permission.CALL_PHONE },
										REQUEST_CODE_FOR_CALL_PHONE_PERMISSION);
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE },
						REQUEST_CODE_FOR_CALL_PHONE_PERMISSION);
			}
		} else {
			doDirectCall(number_for_call);
		}
	}

	private void doDirectCall(String number_for_call) {
		// Does nothing in other modes, not even adding a history row. The direct and redirect
		// modes are the only ones that dial from the device.
		if (app_mode == APP_MODE_DIRECT_CALL || app_mode == APP_MODE_REDIRECT_AND_CALL) {

			boolean found = false;

			PackageManager packageManager = getPackageManager();

			Uri call_uri = Uri.parse("tel:" + number_for_call);

			Intent callIntent = new Intent(Intent.ACTION_CALL, call_uri);

			// Only activities that handle ACTION_CALL for the default category are considered. An
			// empty list means the device cannot place the call, and the stage is advanced so that
			// a fallback can follow.
			List<ResolveInfo> callActivities = packageManager.queryIntentActivities(callIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (callActivities != null) {
				if (callActivities.size() == 0) {
					showDialog(DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE);

					if (stage == APP_IN_STAGE_ONE) {
						stage = APP_IN_STAGE_TWO;
					} else if (stage == APP_IN_STAGE_TWO) {
						stage = APP_IN_STAGE_OFF;
					}

				} else {
					// Checks each resolved activity in list order against two system dialer
					// packages and pins the intent to the first match. For example, with an
					// unrelated dialer first and the telecom service second, the telecom service
					// is used.
					for (int i = 0; i < callActivities.size(); i++) {
						if (callActivities.get(i).toString().toLowerCase().contains("com.android.phone")) {
							found = true;
							stage = APP_IN_STAGE_OFF;
							callIntent.setPackage("com.android.phone");
							startActivity(callIntent);
							break;
						} else if (callActivities.get(i).toString().toLowerCase().contains("com.android.server.telecom")) {
							found = true;
							stage = APP_IN_STAGE_OFF;
							callIntent.setPackage("com.android.server.telecom");
							startActivity(callIntent);
							break;
						}
					}

					// When neither system package is in the list, the unpinned intent is left for
					// the system to resolve.
					if (!found) {
						// no known dialer found, let the system resolve the call intent
						stage = APP_IN_STAGE_OFF;
						startActivity(callIntent);
					}
				}
			} else {
				showDialog(DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE);

				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
			}

			// Only plain direct calls are added to history here. Redirect-and-call adds its row in
			// doRedirectAndCall.
			if (app_mode == APP_MODE_DIRECT_CALL) {
				String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(System.currentTimeMillis()));
				// dispatched calls are added to history
				new AsyncInsertNewEntryToCalledList().execute(Integer.toString(app_mode),
						number_for_call, datetime);
			}

			// A failed dial during an intent launch has just moved stage to TWO, so the standby
			// method is tried at once.
			if (stage == APP_IN_STAGE_TWO) {
				switchAppToModeForStageTwo();
				mainFragment.hideProgressbar();
			}
		}
	}

	private void doCallback(String number_for_call) {

		// The caller is the configured back number, and it is the line that gets called back.
		String caller = prefs.getBackNum();
		mainFragment.showProgressbar();

		// Standard callback chooses its channel by the send setting. With a network, data-only and
		// data+SMS use the API and SMS-only sends an SMS. Without a network, data-only shows a
		// dialog and the other two fall back to SMS.
		if (app_mode == APP_MODE_STANDARD_CALLBACK) {
			if (networkIsPresent) {
				if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_only))
						|| prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_sms))) {
					// The API gets both numbers with "+" turned into "00", so "+420111" becomes
					// "00420111". The unconverted number goes as a fifth argument, which the SMS
					// retry in onPostExecute uses.
					new AsyncCallbackOverObveroAPI().execute(prefs.getUser(), prefs.getPassword(),
							caller.replace("+", "00"), number_for_call.replace("+", "00"), number_for_call);
				} else if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_sms_only))) {
					callbackOverSMS(caller, number_for_call, prefs.getSendSMSConfirmationSettings());
				}
			} else {
				if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_only))) {
					showDialog(DLG_DATA_CONNECTIVITY_NEEDED);
					mainFragment.hideProgressbar();
				} else if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_sms))
						|| prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_sms_only))) {
					callbackOverSMS(caller, number_for_call, prefs.getSendSMSConfirmationSettings());
				}
			}
		} else if (app_mode == APP_MODE_SKYPE_CALLBACK) {
			if (networkIsPresent) {
				// The skype callback can only go through the API. The back number is sent
				// unconverted and the destination gets the "skype:" prefix.
				new AsyncCallbackOverObveroAPI().execute(prefs.getUser(), prefs.getPassword(), caller,
						"skype:" + number_for_call, number_for_call);
			} else {
				showDialog(DLG_DATA_CONNECTIVITY_NEEDED_FOR_SKYPE_CALLBACK);
				mainFragment.hideProgressbar();
			}
		}

		// The history row is written in every case, including when only a connectivity dialog was
		// shown.
		String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
		// dispatched calls are added to history
		new AsyncInsertNewEntryToCalledList().execute(Integer.toString(app_mode), number_for_call, datetime);
	}


	private void doForward(String number_for_call) {
		mainFragment.showProgressbar();

		String publicNumberToRoutingFrom = prefs.getObveroPublicNumber();
		if (app_mode == APP_MODE_CALL_FORWARD) {
			// Forwarding has no fallback, so the stage is ended before the request is made.
			stage = APP_IN_STAGE_OFF;
			if (networkIsPresent) {
				// Order of arguments: user, password, public number, destination, back number.
				// AsyncSetRoute reorders them for execSetRoute.
				new AsyncSetRoute().execute(prefs.getUser(), prefs.getPassword(),
						publicNumberToRoutingFrom.replace("+", "00"), number_for_call.replace("+", "00"),
						prefs.getBackNum());
			} else {
				showDialog(DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING);
				mainFragment.hideProgressbar();
			}
		}

		// Written whether or not the route request was sent.
		String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
		new AsyncInsertNewEntryToCalledList().execute(Integer.toString(app_mode), number_for_call, datetime);
	}

	private void doRedirectAndCall(String number_for_call) {
		mainFragment.showProgressbar();

		String publicNumberToRoutingFrom = prefs.getObveroPublicNumber();
		// On success, AsyncResetRoute goes on to dial the public number, and its errors advance
		// the stage. Without a network, only the connectivity dialog is shown, with no stage
		// change.
		if (app_mode == APP_MODE_REDIRECT_AND_CALL) {
			if (networkIsPresent) {
				new AsyncResetRoute().execute(prefs.getUser(), prefs.getPassword(),
						publicNumberToRoutingFrom.replace("+", "00"), number_for_call.replace("+", "00"), prefs.getBackNum());
			} else {
				showDialog(DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING);
				mainFragment.hideProgressbar();
			}

			String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
			new AsyncInsertNewEntryToCalledList().execute(Integer.toString(app_mode), number_for_call, datetime);
		}
	}

	@Override
	public void makeCallFromCalledList(String operation, String calledContact) {
		// History rows store the mode as a decimal string, so "4" selects direct call. The parsed
		// value replaces app_mode for this and later dispatches before executeHandler runs. A
		// non-numeric string would throw NumberFormatException.
		app_mode = Integer.parseInt(operation);
		callTo = calledContact;
		executeHandler(null);
	}

	/**
	 * removeDialog discards the cached dialog, so onCreateDialog runs again and reads the new
	 * routeOverviewMessage. Without it the first overview text would be shown again.
	 */
	@Override
	public void showDialogWithRouteSettings(String routeSettings) {
		routeOverviewMessage = routeSettings;
		removeDialog(DLG_ROUTE_OVERVIEW);
		showDialog(DLG_ROUTE_OVERVIEW);
	}

	@Override
	public dbInterface getDbHelper() {
		// Created with the base context on first use and again after onStop has closed it.
		if (dbHelper == null)
			dbHelper = new dbInterface(getBaseContext());
		return dbHelper;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.obvero_activity_menu_actions, menu);
		// The menu items defined in obvero_activity_menu_actions are handled in
		// onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Anchors a popup of the modes to the action item. Its clicks arrive in
			// onMenuItemClick.
			case R.id.action_change_mode: {
				// Create a Menu
				View changeModeView = findViewById(R.id.action_change_mode);
				PopupMenu popup = new PopupMenu(this, changeModeView);

				// This activity implements OnMenuItemClickListener
				popup.setOnMenuItemClickListener(this);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.obvero_change_mode_menu, popup.getMenu());
				popup.show();
				return true;
			}

			case R.id.action_settings:
				// User chose the "Settings" item, show the app settings UI...
				Intent settings = new Intent(this, UserPreferenceActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing settings activity rather than
				// stacking a new one.
				settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(settings);
				return true;

			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void updateGui(int mode, ViewGroup viewGroup) {
		TextView textView_1, textView_2, textView_3, textView_4, tvName;
		Button btnContacts, btnCallback, btnGet, btnStorno;
		EditText edPhone;

		// A fragment that is building its view passes that view group. A null argument means the
		// views are looked up in the activity's current layout.
		if (viewGroup == null) {
			textView_1 = (TextView) ObveroActivity.this.findViewById(R.id.textView1);
			textView_2 = (TextView) ObveroActivity.this.findViewById(R.id.textView2);
			textView_3 = (TextView) ObveroActivity.this.findViewById(R.id.textView3);
			textView_4 = (TextView) ObveroActivity.this.findViewById(R.id.textView4);
			tvName = (TextView) ObveroActivity.this.findViewById(R.id.tvName);
			btnContacts = (Button) ObveroActivity.this.findViewById(R.id.button1);
			btnCallback = (Button) ObveroActivity.this.findViewById(R.id.btnCallback);
			btnGet = (Button) ObveroActivity.this.findViewById(R.id.btnGet);
			btnStorno = (Button) ObveroActivity.this.findViewById(R.id.btnStorno);
			edPhone = (EditText) ObveroActivity.this.findViewById(R.id.edPhone);
		} else {
			textView_1 = viewGroup.findViewById(R.id.textView1);
			textView_2 = viewGroup.findViewById(R.id.textView2);
			textView_3 = viewGroup.findViewById(R.id.textView3);
			textView_4 = viewGroup.findViewById(R.id.textView4);
			tvName = viewGroup.findViewById(R.id.tvName);
			btnContacts = viewGroup.findViewById(R.id.button1);
			btnCallback = viewGroup.findViewById(R.id.btnCallback);
			btnGet = viewGroup.findViewById(R.id.btnGet);
			btnStorno = viewGroup.findViewById(R.id.btnStorno);
			edPhone = viewGroup.findViewById(R.id.edPhone);
		}

		// The title always comes from the app_mode field, while the body below follows the mode
		// argument. In portrait the title is tab 0's text, and in landscape it is the action bar
		// title.
		if (findViewById(R.id.fragment_container_portrait) != null) {
			ActionBar ab = getSupportActionBar();
			ab.getTabAt(0).setText(getTitleByAppMode(app_mode));
			ab.setDisplayShowTitleEnabled(false);
		} else if (findViewById(R.id.fragment_container_landscape) != null) {
			ActionBar ab = getSupportActionBar();
			ab.setTitle(getTitleByAppMode(app_mode));
			ab.setDisplayShowTitleEnabled(true);
		}

		// When textView_1 is not found, the layout is not there, for example when the main tab is
		// detached, and only the title is updated.
		if (textView_1 != null) {
			if (mode == APP_MODE_STANDARD_CALLBACK) {
				textView_1.setText(R.string.callback_step_one);
				textView_2.setText(R.string.callback_step_two);
				textView_3.setText(R.string.callback_step_three);
				textView_4.setText(R.string.callback_step_four);

				tvName.setText(R.string.insert_chose_destination);

				// The contacts button and the callback button get width 0 in every mode except
				// skype. The get and remove buttons collapse to height 0 as well as being hidden,
				// so they take no space.
				ViewGroup.LayoutParams params = btnContacts.getLayoutParams();
				params.width = 0;
				params.height = LayoutParams.WRAP_CONTENT;
				btnContacts.setLayoutParams(params);
				btnContacts.setVisibility(View.VISIBLE);

				params = btnCallback.getLayoutParams();
				params.width = 0;
				btnCallback.setLayoutParams(params);
				btnCallback.setText(R.string.btn_callback);

				edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
				btnGet.setVisibility(View.INVISIBLE);
				btnStorno.setVisibility(View.INVISIBLE);

				params = btnGet.getLayoutParams();
				params.height = 0;
				btnGet.setLayoutParams(params);

				params = btnStorno.getLayoutParams();
				params.height = 0;
				btnStorno.setLayoutParams(params);

			} else if (mode == APP_MODE_SKYPE_CALLBACK) {
				textView_1.setText(R.string.callback_to_skype_step_one);
				textView_2.setText(R.string.callback_to_skype_step_two);
				textView_3.setText(R.string.callback_to_skype_step_three);
				textView_4.setText(R.string.callback_step_four);

				tvName.setText(R.string.insert_chose_skype_destination);

				// The skype mode takes free text and has no contact picker, so the contacts button
				// collapses to 0 by 0 and the callback button fills the row.
				btnContacts.setVisibility(View.INVISIBLE);

				ViewGroup.LayoutParams params = btnContacts.getLayoutParams();
				params.width = 0;
				params.height = 0;
				btnContacts.setLayoutParams(params);

				params = btnCallback.getLayoutParams();
				params.width = LayoutParams.MATCH_PARENT;
				btnCallback.setLayoutParams(params);
				btnCallback.setText(R.string.btn_callback);

				edPhone.setInputType(InputType.TYPE_CLASS_TEXT);
				btnGet.setVisibility(View.INVISIBLE);
				btnStorno.setVisibility(View.INVISIBLE);

				params = btnGet.getLayoutParams();
				params.height = 0;
				btnGet.setLayoutParams(params);

				params = btnStorno.getLayoutParams();
				params.height = 0;
				btnStorno.setLayoutParams(params);

			} else if (mode == APP_MODE_CALL_FORWARD) {
				textView_1.setText(R.string.route_step_one);
				textView_2.setText(R.string.route_step_two);
				textView_3.setText(R.string.route_step_three);
				textView_4.setText(R.string.route_step_four);

				tvName.setText(R.string.insert_chose_route_destination);

				// Once routing is configured, the label names the public number whose routing will
				// change.
				if (prefs.isValidForRoutingAndParallelRinging()) {
					tvName.setText(tvName.getText() + " " + prefs.getObveroPublicNumber());
				}

				ViewGroup.LayoutParams params = btnContacts.getLayoutParams();
				params.width = 0;
				params.height = LayoutParams.WRAP_CONTENT;
				btnContacts.setLayoutParams(params);
				btnContacts.setVisibility(View.VISIBLE);

				params = btnCallback.getLayoutParams();
				params.width = 0;
				btnCallback.setLayoutParams(params);
				btnCallback.setText(R.string.btn_callback_in_redirect_mode);

				// Forwarding is the only mode that shows the get and remove route buttons,
				// restoring their height to WRAP_CONTENT.
				edPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
				btnGet.setVisibility(View.VISIBLE);
				btnStorno.setVisibility(View.VISIBLE);

				params = btnGet.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				btnGet.setLayoutParams(params);

				params = btnStorno.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				btnStorno.setLayoutParams(params);
			} else if (mode == APP_MODE_DIRECT_CALL) {
				textView_1.setText(R.string.direct_call_step_one);
				textView_2.setText(R.string.direct_call_step_two);
				textView_3.setText(R.string.direct_call_step_three);
				textView_4.setText(R.string.direct_call_step_four);

				tvName.setText(R.string.insert_chose_destination);

				ViewGroup.LayoutParams params = btnContacts.getLayoutParams();
				params.width = 0;
				params.height = LayoutParams.WRAP_CONTENT;
				btnContacts.setLayoutParams(params);
				btnContacts.setVisibility(View.VISIBLE);

				params = btnCallback.getLayoutParams();
				params.width = 0;
				btnCallback.setLayoutParams(params);
				btnCallback.setText(R.string.btn_direct_call);

				edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
				btnGet.setVisibility(View.INVISIBLE);
				btnStorno.setVisibility(View.INVISIBLE);

				params = btnGet.getLayoutParams();
				params.height = 0;
				btnGet.setLayoutParams(params);

				params = btnStorno.getLayoutParams();
				params.height = 0;
				btnStorno.setLayoutParams(params);
			} else if (mode == APP_MODE_REDIRECT_AND_CALL) {
				textView_1.setText(R.string.redirect_and_call_step_one);
				textView_2.setText(R.string.redirect_and_call_step_two);
				textView_3.setText(R.string.redirect_and_call_step_three);
				textView_4.setText(R.string.redirect_and_call_step_four);

				tvName.setText(R.string.insert_chose_destination);

				ViewGroup.LayoutParams params = btnContacts.getLayoutParams();
				params.width = 0;
				params.height = LayoutParams.WRAP_CONTENT;
				btnContacts.setLayoutParams(params);
				btnContacts.setVisibility(View.VISIBLE);

				params = btnCallback.getLayoutParams();
				params.width = 0;
				btnCallback.setLayoutParams(params);
				btnCallback.setText(R.string.btn_direct_call);

				edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
				btnGet.setVisibility(View.INVISIBLE);
				btnStorno.setVisibility(View.INVISIBLE);

				params = btnGet.getLayoutParams();
				params.height = 0;
				btnGet.setLayoutParams(params);

				params = btnStorno.getLayoutParams();
				params.height = 0;
				btnStorno.setLayoutParams(params);
			}
		}

	}

	private String returnNumberOnly(String s) {

		// Null is passed through unchanged. Any other string not made only of digits, "*" and "#"
		// becomes "". Unlike getPreviouslyTypedContact, "+" is not accepted, so "+420123" becomes
		// "".
		if (s != null && !s.matches("[0-9*#]+")) {
			s = "";
		}

		return s;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		String typedContactPlain = "";
		switch (item.getItemId()) {
			case R.id.modeStandardCallback:
				app_mode = APP_MODE_STANDARD_CALLBACK;
				item.setChecked(true);
				updateGui(app_mode, null);

				typedContactPlain = returnNumberOnly(mainFragment.getTypedNumberToCall());

				// Null arrives only when the fragment's field returned null.
				// previouslyTypedContact then keeps its old value and the field is not redrawn.
				if (typedContactPlain != null) {
					previouslyTypedContact = typedContactPlain;
					mainFragment.displayCalledNumber(previouslyTypedContact);
				}

				if (prefs.isValid()) {
					Toast.makeText(ObveroActivity.this, getString(R.string.toast_app_in_mode_callback_to_number),
							Toast.LENGTH_LONG).show();
				} else {
					showDialog(DLG_NO_VALID);
				}

				break;
			case R.id.modeSkypeCallback:
				app_mode = APP_MODE_SKYPE_CALLBACK;
				item.setChecked(true);
				updateGui(app_mode, null);

				// Switching to the skype mode always clears the typed contact, because phone
				// numbers and skype names are not interchangeable.
				previouslyTypedContact = "";
				mainFragment.displayCalledNumber(previouslyTypedContact);

				if (prefs.isValidForObveroAPICallback()) {
					Toast.makeText(ObveroActivity.this, getString(R.string.toast_app_in_mode_skype_callback),
							Toast.LENGTH_LONG).show();
				} else {
					showDialog(DLG_NO_VALID_TO_API_USE);
				}

				break;
			case R.id.modeDirectCall:
				app_mode = APP_MODE_DIRECT_CALL;
				item.setChecked(true);
				updateGui(app_mode, null);

				typedContactPlain = returnNumberOnly(mainFragment.getTypedNumberToCall());

				if (typedContactPlain != null) {
					previouslyTypedContact = typedContactPlain;
					mainFragment.displayCalledNumber(previouslyTypedContact);
				}

				if (prefs.isValidForDirectCall()) {
					Toast.makeText(ObveroActivity.this, getString(R.string.toast_app_in_mode_direct_call),
							Toast.LENGTH_LONG).show();
				} else {
					showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
				}

				break;
			case R.id.modeRedirectAndCall:
				app_mode = APP_MODE_REDIRECT_AND_CALL;
				item.setChecked(true);
				updateGui(app_mode, null);

				typedContactPlain = returnNumberOnly(mainFragment.getTypedNumberToCall());

				if (typedContactPlain != null) {
					previouslyTypedContact = typedContactPlain;
					mainFragment.displayCalledNumber(previouslyTypedContact);
				}

				if (prefs.isValidForObveroAPI()) {
					if (prefs.isValidForRoutingAndParallelRinging()) {
						if (prefs.isValidForDirectCall()) {
							Toast.makeText(ObveroActivity.this,
									getString(R.string.toast_app_in_mode_redirect_and_call), Toast.LENGTH_LONG).show();
						} else {
							showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
						}
					} else {
						showDialog(DLG_NO_VALID_TO_ROUTE);
					}
				} else {
					showDialog(DLG_NO_VALID_TO_API_USE);
				}

				break;
			case R.id.modeCallForward:
				app_mode = APP_MODE_CALL_FORWARD;
				item.setChecked(true);
				updateGui(app_mode, null);

				typedContactPlain = returnNumberOnly(mainFragment.getTypedNumberToCall());

				if (typedContactPlain != null) {
					previouslyTypedContact = typedContactPlain;
					mainFragment.displayCalledNumber(previouslyTypedContact);
				}

				if (prefs.isValidForObveroAPI()) {
					if (prefs.isValidForRoutingAndParallelRinging()) {
						Toast.makeText(ObveroActivity.this, getString(R.string.toast_app_in_mode_redirect_managing),
								Toast.LENGTH_LONG).show();
					} else {
						showDialog(DLG_NO_VALID_TO_ROUTE);
					}
				} else {
					showDialog(DLG_NO_VALID_TO_API_USE);
				}

				break;
			default:
				return false;
		}

		// Persists the new mode at once, so a restart or recreation comes back in it.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(getString(R.string.stored_app_mode), app_mode);
		editor.commit();

		return true;
	}


	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Only successful picker results are handled. A cancelled pick leaves every field
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
			case CONTACT_PICKER_REQUEST:
				// this coordinates with startActivityForResult in
				// contactClickHandler()
				Cursor cursor = null;
				Cursor phones = null;
				String phone = "";

				try {
					Uri result = data.getData();

					// Must follow the same setting as contactClickHandler. The picker's URI is
					// either a phone data row or a contact.
					if (!prefs.getChangeChooseContactBehaviorSettings()) {
						// A phone data row can be queried directly for its number column.
						String[] projection = { Phone.NUMBER };
						cursor = getContentResolver().query(result, projection, null, null, null);
						if (cursor.moveToFirst()) {

							int column = cursor.getColumnIndex(Phone.NUMBER);
							phone = cursor.getString(column);
							// Spaces are removed from the stored number, so "+420 123 456" becomes
							// "+420123456".
							phone = phone.replace(" ", "");
						} else {
							Toast.makeText(ObveroActivity.this,
									getString(R.string.toast_unable_to_get_phone_number_for_selected_contact),
									Toast.LENGTH_LONG).show();
						}
					} else {
						// For a whole contact, its _ID and HAS_PHONE_NUMBER are read, and then the
						// phone table is queried for that contact.
						cursor = getContentResolver().query(result, null, null, null, null);
						if (cursor.moveToFirst()) {
							String contactId = cursor
									.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

							String hasPhone = cursor
									.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

							// HAS_PHONE_NUMBER is stored as a string, and "1" means the contact
							// has at least one number. Only the first number returned is used.
							if (hasPhone.equals("1")) {
								phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
										new String[] { contactId }, null);
								if (phones.moveToFirst()) {
									phone = phones
											.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

									phone = phone.replace(" ", "");
								} else {
									Toast.makeText(ObveroActivity.this,
											getString(
													R.string.toast_unable_to_get_phone_number_for_selected_contact),
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(ObveroActivity.this,
										getString(
												R.string.toast_selected_contact_does_not_have_assigned_phone_number),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} catch (Exception e) {
					// Any failure, including a result intent without data, ends here. phone then
					// stays "", so the finally block shows the no-number toast.
					Log.e(DEBUG_TAG, "Nepodarilo se ziskat data o kontaktu ", e);
				} finally {
					// Both cursors are closed whichever branch ran. The outcome is then decided
					// only by whether a number was obtained.
					if (cursor != null)
						cursor.close();
					if (phones != null)
						phones.close();
					// An empty number can show this toast right after one of the more specific
					// toasts above.
					if (phone.length() == 0) {
						Toast.makeText(ObveroActivity.this,
								getString(R.string.toast_selected_contact_does_not_have_assigned_phone_number),
								Toast.LENGTH_LONG).show();
					} else {
						// The picked number is dispatched at once in the current mode.
						// previouslyTypedContact is set too, so a stage-two fallback dials the
						// same number.
						previouslyTypedContact = phone;
						callTo = phone;
						executeHandler(null);
					}
				}
				break;
			}

		}

	}

	/**
	 * The body has the form PIN#caller#called, e.g. PIN 1234, caller +111, called +222 gives
	 * "1234#+111#+222". It uses the values last stored by callbackOverSMS. No sent or delivery
	 * intents are passed, so the toast means only that the message was handed to SmsManager.
	 */
	private void tryToOrderCallbackViaSMS() {

		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(prefs.smsCallbackNum, null,
				prefs.getObveroPin() + "#" + caller_for_dialog + "#" + called_for_dialog, null, null);
		mainFragment.hideProgressbar();
		Toast.makeText(ObveroActivity.this, getString(R.string.toast_wait_for_callback), Toast.LENGTH_LONG).show();
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {

		// Cancel only closes the dialog. No permission is requested, and the parked numbers stay
		// where they are.
		new AlertDialog.Builder(ObveroActivity.this).setMessage(message).setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * SEND_SMS granted sends at once with the stored numbers, without the confirmation dialog.
	 * CALL_PHONE granted dials the number parked in callTo by
	 * doDirectCallAndAskForPermissionBefore. Other results go on to ObveroPrefs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		switch (requestCode) {
			case REQUEST_CODE_FOR_SEND_SMS_PERMISSION:
				// Each request here asks for a single permission, so the first result is the one
				// that matters.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tryToOrderCallbackViaSMS();
				} else {
					// Permission Denied
					Toast.makeText(ObveroActivity.this, "Permission SEND SMS denied by user.", Toast.LENGTH_SHORT)
							.show();

				}
				break;
			case REQUEST_CODE_FOR_CALL_PHONE_PERMISSION:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Dials the number parked in callTo by doDirectCallAndAskForPermissionBefore.
					// doDirectCall still checks the mode when it runs.
					doDirectCall(callTo);
				} else {
					// Permission Denied
					Toast.makeText(ObveroActivity.this, "Permission CALL_PHONE denied by user.", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				// the READ_SMS request of ObveroPrefs
				prefs.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}


	public void callbackOverSMS(String caller, String callee, boolean needConfirmationFromUser) {

		// Stored first, so a send deferred by a permission request or the confirmation dialog uses
		// these numbers.
		caller_for_dialog = caller;
		called_for_dialog = callee;

		// Missing SEND_SMS is requested in the same two ways as CALL_PHONE in
		// doDirectCallAndAskForPermissionBefore.
		int hasSendSMSPermission = ContextCompat.checkSelfPermission(ObveroActivity.this,
				Manifest.permission.SEND_SMS);
		if (hasSendSMSPermission != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(ObveroActivity.this,
					Manifest.permission.SEND_SMS)) {
				showMessageOKCancel(getString(R.string.send_sms_permission_appeal),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(ObveroActivity.this,
										new String[] { Manifest.permission.SEND_SMS },
										REQUEST_CODE_FOR_SEND_SMS_PERMISSION);
							}
						});
			} else {
				ActivityCompat.requestPermissions(ObveroActivity.this, new String[] { Manifest.permission.SEND_SMS },
						REQUEST_CODE_FOR_SEND_SMS_PERMISSION);
			}
		} else {
			// The user setting decides whether DLG_SMS_SEND_CONFIRMATION asks first. Otherwise the
			// SMS is sent, the list is refreshed and the fallback stage is ended.
			if (needConfirmationFromUser) {
				showDialog(DLG_SMS_SEND_CONFIRMATION);
			} else {

				tryToOrderCallbackViaSMS();

				if (calledListFragment != null)
					calledListFragment.updateList();

				// reset or release the application stage
				stage = APP_IN_STAGE_OFF;
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		switch (id) {
			case DLG_NO_VALID:

				builder.setTitle(getString(R.string.dlg_title_welcome));
				builder.setMessage(getString(R.string.dlg_message_welcome));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_NO_VALID_TO_API_USE:

				builder.setTitle(getString(R.string.dlg_title_missing_settings));
				builder.setMessage(getString(R.string.dlg_message_missing_obvero_api_settings));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_NO_VALID_TO_ROUTE:

				builder.setTitle(getString(R.string.dlg_title_missing_settings));
				builder.setMessage(getString(R.string.dlg_message_missing_public_number_settings_for_call_routing));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_NO_VALID_FOR_DIRECT_CALL:

				builder.setTitle(getString(R.string.dlg_title_missing_settings));
				builder.setMessage(getString(R.string.dlg_message_missing_configuration_for_direct_call));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_DATA_CONNECTIVITY_NEEDED:

				builder.setTitle(getString(R.string.dlg_title_cannot_order_callback));
				builder.setMessage(getString(R.string.dlg_message_cannot_order_callback_via_api));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_DATA_CONNECTIVITY_NEEDED_FOR_SKYPE_CALLBACK:

				builder.setTitle(getString(R.string.dlg_title_cannot_order_callback));
				builder.setMessage(getString(R.string.dlg_message_cannot_order_skype_callback));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING:

				builder.setTitle(getString(R.string.dlg_title_cannot_set_call_route));
				builder.setMessage(getString(R.string.dlg_message_cannot_set_call_route));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE:

				builder.setTitle(getString(R.string.dlg_title_cannot_make_direct_call));
				builder.setMessage(getString(R.string.dlg_message_cannot_make_direct_call));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;
			case DLG_INSERT_SKYPE_CONTACT:

				builder.setTitle(getString(R.string.dlg_title_insert_skype_conntact_first));
				builder.setMessage(getString(R.string.dlg_message_insert_skype_contact_first));
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
					}
				});

				dialog = builder.create();
				break;

			// Yes sends with the numbers stored by callbackOverSMS and ends the stage. No moves an
			// intent-launched run from ONE to TWO and starts the standby method. In stage TWO the
			// stage is left as it is, and any other stage becomes OFF.
			case DLG_SMS_SEND_CONFIRMATION:

				builder.setTitle(getString(R.string.dlg_title_warning));
				builder.setMessage(getString(R.string.dlg_message_confirm_before_sms_send));
				builder.setPositiveButton(getString(R.string.dlg_YES_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						tryToOrderCallbackViaSMS();

						if (calledListFragment != null)
							calledListFragment.updateList();

						stage = APP_IN_STAGE_OFF;
					}
				});

				builder.setNegativeButton(getString(R.string.dlg_NO_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						Toast.makeText(ObveroActivity.this, getString(R.string.toast_sms_sending_aborted_by_user),
								Toast.LENGTH_LONG).show();

						if (stage == APP_IN_STAGE_ONE) {
							// fall back to the standby call method
							stage = APP_IN_STAGE_TWO;
							switchAppToModeForStageTwo();
						} else if (stage != APP_IN_STAGE_TWO)
							stage = APP_IN_STAGE_OFF;

						mainFragment.hideProgressbar();

					}
				});

				dialog = builder.create();
				break;
			// Also used for direct call and redirect-and-call launched from an intent. Yes
			// dispatches the callTo that onCreate set. No only hides progress and leaves callTo
			// set.
			case DLG_REALLY_MAKE_CALLBACK:

				builder.setTitle(getString(R.string.dlg_title_confirmation));
				builder.setMessage(getString(R.string.dlg_message_really_order_callback));
				builder.setPositiveButton(getString(R.string.dlg_YES_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						executeHandler(null);
					}
				});

				builder.setNegativeButton(getString(R.string.dlg_NO_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {

						mainFragment.hideProgressbar();

					}
				});

				dialog = builder.create();
				break;

			case DLG_REALLY_MAKE_CALL_ROUTE:

				builder.setTitle(getString(R.string.dlg_title_confirmation));
				builder.setMessage(getString(R.string.dlg_message_really_set_new_call_route_rule));
				builder.setPositiveButton(getString(R.string.dlg_YES_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						executeHandler(null);
					}
				});

				builder.setNegativeButton(getString(R.string.dlg_NO_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {

						mainFragment.hideProgressbar();

					}
				});

				dialog = builder.create();
				break;

			case DLG_REALLY_REMOVE_ROUTE_SETTINGS:

				builder.setTitle(getString(R.string.dlg_title_confirmation));
				builder.setMessage(getString(R.string.dlg_message_really_remove_all_call_route_rules));
				builder.setPositiveButton(getString(R.string.dlg_YES_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						mainFragment.showProgressbar();
						// Order of arguments: user, password, public number, back number. The back
						// number becomes the argument of execDelAllConditionedRoutes.
						new AsyncDelAllConditionedRoutes().execute(prefs.getUser(), prefs.getPassword(),
								prefs.getObveroPublicNumber(), prefs.getBackNum());
					}
				});

				builder.setNegativeButton(getString(R.string.dlg_NO_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {

						mainFragment.hideProgressbar();

					}
				});

				dialog = builder.create();
				break;

			case DLG_ROUTE_OVERVIEW:

				builder.setTitle(getString(R.string.dlg_title_call_routing_overview));
				// Reads routeOverviewMessage when the dialog is built. showDialogWithRouteSettings
				// removes the cached dialog so that this happens each time.
				builder.setMessage(routeOverviewMessage);
				builder.setPositiveButton(getString(R.string.dlg_OK_button), new OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {

					}
				});

				dialog = builder.create();
				break;
		}
		return dialog;
	}

	// Async Classes

	class AsyncResetRoute extends AsyncTask<String, Integer, String> {

		/**
		 * Used by redirect-and-call. Its success result leads to a dial of the public number.
		 */
		@Override
		protected String doInBackground(String... params) {

			// params: user, password, public number, destination, back number
			CallrouteActions action = new CallrouteActions(params[0], params[1], params[2]);
			// The constructor gets user, password and public number, and execSetRoute gets back
			// number and destination. The true flag is what sets this task apart from
			// AsyncSetRoute, which passes false.
			return action.execSetRoute(params[4], params[3], true);
		}

		@Override
		protected void onPostExecute(String status) {

			// An exact "local_exception" marks a connection failure. The other errors are found by
			// substring in the order listed, and the first match wins, so a status that contains
			// both "authentication_failed" and "unauthorized" is reported as an authentication
			// failure. Every error advances the stage from ONE to TWO or from TWO to OFF.
			if (status.equals("local_exception")) {
				Toast.makeText(ObveroActivity.this, getString(R.string.toast_error_while_change_call_routing),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = false;
			} else if (status.contains("authentication_failed")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = true;
			} else if (status.contains("authentication_required")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_authentiction_required_before_change_call_routing),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = true;
			} else if (status.contains("unauthorized")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_unauthorized_while_trying_to_change_call_routing),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = true;
			} else if (status.contains("nonexisting_public_number")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_non_existing_public_number_for_call_routing),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = true;
			} else if (status.contains("invalid_ringing_number")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_bad_shape_of_target_public_number_for_call_routing),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = true;
			} else if (status.contains("invalid_source_number")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_bad_shape_of_source_public_number_for_call_routing),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = true;
			} else if (status.contains("redirection_loop")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_while_change_call_routing_possible_infinite_loop),
						Toast.LENGTH_LONG).show();
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				networkIsPresent = true;
			} else {
				// Any status that matches none of the error substrings counts as success.
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_call_routing_changet_for_redirect_and_call), Toast.LENGTH_LONG).show();
				networkIsPresent = true;

				// Success dials the public number, not the original destination, and leaves the
				// stage for doDirectCall to end.
				mainFragment.hideProgressbar();
				// usual direct call to the public number instead of callTo
				// number
				doDirectCallAndAskForPermissionBefore(prefs.getObveroPublicNumber());
			}

			// An error in an intent-launched run has now left stage at TWO, so the standby method
			// is tried.
			if (stage == APP_IN_STAGE_TWO) {
				switchAppToModeForStageTwo();
			}
			mainFragment.hideProgressbar();
		}
	}

	/**
	 * Used by forwarding. It reports the same statuses as AsyncResetRoute but has no stage
	 * handling, because doForward has already ended the stage.
	 */
	class AsyncSetRoute extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			CallrouteActions action = new CallrouteActions(params[0], params[1], params[2]);
			// Same argument layout as AsyncResetRoute, with false as the flag.
			return action.execSetRoute(params[4], params[3], false);
		}

		@Override
		protected void onPostExecute(String status) {

			if (status.equals("local_exception")) {
				Toast.makeText(ObveroActivity.this, getString(R.string.toast_error_while_change_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = false;
			} else if (status.contains("authentication_failed")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (status.contains("authentication_required")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_authentiction_required_before_change_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (status.contains("unauthorized")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_unauthorized_while_trying_to_change_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (status.contains("nonexisting_public_number")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_non_existing_public_number_for_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (status.contains("invalid_ringing_number")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_bad_shape_of_target_public_number_for_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (status.contains("invalid_source_number")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_bad_shape_of_source_public_number_for_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (status.contains("redirection_loop")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_while_change_call_routing_possible_infinite_loop),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else {
				Toast.makeText(ObveroActivity.this, getString(R.string.toast_call_routing_changed), Toast.LENGTH_LONG)
						.show();
				networkIsPresent = true;
			}

			mainFragment.hideProgressbar();

		}

	}

	class AsyncDelAllConditionedRoutes extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			CallrouteActions action = new CallrouteActions(params[0], params[1], params[2]);
			// Order of arguments: user, password, public number, back number. The Boolean result
			// only chooses which toast is shown.
			return action.execDelAllConditionedRoutes(params[3]);
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// A failure leaves networkIsPresent unchanged, unlike the other tasks.
			if (success) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_rules_for_conditioned_routing_removed), Toast.LENGTH_LONG)
						.show();
				networkIsPresent = true;
			} else {
				Toast.makeText(ObveroActivity.this, getString(R.string.toast_error_while_removing_conditioned_routing_rules),
						Toast.LENGTH_LONG).show();
			}

			mainFragment.hideProgressbar();

		}

	}

	class AsyncGetRoutes extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			CallrouteActions action = new CallrouteActions(params[0], params[1], params[2]);
			// Order of arguments: user, password, public number. Any result that is not an error
			// is handed on as route data.
			return action.execGetRoutes();
		}

		@Override
		protected void onPostExecute(String xmlInfo) {

			if (xmlInfo.equals("local_exception")) {
				Toast.makeText(ObveroActivity.this, getString(R.string.toast_error_while_checking_state_of_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = false;
			} else if (xmlInfo.contains("authentication_failed")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (xmlInfo.contains("authentication_required")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_unable_to_get_call_routing_set_user_id_and_passwd_first),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (xmlInfo.contains("unauthorized")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_you_are_not_authorized_to_get_call_routing),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else if (xmlInfo.contains("nonexisting_public_number")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_not_existing_public_number),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
			} else {
				// Any result that matches none of the error strings is passed to the fragment to
				// be displayed.
				mainFragment.showCallRoutes(xmlInfo);
				networkIsPresent = true;
			}

			mainFragment.hideProgressbar();

		}

	}

	class AsyncCallbackOverObveroAPI extends AsyncTask<String, Integer, String> {
		/**
		 * Raw destination kept from the fifth argument, so a failed API callback can be retried by
		 * SMS without "00" conversion.
		 */
		private String numberForCall;

		@Override
		protected String doInBackground(String... params) {
			numberForCall = params[4];

			// Order of arguments: user, password, caller and called number in the form the API
			// expects, which is "00"-converted for standard callback or "skype:"-prefixed.
			CallbackAction action = new CallbackAction(params[0], params[1], params[2], params[3]);
			return action.exec();
		}

		@Override
		protected void onPostExecute(String callback_response) {
			String callback_result = "";
			boolean mustResetStage = false;
			// Snapshot taken before the response advances the stage. For example, an
			// intent-launched run in ONE that gets "error callback_failed" moves to TWO. With the
			// data+SMS setting, it is set back to ONE for the SMS attempt, so declining that SMS
			// can still trigger the standby method.
			int previousStage = stage;

			// Only "callback_ordered" and "successfully_enqueued" count as success and end the
			// stage. Every other response, including unknown ones, advances the stage and sets
			// mustResetStage.
			if (callback_response.equals("callback_ordered")) {
				callback_result = getString(R.string.toast_wait_for_callback);
				networkIsPresent = true;
				stage = APP_IN_STAGE_OFF;
			} else if (callback_response.equals("successfully_enqueued")) {
				callback_result = getString(R.string.toast_callback_has_been_scheduled);
				networkIsPresent = true;
				stage = APP_IN_STAGE_OFF;
			} else if (callback_response.startsWith("error missing_argument")) {
				callback_result = getString(R.string.toast_error_incomplete_statements);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			} else if (callback_response.equals("error callback_failed")) {
				callback_result = getString(R.string.toast_error_some_troubles_with_pbx_occured);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			} else if (callback_response.equals("error invalid_delay_format")) {
				callback_result = getString(R.string.toast_error_bad_synchronization);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			} else if (callback_response.equals("error delayed_into_past")) {
				callback_result = getString(R.string.toast_error_scheduled_to_the_past);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			} else if (callback_response.equals("error invalid_line")) {
				callback_result = getString(R.string.toast_error_unknown_line);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;

				}
				mustResetStage = true;
			} else if (callback_response.equals("local_exception")) {
				callback_result = getString(R.string.toast_error_while_connecting);
				networkIsPresent = false;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			} else if (callback_response.equals("error authentication_failed")) {
				callback_result = getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			} else if (callback_response.equals("error authentication_required")) {
				callback_result = getString(R.string.toast_error_authentication_required);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			} else {
				// Unknown responses are shown to the user inside the internal-error message.
				callback_result = getString(R.string.toast_error_internal_error_part1) + " " + callback_response
						+ getString(R.string.toast_error_internal_error_part2);
				networkIsPresent = true;
				if (stage == APP_IN_STAGE_ONE) {
					stage = APP_IN_STAGE_TWO;
				} else if (stage == APP_IN_STAGE_TWO) {
					stage = APP_IN_STAGE_OFF;
				}
				mustResetStage = true;
			}

			Toast.makeText(ObveroActivity.this, callback_result, Toast.LENGTH_LONG).show();

			if (mustResetStage) {
				// The SMS retry is only taken with the data+SMS send setting. It sends the raw back
				// number and the number of the failed callback as the user gave it, not the
				// "00"-converted numbers of the request. It also applies after a failed Skype callback.
				if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_sms))) {
					// When the snapshot was OFF, the stage stays OFF for the SMS attempt.
					if (previousStage != APP_IN_STAGE_OFF)
						// restore the stage from before this response, the SMS
						// attempt follows the failed API attempt
						stage = previousStage;

					callbackOverSMS(prefs.getBackNum(), numberForCall, prefs.getSendSMSConfirmationSettings());
				} else {
					// Without the data+SMS setting there is no SMS retry, and an intent-launched
					// run goes straight to the standby method.
					if (stage == APP_IN_STAGE_TWO) {
						switchAppToModeForStageTwo();
					}

				}
			}

			mainFragment.hideProgressbar();

			// Refreshes the history list after every response.
			if (calledListFragment != null)
				calledListFragment.updateList();
		}

	}

	class AsyncBalance extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			BalanceAction action = new BalanceAction(params[0], params[1]);
			return action.exec();
		}

		/**
		 * Every error keeps the last known credit on screen, marked by the false flag. Only a
		 * successful response replaces the stored value.
		 */
		@Override
		protected void onPostExecute(String credit_response) {
			if (credit_response.equals("local_exception")) {
				Toast.makeText(ObveroActivity.this, getString(R.string.toast_error_unable_to_get_credit_status),
						Toast.LENGTH_LONG).show();
				networkIsPresent = false;
				mainFragment.showCreditStatus(prefs.getLastKnownCreditStatus(), false);
			} else if (credit_response.equals("error authentication_failed")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
				mainFragment.showCreditStatus(prefs.getLastKnownCreditStatus(), false);
			} else if (credit_response.equals("error authentication_required")) {
				Toast.makeText(ObveroActivity.this,
						getString(R.string.toast_error_unable_to_get_credit_status_set_user_id_and_passwd_first),
						Toast.LENGTH_LONG).show();
				networkIsPresent = true;
				mainFragment.showCreditStatus(prefs.getLastKnownCreditStatus(), false);
			} else {
				networkIsPresent = true;
				mainFragment.showCreditStatus(credit_response, true);
				prefs.setLastKnownCreditStatus(credit_response);
			}

			mainFragment.hideProgressbar();

		}

	}

	/**
	 * Writes one history row from the arguments mode string, number and time. Mode and number are
	 * the values that makeCallFromCalledList later gets back.
	 */
	class AsyncInsertNewEntryToCalledList extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			// Insert the new row, returning the primary key value of the new
			// row. The task uses a helper of its own, because onStop may close the activity's one.
			dbInterface helper = new dbInterface(getBaseContext());
			// The helper is closed right after the insert, so nothing else holds on to it.
			SQLiteDatabase db = helper.getWritableDatabase();

			// values of the new history entry
			ContentValues values = new ContentValues();
			values.put(dbInterface.calledlist.ROW_OPERATION, params[0]);
			values.put(dbInterface.calledlist.ROW_CALLED_CONTACT, params[1]);
			values.put(dbInterface.calledlist.ROW_TIME, params[2]);

			long newRowId = db.insert(dbInterface.calledlist.TABLE_NAME, null, values);
			helper.close();

			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
			return String.valueOf(newRowId);
		}

	}

	/**
	 * The activity passed in must be an ObveroActivity, because the created fragments are written
	 * back into its fields. The first selection instantiates and adds the fragment; later
	 * selections re-attach it and restore its container. Unselection detaches it and collapses the
	 * container to height 0.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
		/**
		 * Created on first selection and reused afterwards. Detaching keeps the instance, so it
		 * can be attached again.
		 */
		private Fragment mFragment = null;
		private final FragmentActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		public TabListener(FragmentActivity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
		}

		/* The following are each of the ActionBar.TabListener callbacks */

		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// Check if the fragment is already initialized
			if (mFragment == null) {
				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName());

				// Each fragment type has its own container. The activity field is assigned so that
				// the activity's other methods reach the newly created fragment.
				if (mFragment instanceof MainFragment) {
					ft.add(R.id.unique_content, mFragment, mTag);
					((ObveroActivity) mActivity).mainFragment = (MainFragment) mFragment;
				} else if (mFragment instanceof CalledListFragment) {
					ft.add(R.id.list_content, mFragment, mTag);
					((ObveroActivity) mActivity).calledListFragment = (CalledListFragment) mFragment;
				}

			} else {
				// If it exists, simply attach it in order to show it
				ft.attach(mFragment);

				// Undoes the collapse done in onTabUnselected by making the container visible
				// again at WRAP_CONTENT height.
				if (mFragment instanceof MainFragment) {
					ScrollView sc = mActivity.findViewById(R.id.unique_content);

					sc.setVisibility(View.VISIBLE);

					ViewGroup.LayoutParams params = sc.getLayoutParams();
					params.height = LayoutParams.WRAP_CONTENT;
					sc.setLayoutParams(params);


				}

				if (mFragment instanceof CalledListFragment) {
					LinearLayout ll = mActivity.findViewById(R.id.list_content);

					ll.setVisibility(View.VISIBLE);

					ViewGroup.LayoutParams params = ll.getLayoutParams();
					params.height = LayoutParams.WRAP_CONTENT;
					ll.setLayoutParams(params);

				}

			}
		}

		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			// Detaches the fragment and collapses its container to height 0, so that only the
			// selected tab's container takes space.
			ft.detach(mFragment);
			if (mFragment instanceof MainFragment) {
				// Saves the typed text in the static field before the view goes away, so
				// getPreviouslyTypedContact can return it later.
				previouslyTypedContact = ((MainFragment) mFragment).getTypedNumberToCall();
				ScrollView sc = mActivity.findViewById(R.id.unique_content);
				sc.setVisibility(View.INVISIBLE);

				ViewGroup.LayoutParams params = sc.getLayoutParams();
				params.height = 0;
				sc.setLayoutParams(params);
			}

			if (mFragment instanceof CalledListFragment) {
				LinearLayout ll = mActivity.findViewById(R.id.list_content);
				ll.setVisibility(View.INVISIBLE);

				ViewGroup.LayoutParams params = ll.getLayoutParams();
				params.height = 0;
				ll.setLayoutParams(params);
			}
		}

		/**
		 * Reselecting the current tab changes nothing.
		 */
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
	}
}
