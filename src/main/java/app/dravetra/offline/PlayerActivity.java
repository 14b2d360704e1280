/*
 * Plays a downloaded lecture file in a VideoView, given its path and url as intent extras, and
 * titles it from the db row for that url. Speed choices from the spinner go to the MediaPlayer
 * once it is prepared, and a tap on the video shows or hides the controller together with the
 * toolbar. deleteItem removes the db row and the file before closing. toggleFullscreen flips the
 * requested orientation, and onConfigurationChanged swaps the fullscreen icon to match.
 */
package app.dravetra.offline;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity {
    LinearLayout toolbar;
    VideoView playerview;
    Spinner spinner;
    String path, url;
    private AppDataBaseAdapter appDataBaseAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        toolbar = findViewById(R.id.toolbar);

        playerview = findViewById(R.id.playerview);

        //populate the speed spinner
        spinner = findViewById(R.id.speedspinner);
        // Spinner positions 0 to 3 follow the order of these labels, and the switch in
        // onItemSelected relies on that same order.
        List<String> speeds = new ArrayList<String>();
        speeds.add("1.0x");
        speeds.add("1.25x");
        speeds.add("1.5x");
        speeds.add("2.0x");


        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speeds);

// Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        //initialize the db connection
        appDataBaseAdapter = new AppDataBaseAdapter(this);
        appDataBaseAdapter = appDataBaseAdapter.open();

        if (getIntent() != null){
            //initialize the videoview
            path = getIntent().getStringExtra("path");
            // The title lookup assumes a db row exists for this url. MainActivity opens this
            // screen only after getSingleLecture returned non-null.
            url = getIntent().getStringExtra("url");
            ((TextView) findViewById(R.id.vdotitle)).setText(appDataBaseAdapter.getSingleLecture(url).replace(".zip",""));
            playerview.setVideoPath(path);
            final MediaController mediacontroller = new MediaController(this) {

            };
            mediacontroller.setAnchorView(playerview);
            playerview.setMediaController(mediacontroller);
            // Called before preparation; VideoView keeps the start request and begins playback
            // once the file is ready.
            playerview.start();
            playerview.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(final MediaPlayer mp) {

                    // A timeout of 0 keeps the controller up until hide() is called. The speed
                    // listener is attached here, not in onCreate, because it needs mp.
                    mediacontroller.show(0);
                    //add any playbackspeed
                    spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                            //set playback ratio
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // PlaybackParams needs API 23 (M); older devices get the toast
                                // instead.
                                PlaybackParams myPlayBackParams = new PlaybackParams();
                                switch (i){
                                    case 0:
                                        myPlayBackParams.setSpeed(1.0f);
                                        break;
                                    case 1:
                                        myPlayBackParams.setSpeed(1.25f);
                                        break;
                                    case 2:
                                        myPlayBackParams.setSpeed(1.5f);
                                        break;
                                    case 3:
                                        myPlayBackParams.setSpeed(2.0f);
                                        break;
                                }
                                mp.setPlaybackParams(myPlayBackParams);
                            }
                            else{
                                Toast.makeText(getBaseContext(),
                                        "Sorry you are using an old version of android. This features is not available for you"
                                        ,Toast.LENGTH_LONG).show();
                            }


                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            });

            //add touch listener for showing the mediacontroller
            playerview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN toggles, so each touch toggles once; returning true
                    // consumes every event, so VideoView's own touch handling does not toggle the
                    // controller a second time.
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        if(mediacontroller.isShown()){
                            mediacontroller.hide();
                            toolbar.setVisibility(View.GONE);
                        }
                        else {
                            mediacontroller.show(0);
                            toolbar.setVisibility(View.VISIBLE);
                        }
                    }
                        return true;
                }
            });
        }

        Toast.makeText(this, "Tap on screen to toggle controller", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Removes the db row first and then the file; back in MainActivity, onResume redraws the list,
     * and with no row the lecture no longer counts as downloaded.
     */
    public void deleteItem(View view) {
        appDataBaseAdapter.deleteLecture(url);
        new File(path).delete();
        finish();
    }

    /**
     * Calls the superclass handler and bypasses the onBackPressed override; both end by closing
     * this screen.
     */
    public void goback(View view) {
        super.onBackPressed();
    }

    /**
     * Reads the requested orientation, not the current one, so while nothing has been requested
     * yet the first tap asks for landscape.
     */
    public void toggleFullscreen(View view) {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Only called when the activity handles orientation changes itself; otherwise the activity is
     * recreated and this icon update does not run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ImageButton fullscreen = findViewById(R.id.fullscreenbutton);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreen.setImageResource(R.drawable.ic_fullscreen_exit);
        } else {
            fullscreen.setImageResource(R.drawable.ic_fullscreen);
        }
    }
}
