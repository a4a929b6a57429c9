/*
 * Gson-mapped uploaded file: its file_id, extension, name, pixel size and url.
 */
package com.baijiayun.brtm.models;

import com.google.gson.annotations.SerializedName;

/** An uploaded file. */
public class BRTMUploadDocModel {
    @SerializedName("file_id")
    public String fileId;
    public String fext;
    public String name;
    public int width;
    public int height;
    public String url;
}
