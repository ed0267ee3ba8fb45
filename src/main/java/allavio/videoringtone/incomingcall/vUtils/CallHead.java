/*
 * Shows a small floating overlay with the caller's contact photo, docked at the right edge and
 * vertically draggable. A tap notifies OnTapListener and then grows the window to full screen with
 * a circular reveal. setAsWindow leads to showCallHead, which checks overlay permission and
 * removes any earlier window. It then picks LayoutParams for the API level, inflates and binds the
 * views if needed, loads the photo for numberCall, installs the touch handler and adds the view.
 * finishWindow and cleanUp take the window down. dragEnable, onWindowCreated and animationStyle
 * are overridable hooks, and with dragEnable returning false the Dragable listener is never
 * installed.
 */
package allavio.videoringtone.incomingcall.vUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;

import allavio.videoringtone.incomingcall.R;

public class CallHead {

    public Context context;
    private WindowManager windowManager;
    private View view;
    public WindowManager.LayoutParams params;
    private LayoutInflater inflater;
    public OnTapListener onTapListener;
    private ImageView imageViewProfile, imageViewProfiledefault;
    private LinearLayout revealEffectLayout;
    private RelativeLayout layPRof;
    /**
     * The phone number used for the contact-photo lookup.
     */
    private String numberCall = "";

    public CallHead(Context context, String numberCall) {
        this.context = context;
        this.numberCall = numberCall;
    }

    /**
     * This only inflates; findViews must run next, before the image fields are touched.
     */
    public void setUpView() {
        inflater = LayoutInflater.from(context);
        view = initView(inflater);
    }

