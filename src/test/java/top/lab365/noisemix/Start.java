package top.lab365.noisemix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start command (README): MainActivity under Robolectric as the launcher starts it, kept alive
// with its server until stopped or -Dminutes have passed. Not part of the test run.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("NoiseMix: open " + shadowOf(web).getLastLoadedUrl() + " in a browser");
        long end = System.currentTimeMillis() + Long.getLong("minutes", 60) * 60_000;
        // Idling the main looper runs the bridges' runOnUiThread work and anything posted.
        while (System.currentTimeMillis() < end && !c.get().isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        c.pause().stop().destroy();
    }
}
