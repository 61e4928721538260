/*
 * Runs MainPsc under Robolectric as a one-off tool rather than a check. It has no assertions and
 * reads the query from the "query" system property. It prints each list row, then the results
 * text.
 */
package cz.obteren.psc_cr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: mvn -q test -Dtest=StartMainPsc -Dquery=TEXT starts MainPsc as a phone does,
 * types the query and prints what the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainPsc {

	@Test
	public void start() {
		PausedExecutorService background = new PausedExecutorService();
		// Installed before the activity is built, so the search typed below waits in this executor
		// until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		MainPsc activity = Robolectric.buildActivity(MainPsc.class).setup().get();
		String query = System.getProperty("query", "");
		// Without a query nothing is typed, and the starting list is printed.
		if (!query.isEmpty()) {
			((EditText) activity.findViewById(R.id.editTextVstup)).setText(query);
			background.runAll();
			// Idling delivers the finished search to the list; without it the old rows would
			// print.
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = activity.findViewById(R.id.listViewMesta);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println(list.getAdapter().getItem(i));
		}
		System.out.println(((TextView) activity.findViewById(R.id.textVysledky)).getText());
	}
}
