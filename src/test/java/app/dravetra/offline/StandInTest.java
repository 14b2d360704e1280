package app.dravetra.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.LectureServer;

/** Starts the stand-in of stubs/ on a free port and points Constants.baseurl at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File lectures;
    Application app;
    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void startStandIn() throws IOException {
        app = RuntimeEnvironment.getApplication();
        lectures = temp.newFolder("lectures");
        HttpServer server = LectureServer.start(0, lectures);
        servers.add(server);
        Constants.baseurl = "http://127.0.0.1:" + server.getAddress().getPort() + "/lectures/";
        // AsyncRetrive's request runs on the calling thread; its answer waits on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    byte[] lecture(String file, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(new File(lectures, file).toPath(), bytes);
        return bytes;
    }

    /** Another server whose every answer is body, for what the stand-in never sends. */
    String serve(String body) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        servers.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    /** The intent an activity last started DownloadService with for a download or a pause. */
    Intent started() {
        Intent intent, found = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra("url") || intent.hasExtra("pause")) {
                found = intent;
            }
        }
        return found;
    }

    File saved(String name) {
        return new File(app.getFilesDir(), "lctr/" + name);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Hands a started intent to a new DownloadService. Robolectric's ResultReceiver reports on the
     * thread that sends, not through its Handler, so the main thread does the worker's part here.
     */
    static DownloadService download(Intent intent) {
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
        idle();
        return service;
    }

    /** Stores a lecture of the stand-in as DownloadService does for a list's tap; gives its url. */
    String store(String name, int size) throws IOException {
        lecture(name + ".mp4", size);
        Intent download = new Intent(app, DownloadService.class).putExtra("url", Constants.baseurl + name + ".mp4")
                .putExtra("name", name + ".zip").putExtra("description", size + " bytes")
                .putExtra("receiver", new ResultReceiver(null));
        download(download);
        return download.getStringExtra("url");
    }
}
