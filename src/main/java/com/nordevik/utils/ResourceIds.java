/*
 * Looks up resource ids by name at runtime in the app's own package, for layouts, drawables,
 * styles and view ids; Resources.getIdentifier returns 0 when no resource of that name and type
 * exists.
 */
package com.nordevik.utils;

import android.content.Context;

public class ResourceIds {

    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public static int getStyleId(Context context, String styleName) {
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    public static int getViewId(Context context, String viewName) {
        return context.getResources().getIdentifier(viewName, "id", context.getPackageName());
    }

}
