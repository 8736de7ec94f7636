/*
 * Keeps chat messages in a single SQLite table called message in chat.db. It offers a whole-table
 * query, a per-talker query, inserts from content values, a ChatDataItem or JSON, and a delete of
 * all rows. Each insert overload turns its input into ContentValues and goes through
 * insert(ContentValues).
 */
package cn.galvalix.tuoguang.sixin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

public class ChatDBOpenHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "ChatDBOpenHelper";
	
	private static final String DATABASE_NAME = "chat.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE = "message";
	/**
	 * Version 1 schema: an autoincrement id plus message type, a send flag, talker, text content,
	 * image path and date. onCreate runs it when the database file is first created.
	 */
	private static final String DATABASE_CREATE =
			"create table "+ DATABASE_TABLE  +" (id integer primary key autoincrement,"
			+ "messageType integer, "
			+ "isSend integer, "
			+ "talker varchar(128),"
			+ "content varchar(512),"
			+ "imaPath varchar(512),"
			+ "date long)";
	
	/**
	 * Column names that match DATABASE_CREATE.
	 */
	public static final String MESSAGE_TYPE = "messageType";
	public static final String ISDEND = "isSend";
	public static final String TALKER = "talker";
	public static final String CONTENT = "content";
	public static final String IMAPAHT = "imaPath";
	public static final String DATE = "date";
	
	String create_sql = "CREATE TABLE movement("+
			"m_id integer primary key autoincrement,"+
			"m_type varchar(10),"+
			"m_key varchar(20),"+
			"m_value varchar(100),"+
			"m_order integer)";
	
	public ChatDBOpenHelper(Context c){
	    super(c, DATABASE_NAME, null, DATABASE_VERSION);
	    
	}
	    
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public ChatDBOpenHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){
		super(context, name, factory, version);
	}
	
	public Cursor query(){
		SQLiteDatabase db = getWritableDatabase();
		return db.query(DATABASE_TABLE, null, null, null, null, null, null);
	}
	
	/**
	 * Returns every row whose talker equals the argument, which is bound as a query parameter; the
	 * caller must close the cursor.
	 */
	public Cursor query(String talker){
		SQLiteDatabase db = getWritableDatabase();
		return db.rawQuery("select * from message where talker=?", new String[]{talker});
	}
	
	public Cursor queryByTalker(String talker){
		
		
		return null;
	}
	
	public void insert(ContentValues values){
		SQLiteDatabase db = getWritableDatabase();
		db.insert(DATABASE_TABLE, null, values);
		
	}
	
	public void insert(ChatDataItem chatDataItem){
		ContentValues values = chatDataItem.getContentValues();
		insert(values);
	}
	
	/**
	 * Converts the JSON into a ChatDataItem and stores it; the result is true in every case that
	 * returns.
	 */
	public boolean insert(JSONObject jsonObject){
		ChatDataItem chatDataItem = new ChatDataItem(jsonObject);
		ContentValues values = chatDataItem.getContentValues();
		insert(values);
		return true;
	}
	
	/**
	 * Removes every row from the message table.
	 */
	public boolean delete(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DATABASE_TABLE, null, null);
		return true;
	}
	
}
