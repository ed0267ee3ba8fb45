/*
 * Shows a floating "call ended" card for one telecom Call over other apps, with the caller's name
 * and number and buttons to save the contact, send an SMS, call back or close. showDialog inflates
 * the layout and adds it to the WindowManager, but only on API 23+ and only when overlay
 * permission is granted. After that it binds the views and fills in the call data, in that order.
 * The buttons shown here all go through dismiss, which removes the window once and then tells the
 * OnDismissListener.
 */
package allavio.videoringtone.incomingcall.vUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.Call;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import allavio.videoringtone.incomingcall.R;

public class CallEndDialog {
    private ImageView btnclose;
    private LinearLayout laymain;
    private View view;
    OnDismissListener onDismissListener;
    private WindowManager windowManager;
    private TextView setname, setnumber;
    private ImageView setthumb;
    Button btncall, btnsms, btnsave;
    Context cn;
    Call call;
    private WindowManager.LayoutParams params;

    public CallEndDialog(Context cn, Call call, OnDismissListener onDismissListener) {
        this.cn = cn;
        this.call = call;
        this.onDismissListener = onDismissListener;
    }

    public View initView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.dialog_call_ended, null, false);
        return view;
    }

    public void setUpView() {
        LayoutInflater inflater = LayoutInflater.from(cn);
        view = initView(inflater);
    }

    public void showDialog() {
        setUpView();

        // Below API 23, or without overlay permission, nothing is added and windowManager stays
        // null. A later dismiss then does nothing and the listener never fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check if we already  have permission to draw over other apps
            if (Settings.canDrawOverlays(cn)) {
                windowManager = (WindowManager) cn.getSystemService(Context.WINDOW_SERVICE);
                int layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
                // Android O and later reject TYPE_PHONE for app overlays, so
                // TYPE_APPLICATION_OVERLAY is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // Not focusable, so the card takes no key focus; it wraps its content and is
                // centred on screen.
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutParamsType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.format = PixelFormat.TRANSLUCENT;
                params.gravity = Gravity.CENTER;
                windowManager.addView(view, params);
                findViews(view);
                updateOperation();
            }
        }
    }

    private void updateOperation() {
        updateCallData();
    }

    /**
     * Needs findViews to have run first, because btnsave, setname and setnumber are assigned
     * there. The Save button is shown only when the name lookup returns "Unknown", ignoring case.
     */
    void updateCallData() {
        String number = ColorCallUtil.getNumber(call);
        String contactName = ColorCallUtil.getContactName(cn, number);

        if (contactName.equalsIgnoreCase("Unknown")) {
            btnsave.setVisibility(View.VISIBLE);
        } else {
            btnsave.setVisibility(View.GONE);
        }

        setname.setText(contactName);
        setnumber.setText(number);
    }

    private void findViews(View view) {

        laymain = view.findViewById(R.id.laymain);
        btnclose = view.findViewById(R.id.btnclose);
        setname = view.findViewById(R.id.setname);
        setnumber = view.findViewById(R.id.setnumber);
        setthumb = view.findViewById(R.id.setthumb);

        btncall = view.findViewById(R.id.btncall);
        btnsms = view.findViewById(R.id.btnsms);
        btnsave = view.findViewById(R.id.btnsave);

        MyUtils.setsize(cn, laymain, 900,700);
        MyUtils.setsize(cn, btnclose, 80, true);
        MyUtils.setsize(cn, setthumb, 150, true);

        click();
    }

    private void click() {

        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is removed before the contacts editor opens so it does not sit on top
                // of it.
                dismiss();
                String number = ColorCallUtil.getNumber(call);

                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                // NEW_TASK lets the activity start from a Context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cn.startActivity(intent);
            }
        });

        btnsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = ColorCallUtil.getNumber(call);
                dismiss();
                // When the number equals "Unknown", ignoring case, a toast is shown instead of
                // opening the SMS composer.
                if (!number.equalsIgnoreCase("Unknown")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cn.startActivity(intent);
                } else {
                    MyUtils.Toast(cn, "something Wrong");
                }
            }
        });

        btncall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Both references are cleared after removal, so a second call is a no-op and the listener
     * fires at most once per shown card. If removeView throws, the listener is skipped and the
     * fields stay set.
     */
    public void dismiss() {
        try {
            if (windowManager != null && view != null) {
                windowManager.removeView(view);
                windowManager = null;
                view = null;
                onDismissListener.onDismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }


}
