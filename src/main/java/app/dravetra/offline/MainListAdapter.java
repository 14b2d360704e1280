/*
 * Draws each lecture row by reading its download state from the db and from the file under
 * files/lctr, then overlays the live state passed in through updateData. The backing list is
 * MainActivity's mainlistitems, held by reference, so rows appear or change when that activity
 * adds items or calls updateData or notifyDataSetChanged.
 */
package app.dravetra.offline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

/**
 * Extends ArrayAdapter<String> but never fills the superclass list; rows come from navlist, which
 * is why getCount is overridden.
 */
public class MainListAdapter extends ArrayAdapter<String> {
    private Activity context;
    ArrayList<MainListObject> navlist;
    int resource;
    private AppDataBaseAdapter appDataBaseAdapter;

    public MainListAdapter(Activity context, int resource) {
        super(context, resource);
        this.context = context;
    }

    public MainListAdapter(Activity context, ArrayList< MainListObject> navlist, int resource) {
        super(context, resource);
        this.context = context;
        this.navlist = navlist;
        this.resource = resource;
    }

    /**
     * Inflates a new row on every call without reusing convertView, and opens and closes a db
     * connection per row. The play icon with a hidden bar means fully downloaded, and a
     * half-transparent bar shows a partial file's percent. The row matching urltodownload then
     * gets an opaque bar and the pause icon, overriding the rest.
     */
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        //get the View
        appDataBaseAdapter = new AppDataBaseAdapter(getContext());
        appDataBaseAdapter = appDataBaseAdapter.open();
        LayoutInflater inflater = context.getLayoutInflater();
        View listViewItem = inflater.inflate(R.layout.main_list_item, null, true);
        final MainListObject item  = navlist.get(position);
        TextView titletextview = listViewItem.findViewById(R.id.lecture_title);
        final ImageView btnaction = listViewItem.findViewById(R.id.btnaction);
        TextView descriptiontextview = listViewItem.findViewById(R.id.lecture_description);
        final ProgressBar dlprog = listViewItem.findViewById(R.id.dlprog);
        titletextview.setText(item.name);
        descriptiontextview.setText(item.description);
            //check if this lecture is in db
        String filepath = getContext().getFilesDir().getPath()+"/lctr/"+item.name;
            if (appDataBaseAdapter.getSingleLecture(item.url) != null){
                //file name exits in db check for full download
                if(new File(filepath).exists()){
                    if (appDataBaseAdapter.getLectureFullSize(item.url) == new File(filepath).length()){
                        //file exists
                        btnaction.setImageResource(R.drawable.ic_play);
                        dlprog.setVisibility(View.GONE);
                    }
                    else{
                        //partially downloaded, show the saved progress
                        dlprog.setVisibility(View.VISIBLE);
                        // Percent from bytes: 3,000,000 of 6,000,000 gives 6,000,000/100 = 60,000
                        // and 3,000,000/60,000 = 50.
                        dlprog.setProgress((int)(new File(filepath).length())/(appDataBaseAdapter.getLectureFullSize(item.url)/100));
                        dlprog.setAlpha(.5f);
                    }
                }
            }
            if (urltodownload != null) {
                if (item.url.equals(urltodownload))
                {
                    dlprog.setVisibility(View.VISIBLE);
                    dlprog.setProgress(prog);
                    dlprog.setAlpha(1f);
                    btnaction.setImageResource(R.drawable.ic_pause);
                }
            }
        appDataBaseAdapter.close();
        return listViewItem;
    }

    @Override
    public int getCount() {
        return navlist.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public String urltodownload = "to download";
    private int prog;
    /**
     * Tracks one url at a time; each call replaces the previous url and percent and redraws every
     * row.
     */
    public void updateData(String urltodownload, int prog) {
        this.urltodownload = urltodownload;
        this.prog = prog;

        notifyDataSetChanged();

    }
}
