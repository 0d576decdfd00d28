/*
 * Static helpers for Android views: the root view of an activity, dialog or popup window, a root
 * view's on-screen position, whether a view is hidden, and a view's resource-id name.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.widget.PopupWindow;

public class ViewUtils {

    /**
     * Prefix for the warning findRootView logs about an unsupported element.
     */
    private static final String warningPrefix = decode("");

    public static boolean debug;
    private static final String TAG = ViewUtils.class.getSimpleName();

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Takes the root of the activity window's decor view, the same path findRootView uses for a
     * Dialog.
     */
    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Only a Dialog or PopupWindow is handled; anything else, null included, is logged and yields
     * null, so callers must check the result.
     */
    public static View findRootView(Object element) {
        if (element instanceof Dialog) {
            return ((Dialog) element).getWindow().getDecorView().getRootView();
        } else if (element instanceof PopupWindow) {
            return ((PopupWindow) element).getContentView().getRootView();
        } else {
            Logger.warn(TAG, warningPrefix + element);
            return null;
        }
    }

    /**
     * Only a root view gets its real screen position; any other view yields (0, 0), so that value
     * does not show where a non-root view sits.
     */
    public static Point getScreenLocation(View view) {
        if (view == view.getRootView()) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return new Point(location[0], location[1]);
        }
        return new Point(0, 0);
    }

    /**
     * INVISIBLE and GONE count as hidden; the visibility of ancestors is not checked.
     */
    public static boolean isHidden(View view) {
        return view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE;
    }

    /** The resource name of the view's id, or null when it has none the resources know. */
    public static String describe(View view) {
        if (view.getId() == View.NO_ID || view.getResources() == null) {
            return null;
        }
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }
}
