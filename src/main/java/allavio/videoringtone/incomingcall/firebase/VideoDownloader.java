/*
 * Downloads one video into the category folder under its title while a progress dialog is shown.
 * onPreExecute fixes the output path and shows the dialog, doInBackground streams the file and
 * publishes percentages to the dialog, and onPostExecute records the outcome and dismisses the
 * dialog. The dismiss listener delivers the result: a dismissal by the user cancels the task and
 * deletes the partial file, while the dismissal after completion reports success, or deletes the
 * file and reports an error.
 */
package allavio.videoringtone.incomingcall.firebase;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.vUtils.MyConstant;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

@SuppressLint("StaticFieldLeak")
public class VideoDownloader extends AsyncTask<String, Long, Boolean> {

    Context mContext;
    Video model;
    DownloadTaskListener listener;
    String output_path;
    String category;
    /**
     * True while downloading; set false only in onPostExecute, so the dismiss listener can tell
     * completion from a user dismissal.
     */
    private boolean isuser = true;

    public VideoDownloader(Context context, Video video, String category, DownloadTaskListener listener) {
        mContext = context;
        this.model = video;
        this.category = category;
        this.listener = listener;
    }

    Dialog dialog;
    private TextView setprogress;

    /**
     * Copied from the download result before the dialog is dismissed.
     */
    boolean isdone = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        File folder= MyConstant.getInstance().getVideoFoler(mContext,category);
        File file = new File(folder,model.getTitle());
        output_path = file.getAbsolutePath();
        isuser = true;

        dialog = new Dialog(mContext);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_download);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isuser) {
                    // dialog cancelled by user
                    cancel(true);
                    // No listener callback follows a user cancel; the partial file is deleted
                    // here, and again by the download loop when it sees the cancel.
                    MyUtils.deleteFilem(output_path);

                } else {
                    // Downloading finished
                    if (isdone)
                        listener.success(output_path);
                    else {
                        MyUtils.deleteFilem(output_path);
                        listener.error("Internet error..");
                    }

                }
            }
        });

        LinearLayout laymain = dialog.findViewById(R.id.laymain);
        MyUtils.setsize(mContext, laymain, 946, 488);
        ImageView setgif = dialog.findViewById(R.id.setgif);
        MyUtils.setsize(mContext, setgif, 200, true);
        setprogress = dialog.findViewById(R.id.setprogress);

        Glide.with(mContext).load(R.drawable.download_gif).into(setgif);

        try {
            // An exception from show is ignored, so the download still runs without a visible
            // dialog.
            dialog.show();
        } catch (Exception e) {

        }

        listener.start(output_path);
    }


    @Override
    protected Boolean doInBackground(String... strings) {

        return downloadTask(model.getPath(), output_path);

    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Both flags must be set before dismiss, or the dismiss listener would treat the end of
        // the download as a user cancel.
        isuser = false;
        isdone = success;
        dialog.dismiss();

    }

    @Override
    protected void onProgressUpdate(final Long... values) {
        super.onProgressUpdate(values);

        // Clamps to 0..100 and shows anything from 99 up as 100: 990 of 1000 bytes gives 99,
        // displayed as 100%.
        int progress = values[0].intValue();
        if (progress >= 0) {
            if (progress >= 99)
                progress = 100;
        } else {
            progress = 0;
        }

        setprogress.setText(progress + "%");

        Log.i("DOWNLOAD_UPDATE", "onProgressUpdate: " + progress);
    }

    private boolean downloadTask(String urlPath, String pathName) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlPath)
                .get()
                .build();

        Call call = client.newCall(request);

        try {
            Response response = call.execute();

            // Only 200 and 201 count as success; any other code closes the response and fails.
            if (response.code() == 200 || response.code() == 201) {

                InputStream inputStream = null;
                OutputStream output = null;
                try {
                    long downloaded = 0;
                    int read;

                    inputStream = response.body().byteStream();
                    byte data[] = new byte[4096];
                    // This is -1 when the server sends no length, and then no progress is
                    // published.
                    long fileLength = response.body().contentLength();
                    output = new FileOutputStream(new File(pathName));

                    while ((read = inputStream.read(data)) != -1) {
                        if (fileLength > 0) // only if total length is known
                        {
                            // Computed before the current chunk is added, so it lags one chunk: a
                            // 10000-byte file, if each read fills 4096 bytes, publishes 0, 40 and
                            // 81 and then ends.
                            long progress = (downloaded * 100) / fileLength;
                            publishProgress(progress);
                        }
                        output.write(data, 0, read);
                        downloaded += read;

                        // Checked after every chunk, so a cancel stops within one buffer and
                        // removes the partial file.
                        if (isCancelled()) {
                            MyUtils.deleteFilem(output_path);
                            return false;
                        }
                    }

                    output.flush();
                    output.close();
                    return true;

                } catch (IOException e) {
                    // A read or write failure fails the download; the finally block still closes
                    // both streams, and a failure while closing lands in the outer catch.
                    return false;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                }

            } else {
                response.close();
                return false;
            }
        } catch (IOException e) {
            // A failed connection or request also ends in false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * While the download runs, isuser is still true, so dismissing here counts as a user cancel:
     * the task is cancelled and the file deleted.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }

}
