/*
 * Shows a two-column grid of theme files listed from an assets folder, picking the color or video
 * folder by the shared ALLAVIO_Constants.isColorScreen flag, and opens a preview screen for the
 * tapped item. onViewCreated sets up the grid, loads the list and then caches the preferences
 * handle. initData refills the list and builds a new adapter at a given scroll position. A tap is
 * saved to preferences as "uri_path" and starts the preview with request code 101, and an OK
 * result reloads the grid at the position the preview returns.
 */
package allavio.videoringtone.incomingcall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhonePreviewActivity;
import allavio.videoringtone.incomingcall.adpter.ALLAVIO_ColorAdapter;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AssetsUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_GridSpacing;
import allavio.videoringtone.incomingcall.vUtils.MyConstant;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class OfflineFragment extends Fragment {

    private RecyclerView rvTheme;
    ArrayList<String> raw_theme = new ArrayList<>();

    private Context mContext;
    private ALLAVIO_ColorAdapter adapter;
    SharedPreferences share;
    SharedPreferences.Editor editor;
    /**
     * Elapsed-realtime stamp of the last accepted tap; starting at 0 lets the first tap through
     * once the device has been up longer than MyUtils.Const.
     */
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

        // ui must run before initData, because setAdapter needs rvTheme and its layout manager.
        ui(view);

        initData(0);
        share = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = share.edit();
    }

    protected void initData(int scrollPosition) {
        // Empties the list the previous adapter was given before the field is pointed at the list
        // that listOfFiles returns.
        raw_theme.clear();
        if (ALLAVIO_Constants.isColorScreen) {
            raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_color");
        } else {
            raw_theme = ALLAVIO_AssetsUtils.listOfFiles(mContext, "themes_video");
        }

        setAdapter(scrollPosition);
    }

    private void setAdapter(int scrollPosition) {
        adapter = new ALLAVIO_ColorAdapter(mContext, raw_theme, new ALLAVIO_ColorAdapter.rvClickListener() {
            @Override
            public void onClick(int position) {
                // Taps arriving less than MyUtils.Const after the last accepted tap are dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                    return;
                }
                // The stamp is taken before the clicked() check, so a tap that check rejects still
                // restarts the debounce window.
                mLastClickTime = SystemClock.elapsedRealtime();

                if (!MyConstant.getInstance().clicked()) {
                    return;
                }

                Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                intent.putExtra("from", "raw");
                intent.putExtra("path", raw_theme.get(position));
                intent.putExtra("isOnline", false);
                intent.putExtra("position", position);
                share = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                editor = share.edit();
                editor.putString("uri_path", raw_theme.get(position));
                // commit writes synchronously, so "uri_path" is stored before the preview activity
                // is started.
                editor.commit();
                startActivityForResult(intent, 101);
            }
        });
        rvTheme.setAdapter(adapter);
        // The layout manager is never null here because ui set it.
        rvTheme.getLayoutManager().scrollToPosition(scrollPosition);
    }

    private void ui(View view) {
        rvTheme = view.findViewById(R.id.rv_theme);

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
        rvTheme.setLayoutManager(layoutManager);

        int width = getResources().getDisplayMetrics().widthPixels;

        // Spacing scales with screen width at 43 px per 1080 px; a 1440 px screen gives 1440 * 43
        // / 1080 = 57 after integer division, and multiplying first avoids losing precision.
        int spacing = width * 43 / 1080;
        rvTheme.addItemDecoration(new ALLAVIO_GridSpacing(2, spacing, true));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // The preview's reported position restores the scroll, defaulting to 0 when the extra
            // is absent.
            initData(data.getIntExtra("position", 0));
        }
    }
}
