/*
 * Shows a list of caller-button theme images from the app's assets and marks the one whose index
 * is saved under "CALLER_BUTTONS". Each bind reads that saved index and shows or hides the active
 * marker. It then loads the image through the shared ImageLoader and sizes the card from screen
 * metrics. A tap on an image goes to the rvClickListener given at construction, with the row's
 * position and the saved index, so the caller decides what to store and when to refresh.
 */
package allavio.videoringtone.incomingcall.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_DisplayUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;

public class ALLAVIO_ButtonAdapter extends RecyclerView.Adapter<ALLAVIO_ButtonAdapter.ViewHolder> {

    private ArrayList<String> themeList;
    private Context mContext;
    /**
     * Holds the index read by the most recent bind of any row, not a per-row copy, and the click
     * handler reads this shared field when tapped.
     */
    int selected_theme;
    private rvClickListener clickListener;
    private ALLAVIO_SPUtils sp;

    public ALLAVIO_ButtonAdapter(Context mContext, ArrayList<String> themeList, rvClickListener clickListener) {
        this.mContext = mContext;
        this.themeList = themeList;
        this.clickListener = clickListener;
        sp = new ALLAVIO_SPUtils(mContext);
    }

    @NonNull
    @Override
    public ALLAVIO_ButtonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.allavio_card_button, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(@NonNull final ALLAVIO_ButtonAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        String filePath = themeList.get(position);
        // The stored value is a list index that defaults to 0, so the first row shows as active
        // when nothing has been saved yet.
        selected_theme = sp.read("CALLER_BUTTONS", 0);

        if (selected_theme == position) {
            holder.linearActive.setVisibility(View.VISIBLE);
        } else
            holder.linearActive.setVisibility(View.GONE);

        // A thrown load error is ignored, so sizing and the click listener below still get set for
        // this row.
        try {
            ImageLoader.getInstance().displayImage("assets://" + filePath, holder.ivTheme);
        } catch (Exception e) {
        }

        // Card height scales with screen height against a 1920 px base: a 2400 px tall screen
        // gives 2400*690/1920 = 862 px after integer division.
        int cardHeight = ((mContext.getResources().getDisplayMetrics().heightPixels * 690) / 1920);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cardHeight);
        holder.cvMain.setLayoutParams(layoutParams);

        // The image is half the display width but takes the card's full height.
        int imageWidth = ALLAVIO_DisplayUtils.getDisplayWidth(mContext) / 2;
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(imageWidth, cardHeight);
        holder.ivTheme.setLayoutParams(rLayoutParams);

        holder.ivTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position was captured at bind time and is passed on as it stands.
                clickListener.onClick(position, selected_theme);
            }
        });
    }

    @Override
    public int getItemCount() {
        return themeList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivTheme;
        private RelativeLayout cvMain;
        private ImageView linearActive;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivTheme = itemView.findViewById(R.id.iv_theme);
            linearActive = itemView.findViewById(R.id.iv_activated);
            cvMain = itemView.findViewById(R.id.cv_main);
        }
    }

    public interface rvClickListener {
        void onClick(int position, int selected_theme);
    }


}
