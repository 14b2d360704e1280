package app.dravetra.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TokenActivityTest extends StandInTest {

    private TokenActivity launch() {
        TokenActivity activity = Robolectric.buildActivity(TokenActivity.class).setup().get();
        idle();
        return activity;
    }

    private AppDataBaseAdapter settings() {
        return new AppDataBaseAdapter(app).open();
    }

    private static String yesterday() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("d-M-yy").format(yesterday.getTime());
    }

    @Test
    public void submittedTokenIsRefusedAndTheBoxShowsAgain() {
        TokenActivity activity = launch();
        assertEquals(View.VISIBLE, activity.tokenboxholder.getVisibility());
        activity.tokenbox.setText("abc");
        activity.tokenboxholder.getChildAt(1).performClick();
        idle();
        assertEquals("invalid token", activity.tokenerror.getText().toString());
        assertEquals(View.VISIBLE, activity.tokenerror.getVisibility());
        assertEquals(View.VISIBLE, activity.tokenboxholder.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedTokenIsRevalidatedOnline() {
        settings().insertSetting("savedtoken", "abc");
        settings().insertSetting("verif", "ver1");
        TokenActivity activity = launch();
        assertEquals("invalid token", activity.tokenerror.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineExpiredTokenIsRefusedAndCleared() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String lastYear = "15-6-" + (Calendar.getInstance().get(Calendar.YEAR) - 2001) % 100;
        for (String expiry : new String[] {lastYear, yesterday()}) {
            settings().insertSetting("savedtoken", "abc");
            settings().insertSetting("expiry", expiry);
            TokenActivity activity = launch();
            assertEquals(expiry, "token expired", activity.tokenerror.getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(settings().getSinlgeSetting("savedtoken"));
            assertNull(settings().getSinlgeSetting("expiry"));
        }
        assertEquals(View.VISIBLE, launch().tokenboxholder.getVisibility());
    }

    @Test
    public void answerThatIsNotJsonOrAPastExpiryIsRefused() throws Exception {
        String[][] answers = {{"<html>maintenance</html>", "something went worng"},
                {"{\"expiry\":\"" + yesterday() + "\"}", "token expired"}};
        for (String[] answer : answers) {
            Constants.baseurl = serve(answer[0]);
            TokenActivity activity = launch();
            activity.tokenbox.setText("abc");
            activity.tokenboxholder.getChildAt(1).performClick();
            idle();
            assertTrue(answer[0], activity.tokenerror.getText().toString().startsWith(answer[1]));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(settings().getSinlgeSetting("savedtoken"));
        }
    }
}
