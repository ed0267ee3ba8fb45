/*
 * Presents a setup screen with one button per permission the call features need, each showing a
 * set or done image. Taps launch the matching grant flow, and onResume and onActivityResult
 * refresh the icons when the user returns. onActivityResult and onRequestPermissionsResult finish
 * with RESULT_OK as soon as ColorCallUtil.onlycheckPermissions passes, while back finishes with
 * RESULT_CANCELED. On first launch it seeds default preferences and runs the auto-start helper,
 * and on Xiaomi devices from Android P it opens the MIUI permission editor.
 */
package allavio.videoringtone.incomingcall.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AutoStart;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;
import allavio.videoringtone.incomingcall.vUtils.ALLAVIO_MyPermission;

public class PermissionPage extends AppCompatActivity {
    ImageView btnback, btnbasic, btnscreenpverlay, btnnotification, btndialer, btndnd;
    /**
     * The activity itself serves as the Context for every helper call on this page.
     */
    Context cn = this;
    LinearLayout laynotification, laydialer, laydnd;
    /**
     * Request codes for the dialer and DND flows. The overlay and notification flows use the
     * literals 21 and 20, which onActivityResult matches.
     */
    private static final int REQ_DIALER = 134;
    private static final int REQ_DND = 135;
    private long mLastClickTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.permission_page);
        // init must run before resize and click, since both use the views it finds.
        init();
        resize();
        click();

        ALLAVIO_SPUtils spUtils = new ALLAVIO_SPUtils(cn);
        if (spUtils.readBoolean("IS_FIRST")) {
            ALLAVIO_AutoStart.autoStartup(cn);
            spUtils.save("IS_FIRST", false);
            spUtils.save("IS_COLOR_SCREEN",false);
            spUtils.save("SELECTED_THEME_PATH","android.resource://" + getPackageName() + "/raw/" + getString(R.string.default_ringtone));
            spUtils.save("SELECTED_THEME",getString(R.string.default_ringtone));
        }
        // On Xiaomi devices at API 28 or above, a toast is shown and then the MIUI security-center
        // editor opens for this package. Any exception from launching it is swallowed so the page
        // still opens.
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    MyUtils.Toast(cn,"Enable Display pop-up windows while running in background");
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    startActivity(intent);
                } catch (Exception unused) {
                }
            }
        }

        if (spUtils.readBoolean("IS_FIRST")) {
            ALLAVIO_AutoStart.autoStartup(cn);
            spUtils.save("IS_FIRST", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Icons are refreshed on every resume, so a grant made in system settings shows as done on
        // return.
        managebasicPermiisionIcon();
        manaOverlayIcon();
        manageDnd();
        manageNotificationIcon();
        manageDialerIcon();
    }

    private void manageDialerIcon() {
        // The dialer icon is only updated from M, matching init, which hides the dialer row below
        // M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ColorCallUtil.isDefaultDialer(cn))
                btndialer.setImageResource(R.drawable.set_button);
            else btndialer.setImageResource(R.drawable.done_button);
        }
    }

    private void click() {
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });

        btndnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The DND grant result returns through onActivityResult under REQ_DND.
                    MyUtils.getDndPermission(cn, REQ_DND);
                }
            }
        });

        btndialer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The default-dialer request is offered only once the basic permissions in
                    // ColorCallUtil.permiss are held, and not at all if this app is already the
                    // default dialer.
                    if (ALLAVIO_MyPermission.hasPermission(cn, ColorCallUtil.permiss)) {
                        if (!ColorCallUtil.isDefaultDialer(cn))
                            ColorCallUtil.setDefaultDialer(cn, getPackageName(), REQ_DIALER);

                    } else {
                        Toast.makeText(cn, "Please Accept Basic Permission", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnnotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The notification-access flow is launched only when access is not yet enabled;
                // its return is handled under request code 20.
                if (!ALLAVIO_MyPermission.isNotificationServiceEnabled(cn)) {
                    ALLAVIO_MyPermission.startNotificationService(cn, 20);
                }

            }
        });
        btnscreenpverlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 21 is matched in onActivityResult. If overlay permission is already
                // granted, only a log line is written.
                if (!ALLAVIO_MyPermission.isScreenOverlay(cn)) {
                    ALLAVIO_MyPermission.startScreenOverlay(cn, 21);
                } else {
                    Log.e("AAA", "HAS_SCREEN_OVERLAY");
                }
            }
        });
        btnbasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyUtils.checkPermission(cn, ColorCallUtil.permiss);

                // The icon is updated immediately and checked again in onResume after the user
                // answers.
                managebasicPermiisionIcon();

            }
        });
    }

    void manageNotificationIcon() {
        if (!ALLAVIO_MyPermission.isNotificationServiceEnabled(cn))
            btnnotification.setImageResource(R.drawable.set_button);
        else btnnotification.setImageResource(R.drawable.done_button);
    }

    void manaOverlayIcon() {
        if (!ALLAVIO_MyPermission.isScreenOverlay(cn)) {
            btnscreenpverlay.setImageResource(R.drawable.set_button);
        } else btnscreenpverlay.setImageResource(R.drawable.done_button);
    }

    void manageDnd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Do-not-disturb access is read from NotificationManager's notification-policy grant,
            // an API 23 feature, hence the version check.
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted())
                btndnd.setImageResource(R.drawable.done_button);
            else btndnd.setImageResource(R.drawable.set_button);
        }
    }

    void managebasicPermiisionIcon() {

        if (ALLAVIO_MyPermission.hasPermission(cn, ColorCallUtil.permiss)) {
            btnbasic.setImageResource(R.drawable.done_button);
        } else {
            btnbasic.setImageResource(R.drawable.set_button);
        }
    }

    /**
     * Each action button gets 146 by 60 and the back button 70 through MyUtils.setsize, which does
     * the actual scaling.
     */
    private void resize() {
        MyUtils.setsize(cn, btnbasic, 146, 60);
        MyUtils.setsize(cn, btnscreenpverlay, 146, 60);
        MyUtils.setsize(cn, btnnotification, 146, 60);
        MyUtils.setsize(cn, btndialer, 146, 60);
        MyUtils.setsize(cn, btndnd, 146, 60);
        MyUtils.setsize(cn, btnback, 70, true);
        btnback = findViewById(R.id.btn_back);
        MyUtils.setsize(cn, btnback, 70, true);
    }

    private void init() {
        btndialer = findViewById(R.id.btndialer);
        btnbasic = findViewById(R.id.btnbasic);
        btnscreenpverlay = findViewById(R.id.btnscreenoverlay);

        laynotification = findViewById(R.id.laynotification);
        laydialer = findViewById(R.id.laydialer);
        btnback = findViewById(R.id.btn_back);
        btnnotification = findViewById(R.id.btnnotification);
        laydnd = findViewById(R.id.laydnd);
        btndnd = findViewById(R.id.btndnd);
        // Below M only the notification row is visible. From M the dialer and DND rows are shown
        // and the notification row is hidden, though its icon is still refreshed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            laynotification.setVisibility(View.VISIBLE);
            laydialer.setVisibility(View.GONE);
            laydnd.setVisibility(View.GONE);
        } else {
            laynotification.setVisibility(View.GONE);
            laydialer.setVisibility(View.VISIBLE);
            laydnd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller the setup was left before every permission passed.
        setResult(RESULT_CANCELED);
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each code refreshes only its own icon. Afterwards, whatever the code, the page closes
        // with RESULT_OK once onlycheckPermissions passes.
        if (requestCode == 21) {
            manaOverlayIcon();

        } else if (requestCode == 20) {
            manageNotificationIcon();
        } else if (requestCode == REQ_DIALER) {
            manageDialerIcon();
        } else if (requestCode == REQ_DND) {
            manageDnd();
        }
        if (ColorCallUtil.onlycheckPermissions(cn)) {
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[],  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 101 refreshes the basic-permission icon, but the completion check
        // below runs for every code.
        if (requestCode == 101) {
            managebasicPermiisionIcon();
        }
        if (ColorCallUtil.onlycheckPermissions(cn)) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
