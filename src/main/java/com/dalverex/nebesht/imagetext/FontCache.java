/*
 * Caches loaded Typefaces in one static Hashtable for the life of the process, keyed either by the
 * resource id as a string or by the font name, so repeated lookups return the same object. A load
 * that throws returns null and is not cached, so it is tried again on the next call.
 */
package com.dalverex.nebesht.imagetext;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.util.Hashtable;

public class FontCache {

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface getFontById(Context context, int fontId)
    {
        Typeface typeface = cache.get(String.valueOf(fontId));
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(context, fontId);
            } catch (Exception e) {
                return null;
            }
            // Cache the loaded typeface
            cache.put(String.valueOf(fontId), typeface);
        }
        return typeface;
    }

    public static Typeface getFontByName(Context context, String fontName)
    {
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            try {
                // A leading slash marks an absolute file path; any other name is read from the
                // assets fonts folder, so "x.ttf" loads fonts/x.ttf.
                if(fontName.startsWith("/")) {
                    typeface = Typeface.createFromFile(fontName);
                } else {//Asset
                    Log.d("FONT_CACHE", "fonts/" + fontName);
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                }
            } catch (Exception e) {
                return null;
            }
            // Cache the loaded Typeface
            cache.put(fontName, typeface);
        }
        return typeface;
    }
}
