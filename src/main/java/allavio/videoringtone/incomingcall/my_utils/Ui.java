package allavio.videoringtone.incomingcall.my_utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes and margins are given in pixels of a 1080x1920 design and scaled to this screen: widths
 * and left/right by the screen width, heights and top/bottom by the screen height.
 */
public class Ui {

    public static int scaleWidth(Context context, int px) {
        return context.getResources().getDisplayMetrics().widthPixels * px / 1080;
    }

    public static int scaleHeight(Context context, int px) {
        return context.getResources().getDisplayMetrics().heightPixels * px / 1920;
    }

    /**
     * Sets the size in real pixels. The view must already have layout params (from its layout).
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setHeight(Context context, View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = scaleHeight(context, height);
        view.setLayoutParams(params);
    }

    public static void setHeightWidth(Context context, View view, int width, int height) {
        setSize(view, scaleWidth(context, width), scaleHeight(context, height));
    }

    public static void setMarginTop(Context context, View view, int top) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = scaleHeight(context, top);
        view.setLayoutParams(params);
    }

    public static void setMarginBottom(Context context, View view, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = scaleHeight(context, bottom);
        view.setLayoutParams(params);
    }

    public static void setMargins(Context context, View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(scaleWidth(context, left), scaleHeight(context, top),
                scaleWidth(context, right), scaleHeight(context, bottom));
        view.setLayoutParams(params);
    }
}
