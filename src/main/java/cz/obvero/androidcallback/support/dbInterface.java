/*
 * Keeps a SQLite history of called contacts, where each row holds a time, the contact's number and
 * an integer operation code, and looks up which operation was last used for a given number. The
 * helper creates the table the first time the database is opened. On any version change it drops
 * the table and creates it again, so all stored history is lost. The lookup method uses a database
 * the caller has already opened and never closes it.
 */
package cz.obvero.androidcallback.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class dbInterface extends SQLiteOpenHelper {
    public static abstract class calledlist implements BaseColumns {
        public static final String TABLE_NAME = "calledlist";
        public static final String ROW_TIME = "time";
        public static final String ROW_CALLED_CONTACT = "called_contact";
        public static final String ROW_OPERATION = "operation";
        public static final String ROW_ID = "_ID";
    }
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE "+ calledlist.TABLE_NAME +
                    " ("+ calledlist._ID +" INTEGER PRIMARY KEY, "+ calledlist.ROW_OPERATION +" INTEGER DEFAULT 0, "+ calledlist.ROW_CALLED_CONTACT +" TEXT NOT NULL, "+
                    calledlist.ROW_TIME +" DATETIME);";
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS "+ calledlist.TABLE_NAME;
    /**
     * Newest rows come first, so a query limited to one row returns the latest call.
     */
    public static final String ORDER_BY_RULE = calledlist.ROW_TIME + " DESC";

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "odorikcallback.db";

    public dbInterface(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tady by se ręšil upgrade databáze v případě zmiky nebo přidání sloupce apod.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public int getLatestAppModeForNumberFromHistory(SQLiteDatabase db, String number){
        Cursor cursor = null;
        // Stays 0 when the number is null, when no row matches, or when the query fails. This is
        // the same value as the operation column's default.
        int retVal = 0;
        /*
        Ziskat ze 3 sloupce z db: time, called_contact(cislo), operation
         */

        if (number != null){
            String[] projection = {
                    dbInterface.calledlist.ROW_TIME,
                    dbInterface.calledlist.ROW_CALLED_CONTACT,
                    dbInterface.calledlist.ROW_OPERATION
            };
            String sortOrder = dbInterface.ORDER_BY_RULE;
            String selection = dbInterface.calledlist.ROW_CALLED_CONTACT + "=?";
            try {
                // For example, rows for "123" at 10:00 with operation 2 and at 11:00 with
                // operation 1 give back 1, from the 11:00 row.
                cursor = db.query(dbInterface.calledlist.TABLE_NAME, projection, selection, new String[]{number}, null, null, sortOrder, "1"); //return only 1 first row
                if (cursor.moveToFirst()){
                    retVal = cursor.getInt(cursor.getColumnIndexOrThrow(dbInterface.calledlist.ROW_OPERATION));
                }
            } catch (Exception e){
                Log.e("cz.obvero.androidcallback.support.dbInterface.getLatestAppModeForNumberFromHistory()", "nepodarilo se ziskat zaznam z historie " + e.toString());
            } finally {
                // The cursor is still null if the query itself threw.
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return retVal;
    }
}
