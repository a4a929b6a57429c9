/*
 * Appends a resize parameter to an image URL, using '&' when the URL already has a query and '?'
 * otherwise; null or empty URLs come back unchanged.
 */
package com.baijiayun.brtm.util;

/** Builds Alibaba Cloud OSS image-resize URLs. */
public class AliCloudImageUtil {
    public static String getScaledUrl(String url, String mode, int width, int height) {
        if (url == null || url.isEmpty()) return url;
        return url + (url.contains("?") ? "&" : "?") + "x-oss-process=image/resize," + mode + ",w_" + width + ",h_" + height;
    }
}
