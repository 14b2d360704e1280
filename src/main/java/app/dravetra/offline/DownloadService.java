/*
 * Runs lecture downloads one intent at a time on the IntentService worker thread, staying in the
 * foreground with a progress notification. An intent carrying a url streams that file into
 * files/lctr, resuming from the bytes already on disk. It records sizes in the LECTURES table and
 * reports percentages to the ResultReceiver taken from the intent; an intent without a url only
 * logs. onStartCommand runs on the main thread for every start, so a later start can swap the
 * receiver or set the pause flag while a download loop is running.
 */
package app.dravetra.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    /**
     * Replaced on each start, so progress goes to whichever screen started the service last.
     */
    private ResultReceiver receiver;
    PendingIntent contentIntent;
    NotificationManager mNotificationManager;
    AppDataBaseAdapter appDataBaseAdapter;
    /**
     * The same id is used for startForeground and for each progress notify, so updates replace the
     * foreground notification instead of adding new ones.
     */
    private static final int ONGOING_NOTIFICATION = 8344;
    private Notification notification;
    /**
     * Set by onStartCommand on the main thread and read by the download loop, so volatile. Nothing
     * resets it, so once set it stays true for the life of this service instance.
     */
    volatile boolean pause = false;
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appDataBaseAdapter = new AppDataBaseAdapter(this);
        // Opened once here and shared by every intent this instance handles.
        appDataBaseAdapter = appDataBaseAdapter.open();
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From Android 8 a notification needs a channel, so the channel is created before the
        // first notification is built on it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "fcmlectures";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "download status", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("download status");
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
             notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_file_download)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentTitle("Checking for updates")
                    .setContentText("looking for download list")
                     .setContentIntent(contentIntent)
                    .build();
            // The service enters the foreground right away, before any intent is handled.
            startForeground(ONGOING_NOTIFICATION,notification);
        }
        else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle("downloading")
                    .setContentText("0%")
                    .setSmallIcon(R.drawable.ic_file_download)
                    .setContentIntent(contentIntent)
                    .getNotification();
            startForeground(ONGOING_NOTIFICATION,notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The default "url" is never used, since the download body below runs only when the extra
        // is present.
        String url="url";
        if(intent.hasExtra("url"))
            url = intent.getStringExtra("url");
        else
            Log.d("logevent","just checking");
        if(intent.hasExtra("url")) {
            String name = intent.getStringExtra("name");
            String description = intent.getStringExtra("description");
            receiver = intent.getParcelableExtra("receiver");
            try {
                try {
                    // mkdir returns false without throwing when the folder already exists.
                    new File(getBaseContext().getFilesDir().getPath() + "/lctr").mkdir();
                } catch (Exception e) {
                    Log.d("logevent", "" + e.toString());
                }
                String pathname = getBaseContext().getFilesDir().getPath() + "/lctr/" + name;
                String lctrDir = new File(getBaseContext().getFilesDir().getPath() + "/lctr").getCanonicalPath();
                // The canonical target path must lie inside lctr, so a name like "../x" or a null
                // name ends the attempt through the IOException catch below.
                if (name == null || !new File(pathname).getCanonicalPath().startsWith(lctrDir + File.separator)) {
                    throw new IOException("Invalid file name: " + name);
                }
                URL fileDownloadUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) fileDownloadUrl.openConnection();
                OutputStream output;
                // resume a partial download by requesting the remaining bytes
                if (new File(pathname).exists()) {
                    // For example, 1000 bytes on disk gives "bytes=1000-", and the file is opened
                    // for appending. The header has to be set before getContentLength opens the
                    // connection.
                    String range = "bytes=" + (new File(pathname)).length() + "-";
                    urlConnection.setRequestProperty("Range",range );
                    output = new FileOutputStream(new File(pathname),true);
                } else {
                    output = new FileOutputStream(new File(pathname));
                }
                // For a 206 answer to a Range request this is the length of the remaining part,
                // not the whole file, and it is -1 when the server sends no length.
                int fileSize = urlConnection.getContentLength();
                Log.d("logevent", "file size:" + fileSize);
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                if (appDataBaseAdapter.getSingleLecture(url) != null) {
                    Log.d("logevent", "last downloaded:" + appDataBaseAdapter.getLectureSize(url));
                } else {
                    // WHOLESIZE is written only when the row is first created; later runs for the
                    // same URL leave it unchanged.
                    appDataBaseAdapter.insertLecture(url, name, description, fileSize, 0);
                }
                // The file counts as complete when its length equals the whole size stored in its
                // row.
                if (new File(pathname).exists() && new File(pathname).length() == appDataBaseAdapter.getLectureFullSize(url)) {
                    Log.d("logevent", "file already downloaded");
                    stopSelf();
                } else {
                    // A server that ignores Range answers 200 with the whole file, which replaces
                    // the part on disk.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        ((FileOutputStream) output).getChannel().truncate(0);
                    BufferedOutputStream outputBuffered = new BufferedOutputStream(output, 256 * 1000);
                    // Each loop pass moves at most 256,000 bytes.
                    byte data[] = new byte[256 * 1000];
                    long downloadedSize = 0;
                    int readBytes;
                    // The read happens before the pause test, so once pause is set the chunk just
                    // read is dropped unwritten and the loop ends.
                    while ((readBytes = input.read(data)) != -1
                            && !pause) {
                        downloadedSize += readBytes;
                        // downloadedSize is a long, so the multiply cannot overflow int; 512,000
                        // bytes of a 2,048,000-byte length gives 25. It counts only bytes received
                        // in this run.
                        int progress = (int) ((downloadedSize * 100) / fileSize);
                        Bundle resultData = new Bundle();
                        resultData.putInt("progress", progress);
                        resultData.putString("dlurl", url);
                        receiver.send(UPDATE_PROGRESS, resultData);
                        outputBuffered.write(data, 0, readBytes);
                        Intent notificationIntent = new Intent(this, MainActivity.class);
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);
                        notification = new NotificationCompat.Builder(getApplicationContext(), "fcmlectures")
                                .setSmallIcon(R.drawable.ic_file_download)
                                .setAutoCancel(false)
                                .setOnlyAlertOnce(true)
                                .setContentTitle("Downloading")
                                .setContentText(resultData.getInt("progress") + "% downloaded")
                                .setContentIntent(contentIntent)
                                .build();
                        mNotificationManager.notify(ONGOING_NOTIFICATION, notification);
                        // Stores the bytes received in this run as GOTSIZE after every chunk.
                        appDataBaseAdapter.updateSize(url, (int) (downloadedSize));
                    }
                    Log.d("logevent", "total:" + downloadedSize);

                    outputBuffered.flush();
                    outputBuffered.close();
                    output.flush();
                    output.close();
                    input.close();

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Progress 100 is sent after success, pause or an IOException alike, and the list
            // screen treats it as the end of the task.
            Bundle resultData = new Bundle();
            resultData.putInt("progress", 100);
            receiver.send(UPDATE_PROGRESS, resultData);
            Log.d("logevent", "download complete");
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, including the receiver-only starts from the list screen, so the
        // updates of a running download move to the newest receiver.
        receiver = intent.getParcelableExtra("receiver");
        // Pause requests carry no url, so their queued intent only logs; setting this flag is what
        // stops the running loop.
        if(intent.hasExtra("pause"))
            pause=true;
        return super.onStartCommand(intent, flags, startId);
    }
}
