/*
 * Lists every stored lecture row and drives DownloadService from taps. A tap plays a file whose
 * length matches its stored whole size, starts a download when none is running, pauses the one
 * running for the same URL, or otherwise shows a toast. A long tap deletes the file and its row
 * after confirmation. taskended and urlbeingdownloaded track the single running download and are
 * kept in step by DownloadReceiver; each list load and each resume restarts the service with only
 * a receiver, so updates from a download already running reach this screen.
 */
package app.dravetra.offline;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class DownloadlistActivity extends AppCompatActivity {

    private AppDataBaseAdapter appDataBaseAdapter;
    private ArrayList<MainListObject> mainlistitems;
    private ListView mainlistview;
    private MainListAdapter mainlistadapter;
    private Intent intent;
    /**
     * Set back to this value after progress 100; the pause branch compares the tapped URL against
     * it.
     */
    String urlbeingdownloaded = "url";
    private LinearLayout errorlayout;
    /**
     * Highest progress seen for the current download; reset to 0 at 100 so the next download
     * starts from zero.
     */
    private int progress = 0;
    /**
     * True while no download is running. Cleared when one starts or the receiver sees its progress,
     * which may come from a download the other screen started, and set again at progress 100.
     */
    boolean taskended = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadlist);
        appDataBaseAdapter = new AppDataBaseAdapter(this);
        appDataBaseAdapter = appDataBaseAdapter.open();
        mainlistview = findViewById(R.id.dllistview);
        mainlistitems = new ArrayList<>();
        errorlayout = findViewById(R.id.errorlayout);
        mainlistadapter = new MainListAdapter(this, mainlistitems, R.layout.main_list_item);
        mainlistview.setDivider(null);
        mainlistview.setAdapter(mainlistadapter);
        mainlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String url = mainlistitems.get(position).url;
                MainListObject mainListObject = mainlistitems.get(position);
                intent = new Intent(getBaseContext(), DownloadService.class);
                // The play test checks that the row exists first, because getLectureFullSize
                // returns 0 for a missing row, which an empty file would equal.
                String filepath = getBaseContext().getFilesDir().getPath()+ "/lctr/"+mainListObject.name;
                // fully downloaded: play it; otherwise start or pause the download
                if (appDataBaseAdapter.getSingleLecture(mainListObject.url) != null
                        && new File(filepath).exists() &&
                   appDataBaseAdapter.getLectureFullSize(mainListObject.url) == new File(filepath).length()) {
                    startActivity(new Intent(getBaseContext(), PlayerActivity.class).putExtra("path", filepath).putExtra("url", url));
                }
                else if(taskended) {
                    intent = new Intent(getBaseContext(), DownloadService.class);
                    intent.putExtra("url", url);
                    intent.putExtra("name", mainlistitems.get(position).name);
                    intent.putExtra("description", mainlistitems.get(position).description);
                    // A Handler created here is tied to the main looper, so onReceiveResult runs
                    // on the UI thread and may touch the adapter.
                    intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                    startService(intent);
                    // Set at once so a second tap before any progress arrives goes to the pause or
                    // toast branch.
                    taskended = false;
                    urlbeingdownloaded = url;
                    mainlistadapter.updateData(urlbeingdownloaded, 0);
                }
                else if(urlbeingdownloaded.equalsIgnoreCase(url)){
                    // This intent was rebuilt at the top of the click and has no url, so the
                    // service handles it as a plain check while its onStartCommand sets pause on
                    // the running download.
                    intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                    intent.putExtra("pause",true);
                    startService(intent);
                }
                else
                    Toast.makeText(getBaseContext(),"Another task going on",Toast.LENGTH_LONG).show();
            }
        });
        mainlistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final String path = getBaseContext().getFilesDir().getPath()+ "/lctr/"+mainlistitems.get(position).name;
                final String url = mainlistitems.get(position).url;
                new AlertDialog.Builder(DownloadlistActivity.this)
                        .setTitle("Delete file")
                        .setMessage("Do you want to delete "+ mainlistitems.get(position).name.replace(".zip","")+"?")

                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                               deleteItem(path,url);
                                // Reloading rebuilds the list from the table, which drops the
                                // deleted row.
                                fetchFromDb();
                                mainlistadapter.notifyDataSetChanged();
                            }
                        })

                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            }
        });
        fetchFromDb();
        mainlistadapter.notifyDataSetChanged();
        try {
            int count;
            // listFiles returns null when the folder does not exist, and the empty catch absorbs
            // the resulting exception; the loop only logs sizes.
            count = new File(this.getFilesDir().getPath() + "/lctr/").listFiles().length;
            for (int i = 0; i < count; i++) {
                Log.d("logevent", "file"+i+"1:" + new File(this.getFilesDir().getPath() + "/lctr/").listFiles()[i].length());
            }
        }
        catch(Exception ex){}
    }
    public void fetchFromDb(){

        // Cleared first so repeated calls rebuild the list instead of appending duplicates.
        mainlistitems.clear();
        SQLiteDatabase db = appDataBaseAdapter.getDatabaseInstance();
        // All stored lectures, newest first
        Cursor lectureCursor = db.query("LECTURES", null, null, null, null, null, "ID"
         + " DESC");
        lectureCursor.moveToFirst();
        for(int i = 0;i<lectureCursor.getCount();i++){

            int urlColumn = lectureCursor.getColumnIndex("URL");
            int nameColumn = lectureCursor.getColumnIndex("NAME");
            int descriptionColumn = lectureCursor.getColumnIndex("DESCRIPTION");
            String lectureUrl = lectureCursor.getString(urlColumn);
            String description = lectureCursor.getString(descriptionColumn);
            // The ".zip" ending is stripped for display, so list names differ from the NAME column
            // when it ends in ".zip".
            String name =lectureCursor.getString(nameColumn).replace(".zip","");
            mainlistitems.add(new MainListObject(name,description,lectureUrl));
            lectureCursor.moveToNext();

        }
        if(lectureCursor.getCount()==0)
            errorlayout.setVisibility(View.VISIBLE);
        lectureCursor.close();
        // With only a receiver, the service's onStartCommand redirects the updates of a running
        // download here, while its intent handler just logs.
        Intent intent = new Intent(getBaseContext(), DownloadService.class);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        startService(intent);

    }
    @Override
    protected void onResume() {
    Intent intent = new Intent(getBaseContext(), DownloadService.class);
    intent.putExtra("receiver", new DownloadReceiver(new Handler()));
    startService(intent);
        super.onResume();
    }
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                // Only rising values are applied, so stale or repeated updates never move the bar
                // back; after 40, a 35 is ignored.
                if(resultData.getInt("progress")>progress) {
                    progress = resultData.getInt("progress");
                    urlbeingdownloaded = resultData.getString("dlurl");
                    taskended = false;
                    mainlistadapter.updateData(urlbeingdownloaded, resultData.getInt("progress"));
                }
                // At 100 the state returns to idle: the counter resets, taskended is set and the
                // tracked URL goes back to "url". This also follows a pause or a failure, since
                // the service sends 100 then too.
                if(progress == 100) {
                    progress = 0;
                    mainlistadapter.notifyDataSetChanged();
                    taskended = true;
                    urlbeingdownloaded = "url";
                }
            }
        }
    }
    public void goback(View view)
    {
        super.onBackPressed();
    }
    /**
     * The row is removed only when the file delete succeeds, so a file that cannot be deleted
     * keeps its entry in the list.
     */
    public void deleteItem(String path,String url) {
        File fdelete = new File(path);
        if (fdelete.delete()) {
            appDataBaseAdapter.deleteLecture(url);
            Toast.makeText(this,"File successfully deleted",Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,"Unable to delete",Toast.LENGTH_LONG).show();
        }
    }
}
