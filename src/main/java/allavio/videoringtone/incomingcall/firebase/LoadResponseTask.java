/*
 * Fetches a category's video list from the server in the background and merges it with videos
 * already saved on the device. onPreExecute signals start, doInBackground posts the category, the
 * token passed to execute and the password as a form, and onPostExecute parses the reply, stores
 * the list in FirebaseUtils.video and hands it to the listener. Every run that is not cancelled
 * ends in finish, with an empty list when the request failed.
 */
package allavio.videoringtone.incomingcall.firebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import allavio.videoringtone.incomingcall.vUtils.MyConstant;

@SuppressLint("StaticFieldLeak")
public class LoadResponseTask extends AsyncTask<Object, Void, String> {

    /**
     * Used for toasts and to find the category's download folder, so it must stay valid until the
     * task finishes.
     */
    Context mContext;
    ResponseLisetener lisetener;
    String category;

    public LoadResponseTask(Context context, String category, ResponseLisetener lisetener) {
        mContext = context;
        this.category = category;
        this.lisetener = lisetener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        lisetener.start();
    }

    @Override
    protected String doInBackground(Object... objects) {
        // objects[0] is the token; a missing or empty token skips the request and falls through to
        // the NULL error below.
        if (objects[0] != null && !objects[0].toString().equalsIgnoreCase("")) {
            OkHttpClient client = new OkHttpClient();

            FormBody body = new FormBody.Builder()
                    .add("package", category)
                    .add("token", objects[0].toString())
                    .add("password", FirebaseUtils.pass)
                    .build();

            Request request = new Request.Builder()
                    .url(FirebaseUtils.song_url)
                    .post(body)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // A reply that is not successful is closed here and rethrown as an IOException, so
                // it takes the same catch path.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                return response.body().string();

            } catch (IOException e) {
                // Runs on the worker thread; unless the task was cancelled, control then falls
                // through and error is reported a second time with NULL.
                lisetener.error(e.toString());
                e.printStackTrace();
                if (isCancelled()) {
                    lisetener.error("Task cancelled..");
                    return null;
                }
            }
        }

        lisetener.error("NULL");
        return null;
    }

       @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (result != null) {
            FirebaseUtils.video = getVideoList(result);
            lisetener.finish(FirebaseUtils.video);
        } else {
            // The list is still finished, empty, so the callers show their bundled themes.
            error("Network Error");
            lisetener.finish(new ArrayList<>());
        }
    }

    /**
     * Builds the list in two passes. First, each file already in the category folder whose name
     * matches, ignoring case, the last path segment of a post's file_name becomes a local entry
     * with its absolute path and flag false. Then each unmatched post becomes a remote entry with
     * its URL and flag true. Posts [a.mp4, b.mp4] with B.MP4 on disk give [b.mp4 local, a.mp4
     * remote]. A JSON error returns what was built so far.
     */
    private ArrayList<Video> getVideoList(String result) {

        ArrayList<Video> arrayList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject data = jsonObject.getJSONObject("data");

            if (data != null) {
                arrayList.clear();
                JSONArray jsonArray = data.getJSONArray("posts");
                Log.i("JSON_OBJECT", jsonArray.toString());

                File folder = MyConstant.getInstance().getVideoFoler(mContext, category);
                // listFiles returns null when the folder is missing, which skips the first pass
                // and leaves every post remote.
                File[] files = folder.listFiles();

                JSONArray tempArray = new JSONArray();

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            String path = object.getString("file_name");
                            String name = path.substring(path.lastIndexOf("/") + 1);

                            if (file.getName().equalsIgnoreCase(name)) {
                                arrayList.add(new Video(
                                        name,
                                        file.getAbsolutePath(),
                                        "",
                                        false));

                                tempArray.put(object);
                                // Each file matches only the first post with its name.
                                break;
                            }
                        }
                    }
                }

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject post = jsonArray.getJSONObject(i);
                    boolean isExist = false;
                    for (int j = 0; j < tempArray.length(); j++) {
                        // tempArray holds the same post objects taken from jsonArray in the first
                        // pass, so this skips posts already listed as local.
                        if (post.equals(tempArray.getJSONObject(j))) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        String url = post.getString("file_name");
                        String name = url.substring(url.lastIndexOf("/") + 1);

                        arrayList.add(new Video(
                                name,
                                url,
                                "",
                                true));
                    }

                }
            } else {
                error("Network Error");
            }

        } catch (JSONException e) {
            error("Network Error");
        }

        return arrayList;
    }

    /**
     * Toasts need the main thread, and every call to this method comes from onPostExecute.
     */
    private void error(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * start runs on the main thread before the request, error may run on the worker thread, and
     * finish gets the parsed list or an empty one.
     */
    public interface ResponseLisetener {

        void start();

        void finish(ArrayList<Video> videoArrayList);

        void error(String msg);

    }

}
