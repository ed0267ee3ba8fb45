package allavio.videoringtone.incomingcall.vUtils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.telecom.Call;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import allavio.videoringtone.incomingcall.R;

/**
 * Overlay window at the top of the screen for a waiting second call, with its name and number and
 * accept and decline buttons reported to the listener. Nothing is shown without the draw-over-apps
 * permission.
 */
public class CallWaitingWindow {

    private Context context;
    private Call call;
    private onWaitingListner onWaitingListner;
    private WindowManager windowManager;
    private View view;
    private TextView setname, setnumber;
    private ImageView btnaccept, btndecline;

    public CallWaitingWindow(Context context, Call call, onWaitingListner onWaitingListner) {
        this.context = context;
        this.call = call;
        this.onWaitingListner = onWaitingListner;
    }

    public void showWindow() {
        if (!ALLAVIO_MyPermission.isScreenOverlay(context)) {
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int layoutParamsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        view = LayoutInflater.from(context).inflate(R.layout.call_waiting_window, null);
        setname = view.findViewById(R.id.setname);
        setnumber = view.findViewById(R.id.setnumber);
        btnaccept = view.findViewById(R.id.btnaccept);
        btndecline = view.findViewById(R.id.btndecline);

        // The listener tags the accept button once the waiting call was taken, so a later tap on
        // it swaps the calls rather than answering.
        btnaccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWaitingListner.onCall_Accept(v.getTag() == null, v);
            }
        });
        btndecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWaitingListner.onCall_Decline();
            }
        });

        updateCall(call);
        windowManager.addView(view, params);
    }

    /**
     * Shows another call's name and number in the window.
     */
    public void updateCall(Call call) {
        this.call = call;
        if (view == null) {
            return;
        }
        String number = ColorCallUtil.getNumber(call);
        setnumber.setText(number);
        setname.setText(ColorCallUtil.getContactName(context, number));
    }

    public void finishWindow() {
        try {
            if (windowManager != null && view != null) {
                windowManager.removeView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        windowManager = null;
        view = null;
    }

    public interface onWaitingListner {
        void onCall_Accept(Boolean isAccept, View view);

        void onCall_Decline();
    }
}
