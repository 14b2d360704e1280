/*
 * Lists the lectures the server returns and lets a tap play, download or pause each one. onCreate
 * builds the list, wires the click handler and calls fetchfromserver, whose async reply fills
 * mainlistitems, the same list object MainListAdapter draws. Download state lives in
 * urlbeingdownloaded, progress and taskended: a tap that starts DownloadService sets them, and
 * DownloadReceiver updates them from the service's progress reports and resets them at 100. A new
 * receiver goes to the service in a start intent in onResume, on download and pause taps, and
 * after every fetch.
 */
package app.dravetra.offline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    private LinearLayout errorlayout;
    private AppDataBaseAdapter appDataBaseAdapter;
    private ArrayList<MainListObject> mainlistitems;
    private ListView mainlistview;
    private MainListAdapter mainlistadapter;
    /**
     * Shared by clicks, but each tap replaces it with a fresh intent, so the pause branch sends
     * only the receiver and the pause flag, with no url or name.
     */
    private Intent intent;
    public ProgressBar mainprogressbar;
    /**
     * Url of the running download, or the placeholder "url" when none runs; the pause branch
     * compares it with the tapped row's url, ignoring case.
     */
    String urlbeingdownloaded = "url";
    private int progress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainprogressbar = findViewById(R.id.mainloading);

        appDataBaseAdapter = new AppDataBaseAdapter(this);
        appDataBaseAdapter = appDataBaseAdapter.open();

        mainlistitems = new ArrayList<>();
        mainlistadapter = new MainListAdapter(this, mainlistitems, R.layout.main_list_item);

        //initialize and configure the main list view
        mainlistview = findViewById(R.id.mainlistview);
        mainlistview.setDivider(null);
        mainlistview.setAdapter(mainlistadapter);
        mainlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            String urltodownload = "url";

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*
                On item click check if the lecture is already downloaded.
                If yes then open the player, otherwise download the lecture
                or pause the one being downloaded
                 */
                urltodownload=mainlistitems.get(position).url;
                MainListObject item = mainlistitems.get(position);
                intent = new Intent(getBaseContext(), DownloadService.class);
                String filepath = getBaseContext().getFilesDir().getPath()+"/lctr/"+item.name;
                // A lecture counts as downloaded only when a db row exists, the file exists under
                // files/lctr and its length equals the stored full size; a partial file falls
                // through to the download or pause branches.
                if (appDataBaseAdapter.getSingleLecture(item.url) != null && new File(filepath).exists()
                        && appDataBaseAdapter.getLectureFullSize(item.url) == new File(filepath).length()){
                    //file exists
                    //open file in player
                    startActivity(new Intent(getBaseContext(), PlayerActivity.class).putExtra("path",filepath).putExtra("url", urltodownload));
                }
                else if (taskended) {
                    //start download
                    intent = new Intent(getBaseContext(), DownloadService.class);
                    intent.putExtra("url", urltodownload);
                    intent.putExtra("name", mainlistitems.get(position).name);
                    intent.putExtra("description", mainlistitems.get(position).description);
                    intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                    // Marks a task as running at once, before any progress report, so a tap on
                    // another row that is not downloaded gets the toast instead of a second
                    // download.
                    startService(intent);
                    taskended = false;
                    urlbeingdownloaded = urltodownload;
                    // Shows the pause icon and an empty bar on this row right away; later reports
                    // move the bar.
                    mainlistadapter.updateData(urltodownload,0);
                }
                else if(urlbeingdownloaded.equalsIgnoreCase(urltodownload)){
                    //this lecture is currently being downloaded, pause it
                    intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                    // Here the tapped url equals urlbeingdownloaded, so the service is only asked
                    // to pause; taskended is left false.
                    intent.putExtra("pause",true);
                    startService(intent);
                }
                else{
                    Toast.makeText(getBaseContext(), "Another task going on", Toast.LENGTH_LONG).show();
                }
            }
        });

        fetchfromserver(mainlistview);

        //count the downloaded files
        int count = 0;
        try {
            for (File child : new File(getFilesDir().getPath() + "/lctr/").listFiles()) {
                count++;
            }
        }
        catch (Exception e){

        }

    }



    @Override
    protected void onResume() {
        //connect the download service to a receiver for this activity
        Intent receiverIntent = new Intent(getBaseContext(), DownloadService.class);
        receiverIntent.putExtra("receiver", new DownloadReceiver(new Handler()));
        startService(receiverIntent);

        //refresh the listview
        mainlistadapter.notifyDataSetChanged();
        super.onResume();
    }

    public void gotoDl(View view) {
        startActivity(new Intent(this, DownloadlistActivity.class));
    }

    /**
     * Both paths are resolved canonically, which removes ".." and follows links, and the target
     * must sit strictly below base. The separator matters: with base /files/lctr, the name
     * "../lctr2/a.zip" resolves to /files/lctr2/a.zip, which starts with "/files/lctr" but not
     * with "/files/lctr/". An IOException counts as outside, so that row is dropped.
     */
    private boolean isInsideLectureDir(String name) {
        try {
            File base = new File(getFilesDir(), "lctr").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * true means no download is running and a tap may start one. Any progress report below 100,
     * also for a download the other screen started, clears it, and a report of 100 sets it back.
     */
    boolean taskended = true;
    /**
     * A new instance is made for each intent sent to DownloadService; all of them share the
     * activity's progress, urlbeingdownloaded and taskended fields, and the Handler delivers
     * results on the thread that created it.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Only DownloadService.UPDATE_PROGRESS is handled. Any other code is ignored.
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                // progress only takes strictly larger percents, so reports 10, 10, 40 update the
                // row twice. A report of 100 still passes here, and the block below then puts
                // progress back to 0, taskended to true and urlbeingdownloaded to "url" for the
                // next download.
                if (resultData.getInt("progress") > progress ){
                    progress = resultData.getInt("progress");
                    urlbeingdownloaded = resultData.getString("dlurl");
                    taskended = false;
                    mainlistadapter.updateData( urlbeingdownloaded,resultData.getInt("progress"));
                }
                if (progress ==100) {
                    progress=0;
                    mainlistadapter.notifyDataSetChanged();
                    taskended =true;
                    urlbeingdownloaded = "url";
                }
            }
        }
    }
    /**
     * The View argument is not read; the signature fits an android:onClick handler. Everything
     * after the request happens in onPostExecute once the reply arrives.
     */
    public void fetchfromserver(View view){
        mainprogressbar.setVisibility(View.VISIBLE);
        errorlayout = findViewById(R.id.errorlayout);
        errorlayout.setVisibility(View.GONE);
        //fetch from server
        Uri.Builder builder = null;
                builder = new Uri.Builder()
                        .appendQueryParameter("user", "un")
                        .appendQueryParameter("pass", "pw")
                ;

        String query = builder.build().getEncodedQuery();
new AsyncRetrive(new String[]{Constants.baseurl+"dllist.php?", "GET", query}) {

    @Override
    protected void onPostExecute(String result) {
        try {
            // Expects a JSON array of objects with name, description and url; a reply that is not
            // an array, or a missing key in any element, jumps to the catch.
            JSONArray dlarray = new JSONArray(result);
            String alldls ="";
            for(int i=0; i<dlarray.length(); i++){

                    alldls = alldls + dlarray.getJSONObject(i).getString("name") + "\n";

                MainListObject lecture = new MainListObject(dlarray.getJSONObject(i).getString("name"),
                                        dlarray.getJSONObject(i).getString("description"),
                                        dlarray.getJSONObject(i).getString("url"));
                // MainListObject has already added ".zip", so a name "week1" is checked as
                // lctr/week1.zip; names that resolve outside lctr are not listed.
                if (isInsideLectureDir(lecture.name)) {
                    mainlistitems.add(lecture);
                }
            }
            mainlistadapter.notifyDataSetChanged();
        }
        catch (JSONException e){
            //load the error layout
            errorlayout.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Log.d("logevent", "error:"+e.toString()+"|"+result);
        }

        // Runs after both success and failure, so the service gets a receiver for this screen
        // whether or not the list loaded.
        Intent receiverIntent = new Intent(getBaseContext(), DownloadService.class);
        receiverIntent.putExtra("receiver", new DownloadReceiver(new Handler()));
        startService(receiverIntent);

        mainprogressbar.setVisibility(View.GONE);

        super.onPostExecute(result);
    }
}.execute();

    }
}
