/*
 * Binds theme thumbnails in one of two modes, chosen by the constructor: a list of asset file
 * paths, or a list of Video entries. A Video whose size is "raw" is loaded from assets. Other
 * Video entries load a thumbnail through Glide, either a WebP or PNG thumb built by FirebaseUtils
 * or the entry's own path, and show a download or done icon. Each bind compares the entry's name
 * with the "SELECTED_THEME" preference to show the active marker, but only while isAppyPress is
 * true. Each new ViewHolder sets isAppyPress from the stored "IS_COLOR_SCREEN" flag. Taps on the
 * marker or on the plain overlay report only the position.
 */
package allavio.videoringtone.incomingcall.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.firebase.FirebaseUtils;
import allavio.videoringtone.incomingcall.firebase.Video;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class ALLAVIO_ColorAdapter extends RecyclerView.Adapter<ALLAVIO_ColorAdapter.ViewHolder> {

    private ArrayList<String> themeList;
    private ArrayList<Video> themeListvideo;
    private Context mContext;
    private rvClickListener clickListener;
    private ALLAVIO_SPUtils sp;
    /**
     * Picks the backing list: themeList when false, themeListvideo when true, and the other list
     * stays null.
     */
    private boolean isOnline;
    /**
     * Shared by every row and rewritten in each ViewHolder constructor, so the holder created most
     * recently decides it for all later binds.
     */
    Boolean isAppyPress = true;

    public ALLAVIO_ColorAdapter(Context mContext, ArrayList<String> themeList, rvClickListener clickListener) {
        this.mContext = mContext;
        this.themeList = themeList;
        this.clickListener = clickListener;
        isOnline = false;
        sp = new ALLAVIO_SPUtils(mContext);
    }

    public ALLAVIO_ColorAdapter(Context mContext, ArrayList<Video> themeListvideo, boolean isOnline, rvClickListener clickListener) {
        this.mContext = mContext;
        this.themeListvideo = themeListvideo;
        this.clickListener = clickListener;
        // This constructor always puts the adapter in Video mode, whatever the boolean argument
        // holds.
        this.isOnline = true;
        sp = new ALLAVIO_SPUtils(mContext);
    }

    @NonNull
    @Override
    public ALLAVIO_ColorAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.allavio_card_theme, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(@NonNull final ALLAVIO_ColorAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        String filePath;
        String themeName;
        Video video;
        boolean isRaw;
        // May be null when nothing is saved; both name checks below test for null before
        // comparing.
        String selectedTheme = sp.readString("SELECTED_THEME");

        // Any exception in this block is swallowed, so a failing row stops binding partway and
        // keeps the view states from its last use that were not reset yet.
        try {
            if (!isOnline) {
                filePath = themeList.get(position);
                isRaw = false;
                File f = new File(filePath);
                // The theme name is the file name without ".png", so "blue.png" becomes "blue". It
                // must equal the stored "SELECTED_THEME", so a stored "blue" does not mark "blue2".
                themeName = f.getName().replace(".png", "");
                selectedTheme = sp.readString("SELECTED_THEME");

            } else {
                video = themeListvideo.get(position);
                isRaw = video.getSize().equalsIgnoreCase("raw");
                if (isRaw) {
                    filePath = video.getPath();
                    File f = new File(filePath);
                    themeName = f.getName().replace(".png", "");
                } else {
                    filePath = video.getPath();
                    themeName = new File(filePath).getName().replace(".png", "");
                }
            }

            // The marker and the roundedImageView overlay are toggled opposite each other here,
            // and both carry the same click action, so whichever is visible takes the tap.
            if (isAppyPress) {
                if (selectedTheme != null && themeName.equals(selectedTheme)) {
                    holder.iv_activated.setVisibility(View.VISIBLE);
                    holder.roundedImageView.setVisibility(View.GONE);
                } else {
                    holder.iv_activated.setVisibility(View.GONE);
                    holder.roundedImageView.setVisibility(View.VISIBLE);
                }
            }else {
                holder.iv_activated.setVisibility(View.GONE);
                holder.roundedImageView.setVisibility(View.VISIBLE);
            }

            themeName.replace(".mp4", "");
            ImageLoader instance = ImageLoader.getInstance();
            // Asset themes in path mode have no download state, so the download icon is hidden.
            if (!isOnline) {
                instance.displayImage("assets://" + filePath, holder.ivTheme);
                holder.setdownload.setVisibility(View.GONE);
            } else {
                if (isRaw) {
                    instance.displayImage("assets://" + filePath, holder.ivTheme);
                    holder.setdownload.setVisibility(View.VISIBLE);
                    holder.setdownload.setImageResource(R.drawable.download_done);
                } else {
                    holder.setdownload.setVisibility(View.VISIBLE);
                    String thumbFile;

                    // The entry's own isOnline flag, separate from the adapter's mode, decides the
                    // thumbnail source: a FirebaseUtils thumb with download_button if set, or else
                    // the entry's path with download_done.
                    if (themeListvideo.get(position).isOnline()) {
                        holder.setdownload.setImageResource(R.drawable.download_button);

                        // The thumbnail format follows the current screen type: WebP when
                        // ALLAVIO_Constants.isColorScreen is set, PNG otherwise.
                        if (ALLAVIO_Constants.isColorScreen) {
                            thumbFile = FirebaseUtils.getWebPThumb(filePath);
                        } else {
                            thumbFile = FirebaseUtils.getPNGThumb(filePath);
                        }
                    } else {
                        holder.setdownload.setImageResource(R.drawable.download_done);
                        thumbFile = filePath;
                    }

                    // video_thumb is passed as Glide's thumbnail request, so it shows in ivTheme
                    // until thumbFile has loaded.
                    RequestBuilder<Drawable> requestBuilder = Glide.with(mContext).load(R.drawable.video_thumb);
                    Glide.with(mContext)
                            .load(thumbFile)
                            .thumbnail(requestBuilder)
                            .into(holder.ivTheme);

                    String name = FirebaseUtils.getName(filePath);


                    // For fetched entries, this case-insensitive match on FirebaseUtils.getName
                    // replaces the earlier exact check for iv_activated. A matched row hides its
                    // download icon.
                    if (isAppyPress) {
                        if (selectedTheme != null && selectedTheme.equalsIgnoreCase(name)) {
                            holder.iv_activated.setVisibility(View.VISIBLE);
                            holder.setdownload.setVisibility(View.GONE);
                        } else {
                            holder.iv_activated.setVisibility(View.GONE);
                            holder.setdownload.setVisibility(View.VISIBLE);
                        }
                    }else {
                        holder.iv_activated.setVisibility(View.GONE);
                        holder.setdownload.setVisibility(View.VISIBLE);
                    }

                }
            }

            // The adapter never changes the selection itself; it only reports the bind-time
            // position, and the caller must update "SELECTED_THEME" and rebind.
            holder.roundedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(position);
                }
            });

            holder.iv_activated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(position);
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        // The count comes from whichever list the constructor filled.
        if (!isOnline) {
            return themeList.size();
        } else {
            return themeListvideo.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivTheme;
        private RelativeLayout cvMain;
        private ImageView setdownload;
        ImageView roundedImageView;
        private ImageView iv_activated;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivTheme = itemView.findViewById(R.id.iv_theme);
            iv_activated = itemView.findViewById(R.id.iv_activated);
            cvMain = itemView.findViewById(R.id.cv_main);
            roundedImageView = itemView.findViewById(R.id.roundedImageView);
            setdownload = itemView.findViewById(R.id.setdownload);
            // Sizing runs once per holder, when it is created, rather than on each bind.
            MyUtils.setsize(mContext, cvMain, 476, 622, true);
            MyUtils.setsize(mContext, setdownload, 80, true);

            // The active marker is shown only when the stored screen type matches the current one
            boolean check = sp.read("IS_COLOR_SCREEN", false);
            // Example: a stored flag of true while isColorScreen is false sets isAppyPress to
            // false, so no row shows the marker.
            if (check == ALLAVIO_Constants.isColorScreen) {
                isAppyPress = true;

            } else {

                isAppyPress = false;
            }
        }
    }

    public interface rvClickListener {
        void onClick(int position);
    }

}
