package com.ixveza.cloudcontrol.utilities.frontend;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Library of useful front end methods
 */
public final class Frontend {

    /* We don't want this class to be instantiated, so we define a private no argument constructor
    without initializing it */
    private Frontend() {}

    /**
     * Obtains a drawable by its resource name from the drawable resources directory.
     *
     * @param resourceName String representing the name of the resource
     * @param context Android context object
     * @return Drawable representing the drawable object
     */
    public static Drawable getDrawable(String resourceName, Context context) {

        // Obtain the resource ID of the icon we now want to use
        int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());

        // getIdentifier returns 0 for an unknown name, and getDrawable then throws
        // Resources.NotFoundException, so the name must be a drawable resource name without its
        // extension.
        return ResourcesCompat.getDrawable(context.getResources(), resourceId, context.getTheme());

    }

}
