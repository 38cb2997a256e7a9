package ua.od.restretail.fastfood;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Content provider
 */
public class MyContentProvider extends ContentProvider {

    /**
     * Single-row URIs append the row _id, as in elements/5.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://ua.od.restretail.provider.fastfood/elements");
	
	private MySQLiteOpenHelper myOpenHelper;

	@Override
	public boolean onCreate() {
		// Construct the underlying database.
		// Defer opening the database until it is needed.
		myOpenHelper = new MySQLiteOpenHelper(getContext(),
                MySQLiteOpenHelper.DATABASE_NAME, null,
                MySQLiteOpenHelper.DATABASE_VERSION);
		
		return true;
	}
	
	public static final String KEY_ID = "_id";
	public static final String NAME = "name";
    public static final String COD = "cod";
    public static final String KOL = "kol";
    public static final String PRICE = "price";
    public static final String RSD = "rsd";
    public static final String MSG = "msg";
    public static final String OFC = "ofc";
    public static final String STL = "stl";
    public static final String TER = "ter";
    public static final String DOP = "dop";
    public static final String IntKOL = "intkol";
    public static final String KOLUP = "kolup";

   
	/**
	 * UriMatcher codes; anything unmatched returns NO_MATCH and is treated as all rows in query,
	 * delete and update.
	 */
	private static final int ALLROWS = 1;
	private static final int SINGLE_ROW = 2;

	private static final UriMatcher uriMatcher;
	static{
		uriMatcher = 
			new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("ua.od.restretail.provider.fastfood",
							"elements", 
							 ALLROWS);
		uriMatcher.addURI("ua.od.restretail.provider.fastfood",
							"elements/#", 
							 SINGLE_ROW);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Open a writable database, falling back to a read-only one.
		SQLiteDatabase db; 
		try {
			db = myOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex){
			db = myOpenHelper.getReadableDatabase();
		}
		
		// Replace these with valid SQL statements if necessary.
		String groupBy = null;
		
		String having = null;
		// Use an SQLite Query Builder to simplify constructing the query.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("tovar");

		// If this is a row query, limit the result set to the passed in row.
		switch (uriMatcher.match(uri)){
			case SINGLE_ROW :
				// Segment 1 is the id after "elements"; the "#" pattern guarantees it is numeric,
				// so it can be concatenated into SQL.
				String rowID = uri.getPathSegments().get(1);
				queryBuilder.appendWhere(KEY_ID + "=" + rowID);
			// Falling through from SINGLE_ROW to default is harmless because default only breaks.
			default : break;
		}
		
		// Execute the query.
		return queryBuilder.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Open a read / write database to support the transaction.
		SQLiteDatabase db = myOpenHelper.getWritableDatabase();
		
		// If this is a row URI, limit the deletion to the specified row.
		switch (uriMatcher.match(uri)){
			case SINGLE_ROW :
				String rowID = uri.getPathSegments().get(1);
				// The row filter is ANDed with any caller selection, which is wrapped in
				// parentheses so an OR inside it cannot widen the match past this row.
				selection = KEY_ID + "=" + rowID
									+ (!TextUtils.isEmpty(selection) ? 
										" AND (" + selection + ')' : "");
			default: break;
		}
			
		// To return the number of deleted items you must specify a where
		// clause. To delete all rows and return a value pass in "1".
		if (selection == null) selection = "1";
		
		// Perform the deletion.
		int deleteCount = db.delete("tovar", 
										selection,
										selectionArgs);
		// Notify any observers of the change in the data set.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return deleteCount;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Open a read / write database to support the transaction.
		SQLiteDatabase db = myOpenHelper.getWritableDatabase();
		// To add empty rows to your database by passing in an empty 
		// Content Values object you must use the null column hack
		// parameter to specify the name of the column that can be
		// set to null.
		String nullColumnHack = null;
		Uri insertUri = null;
		// Insert the values into the table
		long id = db.insert("tovar", nullColumnHack, values);
		// insert returns -1 on failure; then null is returned and no observers are notified.
		if (id > -1){
			insertUri = ContentUris.withAppendedId(CONTENT_URI, id);
			getContext().getContentResolver().notifyChange(insertUri, null);
		}
		return insertUri;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Open a read / write database to support the transaction.
		SQLiteDatabase db = myOpenHelper.getWritableDatabase();
		
		// If this is a row URI, limit the update to the specified row.
		switch (uriMatcher.match(uri)){
			case SINGLE_ROW :
				String rowID = uri.getPathSegments().get(1);
				selection = KEY_ID + "=" + rowID
									+ (!TextUtils.isEmpty(selection) ? 
										" AND (" + selection + ')' : "");
			default: break;
		}
			
		// Perform the update.
		int updateCount = db.update("tovar",
										values, 
										selection, 
										selectionArgs);
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return updateCount;
	}
	
	@Override
	public String getType(Uri uri) {
		// Return a string that identifies the MIME type
		// for a Content Provider URI
		switch (uriMatcher.match(uri)) {
			case ALLROWS:
			// These MIME types must match what clients expect from getType; the default case
			// throws for foreign URIs.
			return "vnd.android.cursor.dir/vnd.paad.elemental";
			case SINGLE_ROW:
			return "vnd.android.cursor.item/vnd.paad.elemental";
			default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
	
	// Create and open a new SQLiteDatabase.	
	private static class MySQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "myDatabaseFastood.db";
        private static final String DATABASE_TABLE = "tovar";
        /**
         * Raising this number runs onUpgrade, which drops the table and loses all stored orders.
         */
        private static final int DATABASE_VERSION = 1;
		// SQL Statement to create a new database.
		private static final String DATABASE_CREATE = 
			"create table tovar (" +
			"_id integer primary key autoincrement, " +
			"cod integer," +
			"name text not null," +
			"kol text not null," +
			"price text not null," +
			"rsd integer," +
			"msg text," +
			"ofc integer," +
			"stl integer," +
			"ter integer," +
			"dop integer," +
			"intkol integer," +
			"kolup integer);";
		
		public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}	
		
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DATABASE_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			Log.w("TaskDBAdapter", 
            "Upgrading from version " + _oldVersion + 
            " to " + _newVersion + 
            ", which will destroy all old data");
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(_db);
		}
	}
}
