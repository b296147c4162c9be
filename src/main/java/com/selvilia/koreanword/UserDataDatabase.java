package com.selvilia.koreanword;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.selvilia.oteklibrary2.FileLib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper that installs the bundled user database from assets the first time, when none is found at
 * DB_PATH + DB_NAME.
 */
public class UserDataDatabase extends SQLiteOpenHelper {
	 
    // Directory holding the user database
    private static String DB_PATH;
    
    public String FILE_PATH; 
    private static String DB_NAME = "userdata.db";
    
    private static String DB_NAME_SRC = "userdata.sqlite.mp3";
    
    private int m_iCurAPIVersion;
    
 
    private final Context myContext;
 
 
    public UserDataDatabase(Context context) {
 
    	super(context, Utilities.m_sUserDBPath, null, 1);
        this.myContext = context;
        
        // DB_NAME is static, so this constructor overwrites it for every instance.
        DB_NAME = Utilities.m_sUserDBPath;
        
        // get the current API level of the Android system
        m_iCurAPIVersion = Build.VERSION.SDK_INT;
       
        context.getFilesDir();
        
    	// From API 8 the external data directory is preferred; before that the fixed app-private
    	// paths are used.
    	if ( m_iCurAPIVersion >= 8 )
    	{
        	String sp = context.getFilesDir().getPath();
        	sp.substring(0, sp.lastIndexOf("/"));  
            String fPath=FileLib.getExternalDataFileDir(context);         
    	    if (fPath.length() >0)
                DB_PATH = fPath + "/";
            else
        	DB_PATH = Utilities.FILE_PATH;
    	    FILE_PATH = context.getFilesDir().getPath() + "/";
    	}
    	else
    	{
    		DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";  
    		FILE_PATH = "/data/data/" + context.getPackageName() + "/files/";  
    	}
    }
 
  
    /**
     * Copies the asset only when checkDataBase cannot open an existing file; a copy failure is
     * rethrown as an Error.
     */
    public void createDataBase() throws IOException{
 
    	boolean dbExist = checkDataBase();
 
    	if(dbExist){
    		//do nothing - database already exist
    	}else{
 
    		//By calling this method an empty database will be created into the default system path
               //of your application so we are gonna be able to overwrite that database with our database.
        	this.getReadableDatabase();
        	// closed again, so the copy below writes under no open connection
        	this.close();
 
        	try {
 
    			copyDataBase();
 
    		} catch (IOException e) {
 
        		throw new Error("Error copying database");
 
        	}
    	}
 
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase(){
 
    	SQLiteDatabase checkDB = null;
 
 
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
 
    	}catch(SQLiteException e){
 
    		//database does't exist yet.
 
    	}
 
    	if(checkDB != null){
 
    		checkDB.close();
 
    	}
 
    	// True only if the file opened as an SQLite database; a missing or unreadable file gives
    	// false.
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException{
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME_SRC);
 
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
 
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[665600];
    	int length;
    	// Copies in chunks until read returns -1 at end of stream.
    	try {
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
    		myOutput.flush();
    	} finally {
    		//Close the streams, also when the copy fails
    		myOutput.close();
    		myInput.close();
    	}
 
    }
 
    @Override
	public void onCreate(SQLiteDatabase arg0) {
		
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}


}