    public View initView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.head, null);
    }

    public void findViews(View view) {

        layPRof = view.findViewById(R.id.layPRof);
        imageViewProfile = view.findViewById(R.id.imageViewProfile);
        imageViewProfiledefault = view.findViewById(R.id.imageViewProfiledefault);
        revealEffectLayout = view.findViewById(R.id.revealEffectLayout);

        MyUtils.setsize(context, imageViewProfile, 200, true);
        MyUtils.setsize(context, imageViewProfiledefault, 200, true);
    }

    public void setAsWindow() {
        showCallHead(context);
    }

    /**
     * The fields are cleared only after removeView succeeds. If removeView throws, the exception
     * is printed and the references stay set.
     */
    public void finishWindow() {
        View view = getView();
        try {
            if (windowManager != null && view != null) {
                windowManager.removeView(view);
                windowManager = null;
                this.view = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both references even when removeView threw inside finishWindow, so the next
     * showCallHead starts from a fresh inflate.
     */
    public void cleanUp() {
        finishWindow();
        windowManager = null;
        view = null;
    }

    public void setTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * Looks the number up through PhoneLookup and loads the bitmap from each matching row that has
     * a PHOTO_URI. A later match overwrites an earlier one, so the last photo found wins. The
     * result is null when nothing matches, no row has a photo, or the lookup throws.
     */
    public Bitmap getContactsPhoto(String _outNumber) {
        Uri uri;
        Cursor cursor;

        Bitmap photo = null;
        try {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(_outNumber));
            if (uri != null) {
                cursor = context.getContentResolver().query(uri, null, null, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String imgUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));

                        if (imgUri != null) {
                            try {
                                photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imgUri));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return photo;
    }

    public View getView() {
        return view;
    }

    private void showCallHead(Context context) {
        if (Settings.canDrawOverlays(this.context)) {
            // An earlier head is removed first so only one overlay exists. Because finishWindow
            // nulls view, the view is inflated again below.
            if (windowManager != null || getView() != null) {
                finishWindow();
            }
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // Window type depends on the API level: O and later use APPLICATION_OVERLAY, M up to O
            // use TYPE_PHONE, and older versions use SYSTEM_ALERT. Every branch is wrap-content,
            // not focusable and translucent.
            int layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        layoutParamsType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        layoutParamsType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }


            // display on right
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // With RIGHT gravity, x = 0 sits flush against the right edge. With CENTER_VERTICAL, y
            // = 100 moves the head 100 px below the screen's vertical centre.
            params.x = 0;
            params.y = 100;

            // SingleTapConfirm makes the detector return true on a single tap-up, so a tap is
            // caught before the drag switch runs.
            final GestureDetector gestureDetector = new GestureDetector(context, new SingleTapConfirm());
            if (getView() == null) {
                setUpView();
                findViews(getView());
            }
            try {
                Log.i("call head", " : incoming " + numberCall);
                Bitmap contactsPhoto = getContactsPhoto(numberCall);
                // Without a contact photo the launcher icon appears in the default image view.
                // INVISIBLE rather than GONE keeps the hidden view's space.
                if (contactsPhoto != null) {
                    imageViewProfile.setImageBitmap(contactsPhoto);
                    imageViewProfiledefault.setVisibility(View.INVISIBLE);
                    imageViewProfile.setVisibility(View.VISIBLE);
                } else {
                    imageViewProfiledefault.setImageResource(R.mipmap.ic_launcher);
                    imageViewProfiledefault.setVisibility(View.VISIBLE);
                    imageViewProfile.setVisibility(View.INVISIBLE);
                }
                MyUtils.setsize(this.context, getView().findViewById(R.id.layPRof), 200, true);
                MyUtils.setsize(this.context, getView().findViewById(R.id.imageViewProfile), 200, true);
                MyUtils.setsize(this.context, getView().findViewById(R.id.imageViewProfiledefault), 200, true);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (getView() != null) {
                getView().setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;
                    private int lastAction;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // A tap calls the listener first and then starts the reveal; the reveal's
                        // end callback does nothing.
                        if (gestureDetector.onTouchEvent(event)) {
                            if (onTapListener != null) {
                                onTapListener.onReturnToCall();
                            }
                            moveWithReveal(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            return true;
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                lastAction = event.getAction();
                                return true;
                            // An up that the tap detector did not claim, such as the end of a
                            // drag, is still consumed here.
                            case MotionEvent.ACTION_UP:
                                if (windowManager != null && getView() != null) {
                                    lastAction = event.getAction();
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                if (windowManager != null && getView() != null) {
                                    // only vertical dragging
                                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                    windowManager.updateViewLayout(getView(), params);
                                    lastAction = event.getAction();
                                }
                                return true;
                            default:
                                break;
                        }
                        // Actions not handled above, such as ACTION_CANCEL, return false and are
                        // not consumed.
                        return false;
                    }
                });
            }
            try {
                // addView runs before dragView, and dragView would replace the touch listener set
                // above whenever dragEnable returns true. A failure here is swallowed, so the head
                // simply does not appear.
                if (params != null) {
                    windowManager.addView(getView(), params);
                    dragView(params);
                    onWindowCreated();
                }
            } catch (Exception e) {
            }

        }
    }


    /**
     * The window is first widened to MATCH_PARENT in both directions. The animation is posted so
     * it runs after the layout has its new size. The reveal starts at the top centre of
     * revealEffectLayout and grows from radius 0 to the larger side. For a 1080 x 2000 layout that
     * is x 540 at the top edge, ending at radius 2000.
     */
    public void moveWithReveal(final AnimatorListenerAdapter animatorListenerAdapter) {
        try {

            final LinearLayout linearLayout = revealEffectLayout;
            if (linearLayout != null && params != null) {
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowManager.updateViewLayout(view, params);

                linearLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        layPRof.setVisibility(View.GONE);
                        final Animator animator = ViewAnimationUtils.createCircularReveal(linearLayout,
                                (linearLayout.getLeft() + linearLayout.getRight()) / 2,
                                linearLayout.getTop(),
                                0,
                                Math.max(linearLayout.getWidth(), linearLayout.getHeight()));
                        animator.addListener(animatorListenerAdapter);
                        animator.start();
                    }
                });

            }
        } catch (Exception e) {

        }

    }

    /**
     * Installs Dragable only when dragEnable returns true, which takes a subclass that overrides
     * it.
     */
    public void dragView(WindowManager.LayoutParams params) {
        if (dragEnable()) {
            final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            view.setOnTouchListener(new Dragable(gestureDetector, params));
        }
    }

    /**
     * The hook that decides whether the free-drag listener is installed; here it always returns
     * false.
     */
    public boolean dragEnable() {
        return false;
    }

    private void onWindowClick() {
    }

    public void onWindowCreated() {
    }

    public int animationStyle() {
        return -1;
    }

    /**
     * Drags the window freely in both axes through the given params. A tap goes to onWindowClick
     * instead of moving the window.
     */
    class Dragable implements View.OnTouchListener {
        private GestureDetector gestureDetector;
        private WindowManager.LayoutParams params;
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        private int lastAction;

        public Dragable(GestureDetector gestureDetector, WindowManager.LayoutParams params) {
            this.gestureDetector = gestureDetector;
            this.params = params;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
                onWindowClick();
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    lastAction = event.getAction();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (windowManager != null && view != null) {
                        lastAction = event.getAction();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (view != null) {
                        try {
                            // Example: params at (0, 100) and a finger moved 30 px left and 40 px
                            // down give (-30, 140).
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            if (view != null) {
                                windowManager.updateViewLayout(view, params);
                            }
                            return true;

                        } catch (Exception e) {
                            return false;
                        }
                    }

                    return false;
            }
            // Other actions are consumed only when dragEnable returns true.
            return dragEnable();
        }
    }

    /**
     * Claims every single tap-up, so onTouchEvent reports true for taps and not for drags.
     */
    class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        private SingleTapConfirm() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }


    /**
     * Called once per tap on the head, before the reveal animation starts.
     */
    public interface OnTapListener {
        void onReturnToCall();
    }


}
