package cz.obvero.androidcallback;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cz.obvero.androidcallback.support.dbInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call history, newest first. A tapped row is sent again in the mode it was sent by. The rows
 * are copied out of the table at each read, so no cursor outlives it.
 */
public class CalledListFragment extends ListFragment {

	public interface calledListInterface {
		void makeCallFromCalledList(String operation, String calledContact);

		dbInterface getDbHelper();
	}

	private calledListInterface listener = null;

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (calledListInterface) context;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	/**
	 * Reads the history table again; does nothing while the fragment has no view.
	 */
	public void updateList() {
		if (getView() == null)
			return;
		rows.clear();
		Cursor cursor = listener.getDbHelper().getReadableDatabase().query(dbInterface.calledlist.TABLE_NAME,
				new String[] { dbInterface.calledlist.ROW_OPERATION, dbInterface.calledlist.ROW_CALLED_CONTACT,
						dbInterface.calledlist.ROW_TIME },
				null, null, null, null, dbInterface.ORDER_BY_RULE);
		try {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				row.put(dbInterface.calledlist.ROW_OPERATION, cursor.getString(0));
				row.put(dbInterface.calledlist.ROW_CALLED_CONTACT, cursor.getString(1));
				row.put(dbInterface.calledlist.ROW_TIME, cursor.getString(2));
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		setListAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] { dbInterface.calledlist.ROW_CALLED_CONTACT, dbInterface.calledlist.ROW_TIME },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Map<String, String> row = rows.get(position);
		listener.makeCallFromCalledList(row.get(dbInterface.calledlist.ROW_OPERATION),
				row.get(dbInterface.calledlist.ROW_CALLED_CONTACT));
	}
}
