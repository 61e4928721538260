/*
 * Searches postal codes and town names as the user types, and shows the matches in a list. Each
 * edit reaches onTextChanged. Input of two or three characters is queried on a background
 * LoadTask, and other non-empty input is queried directly on the UI thread. Both paths replace the
 * shared _array and the list adapter together. onResume reloads the preference flags and makes
 * sure the database exists, and onDestroy stores the manifest version code so a later
 * loadPreferences can detect a newer install. Tapping a row shows it in a toast and, when enabled,
 * opens a Google search in the internal WebViewMy or an external browser.
 */
package cz.obteren.psc_cr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import cz.obteren._library.D;
import cz.obteren._library.EnglishToLibraryActivity;
import cz.obteren._library.WebViewMy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Hlavní activity: vyhledávání PSČ a měst.
 */
public class MainPsc extends Activity implements TextWatcher {
	
	private static final String TAG = "MainPsc";
	public static final String KEY_MY_PREFERENCE                    = "my_preference";
    public static final String KEY_ADVANCED_CHECKBOX_PREFERENCE     = "advanced_checkbox_preference";
    
    /**
     * Set to true by loadPreferences when the manifest version code is higher than the stored one;
     * the shown code never resets it to false.
     */
    private boolean _bNewVersion = false;   // this is updated from onResume
    /**
     * Stays 0 if the package lookup in onCreate fails; loadPreferences then never flags a new
     * version, and savePreferences stores 0.
     */
    private int _nVersionCode = 0;          // from manifest
    private final boolean DEBUG = true;
    
    private boolean _bProhlizecOtevren = false;
    
    private File _fPsc = null;
    private EditText text;
    private String _sFind = null;
    private List<String> _sFindQuestionList = new ArrayList<String>();
    private String _sPSC = null;
    private TextView textVysledky;

    private AdView adView = null;
    private ListView listView;
    private static final int REQUEST_CODE_PREFERENCES = 1;
    private LinearLayout linLay;
    private byte[] _buffer = null;
    private int clickCounter = 0;
    private boolean bFullText = false;          ///< flag procesního běhu aplikace
    private  boolean bFindPSCinBrowser = false; ///< flag procesního běhu aplikace
    /**
     * Holds 10 only until the first onResume, where loadPreferences replaces it with
     * "list_preference", whose default is "5".
     */
    private int _nKolikVysledkuVypsat=10;       ///< flag procesního běhu aplikace
    
    private boolean bInterniProhlizec=false;       ///< flag procesního běhu aplikace
    // -------------------
    private final static int MY_MENU_1 = Menu.FIRST;
    private final static int MY_MENU_2 = Menu.FIRST + 1;
    private final static int MY_MENU_3 = Menu.FIRST + 2;
    private final static int MY_MENU_4 = Menu.FIRST + 3;
    private final static int MY_MENU_5 = Menu.FIRST + 4;

    
    private DataBaseHelper myDbHelper;
    // -------------------
    public String[] _array;                     //<< vyhledané výsledky v poli
    private Boolean _bEmulator = false;
    

    /**
     * Úvodní výpis měst před prvním hledáním.
     */
    private final String[] _aMestaProUvod = {		//TODO GetString !!
    				"378 33\t Albeř"
    				,"735 43\t Albrechtice (Karviná)"
    				,"517 22\t Albrechtice (Rych. n. Kn.)"
    				,"398 16\t Albrechtice nad Vltavou"
    				,"468 43\t Albrechtice v Jizer. horách"
    				,"742 55\t Albrechtičky"
    };
    /**
     * Initial load - setLayout (main_psc.xml)
     */
    @Override     
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return no views.
        setContentView(R.layout.main_psc);
        // Load the default preference values
        PreferenceManager.setDefaultValues(this, R.xml.advanced_preferences, false);

        
        /* LOAD INTERFACE ----------------- */
        textVysledky = findViewById(R.id.textVysledky);
        text = findViewById(R.id.editTextVstup);
        // Registering the activity as the TextWatcher routes every edit of the field to
        // onTextChanged.
        text.addTextChangedListener(this);
        
        /* imageButtonClear */
        ImageButton button = findViewById(R.id.imageButtonClear);
        button.setOnClickListener(mClearListener);
        
