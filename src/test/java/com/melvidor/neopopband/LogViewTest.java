/*
 * Drives MainActivity through AppHost to check the log list. One test turns log view off in
 * SettingsActivity and checks that, after main resumes, the list is gone, the background image
 * shows and appended lines are dropped. The other appends 105 lines and reads back the stamped,
 * tagged text the adapter keeps.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.melvidor.neopopband.stubs.AppHost;
import com.melvidor.noepopband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log's lines and its place on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LogViewTest {
    @Test
    public void logViewOffInSettingsShowsTheBackgroundImageInstead() {
        AppHost host = new AppHost(true, true);
        MainActivity main = host.startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.listLog).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imageBackground).getVisibility());

        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = host.started(main);
        settings.findViewById(R.id.imageLogView).performClick();
        settings.findViewById(R.id.header_back_btn).performClick();
        assertTrue(settings.isFinishing());
        // The new setting only shows once main passes through pause and resume.
        host.controllers.get(main).pause().resume();

        assertEquals(View.GONE, main.findViewById(R.id.listLog).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageBackground).getVisibility());
        main.appendLog("hidden", 0);
        // While the log is hidden, appendLog adds nothing to the adapter.
        assertEquals(0, ((ListView) main.findViewById(R.id.listLog)).getAdapter().getCount());
    }

    @Test
    public void logKeepsTheLast100StampedLines() {
        MainActivity main = new AppHost(true, true).startApp();
        for (int i = 0; i < 105; i++)
            main.appendLog("line " + i, i % 3);
        ListView log = main.findViewById(R.id.listLog);
        assertEquals(100, log.getAdapter().getCount());
        assertTrue(log.getAdapter().getItem(0).toString().matches("\\[\\d\\d:\\d\\d:\\d\\d\\] TX : line 5"));
        assertTrue(log.getAdapter().getItem(1).toString().endsWith("]  : line 6"));
        assertTrue(log.getAdapter().getItem(2).toString().endsWith("] RX : line 7"));
    }
}
