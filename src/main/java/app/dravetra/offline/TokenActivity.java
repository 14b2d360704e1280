/*
 * Decides whether the app may open the lecture list, based on an access token kept in the settings
 * table. With a saved token the screen revalidates it with the server when online, or compares the
 * stored expiry with today when offline. With none it shows the input box, and submitToken sends
 * the typed token through the same validateToken path. A passing check ends in validToken, which
 * saves token, expiry and verif and opens MainActivity, while a failure goes through showError,
 * which brings the input box back.
 */
package app.dravetra.offline;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenActivity extends AppCompatActivity {
    EditText tokenbox;
    TextView tokenerror;
    ProgressBar tokenloading;
    LinearLayout tokenboxholder;
    String savedtoken;
    String expiry;
    //database adapter
    private AppDataBaseAdapter appDataBaseAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);
        appDataBaseAdapter = new AppDataBaseAdapter(this);
        appDataBaseAdapter = appDataBaseAdapter.open();
        tokenbox = findViewById(R.id.tokenbox);
        tokenerror = findViewById(R.id.tokenerror);
        tokenloading = findViewById(R.id.tokenloadingbar);
        tokenboxholder = findViewById(R.id.tokenboxholder);
        // Null means no token was ever saved, or the offline expiry check below deleted it.
        this.savedtoken = getSetting("savedtoken");
        if (savedtoken != null){
            //validate internet connection before continuing
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            Log.d("logevent", "netinfo:"+activeNetworkInfo);
            // Online, the server's answer decides and the stored expiry is not read.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                validateToken(savedtoken);
            }
            else{
                //if there is no net connection then check if the expiry date has expired
                Date date = new Date();
                // getYear() counts from 1900, so subtracting 100 gives a two-digit year, e.g. 2025
                // -> 125 - 100 = 25. getMonth() is 0-based, so 1 is added to match the expiry's 1 to
                // 12; getDate() is 1 to 31.
                int currentyear = date.getYear() -100;
                int currentmonth = date.getMonth() + 1;
                int currentdate = date.getDate();
                this.expiry = getSetting("expiry");
                if (expiry != null) {
                    // Expects three dash-separated numbers with a two-digit year to match
                    // currentyear; parseInt accepts leading zeros, so "05-03-26" reads as 5, 3,
                    // 26.
                    String[] expsplit = expiry.split("-"); //day-month-year
                    int expyear = Integer.parseInt(expsplit[2]);
                    int expmonth = Integer.parseInt(expsplit[1]);
                    int expdate = Integer.parseInt(expsplit[0]);
                    // Compares year, then month, then day, and the expiry day itself still passes:
                    // with expiry 15-3-26, the 10th and the 15th of March 2026 open MainActivity,
                    // but the 16th does not.
                    if (expyear > currentyear){
                        //just go to main activity
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                    else if (expyear == currentyear) {
                        //check month
                        if (expmonth > currentmonth){
                            //go to next activity
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        }
                        else if (expmonth == currentmonth && expdate >= currentdate) {
                            //go to next activity
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        }
                        else {
                            //token expired earlier this year
                            showError("token expired");
                            // Deleting both makes the next launch find no savedtoken and show the
                            // input box straight away.
                            appDataBaseAdapter.deleteSetting("savedtoken");
                            appDataBaseAdapter.deleteSetting("expiry");
                        }
                    }
                    else {
                        //token expired in an earlier year
                        showError("token expired");
                        //remove the token and expiration from db
                        appDataBaseAdapter.deleteSetting("savedtoken");
                        appDataBaseAdapter.deleteSetting("expiry");
                    }
                }
            }
        }
        else {
            //show the inputbox
            showTokenBx();
        }
    }

    public void validateToken(final String token) {
        // A one-element array lets the anonymous class below read a value set after declaration,
        // since captured locals must be effectively final.
        final String[] verif = {getSetting("verif")};
        // Generated only when absent; validToken stores it, so after one success later validations
        // reuse the same value.
        if (verif[0] == null){
            //generate a string verify
            verif[0] = "ver"+System.currentTimeMillis();
        }
        // Shows the spinner and hides the box while the request runs.
        hideTokenBx();
        Uri.Builder builder = null;
        builder = new Uri.Builder()
                .appendQueryParameter("token", token)
                .appendQueryParameter("verif", verif[0])
                ;

        String query = builder.build().getEncodedQuery();

        // POSTs token and verif to verify.php; onPostExecute receives the reply text.
        new AsyncRetrive(new String[]{Constants.baseurl+"verify.php?", "POST", query}) {

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject jsonrespnse = new JSONObject(result);
                    // A reply that parses as a JSON object must carry expiry in the same
                    // day-month-year form as the stored one.
                    expiry = jsonrespnse.getString("expiry");
                    //check if expired here
                    Date date = new Date();
                    // Same two-digit year and 1 to 12 month as in onCreate.
                    int currentyear = date.getYear() - 100;
                    int currentmonth = date.getMonth() + 1;
                    int currentdate = date.getDate();

                    String[] expsplit = expiry.split("-"); //day-month-year
                    int expyear = Integer.parseInt(expsplit[2]);
                    int expmonth = Integer.parseInt(expsplit[1]);
                    int expdate = Integer.parseInt(expsplit[0]);
                    // Same year, month and day comparison as the offline path, but a past expiry
                    // only shows the error; nothing is deleted here, so any saved values stay.
                    if (expyear > currentyear){
                        //proceed
                        validToken(token, expiry, verif[0]);
                    }
                    else if (expyear == currentyear) {
                        //check month
                        if (expmonth > currentmonth){
                            //go to next activity
                            validToken(token, expiry, verif[0]);
                        }
                        else if (expmonth == currentmonth && expdate >= currentdate) {
                            //go to next activity
                            validToken(token, expiry, verif[0]);
                        }
                        else {
                            //token expired earlier this year
                            showError("token expired");
                        }
                    }
                    else {
                        //token expired in an earlier year
                        showError("token expired");
                    }
                }catch (JSONException e){
                    //try getting the error from the server
                    if (result.contains("error:")){
                        // Reached when the reply is not a JSON object but contains "error:"; any
                        // "fcerror:" is removed, so "fcerror:bad token" shows "bad token".
                        showError(result.replace("fcerror:", ""));
                    } else{
                        // Any other non-JSON reply, including an empty one, gets this generic
                        // message.
                        showError("something went worng. Please check your internet connection and try again");
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();

    }

    /**
     * Hides the spinner and brings the input box back, so after a failed check the user can try
     * another token.
     */
    public void showError(String s) {
        tokenerror.setText(s);
        tokenerror.setVisibility(View.VISIBLE);
        tokenloading.setVisibility(View.GONE);
        showTokenBx();
    }

    /**
     * Called only after the expiry check passed; stores the three settings through insertSetting
     * and replaces this screen with MainActivity.
     */
    public void validToken(String token, String expiry, String verif) {
        //save token, expiry and verif to the settings db
        setSetting("savedtoken", token);
        setSetting("expiry", expiry);
        setSetting("verif", verif);

        tokenloading.setVisibility(View.INVISIBLE);
        startActivity(new Intent(getBaseContext(), MainActivity.class));
        finish();
    }

    public void showTokenBx() {
        tokenloading.setVisibility(View.GONE);
        tokenboxholder.setVisibility(View.VISIBLE);
    }
    public void hideTokenBx(){
        tokenloading.setVisibility(View.VISIBLE);
        tokenboxholder.setVisibility(View.GONE);
    }

    /**
     * Callers treat null as a setting that is not stored.
     */
    public String getSetting(String name) {
        return appDataBaseAdapter.getSinlgeSetting(name);
    }
    public void setSetting(String name, String value) {
        appDataBaseAdapter.insertSetting(name, value);
    }

    /**
     * Has the View parameter an android:onClick handler needs; the text is sent as typed, even
     * when empty.
     */
    public void submitToken(View view) {
        validateToken(tokenbox.getText().toString());
    }
}
