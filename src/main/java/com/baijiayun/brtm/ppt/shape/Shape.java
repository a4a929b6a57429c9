package com.baijiayun.brtm.ppt.shape;

import com.baijiayun.brtm.context.BRTMConstants;

/**
 * One whiteboard shape: points are x,y pairs normalized to the page (0..1), strokeWidth is a fraction of the page width.
 */
public class Shape {
    public String id;
    public BRTMConstants.ShapeType type;
    /**
     * Flat x,y pairs. On a page 200 wide, x = 0.5 is at 100.
     */
    public float[] points;
    public int color;
    public float strokeWidth;
    public String text;
    public float textSize;
}
