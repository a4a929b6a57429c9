/*
 * Holds static settings that the SDK reads at run time and the enums used by room and whiteboard
 * code. The role and search-sequence enums carry numeric codes. Their Gson SerializedName values
 * map JSON string codes onto the constants.
 */
package com.baijiayun.brtm.context;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

/** Shared settings and enums of the SDK. */
public class BRTMConstants {
    public static String BASE_ANIM_PPT_URL = "";
    /**
     * While null, WhiteboardView draws a red dot for the laser instead.
     */
    public static Bitmap LASER_BITMAP;
    public static int STATIC_PPT_SIZE = 1024;

    public enum BRTMClientType { Android }

    public enum BRTMUserState { Online }

    public enum BRTMUserRole {
        /**
         * Each serialized name is the same number that getRole returns.
         */
        @SerializedName("0") Student(0),
        @SerializedName("1") Teacher(1),
        @SerializedName("2") Admin(2);

        private final int role;

        BRTMUserRole(int role) {
            this.role = role;
        }

        public int getRole() {
            return role;
        }
    }

    public enum ShapeOperateMode { Normal, ShapeMode }

    public enum ShapeType { Doodle, Line, Rect, Oval }

    public enum BRTMUserSearchType {
        Number("number");

        private final String type;

        BRTMUserSearchType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public enum BRTMUserSearchSeq {
        @SerializedName("0") Default(0),
        @SerializedName("1") BRTMCommand(1);

        private final int seq;

        BRTMUserSearchSeq(int seq) {
            this.seq = seq;
        }

        public int getSeq() {
            return seq;
        }
    }
}
