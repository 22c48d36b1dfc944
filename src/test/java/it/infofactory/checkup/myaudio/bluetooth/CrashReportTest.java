/*
 * Checks that a handled exception goes through ACRA and starts a mail intent with the report and
 * shows the crash toast.
 */
package it.infofactory.checkup.myaudio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AppTestBase {

    @Test
    public void crashShowsTheToastAndMailsTheReport() {
        ACRA.getErrorReporter().handleException(new RuntimeException("boom"));
        // A one-slot array lets the lambda keep the intent it found, since lambdas can only assign
        // into effectively final holders.
        Intent[] mail = new Intent[1];
        // nextStartedActivity consumes the intent, so the assignment keeps the intent that ended
        // the wait for the checks below.
        waitFor(() -> (mail[0] = nextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, mail[0].getAction());
        assertEquals("crash-reports@mail.example", mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail[0].getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        // ACRA shows the toast from a thread of its own, beside the one that sends.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
    }
}