        listView = findViewById(R.id.listViewMesta);
        // These sample rows stay visible until the first successful search replaces the adapter.
        listView.setAdapter(new MyPerformanceArrayAdapter(this, _aMestaProUvod));
        listView.setOnItemClickListener(mListClickListener);
        
        // VersionCode from the manifest, saved in preferences on destroy
        try {
            _nVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.d(String.valueOf(_nVersionCode),"versionCode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        linLay = this.findViewById(R.id.idReklamaLayout);
        // Emulator?
        try {
        	Build.MANUFACTURER.equals("unknown");
        } catch(Exception e) {
        	e.printStackTrace();
        }
  } // OnCreate


    public void afterTextChanged(Editable s) {
    }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    /**
     * An empty field returns at once, so clearing the input leaves the last results in the list.
     * For example, "Pra" (3 chars) starts the background task, while "P" or "Praha" (1 or 5 chars)
     * runs the query synchronously with the preference limit.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	_sFind = s.toString();
    	if (_sFind.length() == 0) return;
    	
    	// short input is searched asynchronously
    	if ( _sFind.length() > 1 && _sFind.length() < 4) {
    		startLoadTask();
    	} else {
    		// An unfinished background task is cancelled so its older short-input result cannot
    		// overwrite this synchronous one; a cancelled AsyncTask does not run onPostExecute.
    		if ((mTask != null) && (mTask.getStatus() != AsyncTask.Status.FINISHED)) mTask.cancel(true);
    		// database query  -------------------------------------------------------------------
	    	 String sRet = DataBaseHelper.NajdiDefiniciSlov(_sFind, _nKolikVysledkuVypsat, bFullText);
	    	 // A null result leaves the current list untouched, unlike the btnVice path, which
	    	 // shows an error text.
	    	 if (sRet != null) {
	    		 _array = sRet.split("\n");
	    		 listView.setAdapter(new MyPerformanceArrayAdapter(this, _array));
	    	 }
    	}
    } // onTextChanged
    
    
    /**
     * Only btnVice is handled. It reruns the current input with a fixed limit of 850 instead of
     * the preference count, and does nothing for an empty field.
     */
    public void myClickHandler(View view) {
      // There are a number of widgets that can fire the same event, so we need
      // a switch statement to determine which one called the event.
      switch (view.getId()) {
    	  case R.id.btnVice:
    		  _sFind = text.getText().toString();
    		  if (_sFind.length() > 0) {
    			 if ((mTask != null) && (mTask.getStatus() != AsyncTask.Status.FINISHED)) mTask.cancel(true);
    	    	 String sRet = DataBaseHelper.NajdiDefiniciSlov(_sFind, 850, bFullText);
 	    		 if (sRet != null) {
		    		 _array = sRet.split("\n");
		    		 listView.setAdapter(new MyPerformanceArrayAdapter(this, _array));
	    		 }
	    		 else {
	    			 textVysledky.setText("Err: hledani NULL");
	    		 }
    		  }
              break;
      } // switch
    	
    } // myClickHandler(View view) 

	
	/**
	 * Scans the PSC.txt asset line by line for lines containing the field _sFind, and returns
	 * their text after the first tab, one per line. It returns an empty string when nothing
	 * matches and null on any exception, such as a missing asset.
	 */
	private String najdiVyrazFC( String sKdeHledat, int nKolikHledatParam) {
		
		Log.i("najdi","sart()");
		
	    InputStream inputStream = null;
	    String sRet = ""; 
	    
	    try {
 	    	inputStream = getAssets().open("PSC.txt");
	    	BufferedReader input = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
	
	        String line;
	        int nCount = 0;
	        while (( line = input.readLine()) != null) {
	        	if (line.indexOf(_sFind)!= -1) {
	        		// Only the text after the first tab is kept, so "378 33\t Albeř" adds " Albeř".
	        		int nIntabInLine = line.indexOf('\t');
	        		if (nIntabInLine != -1) {
	        			// text after the tab
	        			String st =  line.substring(nIntabInLine+1);
	        			sRet += st + "\n";
	        		}
	        		
		            // Counts matches, including lines without a tab that add no text, and breaks
		            // only after exceeding the limit, so up to nKolikHledatParam + 1 matches are read;
		            // with 10 it stops at the 11th.
		            if (++nCount > nKolikHledatParam) {
		            	break;
		            }
	        	}
	        }
		    inputStream.close();
    
	    } catch (Exception e) {
	    	 Log.e("najdiVyrazFC", e.getMessage());
	    	 return null;
	    } finally {
	    	if (inputStream != null)
	    	try { inputStream.close();  } catch (IOException e) {}
	    }
	    Log.i("najdi","end");
	    return sRet;
	 }
	
    /**
     * Preferences are reloaded on every resume, so settings changed in other screens take effect
     * here. A new DataBaseHelper then creates the database if needed, and a static open checks
     * that it can be opened.
     */
    @Override protected void onResume() {
        super.onResume();
        loadPreferences();
        

        Log.i("onResume", "onResume()");                
        try {
               	myDbHelper = new DataBaseHelper( getApplicationContext() );
               	try 
           		{
           			myDbHelper.createDataBase();
           		} catch (IOException ioe) {
           			// Error is not an Exception, so this escapes the outer catch unwrapped, while
           			// other failures are rethrown wrapped in a RuntimeException; either way the
           			// activity stops.
           			throw new Error("Unable to create database");
           		}
           		try
           		{
           			DataBaseHelper.openDataBase();
           			myDbHelper.close();
           		}
           		catch(SQLException sqle)
           		{
           			throw sqle;
           		}
        }
        catch ( Exception e ) {
              // Note: SQLiteException = subclass of RuntimeException
              throw new RuntimeException( e );
        }

    }    

    
    /**
     * // TODO TEXT Menu strings
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Each item ID comes from the MY_MENU constants and is dispatched in
    	// onOptionsItemSelected; the order of the add calls sets the display order.
    	menu.add(0, MY_MENU_4, 0, "Nastavení").setShortcut('4', 'n');
    	menu.add(0, MY_MENU_5, 0, "Slovník").setShortcut('5', 'd');
    	menu.add(0, MY_MENU_3, 0, "Software").setShortcut('3', 's');
    	menu.add(0, MY_MENU_1, 0, "About").setShortcut('1', 'a');
    	menu.add(0,	MY_MENU_2, 0, "License").setShortcut('2', 'h');
    	return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items the switch does not handle go to the superclass, whose result is returned.
    	boolean bRet = true;
       switch (item.getItemId()) { 
          case MY_MENU_1:
        	  D.aboutDialogCreate(this);
              break;
          case MY_MENU_2:
        	  D.licenseDialogCreate(this);
	        break;
          case MY_MENU_3:		// android market / google play
		        try {
		        	Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse("http://apps.example/android-market.html"));
		            startActivity(intent);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		        }
	        break;
          // Started with REQUEST_CODE_PREFERENCES so that, when the settings screen returns,
          // onActivityResult refreshes the flags.
          case MY_MENU_4:
        	// How to launch the default Preferences activity:
                    Intent launchPreferencesIntent = new Intent().setClass(this, PreferencesLib.class);
                    // Make it a subactivity so we know when it returns
                    startActivityForResult(launchPreferencesIntent, REQUEST_CODE_PREFERENCES);
        	  break;
          case MY_MENU_5:
        	  try {
        		  Intent myIntent = new Intent(this, EnglishToLibraryActivity.class);
        		  Bundle b = new Bundle();
        		  b.putString("key", "hello");
        		  /* pack Bundle into Intent*/
        		  myIntent.putExtras(b);

        		  startActivity(myIntent);		  
    		  } catch (Exception e) {
            	  e.printStackTrace();
              }
	          
