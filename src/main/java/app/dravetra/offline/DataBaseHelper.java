/*
 * Opens the app database through SQLiteOpenHelper, which calls onCreate the first time the file is
 * opened and onUpgrade when the stored version is below the requested one. onCreate runs the two
 * table statements from AppDataBaseAdapter, so LECTURES and SETTINGS exist before any query.
 */
package app.dravetra.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper{

	public DataBaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	db.execSQL(AppDataBaseAdapter.DATABASE_CREATE);
	    	db.execSQL(AppDataBaseAdapter.DATABASE_CREATE2);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion,
	    		int newVersion) {
	    	// Log the version upgrade.
	        Log.w("TaskDBAdapter", "Upgrading from version " + 
	                              oldVersion + " to " +
	                              newVersion + ", which will destroy all old data");
	        db.execSQL("DROP TABLE IF EXISTS " + "TEMPLATE");
	        onCreate(db);
	    }
	}
