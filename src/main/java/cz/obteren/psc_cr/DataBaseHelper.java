package cz.obteren.psc_cr;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Opens a prebuilt database copied from the app assets; the schema comes from that file, so
 * onCreate and onUpgrade do nothing.
 */
public class DataBaseHelper extends SQLiteOpenHelper{
 
	private static final String TAG = "DataBaseHelper";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	//The Android's default system path of your application database.
	private static String DB_PATH = "/data/data/cz.obteren.psc_cr/databases/";
	
	private static String DB_NAME = "psc_new";
    private static final String TABLE = "cesko";                   
 
    private static SQLiteDatabase myDataBase = null;
 
    private static Context myContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        myContext = context;
        // Replaces the hard-coded path with the real data directory. The field is static, so the
        // last helper constructed decides the path for every static method.
        DB_PATH = context.getFilesDir().getParentFile().getPath() + "/databases/";
    }	
 
	  /**
	     * Creates a empty database on the system and rewrites it with your own database.
	     * */
	    public void createDataBase() throws IOException
	    {
	    	boolean dbExist = checkDataBase();
	    	
	    	if(!dbExist){
	    		//By calling this method and empty database will be created into the default system path
	            //of your application so we are gonna be able to overwrite that database with our database.
	        	this.getReadableDatabase();
	 
	        	try {
	    			copyDatabase();
	        	} catch (IOException e) {
	        		// A partial copy would pass checkDataBase on the next start.
	        		new File(DB_PATH, DB_NAME).delete();
	        		// A failed copy becomes an Error, which callers catching IOException or
	        		// Exception will not catch.
	        		throw new Error("Error copying database");
	        	}
	    	}
	    }
	    
	    /**
	     * Check if the database already exist to avoid re-copying the file each time you open the application.
	     * @return true if it exists, false if it doesn't
	     */
	    private boolean checkDataBase(){
	    	SQLiteDatabase checkDB = null;
	    	try{
	    		String myPath = DB_PATH + DB_NAME;
	    		// Read-only open used as an existence probe; any SQLiteException counts as a
	    		// missing database.
	    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	    	}catch(SQLiteException e){
	    		//database does't exist yet.
	    	}
	 
	    	if(checkDB != null){
	    		checkDB.close();
	    	}
	 
	    	return checkDB == null ? false : true;
	    }
	    
	    // Concatenates the numbered asset parts (1.db, 2.db) into the database file
	    private static void copyDatabase() throws IOException {
            File DBFile = new File(DB_PATH, DB_NAME);
            AssetManager am = myContext.getAssets();
            OutputStream os = new FileOutputStream(DBFile);
            try {
                DBFile.createNewFile();
                byte[] b = new byte[1024];
                String[] Files = am.list("");
                // binarySearch needs a sorted array.
                Arrays.sort(Files);
                int i = 1;
                // Appends 1.db and then 2.db in that order, stopping at the first missing name. Parts
                // above 2 are ignored.
                while (i < 3) {                
                    String fn = String.format(Locale.US, "%d.db", i);             
                    if (Arrays.binarySearch(Files, fn) < 0) break;
                    InputStream is = am.open(fn);
                    try {
                        while (true) {
                            int r = is.read(b);
                            if ( r == -1 ) break;                    
                            os.write(b , 0, r);
                        }
                    } finally {
                        is.close();
                    }
                    i++;
                }
            } finally {
                os.close();
            }
	    }
	    
	    /**
	     * Copies your database from the raw resources to the just created empty database in the
	     * system folder, from where it can be accessed and handled.
	     * This is done by transfering bytestream.
	     * */
	    private void copyDataBase_r() throws IOException{
	 
	    	//Open your local db as the input stream
	    	Resources resources = myContext.getResources();
	    	int rID = resources.getIdentifier("cz.obteren.psc_cr:raw/" + DB_NAME, null, null);
	    	InputStream myInput = resources.openRawResource(rID);
	    	
	    	// Path to the just created empty db
	    	String outFileName = DB_PATH + DB_NAME;
	 
	    	//Open the empty db as the output stream
	    	OutputStream myOutput = new FileOutputStream(outFileName);	 
	    	//transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	while ((length = myInput.read(buffer))>0){
	    		myOutput.write(buffer, 0, length);
	    	}
	 
	    	//Close the streams
	    	myOutput.flush();
	    	myOutput.close();
	    	myInput.close();
	    	Log.i(TAG, "copyDatabase() OK");
	    }
	    
	    public static boolean openDataBase() throws SQLException {
	    	String myPath = DB_PATH + DB_NAME;
	    	try {
				// Replaces the shared static handle on every call; the search method closes it
				// again in finally.
				myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
				return true;
			} catch (SQLiteException e) {
				e.printStackTrace();
				return false;
			}
	    }
	 
	    @Override
		public synchronized void close() {
	 
		    if(myDataBase != null)
		    	    myDataBase.close();
	 
		    super.close();
	 	}

	@Override
	public void onCreate(SQLiteDatabase db) {	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	}
	
	public static String NajdiDefiniciSlov(String sQ, int nKolikHledatParam, boolean bFullText) {
				
		String sMalaArg = sQ + "%";
		// Only the diacritic-free name gets a leading wildcard; town name and postcode always
		// match by prefix. A '%' or '_' in sQ still acts as a LIKE wildcard.
		if (bFullText) sMalaArg = "%" + sQ + "%";
		String sMala = "\"OBECBEZDIAKRITIKY\" like ?";
		
		String ret = "";
		String retPresne = "";
		Cursor cursor = null;
		
	    try {
	    	if(!openDataBase()) return " Problem openDataBase()";	    	 
	    	 	    	
			// Result column indexes: 1 PSC, 2 NAZCOBCE, 3 NAZPOST, 4 NAZOKRESU. Column 0 is only
			// matched, never printed.
			cursor = myDataBase.query(false, TABLE, new String[] {"OBECBEZDIAKRITIKY","PSC","NAZCOBCE","NAZPOST","NAZOKRESU"},
					sMala + " or " + "\"NAZCOBCE\"" + " like ?" + " or " + "\"PSC\"" + " like ?",
					new String[] {sMalaArg, sQ + "%", sQ + "%"}, null, null, null, null);
			
			if (cursor == null)  {
			   myDataBase.close();
			   return ret;
			}
	    	
	    	if(cursor != null) {
	    		if (cursor.moveToFirst()) {
	    			String sZprvnihoSloupce = cursor.getString(1); String sZdruhehoSloupce = cursor.getString(2);
	    			// Removes the " x)" marker from the town name.
	    			sZdruhehoSloupce = sZdruhehoSloupce.replace(" x)", "");
	    			int pos = 1;
	    			// Formats the postcode as "110 00" from "11000". A value shorter than 5
	    			// characters throws, and the catch below returns an empty string, dropping any
	    			// rows already built.
	    			String psc = sZprvnihoSloupce.substring(0, 3)+ " " + sZprvnihoSloupce.substring(3, 5);
	    			retPresne += psc + " " + sZdruhehoSloupce + ", po\u0161ta " + cursor.getString(3) + ", okres " + cursor.getString(4) + "\n";    				
    				while (cursor.moveToNext()) {
		    			sZprvnihoSloupce = cursor.getString(1); sZdruhehoSloupce = cursor.getString(2);
		    			sZdruhehoSloupce = sZdruhehoSloupce.replace(" x)", "");
		    			pos++;
		    			psc = sZprvnihoSloupce.substring(0, 3)+ " " + sZprvnihoSloupce.substring(3, 5);
		    			retPresne += psc + " " + sZdruhehoSloupce + ", po\u0161ta " + cursor.getString(3) + ", okres " + cursor.getString(4) + "\n";
		    			if (pos >= nKolikHledatParam) break;
    				}
	    			if (retPresne.length() > 0) retPresne += "\n";
	    		}    		       
	
	    		// Every '|' in the stored text is shown as an apostrophe.
	    		String sRetEnd = (retPresne + ret).replace('|', '\'');
	    		
	    		cursor.close();
	    		myDataBase.close();
	    		return sRetEnd;
	    	} else {
	    		myDataBase.close();
	    		return ret;
	    	}
	 	}catch (SQLException ex){
	 		ex.printStackTrace();
	 		return ret;
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 		return ret;
	 	} finally {
	 		if (cursor != null) cursor.close();
	 		if (myDataBase != null) myDataBase.close();
	 	}
	}
}
