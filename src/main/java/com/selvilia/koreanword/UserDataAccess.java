/*
 * Reads and writes bookmarks in a SQLite file named userdata.db, kept in the external data
 * directory from FileLib or, when that path is empty, under Utilities.FILE_PATH. Each method opens
 * its own connection into the shared db field and closes it in a finally block, so no connection
 * outlives a call. Bookmarks are rows of PRIMARYKEY, DATA and CREATE_TIME in
 * Table9999_99_99_99_99_99.
 */
package com.selvilia.koreanword;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvilia.koreanword.data.BookmarkItem;
import com.selvilia.oteklibrary2.FileLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserDataAccess {
	SQLiteDatabase db;
	String db_path;

	Context mycontext;
	
	public UserDataAccess(Context context){
		mycontext = context;
		
		String ExternalPath = FileLib.getExternalDataFileDir(context);
		if (ExternalPath.length() >0)
			db_path = ExternalPath + "/";
		else
			db_path = Utilities.FILE_PATH;
		
	    db_path = db_path + "userdata.db";
	}
	
	/**
	 * Fills loadedKeys in step with primarykeys, 1 where a row with that key exists and 0
	 * otherwise; keys [a, b] with only b bookmarked give [0, 1]. One count query runs per key.
	 */
	public void loadBookmarkInfo(List<String> primarykeys,List<Integer> loadedKeys)
	{
		loadedKeys.clear();
		
		try{
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			for( int i=0;i<primarykeys.size();i++)
			{
				String primarykey = primarykeys.get(i);
				
				Cursor cur = db.rawQuery("select count(PRIMARYKEY) from Table9999_99_99_99_99_99 WHERE PRIMARYKEY = ?", new String[] {primarykey});
				
				cur.moveToFirst();
				
				int count = 0;
				// A count query returns one row; the check only guards reading from an empty
				// cursor.
				if( cur.getCount() > 0)
					count = cur.getInt(0);
					
				cur.close();
				
				if( count > 0)
					loadedKeys.add(1);
				else
					loadedKeys.add(0);
				
			}
			
		}finally{
			if(db !=null)
				db.close();
		}
		
	}
	
	/**
	 * Returns -1 when insert reports failure and 0 otherwise.
	 */
	public int addItemToBookmark(String primarykey,String data)
	{
		long result = 0;
		int ret = 0;
		
		try{
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
			
			// Fixed-width, largest-unit-first format, so sorting CREATE_TIME as text orders rows
			// by time, as readBookmarkItems relies on.
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String create_time = date_format.format(new Date(System.currentTimeMillis()));
			
			ContentValues newrow = new ContentValues();
	  		newrow.put("PRIMARYKEY", primarykey);
	  		newrow.put("DATA",data);

	  		newrow.put("CREATE_TIME",create_time);
	  		
			String table="Table9999_99_99_99_99_99";
			
			result = db.insert(table, null, newrow);
			
			if(result == -1)
				ret = -1;
		}finally{
			if(db !=null)
				db.close();
		}

		
		return ret;		
	}
	
	/**
	 * Deletes every row with this key and always returns 0; an unknown key deletes nothing.
	 */
	public int removeItemFromBookmark(String primarykey)
	{
		String sql = "delete from Table9999_99_99_99_99_99 WHERE PRIMARYKEY = ?";
		
		try{
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
			
			db.execSQL(sql, new Object[] {primarykey});
			
		}finally{
			if(db !=null)
				db.close();
		}
		
		return 0;
	}
	
	/**
	 * Table names cannot be bound as SQL parameters, so the name is formatted into the query. Rows
	 * come newest first; the list is cleared, filled in that order, and the row count is returned.
	 */
	@SuppressLint("DefaultLocale")
	public int readBookmarkItems(String bookmarktable,List<BookmarkItem> bookmarkitems)
	{
		int count = 0;
		bookmarkitems.clear();
		
		String sql = String.format("SELECT PRIMARYKEY,DATA,CREATE_TIME FROM %s order by CREATE_TIME desc", bookmarktable);
		
		try{
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			Cursor cur = db.rawQuery(sql, null);
			cur.moveToFirst();
			
			for (int k=0; k< cur.getCount(); k++)
			{
				count++;
				String primarykey = cur.getString(0);
				String data = cur.getString(1);	
				String createtime = cur.getString(2);
				
				BookmarkItem bookmarkitem = new BookmarkItem();
				bookmarkitem.sPrimaryKey = primarykey;
				bookmarkitem.sData = data;
				bookmarkitem.sCreateTime = createtime;
				
				bookmarkitems.add(bookmarkitem);
				
				cur.moveToNext();				
			}

			cur.close();
		}finally{
			if(db !=null)
				db.close();
		}
		
		return count;
	}
	

}
