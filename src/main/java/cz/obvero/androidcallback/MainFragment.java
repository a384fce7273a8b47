package cz.obvero.androidcallback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.obvero.androidcallback.action.CallrouteActions;

/**
 * The main screen: the steps of the current mode, the number to send, the credit and the route
 * buttons. The hosting activity does the work through MainInterface. While the fragment has no
 * view (its tab is not shown), the methods that the activity calls change nothing.
 */
public class MainFragment extends Fragment {

	public interface MainInterface {
		void deleteEntryClickHandler(View view);

		void contactClickHandler(View view);

		int getAppMode();

		String getPreviouslyTypedContact();

		void getCredit();

		void balanceClickHandler(View view);

		void callbackClickHandler(View view);

		void updateGui(int mode, ViewGroup viewGroup);

		void showDialogWithRouteSettings(String routeSettings);
	}

	private MainInterface listener = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (MainInterface) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.main_fragment, container, false);

		View.OnClickListener clicks = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.button1:
						listener.contactClickHandler(v);
						break;
					case R.id.btnCallback:
						listener.callbackClickHandler(v);
						break;
					case R.id.btnClear:
						listener.deleteEntryClickHandler(v);
						break;
					case R.id.tvCredit:
						listener.balanceClickHandler(v);
						break;
				}
			}
		};
		for (int id : new int[] { R.id.button1, R.id.btnCallback, R.id.btnClear, R.id.tvCredit })
			view.findViewById(id).setOnClickListener(clicks);

		listener.updateGui(listener.getAppMode(), view);
		((EditText) view.findViewById(R.id.edPhone)).setText(listener.getPreviouslyTypedContact());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// the credit shows again on a view made new by a tab switch or a rotation
		listener.getCredit();
	}

	/**
	 * Returns null while the fragment has no view.
	 */
	public String getTypedNumberToCall() {
		if (getView() == null)
			return null;
		return ((EditText) getView().findViewById(R.id.edPhone)).getText().toString();
	}

	public void displayCalledNumber(String number) {
		if (getView() != null)
			((EditText) getView().findViewById(R.id.edPhone)).setText(number);
	}

	public void showProgressbar() {
		if (getView() != null)
			getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	}

	public void hideProgressbar() {
		if (getView() != null)
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	/**
	 * With current false the credit is the last known one and is marked as such.
	 */
	public void showCreditStatus(String credit, boolean current) {
		if (getView() != null)
			((TextView) getView().findViewById(R.id.tvCredit))
					.setText(getString(current ? R.string.credit : R.string.credit_last_known, credit));
	}

	/**
	 * Turns the routings XML into one line a route and hands the text to the activity's route
	 * overview dialog.
	 */
	public void showCallRoutes(String xml) {
		StringBuilder text = new StringBuilder();
		try {
			for (String[] route : CallrouteActions.parseRoutings(xml))
				text.append(getString(R.string.route_line, route[1], route[2])).append('\n');
		} catch (Exception e) {
			// no routings XML: shown as no routes
		}
		if (text.length() == 0)
			text.append(getString(R.string.no_routes));
		listener.showDialogWithRouteSettings(text.toString().trim());
	}
}
