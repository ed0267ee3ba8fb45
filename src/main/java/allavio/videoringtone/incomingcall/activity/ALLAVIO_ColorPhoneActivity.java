/*
 * Shows a two-column grid of theme paths: first the bundled asset files for the current mode,
 * then, when a network is available, online video paths fetched for the matching category.
 * initData builds the list and hands it to setAdapter. It does this either directly or after the
 * Firebase instance-id token and LoadResponseTask complete. setAdapter builds a fresh adapter and
 * scrolls to a given index. Tapping an item opens the preview activity with request code 101, and
 * an OK result carries a position back that triggers a full reload scrolled to that item.
 */
package allavio.videoringtone.incomingcall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.adpter.ALLAVIO_ColorAdapter;
import allavio.videoringtone.incomingcall.firebase.FirebaseUtils;
import allavio.videoringtone.incomingcall.firebase.LoadResponseTask;
import allavio.videoringtone.incomingcall.firebase.Video;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AssetsUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_GridSpacing;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

/**
 * Grid of themes. It holds the bundled asset files from themes_color or themes_video, chosen by
 * ALLAVIO_Constants.isColorScreen. Online videos of the matching category are appended when the
 * network allows.
 */
public class ALLAVIO_ColorPhoneActivity extends Activity {

    private RelativeLayout relativeToolbar;
    private ImageView ivBack;
    private TextView tvTitle;
    private RecyclerView rvTheme;
    private ALLAVIO_ColorAdapter adapter;
    /**
     * Asset paths followed by any online paths. The click handler reads this field at tap time, so
     * its indexes must match the list last handed to the adapter.
     */
    ArrayList<String> raw_theme = new ArrayList<>();
    private Context mContext;
    /**
     * Set in initData from the color/video mode and read later inside the asynchronous Firebase
     * callback when the online task is created.
     */
    String category=null;
    /**
     * Time of the last accepted back tap, in elapsedRealtime milliseconds, used to drop repeated
     * taps.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allavio_activity_color_phone);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;

        // ui() has to run before initData because setAdapter, which is reached synchronously when
        // offline, needs rvTheme and its layout manager.
        ui();
        initData(0);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap arriving within MyUtils.Const milliseconds of the last accepted one is
                // ignored, so a double tap cannot trigger the back action twice.
                if ( SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });
    }

    /**
     * Rebuilds the list from scratch and scrolls to positon once it is shown, with 0 on first
     * open. When LoadResponseTask reports an error, only the dialog is dismissed and setAdapter is
     * not called from this run.
     */
    protected void initData(int positon) {

        // The dialog is non-cancelable and is shown only when LoadResponseTask calls start(), so
        // offline loads never display it.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("Loading Videos...");
        dialog.setCancelable(false);
        raw_theme.clear();
        if (ALLAVIO_Constants.isColorScreen) {
            category= FirebaseUtils.category_color_screen;
            // listOfFiles supplies the list object that replaces the cleared one.
            raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_color");
        } else {
            category=FirebaseUtils.category_video;
            raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_video");
        }

        // Without a network the online step is skipped and only the asset themes are shown.
        if (FirebaseUtils.isNetworkAvailable(mContext)) {
            // FirebaseApp is initialized before FirebaseInstanceId.getInstance() is used below.
            FirebaseApp.initializeApp(mContext);

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            // The token is passed to the task as its execute argument.
                            String mToken = instanceIdResult.getToken();
                            new LoadResponseTask(mContext, category, new LoadResponseTask.ResponseLisetener() {
                                @Override
                                public void start() {
                                    dialog.show();
                                }

                                @Override
                                public void error(String error) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void finish(ArrayList<Video> onlineVideos) {
                                    dialog.dismiss();
                                    // Online paths are appended after the assets, so asset items
                                    // keep their positions at the head of the grid.
                                    addOnlineVideo(onlineVideos,positon);
                                }
                            }).execute(mToken);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // If no token can be obtained, the grid falls back to the asset themes alone.
                    setAdapter(positon);
                }
            });
        } else {
            setAdapter(positon);
        }

    }

    /**
     * Appends each video's path in order. For example, 12 assets plus 3 videos puts the online
     * items at positions 12 to 14, and an empty list leaves the assets only.
     */
    private void addOnlineVideo(ArrayList<Video> onlineVideo, int positon) {
        for (int i = 0; i < onlineVideo.size(); i++) {
            raw_theme.add(onlineVideo.get(i).getPath());
        }

        setAdapter(positon);
    }
    private void setAdapter(int positon) {
        // A new adapter replaces the previous one on every call, so the grid reflects the current
        // raw_theme.
        adapter = new ALLAVIO_ColorAdapter(mContext, raw_theme,  new ALLAVIO_ColorAdapter.rvClickListener() {
            @Override
            public void onClick(int position) {
                Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                intent.putExtra("from", "raw");
                // The tapped path and its index go to the preview; the index is expected back in
                // the result to restore the scroll position.
                intent.putExtra("path", raw_theme.get(position));
                intent.putExtra("position", position);
                startActivityForResult(intent, 101);
            }
        });
        rvTheme.setAdapter(adapter);
        rvTheme.getLayoutManager().scrollToPosition(positon);
    }

    private void ui() {
        tvTitle = findViewById(R.id.tv_title);
        relativeToolbar = findViewById(R.id.relative_toolbar);
        ivBack = findViewById(R.id.iv_back);
        rvTheme = findViewById(R.id.rv_theme);

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
        rvTheme.setLayoutManager(layoutManager);
        // Scales 43 px of a 1080-px-wide layout to the screen, multiplying first to keep
        // precision: on a 720-px screen this is 43*720/1080 = 28 after integer division.
        int spacing = 43 * getResources().getDisplayMetrics().widthPixels / 1080;
        rvTheme.addItemDecoration(new ALLAVIO_GridSpacing(2, spacing, true));
        Ui.setHeight(mContext, relativeToolbar, 160);
        Ui.setHeightWidth(mContext, ivBack, 160, 160);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the preview reloads, which also refetches online videos. A
        // missing position extra defaults to 0.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                int position=data.getIntExtra("position",0);
                initData(position);
            }
        }
    }


}
