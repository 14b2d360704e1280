package app.dravetra.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PlayerAndDownloadsTest extends StandInTest {

    private ActivityController<PlayerActivity> player(String name, String url) {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("path", saved(name + ".zip").getPath()).putExtra("url", url)).setup();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void playerPlaysTheStoredLectureWithSpeedTapAndFullscreen() throws Exception {
        String url = store("algebra", 500);
        ActivityController<PlayerActivity> controller = player("algebra", url);
        PlayerActivity activity = controller.get();
        assertEquals("algebra", ((TextView) activity.findViewById(R.id.vdotitle)).getText().toString());
        assertEquals(saved("algebra.zip").getPath(), shadowOf(activity.playerview).getVideoPath());

        // VideoView does this once its media player opens, which never happens under Robolectric
        ((MediaController) ReflectionHelpers.getField(activity.playerview, "mMediaController")).setMediaPlayer(activity.playerview);
        PlaybackParams[] set = new PlaybackParams[1];
        shadowOf(activity.playerview).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public void setPlaybackParams(PlaybackParams params) {
                set[0] = params;
            }
        });
        assertEquals(4, activity.spinner.getCount());
        assertEquals("1.5x", activity.spinner.getItemAtPosition(2));
        activity.spinner.setSelection(2);
        idle();
        assertEquals(1.5f, set[0].getSpeed(), 0f);

        touch(activity.playerview);
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        touch(activity.playerview);
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());

        ImageButton fullscreen = activity.findViewById(R.id.fullscreenbutton);
        fullscreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertEquals(R.drawable.ic_fullscreen_exit, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());
        fullscreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.toolbar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        PlayerActivity second = player("algebra", url).get();
        second.toolbar.getChildAt(4).performClick();
        assertTrue(second.isFinishing());
        assertFalse(saved("algebra.zip").exists());
        assertNull(new AppDataBaseAdapter(app).open().getSingleLecture(url));
    }

    private DownloadlistActivity downloads() {
        return downloads(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private DownloadlistActivity downloads(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.mainlistview).getParent()).getChildAt(0).performClick();
        return Robolectric.buildActivity(DownloadlistActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void downloadsListNewestFirstPlaysAndDeletesOnYes() throws Exception {
        store("algebra", 300);
        String biology = store("biology", 200);
        DownloadlistActivity activity = downloads();
        ListView list = activity.findViewById(R.id.dllistview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("biology.zip", text(list, 0, R.id.lecture_title));
        assertEquals("algebra.zip", text(list, 1, R.id.lecture_title));
        assertEquals(View.GONE, activity.findViewById(R.id.errorlayout).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(biology, play.getStringExtra("url"));

        longPress(list, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(saved("biology.zip").exists());
        AlertDialog dialog = longPress(list, 0);
        assertEquals("Delete file", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("File successfully deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(saved("biology.zip").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("algebra.zip", text(list, 0, R.id.lecture_title));

        longPress(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorlayout).getVisibility());
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteThatFailsKeepsTheRow() throws Exception {
        store("algebra", 300);
        assertTrue(saved("algebra.zip").delete());
        DownloadlistActivity activity = downloads();
        ListView list = activity.findViewById(R.id.dllistview);
        longPress(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Unable to delete", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tapPausesADownloadTheMainListStarted() throws Exception {
        lecture("algebra.mp4", 600_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView mainlist = main.findViewById(R.id.mainlistview);
        shadowOf(mainlist).performItemClick(0);
        Intent download = started();
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().get();
        Intent[] tapped = new Intent[1];
        // once the row is stored the user opens this list, which hands the service its receiver,
        // and taps the row there when its progress shows
        mainlist.getAdapter().registerDataSetObserver(new DataSetObserver() {
            ListView list;

            @Override
            public void onChanged() {
                if (list == null) {
                    list = downloads(main).findViewById(R.id.dllistview);
                    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
                    list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                        boolean tapping;

                        @Override
                        public void onChanged() {
                            if (!tapping) {
                                tapping = true;
                                shadowOf(list).performItemClick(0);
                                tapped[0] = started();
                            }
                        }
                    });
                }
            }
        });
        service.onHandleIntent(download);
        assertTrue(tapped[0].hasExtra("pause"));
        assertFalse(tapped[0].hasExtra("url"));
    }
}
