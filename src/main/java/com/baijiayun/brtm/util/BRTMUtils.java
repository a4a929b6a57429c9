package com.baijiayun.brtm.util;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Small checks used across the SDK. */
public class BRTMUtils {
    private static final List<String> ANIM_EXTS = Arrays.asList("ppt", "pptx");
    /**
     * ppt and pptx are valid both as animated and as static documents.
     */
    private static final List<String> STATIC_EXTS = Arrays.asList("pdf", "doc", "docx", "ppt", "pptx");
    private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp");

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean equals(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean checkAnimFilePathValid(String path) {
        return ANIM_EXTS.contains(extension(path));
    }

    public static boolean checkStaticFilePathValid(String path) {
        // Images are accepted as static documents too.
        return STATIC_EXTS.contains(extension(path)) || isImageFile(path);
    }

    /** Takes a path or a bare extension. */
    public static boolean isImageFile(String pathOrExt) {
        return IMAGE_EXTS.contains(extension(pathOrExt));
    }

    /** False for null or for an Activity that is finishing or destroyed. */
    public static boolean checkContextValid(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // Any other non-null context, such as the application, counts as valid.
        return context != null;
    }

    // The text after the last '.', or the whole text when it has none; lower case.
    private static String extension(String path) {
        if (path == null) return "";
        // "a/b.PDF" gives "pdf", and "png" with no dot gives "png".
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }
}
