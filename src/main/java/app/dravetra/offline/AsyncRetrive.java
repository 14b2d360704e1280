package app.dravetra.offline;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes one HTTP request in the background and hands the response body to onPostExecute.
 * The array holds URL, method and query: GET appends the query to the URL (which ends in '?'),
 * POST sends it as the form-encoded body. A failed request gives "", never null.
 */
public class AsyncRetrive extends AsyncTask<Void, Void, String> {
    private final String[] request;

    public AsyncRetrive(String[] request) {
        this.request = request;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String url = request[0];
        boolean post = "POST".equalsIgnoreCase(request[1]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + request[2]).openConnection();
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(request[2].getBytes("UTF-8"));
                output.close();
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int readBytes;
            while ((readBytes = input.read(data)) != -1) {
                body.write(data, 0, readBytes);
            }
            input.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.d("logevent", "request failed:" + e);
            return "";
        }
    }
}
