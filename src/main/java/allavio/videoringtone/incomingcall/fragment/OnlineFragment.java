/*
 * Builds a two-column grid that lists the bundled asset themes first and, when the network is up
 * and a Firebase instance ID is obtained, appends remote videos loaded for the current category.
 * Every entry is a Video, and bundled entries are marked offline with size "raw". Tapping an
 * online entry downloads it through VideoDownloader, switches the entry to the local file and
 * opens the preview. Offline entries open the preview directly. The chosen path is committed to
 * preferences as "uri_path", and the preview runs under request code 101, whose OK result reloads
 * the list at the returned position. onPause cancels an active download and deletes its output
 * file.
 */
package allavio.videoringtone.incomingcall.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhonePreviewActivity;
import allavio.videoringtone.incomingcall.adpter.ALLAVIO_ColorAdapter;
import allavio.videoringtone.incomingcall.firebase.DownloadTaskListener;
import allavio.videoringtone.incomingcall.firebase.FirebaseUtils;
import allavio.videoringtone.incomingcall.firebase.LoadResponseTask;
import allavio.videoringtone.incomingcall.firebase.Video;
import allavio.videoringtone.incomingcall.firebase.VideoDownloader;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AssetsUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_GridSpacing;
import allavio.videoringtone.incomingcall.vUtils.MyConstant;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class OnlineFragment extends Fragment {

    private RecyclerView rvTheme;
    private VideoDownloader videoDownloader;
    /**
     * Backing list handed to the adapter; it is cleared and refilled rather than replaced, with
     * asset entries at indexes 0 to n-1 ahead of any remote ones.
     */
    ArrayList<Video> allvideo = new ArrayList<>();
    /**
     * Asset names in the same order as the first entries of allvideo; donwloadVideo reads it by
     * grid position for "raw" entries, which works only because those entries come first.
     */
    ArrayList<String> raw_theme;
    /**
     * Set by initData and passed to both LoadResponseTask and VideoDownloader.
     */
    String category = null;
    private Context mContext;
    private ALLAVIO_ColorAdapter adapter;
    SharedPreferences share;
    SharedPreferences.Editor editor;
    /**
     * Output file path reported when a download starts, kept so onPause can delete it.
     */
    private String opPath = null;
    /**
     * True from a download's start callback until its success or error callback.
     */
    Boolean isDownloading = false;
    private long mLastClickTime = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oofline, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();

        ui(view);

        initData(0);
    }

    protected void initData(int scrollPosition) {
        // A new dialog is created on every call; the load task shows it in start and hides it in
        // error or finish, and it never appears on the offline or failure paths.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("Loading Videos...");
        dialog.setCancelable(false);

        share = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = share.edit();
        allvideo.clear();
        if (ALLAVIO_Constants.isColorScreen) {
            category = FirebaseUtils.category_color_screen;
        } else {
            category = FirebaseUtils.category_video;

        }

        if (FirebaseUtils.isNetworkAvailable(mContext)) {
            // Firebase is initialized before the instance ID is requested, and the returned token
            // is then passed to LoadResponseTask.
            FirebaseApp.initializeApp(mContext);
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    new LoadResponseTask(mContext, category, new LoadResponseTask.ResponseLisetener() {
                        @Override
                        public void start() {
                            // Any exception from showing the dialog is swallowed, so the load
                            // continues without it.
                            try {
                                dialog.show();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void error(String error) {
                            // This path only hides the dialog and sets no adapter, so the grid is
                            // not rebuilt after a load error.
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void finish(ArrayList<Video> video) {
                            // mContext is cast to Activity; if that activity is finishing, the
                            // result is dropped before the dialog or grid is touched.
                            if (((Activity) mContext).isFinishing()) {
                                return;
                            }
                            dialog.dismiss();
                            Video video_allavio = new Video();
                            if (ALLAVIO_Constants.isColorScreen) {
                                raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_color");
                            } else {
                                raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_video");
                            }
                            // Cleared again just before refilling, so the list holds only this
                            // result.
                            allvideo.clear();
                            for (String name : raw_theme) {
                                Video videoAllavio = new Video();
                                videoAllavio.setOnline(false);
                                videoAllavio.setPath(name);
                                videoAllavio.setSize("raw");
                                allvideo.add(videoAllavio);
                            }
                            // Remote videos go after the asset entries, which keeps asset indexes
                            // equal to raw_theme indexes.
                            allvideo.addAll(video);

                            setAdapter(scrollPosition);
                        }
                    }).execute(instanceIdResult.getToken());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // If no instance ID is obtained, only the bundled assets are listed.
                    raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, ALLAVIO_Constants.isColorScreen ? "themes_color" : "themes_video");
                    for (String name : raw_theme) {
                        allvideo.add(new Video(null, name, "raw", false));
                    }
                    // The loading dialog is never shown on this path, so nothing needs dismissing.
                    setAdapter(scrollPosition);
                }
            });
        } else {
            // Without a network only the bundled assets are listed, built the same way as in the
            // success path.
            if (ALLAVIO_Constants.isColorScreen) {
                raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_color");
            } else {
                raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_video");
            }
            allvideo.clear();
            Video video_allavio = new Video();

            for (String name : raw_theme) {
                Video videoAllavio = new Video();
                videoAllavio.setOnline(false);
                videoAllavio.setPath(name);
                videoAllavio.setSize("raw");
                allvideo.add(videoAllavio);
            }
            setAdapter(scrollPosition);
        }
    }

    private void setAdapter(int scrollPosition) {
        adapter = new ALLAVIO_ColorAdapter(mContext, allvideo, true, new ALLAVIO_ColorAdapter.rvClickListener() {
            @Override
            public void onClick(int position) {
                // The clicked() gate runs before the debounce in donwloadVideo, so a rejected tap
                // does not update mLastClickTime.
                if (!MyConstant.getInstance().clicked()) {
                    return;
                }
                donwloadVideo(position);
            }
        });
        rvTheme.setAdapter(adapter);
        rvTheme.getLayoutManager().scrollToPosition(scrollPosition);
    }

    private void donwloadVideo(final int position) {
        Log.e("AAA","Download");
        // Taps closer together than MyUtils.Const are ignored, which keeps a double tap from
        // starting two downloads.
        if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // Online entries must be downloaded before they can be previewed.
        if (allvideo.get(position).isOnline()) {
            videoDownloader = new VideoDownloader(mContext, allvideo.get(position), category, new DownloadTaskListener() {
                @Override
                public void start(String op_path) {
                    isDownloading = true;
                    // Recorded so onPause can remove the file if the fragment pauses mid-download.
                    opPath = op_path;
                }

                @Override
                public void error(String errorMsg) {
                    isDownloading = false;
                }

                @Override
                public void success(String path) {
                    isDownloading = false;
                    // After success the entry points at the local file and is marked offline, so a
                    // later tap goes to the non-"raw" branch and opens it without downloading
                    // again.
                    allvideo.get(position).setPath(path);
                    allvideo.get(position).setOnline(false);
                    // Redraws only this cell so it reflects the new local path.
                    adapter.notifyItemChanged(position);

                    Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                    intent.putExtra("from", "path");
                    intent.putExtra("path", allvideo.get(position).getPath());
                    intent.putExtra("position", position);
                    share = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    editor = share.edit();
                    editor.putString("uri_path", allvideo.get(position).getPath());
                    editor.commit();
                    startActivityForResult(intent, 101);
                }
            });
            videoDownloader.execute();
        } else {
            // Bundled entries are identified by size "raw", and their asset name comes from
            // raw_theme at the same index.
            if (allvideo.get(position).getSize().equalsIgnoreCase("raw")) {
                Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                intent.putExtra("from", "raw");
                intent.putExtra("path", raw_theme.get(position));
                intent.putExtra("isOnline", false);
                intent.putExtra("position", position);
                share = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                editor = share.edit();
                editor.putString("uri_path", raw_theme.get(position));
                editor.commit();
                startActivityForResult(intent, 101);
            } else {
                // Downloaded entries send their local path with from "path" and carry no
                // "isOnline" extra.
                Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                intent.putExtra("from", "path");
                intent.putExtra("path", allvideo.get(position).getPath());
                intent.putExtra("position", position);
                share = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                editor = share.edit();
                editor.putString("uri_path", allvideo.get(position).getPath());
                editor.commit();
                startActivityForResult(intent, 101);
            }
        }
    }

    private void ui(View view) {
        rvTheme = view.findViewById(R.id.rv_theme);

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
        rvTheme.setLayoutManager(layoutManager);

        int width = getResources().getDisplayMetrics().widthPixels;

        // Same width-scaled spacing as the offline grid: 43 px per 1080 px of screen width.
        int spacing = width * 43 / 1080;
        rvTheme.addItemDecoration(new ALLAVIO_GridSpacing(2, spacing, true));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // Rebuilds the whole list, reloading remote entries when online, and scrolls to the
            // position the preview reports, or 0 if the extra is absent.
            initData(data.getIntExtra("position", 0));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("AAA", "onpause : " + isDownloading);
        // Cleanup runs only while a download is active: the downloader is asked to cancel and
        // dismiss, then any output file at opPath is deleted.
        if (isDownloading) {
            if (videoDownloader != null) {
                videoDownloader.cancel(true);
                videoDownloader.dismiss();
            }
            if (opPath != null) {
                File file = new File(opPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

}
