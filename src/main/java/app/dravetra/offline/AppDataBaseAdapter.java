/*
 * Wraps one SQLite database holding a LECTURES table (one row per download URL with its name,
 * description, whole size and downloaded size) and a SETTINGS key/value table. The constructor
 * only builds the helper; open must run before any other method, since every query goes through
 * the db field it sets. Inserts first delete any row with the same key or URL, so each key or URL
 * keeps at most one row. The getters read the first match, or fall back to null or 0.
 */
package app.dravetra.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class AppDataBaseAdapter {
	   static final String DATABASE_NAME = "database.db";
		static final int DATABASE_VERSION = 1;
	public static final int NAME_COLUMN = 1;

    // SQL Statement to create a new database.
    static final String DATABASE_CREATE = "create table " + 
        "LECTURES" +  "( " +"ID"+" integer primary key autoincrement," + "URL "+
        " text,"+ "NAME"+" text,"+ "DESCRIPTION"+" text,"+ "WHOLESIZE"+" integer,"+ "GOTSIZE"+" integer); ";
    static final String DATABASE_CREATE2 = "create table " +
        "SETTINGS" +  "( " +"ID"+" integer primary key autoincrement,KEY  text,VALUE text); ";

    // Variable to hold the database instance
    public  SQLiteDatabase db;
    // Context of the application using the database.
    private final Context context;
    // Database open/upgrade helper
    private DataBaseHelper dbHelper;
    /**
     * The helper creates both tables from the create statements above the first time the database
     * is opened.
     */
    public  AppDataBaseAdapter(Context _context)
    {
    	context = _context;
		dbHelper = new DataBaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Returns this so construction and opening can be chained; the database stays open until close
	 * is called.
	 */
	public  AppDataBaseAdapter open() throws SQLException
	{
		db = dbHelper.getWritableDatabase();
        return this;
	}
	public void close()
	{
		db.close();
	}

	public  SQLiteDatabase getDatabaseInstance()
	{
		return db;
	}
	/**
	 * Replace semantics: an existing row for the key is removed before the new one is added, so
	 * repeated calls with the same key leave a single row holding the last value.
	 */
	public void insertSetting(String key,String value)
	{
        if(getSinlgeSetting(key)!=null)
            deleteSetting(key);
		ContentValues initialValues = new ContentValues();
		initialValues.put("KEY", key);
		initialValues.put("VALUE", value);
		db.insert("SETTINGS", null, initialValues);
	}
    /**
     * Same replace rule per URL; the new row also takes the gotsize passed in, so passing 0
     * discards any progress recorded before.
     */
    public void insertLecture(String url,String name,String description,int wholesize,int gotsize)
    {
        if(getSingleLecture(url)!=null)
            deleteLecture(url);
        ContentValues initialValues = new ContentValues();
        initialValues.put("URL", url);
        initialValues.put("NAME", name);
        initialValues.put("DESCRIPTION", description);
        initialValues.put("WHOLESIZE", wholesize);
        initialValues.put("GOTSIZE", gotsize);
        db.insert("LECTURES", null, initialValues);
    }

	//-------------------------DELETE
	public int deleteSetting(String key)
	{
	    return db.delete("SETTINGS","KEY"+"=?",new String[]{key});
	}

    public int deleteLecture(String url)
    {
        return db.delete("LECTURES","URL"+"=?",new String[]{url});
    }
	//-------------------------GET SINGLE
	public String getSinlgeSetting(String key)
	{
		Cursor cursor = 
				this.db.query("SETTINGS", null," KEY=?",new String[]{ key }, null, null, null);
		// No match returns null, which insertSetting uses as its existence test.
		if(cursor.getCount()<1)
		{

			return null;
		}
		cursor.moveToFirst();
		String value = cursor.getString(cursor.getColumnIndex("VALUE"));
			return value;
	}
    /**
     * Returns the NAME column, or null if no row has this URL; the null check serves as the test
     * for whether a lecture row exists.
     */
    public String getSingleLecture(String key)
    {
        Cursor cursor =
                this.db.query("LECTURES", null," URL=?",new String[]{ key }, null, null, null);
        if(cursor.getCount()<1)
        {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        cursor.close();
        return name;
    }

    /**
     * Bytes recorded as downloaded; 0 both when the row is missing and when nothing has been
     * stored yet.
     */
    public int getLectureSize(String key)
    {
        Cursor cursor =
                this.db.query("LECTURES", null," URL=?",new String[]{ key }, null, null, null);
        if(cursor.getCount()<1)
        {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        int size = cursor.getInt(cursor.getColumnIndex("GOTSIZE"));
        cursor.close();
        return size;
    }
    /**
     * A missing row also reads as 0 here, the same value an empty file has.
     */
    public int getLectureFullSize(String key)
    {
        Cursor cursor =
                this.db.query("LECTURES", null," URL=?",new String[]{ key }, null, null, null);
        if(cursor.getCount()<1)
        {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        int size = cursor.getInt(cursor.getColumnIndex("WHOLESIZE"));
        cursor.close();
        return size;
    }
	//-------------------------UPDATE
    public void updateSize(String url,int gotsize)
    {
        // Changes only GOTSIZE of the row with this URL; with no such row nothing is updated and
        // no row is created.
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("GOTSIZE", gotsize);
        String where ="URL=?";
        String whereargs[] = {url};
        db.update("LECTURES", updatedValues, where, whereargs);
    }

}
