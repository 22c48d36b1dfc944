/*
 * Application subclass that starts ACRA crash reporting in onCreate, after the base setup, so that
 * crashes are reported with a toast, as the annotation configures.
 */
package it.infofactory.checkup.myaudio.bluetooth;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		forceCloseDialogAfterToast=false,
        formKey = "", 
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
        )
public class ItaudioApplication extends Application {
			
	@Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
	}//onCreate
}