	        break;
	      default:
	    	  bRet = super.onOptionsItemSelected(item);
	    	  break;
       } 
       return bRet;
    }
    
    
    /**
     * Opens a Google search for the given value, in the internal
     * or in the external browser.
     * 
     * @param value text of the row; only the part before the first comma is searched
     */
    public void handleLinkClicked(String value) {
    	// Tabs become spaces and the text is cut at the first comma. For example, "378 33\t Albeř,
    	// okres" becomes "378 33  Albeř". The external browser gets the URL-encoded query, where
    	// spaces turn into '+'. The internal WebViewMy gets the unencoded link under the bundle
    	// key "key". Any exception is only printed.
    	try {
    		
    		String sPoZavorku = value.trim() .replace("\t", " ");
    		
    		int n = sPoZavorku.indexOf(",");
    		 
    		if ( n != -1 ) {
    			sPoZavorku = sPoZavorku.substring( 0, n);
    		}
    		
    		String encodedURL = URLEncoder.encode(sPoZavorku, "UTF-8");
    		String sLink = "https://google.cz/search?q=" + encodedURL;
    		String sLinkNekodovany = "https://google.cz/search?q=" + sPoZavorku;
    		 if (bInterniProhlizec == true) {
    			
    		     Intent myIntent = new Intent(this, WebViewMy.class);
    		        Bundle b = new Bundle();
    		        
    		        b.putString( "key", sLinkNekodovany);
    		        myIntent.putExtras(b);
                    startActivity(myIntent);
    		} else {
		    	 Intent intent = new Intent(Intent.ACTION_VIEW);
		         intent.setData(Uri.parse( sLink) );
		         startActivity(intent);
    		}
    	    // Set after either browser path has started its activity; skipped if an exception is
    	    // thrown first.
    	    _bProhlizecOtevren = true;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Clickable span opening the browser for its text.
     */
    class InternalURLSpan extends ClickableSpan {
	    public String text;
	    public void onClick(View v) {
	    	if (bFindPSCinBrowser == true ) {
	    		handleLinkClicked(text);
	    	}
	    }
	}
    
    /**
     * Makes the first five lines of the TextView clickable.
     */
    void setLinks(TextView tv, String sDeString) { 
     	// Walks the newline-separated lines and, for the first five only, attaches a span at the
     	// first occurrence of that line in the full text. If two lines are identical, both spans
     	// land on the first copy. Each pass rebuilds the SpannableString from the view's current
     	// text, which after the first setText is the previous spannable.
     	String sText = tv.getText().toString();
      	
      	String pexRegex = "\n";
      	
      	int nLoop=0;
    	String[] linkPatterns = tv.getText().toString().split(pexRegex);

    	for (String pattern : linkPatterns) {
    		
    		if (nLoop<5) {
    		 SpannableString spannable = new SpannableString(tv.getText());
    		 InternalURLSpan span = new InternalURLSpan();
 			span.text = pattern;
 			int x = sText.indexOf(pattern);
 			if (x != -1) {
 				spannable.setSpan(span, x, x + pattern.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		 		tv.setText(spannable);
 			}
    		}
    		nLoop++; 
    	}    
    	
    	// LinkMovementMethod is what dispatches touches to the ClickableSpans; without it the
    	// spans would not react.
    	tv.setLinkTextColor(Color.WHITE );
    	tv.setLinksClickable(true);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setFocusable(false);
    }
    
    
    /***
     * ListView.setOnItemClickListener
     */
    private AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() 
    {
         @Override
         public void onItemClick(
        		 AdapterView<?> parent, 
        		 View view,
        		 int position, 
        		 long id) 
         {
        	 try {
        		 
        		 String sText;
        		 
        		 // The position indexes whichever array the current adapter was built from. This
        		 // holds because every search path assigns _array and the adapter together.
        		 if (_array != null) {
        			 sText = _array[position];
        		 } else {
        			 sText = _aMestaProUvod[position];
        		 }
        		   
        		 // The toast is shown whether or not a browser search is started.
        		 if (bFindPSCinBrowser == true) handleLinkClicked(sText);
        		 Toast.makeText(getApplicationContext(), sText, Toast.LENGTH_LONG).show();
        	 } catch (Exception e) {
        		 e.printStackTrace();
        		 Toast.makeText(getApplicationContext(), "onItemClick: " + e.toString(), Toast.LENGTH_LONG).show();
        	 }
         }
    };
    
    /**
     * "list_preference" is stored as a string and parsed here; a non-numeric value keeps the
     * previous count. The clicked-browser, full-text and internal-browser flags are read with
     * false as their default.
     */
    public void loadPreferences() {
    	try {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        bFindPSCinBrowser = settings.getBoolean("checkbox_preference_start_browser_if_click", false);
	        bFullText = settings.getBoolean("checkbox_preference_fulltext", false);
	        bInterniProhlizec = settings.getBoolean("checkbox_preference_browser", false);
	        String sKolik = settings.getString("list_preference","5");
	        try {
	        	_nKolikVysledkuVypsat = Integer.parseInt(sKolik);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        clickCounter = settings.getInt(KEY_MY_PREFERENCE, 0);
	        int nOldVersionCode = settings.getInt("_nVersionCode", 0);
	        
	        Log.w(TAG, String.valueOf(nOldVersionCode) + " oldVers");
	        
	        // For example, manifest code 12 and stored 11 set the flag. On a first run the stored
	        // value is 0, so any positive code counts as new.
	        if (_nVersionCode > nOldVersionCode ) {
	        	_bNewVersion = true;
	        }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("loadPreferences", e.getMessage());
		}
    }
    
    /**
     * Only the version code is written. Since this runs from onDestroy, the comparison in
     * loadPreferences sees the old value throughout the run that detected the update.
     */
    public void savePreferences() {
    	try {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("_nVersionCode", _nVersionCode);
		    editor.commit();
    	} catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass implementation:
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // resultCode is ignored, so the flags are refreshed however the settings screen was
	    // closed.
	    switch (requestCode) {
	        case REQUEST_CODE_PREFERENCES:
	        	updateVariablesFromPreferencesDialog();
	        	break;
	        default:
	        	break;
	    }
	}
    
	/** NOTE: Supposed to be called as an result of the REQUEST_CODE_PREFERENCES code.
	 *  Updates the flags and variables based on the preferences dialog.
	 */
	private void updateVariablesFromPreferencesDialog() {
	    SharedPreferences sharedPref;
	    
	    try {
	    	
	    	sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    	
	    	sharedPref.getInt(KEY_MY_PREFERENCE, 0);

	    	// Reads the same keys and defaults as loadPreferences. The toast below shows the
	    	// resulting full-text flag and count so the user sees what took effect.
	    	bFullText = sharedPref.getBoolean("checkbox_preference_fulltext", false);
	    	bFindPSCinBrowser = sharedPref.getBoolean("checkbox_preference_start_browser_if_click", false);
		    
		    bInterniProhlizec = sharedPref.getBoolean("checkbox_preference_browser", false);
		    String sKolik = sharedPref.getString("list_preference","5");
		    try {
		    	_nKolikVysledkuVypsat = Integer.parseInt(sKolik);
		    	
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    Toast.makeText(this, "FULLTEXT: "+ bFullText + " Kolik vyhledat: "+ _nKolikVysledkuVypsat, Toast.LENGTH_SHORT).show();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	  }
	
	private View.OnClickListener mClearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
              // Clearing the field fires onTextChanged with an empty string, which returns early,
              // so the list keeps its last results.
              text.setText("");
		}
	};
	
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	savePreferences();
    	// An unfinished task is cancelled so its onPostExecute never touches the views of the
    	// destroyed activity.
    	if ((mTask != null) && (mTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mTask.cancel(true);
            mTask = null;
    	}
    	
    }
    
    //*** ASYNCTASK *********************************************************** 
    private LoadTask mTask;
    
    /**
     * The search runs off the UI thread, and its result is applied on the UI thread in
     * onPostExecute.
     */
    private class LoadTask extends AsyncTask<String, Integer, String>
    {
    	
    	protected void onPreExecute() {
        	super.onPreExecute();
        } // onPreExecute() 

        @Override
        protected String doInBackground(String... params) {

            // The params are ignored. The activity's fields are read when the task runs, so if the
            // text changed after the task was queued, the newer input is searched.
            return DataBaseHelper.NajdiDefiniciSlov(_sFind, _nKolikVysledkuVypsat, bFullText);
            
        } // doInBackground()
        
        /**
         * Runs on the UI thread, so it may replace _array and the adapter directly; a null result
         * shows an error text instead.
         */
        protected void onPostExecute(String sRet) {
            super.onPostExecute(sRet);
	   	 if (sRet != null) {
	   		 
	   		 _array = sRet.split("\n");
	
	   		 listView.setAdapter(new MyPerformanceArrayAdapter(MainPsc.this, _array));
	   		 
	   	 } else {
	   		 textVysledky.setText("Err: hledani NULL");
	   	 }
        } // onPostExecute
    } // LoadTask()
    
    /**
     * Any still-running task is cancelled first, so only the latest short input normally delivers
     * a result to the list.
     */
    private void startLoadTask() {

        if ((mTask != null) && (mTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mTask.cancel(true);
        }

        mTask = (LoadTask) new LoadTask().execute();

    } // startLoadTask

}
