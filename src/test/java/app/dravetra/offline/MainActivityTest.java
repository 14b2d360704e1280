package app.dravetra.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends StandInTest {
    private MainActivity main;
    private ListView list;

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = main.findViewById(R.id.mainlistview);
    }

    private void tap(int position) {
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void listShowsEveryServedLecture() throws Exception {
        lecture("algebra.mp4", 300);
        lecture("biology.mp4", 200);
        open();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("algebra.zip", text(list, 0, R.id.lecture_title));
        assertEquals("300 bytes", text(list, 0, R.id.lecture_description));
        assertEquals("biology.zip", text(list, 1, R.id.lecture_title));
        assertEquals(View.GONE, main.findViewById(R.id.errorlayout).getVisibility());
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            row(list, 0);
        }
        // each row's database connection is closed again
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void badBodyShowsTheErrorLayoutAndRetryFetchesAgain() throws Exception {
        lecture("algebra.mp4", 300);
        String standIn = Constants.baseurl;
        Constants.baseurl = serve("fcerror:database down");
        open();
        ViewGroup errorlayout = main.findViewById(R.id.errorlayout);
        assertEquals(View.VISIBLE, errorlayout.getVisibility());
        Constants.baseurl = standIn;
        errorlayout.getChildAt(1).performClick();
        idle();
        assertEquals(View.GONE, errorlayout.getVisibility());
        assertEquals("algebra.zip", text(list, 0, R.id.lecture_title));
    }

    @Test
    public void namesThatResolveOutsideTheLectureFolderAreDropped() throws Exception {
        Constants.baseurl = serve("[{\"name\":\"../x\",\"description\":\"d\",\"url\":\"u1\"},"
                + "{\"name\":\"ok\",\"description\":\"d\",\"url\":\"u2\"}]");
        open();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ok.zip", text(list, 0, R.id.lecture_title));
    }

    @Test
    public void tapDownloadsTheLectureWithProgressAndThenPlaysIt() throws Exception {
        byte[] algebra = lecture("algebra.mp4", 300_000);
        lecture("biology.mp4", 200);
        open();
        List<Integer> bar = new ArrayList<>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ProgressBar dlprog = row(list, 0).findViewById(R.id.dlprog);
                bar.add(dlprog.getVisibility() == View.VISIBLE ? dlprog.getProgress() : -1);
            }
        });
        tap(0);
        Intent download = started();
        tap(1);
        assertEquals("Another task going on", ShadowToast.getTextOfLatestToast());
        DownloadService service = download(download);

        assertArrayEquals(algebra, Files.readAllBytes(saved("algebra.zip").toPath()));
        assertEquals(300_000, new AppDataBaseAdapter(app).open().getLectureFullSize(download.getStringExtra("url")));
        assertTrue(bar.toString(), bar.contains(100) && bar.stream().anyMatch(p -> p > 0 && p < 100));
        Notification notification = shadowOf(service.mNotificationManager).getNotification(8344);
        assertEquals("100% downloaded", notification.extras.getString(Notification.EXTRA_TEXT));
        ImageView icon = row(list, 0).findViewById(R.id.btnaction);
        assertEquals(R.drawable.ic_play, shadowOf(icon.getDrawable()).getCreatedFromResId());

        tap(0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(saved("algebra.zip").getPath(), play.getStringExtra("path"));
    }

    @Test
    public void pausedDownloadResumesWithRangeToTheWholeFile() throws Exception {
        byte[] algebra = lecture("algebra.mp4", 300_000);
        open();
        tap(0);
        Intent download = started();
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().get();
        // the user taps the row again once its bar has moved
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (!service.pause && !main.taskended) {
                    tap(0);
                    service.onStartCommand(started(), 0, 2);
                }
            }
        });
        service.onHandleIntent(download);
        idle();
        long partial = saved("algebra.zip").length();
        assertTrue(partial > 0 && partial < algebra.length);
        assertTrue(main.taskended);

        tap(0);
        download(started());
        assertArrayEquals(algebra, Files.readAllBytes(saved("algebra.zip").toPath()));
        ImageView icon = row(list, 0).findViewById(R.id.btnaction);
        assertEquals(R.drawable.ic_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void resumeFetchesTheRestOfAHalfFileAndReplacesItWithAWholeBody() throws Exception {
        store("algebra", 2000);
        byte[] algebra = Files.readAllBytes(new File(lectures, "algebra.mp4").toPath());
        try (FileChannel half = FileChannel.open(saved("algebra.zip").toPath(), StandardOpenOption.WRITE)) {
            half.truncate(1000);
        }
        open();
        tap(0);
        download(started());
        assertArrayEquals(algebra, Files.readAllBytes(saved("algebra.zip").toPath()));

        // a server that ignores Range sends the whole file, which replaces the part on disk
        Files.write(saved("notes.zip").toPath(), "the wh".getBytes(StandardCharsets.UTF_8));
        download(new Intent(app, DownloadService.class).putExtra("url", serve("the whole lecture"))
                .putExtra("name", "notes.zip").putExtra("receiver", new ResultReceiver(null)));
        assertEquals("the whole lecture", new String(Files.readAllBytes(saved("notes.zip").toPath()), StandardCharsets.UTF_8));
    }
}
