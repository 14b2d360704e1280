package app.dravetra.offline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start. Robolectric is its host, so this does the host's part and no more: it points
 * Constants.baseurl at -Dbaseurl, starts TokenActivity as Android's launcher would and, given
 * -Dtoken, types it in, taps Submit, waits for the answer and prints what the screen shows.
 * Run: mvn -q test -Dtest=LaunchApp -Dbaseurl=http://127.0.0.1:8765/lectures/ -Dtoken=abc
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Constants.baseurl = System.getProperty("baseurl", Constants.baseurl);
        // the request runs on this thread, so its answer is in once the main looper is idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TokenActivity activity = Robolectric.buildActivity(TokenActivity.class, launcher).setup().get();
        String token = System.getProperty("token");
        if (token != null) {
            activity.tokenbox.setText(token);
            activity.tokenboxholder.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            System.out.println("Opened " + opened.getComponent().getShortClassName());
        } else if (activity.tokenerror.getVisibility() == View.VISIBLE) {
            System.out.println("Token screen shows: " + activity.tokenerror.getText());
        } else {
            System.out.println("Token screen shows the token box");
        }
    }
}
