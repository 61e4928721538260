/*
 * Robolectric tests that drive MainPsc as a user would: typing into the search field, tapping
 * rows, buttons and menu items. They check the list, toasts, dialogs, started intents and saved
 * preferences. Searches run as AsyncTasks, so setUp sends every AsyncTask to a paused executor.
 * The type helper then runs the queued work and idles the main looper so results reach the list
 * before rows reads it. Tests change MainPsc's behaviour by writing the default shared preferences
 * before the next start. Robolectric gives each test a fresh application, so preferences and the
 * database start empty.
 */
package cz.obteren.psc_cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.obteren._library.EnglishToLibraryActivity;
import cz.obteren._library.WebViewMy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainPscTest {

	/**
	 * The single row that both "Plzen" and "Plzeň" find.
	 */
	private static final String PLZEN = "301 00 Plzeň, pošta Plzeň 1, okres Plzeň-město";
	/**
	 * Holds AsyncTask work until runAll, so a test controls when a background search finishes
	 * relative to later typing.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * The same store MainPsc and PreferencesLib use; writes here take effect at the next start or
	 * settings return.
	 */
	private final SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		// Must run before any activity is built, or its first search would go to the real
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private MainPsc start() {
		// setup drives create, start, resume and visible, so the first-resume database copy is
		// done when this returns.
		return Robolectric.buildActivity(MainPsc.class).setup().get();
	}

	/**
	 * Setting the text fires MainPsc's search. Both of the next steps are needed or rows would
	 * still show the previous list: runAll finishes the search, and idle delivers its result on
	 * the main thread.
	 */
	private List<String> type(MainPsc activity, String text) {
		((EditText) activity.findViewById(R.id.editTextVstup)).setText(text);
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return rows(activity);
	}

	private static List<String> rows(MainPsc activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listViewMesta)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
		return rows;
	}

	private static void menu(MainPsc activity, String title) {
		// RoboMenu lets the test fill the real options menu and pick an item by its title without
		// any toolbar.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findMenuItem(title));
	}

	private MainPsc tapFirstRow() {
		MainPsc activity = start();
		type(activity, "Plzen");
		((ListView) activity.findViewById(R.id.listViewMesta)).performItemClick(null, 0, 0);
		return activity;
	}

	private static Intent nextStarted(Activity activity) {
		// Pops the next started intent, or null if none was started since the last pop.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsStartingTownsAndSavesVersionOnDestroy() {
		ActivityController<MainPsc> controller = Robolectric.buildActivity(MainPsc.class).setup();
		List<String> rows = rows(controller.get());
		// Before any typing the list shows the 6 starting towns, Albeř first. Start also writes
		// the count default "5".
		assertEquals(6, rows.size());
		assertEquals("378 33\t Albeř", rows.get(0));
		assertEquals("5", settings.getString("list_preference", null));
		// The version code, 1 in this build, is saved only when the activity is destroyed.
		controller.pause().stop().destroy();
		assertEquals(1, settings.getInt("_nVersionCode", 0));
	}

	@Test
	public void firstResumeCopiesDatabaseAndLaterResumeKeepsIt() {
		// getDatabasePath only names the file; MainPsc must create it on first resume.
		File db = RuntimeEnvironment.getApplication().getDatabasePath("psc_new");
		assertFalse(db.exists());
		start();
		assertTrue(db.length() > 0);
		// A zeroed timestamp shows whether the second start rewrites the file. It still reads 0
		// afterwards, so the copy was skipped and the existing file answered the search.
		db.setLastModified(0);
		assertEquals(PLZEN, type(start(), "Plzen").get(0));
		assertEquals(0, db.lastModified());
	}

	@Test
	public void searchAsYouTypeByNameWithoutDiacriticsTownOrPostcode() {
		MainPsc activity = start();
		// The name is found with or without diacritics; a postcode prefix such as "370" matches
		// too.
		assertEquals(Arrays.asList(PLZEN), type(activity, "Plzen"));
		assertEquals(Arrays.asList(PLZEN), type(activity, "Plzeň"));
		assertEquals(Arrays.asList("370 01 České Budějovice, pošta České Budějovice 1, okres České Budějovice"),
				type(activity, "370"));
		// an empty field searches nothing: the list stays
		assertEquals(1, type(activity, "").size());
		// a background search for 3 characters that ends after a 4th is typed is dropped
		((EditText) activity.findViewById(R.id.editTextVstup)).setText("Alb");
		// The "Alb" search finishes without the looper idling, so its result is still undelivered
		// when "Albr" is typed. The list must then show Albrechtice u Českého Těšína from the
		// newer search.
		background.runAll();
		assertEquals("735 43 Albrechtice, pošta Albrechtice u Českého Těšína, okres Karviná",
				type(activity, "Albr").get(0));
	}

	@Test
	public void countSettingCutsTheList() {
		List<String> rows = type(start(), "Praha");
		// The default count "5" caps Praha at 5 rows. The count "20" gives 10 because "more" also
		// lists 10, all there are.
		assertEquals(5, rows.size());
		assertEquals("110 00 Praha 1, pošta Praha 1, okres Hlavní město Praha", rows.get(0));
		settings.edit().putString("list_preference", "20").commit();
		assertEquals(10, type(start(), "Praha").size());
	}

	@Test
	public void fullTextSettingMatchesInsideTheName() {
		// Matching is by prefix by default, so "Vltavou" finds nothing; the list then holds one
		// empty row rather than none.
		assertEquals(Arrays.asList(""), type(start(), "Vltavou"));
		settings.edit().putBoolean("checkbox_preference_fulltext", true).commit();
		assertEquals("398 16 Albrechtice nad Vltavou, pošta Albrechtice nad Vltavou, okres Písek",
				type(start(), "Vltavou").get(0));
	}

	@Test
	public void moreListsAllRowsAndDoesNothingForEmptyField() {
		MainPsc activity = start();
		// With an empty field "more" leaves the 6 starting rows. After "Praha" it lists all 10
		// matches past the cap of 5.
		activity.findViewById(R.id.btnVice).performClick();
		assertEquals(6, rows(activity).size());
		type(activity, "Praha");
		activity.findViewById(R.id.btnVice).performClick();
		assertEquals(10, rows(activity).size());
		// a background search still pending when "more" is tapped is dropped
		((EditText) activity.findViewById(R.id.editTextVstup)).setText("Pra");
		// Tapped while the "Pra" search is still queued; once that search runs and idles, the 10
		// rows from "more" must remain.
		activity.findViewById(R.id.btnVice).performClick();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, rows(activity).size());
	}

	@Test
	public void clearEmptiesTheField() {
		MainPsc activity = start();
		type(activity, "Brno");
		activity.findViewById(R.id.imageButtonClear).performClick();
		assertEquals("", ((EditText) activity.findViewById(R.id.editTextVstup)).getText().toString());
	}

	@Test
	public void tapRowShowsToastAndOpensBrowserAsSet() {
		// By default a tap only toasts the full row and starts nothing.
		assertNull(nextStarted(tapFirstRow()));
		assertEquals(PLZEN, ShadowToast.getTextOfLatestToast());

		settings.edit().putBoolean("checkbox_preference_start_browser_if_click", true).commit();
		// With the start-browser setting on, the tap opens an external search for the text before
		// the first comma. It is URL-encoded: "301 00 Plzeň" becomes "301+00+Plze%C5%88".
		Intent intent = nextStarted(tapFirstRow());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://google.cz/search?q=301+00+Plze%C5%88", intent.getDataString());

		settings.edit().putBoolean("checkbox_preference_browser", true).commit();
		// With the internal-browser setting also on, the same query goes to WebViewMy unencoded in
		// the "key" extra.
		intent = nextStarted(tapFirstRow());
		assertEquals(WebViewMy.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://google.cz/search?q=301 00 Plzeň", intent.getStringExtra("key"));
	}

	@Test
	public void settingsMenuOpensPreferencesAndReadsThemOnReturn() {
		MainPsc activity = start();
		menu(activity, "Nastavení");
		Intent intent = nextStarted(activity);
		assertEquals(PreferencesLib.class.getName(), intent.getComponent().getClassName());
		// Building the settings screen from the recorded intent shows that the XML defines
		// list_preference.
		PreferencesLib preferences = Robolectric.buildActivity(PreferencesLib.class, intent).setup().get();
		assertNotNull(preferences.findPreference("list_preference"));

		settings.edit().putBoolean("checkbox_preference_fulltext", true).commit();
		// Any return from settings, even a cancelled one, makes MainPsc reread and toast them, so
		// fulltext applies without a restart.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals("FULLTEXT: true Kolik vyhledat: 5", ShadowToast.getTextOfLatestToast());
		assertFalse(type(activity, "Vltavou").get(0).isEmpty());
	}

	@Test
	public void dictionaryMenuShowsTranslationInInternalBrowser() {
		MainPsc activity = start();
		menu(activity, "Slovník");
		Intent intent = nextStarted(activity);
		assertEquals(EnglishToLibraryActivity.class.getName(), intent.getComponent().getClassName());
		// The dictionary item always sends the fixed word "hello".
		assertEquals("hello", intent.getStringExtra("key"));
		EnglishToLibraryActivity dictionary = Robolectric.buildActivity(EnglishToLibraryActivity.class, intent).setup().get();
		assertEquals("https://translate.google.cz/?sl=en&tl=cs&text=hello",
				nextStarted(dictionary).getStringExtra("key"));
	}

	@Test
	public void softwareMenuOpensAppsPage() {
		MainPsc activity = start();
		menu(activity, "Software");
		Intent intent = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://apps.example/android-market.html", intent.getDataString());
	}

	@Test
	public void aboutAndLicenseMenusShowDialogs() {
		MainPsc activity = start();
		menu(activity, "About");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The version name 1.0 comes from the package info of the test build.
		assertEquals("Verze 1.0", shadowOf(dialog).getMessage().toString());
		menu(activity, "License");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.license), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void internalBrowserLoadsPassedAddress() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewMy.class).putExtra("key", "https://example.cz/");
		WebViewMy browser = Robolectric.buildActivity(WebViewMy.class, intent).setup().get();
		// WebViewMy sets the WebView as its whole content view, so it is the only child of the
		// content frame.
		WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.cz/", shadowOf(webView).getLastLoadedUrl());
	}
}
