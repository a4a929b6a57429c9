/*
 * Shows a page image and keeps the shapes of one page, named by docId and pageKey, drawing them on
 * top, scaled to the fitted page rectangle. setSdkContext subscribes to the room server's shape
 * streams and applies, on the main thread, only the messages for the current page. A touch moves
 * the laser, feeds the tap and pinch detectors, selects a shape, or builds a new shape. A built
 * shape is added on finger lift and passed to the ShapeEventListener. Points are kept as fractions
 * of the page rectangle, converted by toPage on input and by px/py when drawing, so zoom and view
 * size leave stored shapes unchanged.
 */
package com.baijiayun.brtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMConstants.ShapeOperateMode;
import com.baijiayun.brtm.context.BRTMConstants.ShapeType;
import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.models.BRTMWhiteboardViewInfo;
import com.baijiayun.brtm.network.interfaces.IBRTMRoomServer;
import com.baijiayun.brtm.ppt.photoview.IOnTapListener;
import com.baijiayun.brtm.ppt.shape.Shape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * A page image with the room's shapes of that page on top; draws, selects and sends shapes, text and the laser.
 */
public class WhiteboardView extends ImageView {
    /**
     * The current page's shapes in drawing order; cleared on a page change and replaced whole by a
     * shape-all message.
     */
    private final List<Shape> shapes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final GestureDetector tapDetector;
    private final ScaleGestureDetector scaleDetector;
    private IBRTMSDKContext sdkContext;
    private ShapeEventListener shapeListener;
    private IOnTapListener tapListener;
    private ShapeOperateMode mode = ShapeOperateMode.Normal;
    private ShapeType shapeType;
    /**
     * selectedId is dropped once a stream message removes its shape; textId names the text shape
     * being edited until sendTextComplete.
     */
    private String docId, selectedId, textId;
    /**
     * pageKey is the page index, or the page id when docId is "0" (see setDocInfo); the image
     * fields come from setImageSize.
     */
    private int pageKey, paintColor = Color.RED, imageWidth, imageHeight, imageLeft, imageTop;
    /**
     * strokeWidth is a fraction of page width and textSize is in hundredths of page width (see
     * drawShape); zoom stays in 1..4 around the pivot focusX/focusY, given in view pixels.
     */
    private float strokeWidth = 0.02f, textSize = 4, zoom = 1, focusX, focusY;
    private boolean laserEnabled, shapesVisible = true, zoomable, loading;
    /**
     * drawing is the shape under the finger, drawn but not in shapes until the finger lifts; laser
     * is the pointer, local or received.
     */
    private Shape drawing, laser;
    /**
     * The page point of the latest ACTION_DOWN, used to place new text.
     */
    private float[] lastTouch;

    public WhiteboardView(Context context) {
        super(context);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onSingleTapConfirmed();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap on a shape reports that shape; anywhere else it reports a plain
                // double tap.
                Shape shape = shapeAt(e.getX(), e.getY());
                if (tapListener != null && shape != null) {
                    tapListener.onDoubleTapOnShape(shape);
                } else if (tapListener != null) {
                    tapListener.onDoubleTapConfirmed();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pivot is captured only when a pinch starts from zoom 1, so it stays fixed
                // while already zoomed.
                if (zoom == 1) {
                    focusX = detector.getFocusX();
                    focusY = detector.getFocusY();
                }
                // Clamped to 1..4: e.g. zoom 3.5 with a scale factor of 1.5 gives 5.25, which
                // becomes 4.
                zoom = Math.max(1, Math.min(4, zoom * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    public void setSdkContext(IBRTMSDKContext context) {
        // The same context with live subscriptions is a no-op, so nothing is subscribed twice;
        // after release the set is empty, so the same context subscribes again.
        if (context == sdkContext && disposables.size() > 0) {
            return;
        }
        // Old subscriptions are dropped before switching; a null context leaves the view
        // unsubscribed.
        disposables.clear();
        sdkContext = context;
        if (context == null) {
            return;
        }
        IBRTMRoomServer server = context.getRoomServer();
        // Shape-all is converted to a buffering Flowable so listen can take it. It replaces the
        // whole list, and null shapes mean an empty page.
        listen(server.getObservableOfShapeAll().toFlowable(BackpressureStrategy.BUFFER), m -> {
            if (isThisPage(m.docId, m.page)) {
                shapes.clear();
                shapes.addAll(m.shapes != null ? m.shapes : Collections.emptyList());
            }
        });
        listen(server.getObservableOfShapeAdd(), m -> {
            if (isThisPage(m.docId, m.page)) {
                put(m.shape);
            }
        });
        listen(server.getObservableOfShapeAppend(), m -> {
            // An existing shape with points gets the new points appended, e.g. 4 floats plus 2
            // makes 6. An unknown shape, or missing points, puts the message's shape whole; a null
            // shape adds nothing.
            Shape old = m.shape == null ? null : find(m.shape.id);
            if (isThisPage(m.docId, m.page) && old != null && old.points != null && m.shape.points != null) {
                float[] points = new float[old.points.length + m.shape.points.length];
                System.arraycopy(old.points, 0, points, 0, old.points.length);
                System.arraycopy(m.shape.points, 0, points, old.points.length, m.shape.points.length);
                old.points = points;
            } else if (isThisPage(m.docId, m.page)) {
                put(m.shape);
            }
        });
        listen(server.getObservableOfShapeUpdate(), m -> {
            // Each updated shape replaces the one with its id, or is added if none matches.
            if (isThisPage(m.docId, m.page) && m.shapes != null) {
                for (Shape shape : m.shapes) {
                    put(shape);
                }
            }
        });
        listen(server.getObservableOfShapeDel(), m -> {
            // An empty shapeId clears the page; otherwise the shape with that id is removed, and
            // an id not in the list removes no shape.
            if (isThisPage(m.docId, m.page) && TextUtils.isEmpty(m.shapeId)) {
                shapes.clear();
            } else if (isThisPage(m.docId, m.page)) {
                shapes.remove(find(m.shapeId));
            }
        });
        listen(server.getObservableOfShapeLaser(), m -> {
            if (isThisPage(m.docId, m.page)) {
                // A null shape clears the laser.
                laser = m.shape;
            }
        });
    }

    private <T> void listen(Flowable<T> flowable, Consumer<T> handler) {
        // Each handler runs on the main thread, then the selection is dropped if its shape is
        // gone, then the view redraws. An error is logged and, per RxJava, ends that stream's
        // subscription.
        disposables.add(flowable.observeOn(AndroidSchedulers.mainThread()).subscribe(model -> {
            handler.accept(model);
            if (find(selectedId) == null) {
                selectedId = null;
            }
            invalidate();
        }, e -> BRTMLogger.e("WhiteboardView", "shape stream: " + e)));
    }

    public void release() {
        // Unsubscribes, so later stream messages no longer reach the view; zoom, shapes and image
        // are reset.
        disposables.clear();
        sdkContext = null;
        zoom = 1;
        resetPageShapes();
        setImageBitmap(null);
    }

    public void resetPageShapes() {
        shapes.clear();
        drawing = laser = null;
        selectedId = textId = null;
        invalidate();
    }

    public void setDocInfo(String docId, int index, int pageId) {
        // For docId "0" the page id is the key, otherwise the index: setDocInfo("0", 2, 17) gives
        // 17, setDocInfo("a", 2, 17) gives 2. Shapes are reset only when the doc or key changes.
        int key = "0".equals(docId) ? pageId : index;
        if (!TextUtils.equals(docId, this.docId) || key != pageKey) {
            resetPageShapes();
        }
        this.docId = docId;
        pageKey = key;
    }

    public String getDocId() {
        return docId;
    }

    public int getPageIndex() {
        return pageKey;
    }

    public String getSelectedShapeId() {
        return selectedId;
    }

    public void setShapeOperateMode(ShapeOperateMode mode) {
        this.mode = mode;
        // Changing mode or shape type drops any half-drawn shape.
        drawing = null;
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        drawing = null;
    }

    public void setShapeListener(ShapeEventListener listener) {
        shapeListener = listener;
    }

    public void setOnTapListener(IOnTapListener listener) {
        tapListener = listener;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setLaserEnabled(boolean enabled) {
        laserEnabled = enabled;
        // Turning the laser off clears it; turning it on keeps any current one.
        laser = enabled ? laser : null;
        invalidate();
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        // Leaving zoomable mode resets zoom to 1.
        zoom = zoomable ? zoom : 1;
        invalidate();
    }

    public void setShapesVisible(boolean visible) {
        shapesVisible = visible;
        invalidate();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    public void setAnimPPTMode(boolean animPPTMode) {
        if (animPPTMode) {
            // Clears the image, loading fill and background, so this view paints only shapes and
            // laser.
            loading = false;
            setImageDrawable(null);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /** The page's size, fitted into the part of the view right of left and below top; shapes scale to it. */
    public void setImageSize(int width, int height, int left, int top) {
        imageWidth = width;
        imageHeight = height;
        imageLeft = left;
        imageTop = top;
        invalidate();
    }

    /**
     * The view's own size, not the fitted page rectangle.
     */
    public int getWhiteboardWidth() {
        return getWidth();
    }

    public int getWhiteboardHeight() {
        return getHeight();
    }

    public void sendText(String text, String textId) {
        // With no shape of that id, a text shape is made at the last touch-down, or at the page
        // centre (0.5, 0.5), with the given id or else its random one. Later calls with the same
        // id change text and size; nothing is sent until sendTextComplete.
        Shape shape = find(textId);
        if (shape == null) {
            // A copy, so the text shape does not share its array with lastTouch.
            shape = newShape(null, lastTouch != null ? lastTouch.clone() : new float[]{0.5f, 0.5f});
            shape.id = textId != null ? textId : shape.id;
            shapes.add(shape);
        }
        shape.text = text;
        shape.textSize = textSize;
        this.textId = shape.id;
        invalidate();
    }

    public void sendTextComplete() {
        // Sends the edited text shape if it still exists and a listener is set; editing ends
        // either way.
        Shape shape = find(textId);
        if (shape != null && shapeListener != null) {
            shapeListener.sendShape(shape, viewInfo());
        }
        textId = null;
    }

    public Bitmap getScreenshotOfAllShape() {
        // At least 1x1 because Bitmap.createBitmap rejects zero sizes. Only shapes are drawn, with
        // no image, zoom or laser, whatever shapesVisible is.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        drawShapes(new Canvas(bitmap), pageRect());
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Computed once, in page fractions with zoom undone, for every branch below.
        float[] p = toPage(event.getX(), event.getY());
        lastTouch = action == MotionEvent.ACTION_DOWN ? p : lastTouch;
        // Laser mode wins over every other mode. Each touch action, lift included, moves the laser
        // and sends it.
        if (laserEnabled) {
            laser = laser != null ? laser : newShape(null, p);
            laser.points = p;
            if (shapeListener != null) {
                shapeListener.laserShapeUpdate(laser, viewInfo());
            }
        } else if (mode == ShapeOperateMode.Normal) {
            // Normal mode only feeds the gesture detectors; pinch zoom works only while zoomable.
            tapDetector.onTouchEvent(event);
            if (zoomable) {
                scaleDetector.onTouchEvent(event);
            }
        } else if (shapeType == null) {
            // Shape mode with no type selects on finger lift; lifting over empty space clears the
            // selection.
            if (action == MotionEvent.ACTION_UP) {
                Shape shape = shapeAt(event.getX(), event.getY());
                selectedId = shape == null ? null : shape.id;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // A doodle starts with one point. Other types hold a start and an end point, both at
            // the touch: a touch at (0.2, 0.3) gives {0.2, 0.3, 0.2, 0.3}.
            drawing = newShape(shapeType, shapeType == ShapeType.Doodle ? p : new float[]{p[0], p[1], p[0], p[1]});
        } else if (drawing != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            float[] old = drawing.points;
            // A doodle grows by one point per event; other types overwrite their end point.
            if (drawing.type == ShapeType.Doodle) {
                drawing.points = new float[old.length + 2];
                System.arraycopy(old, 0, drawing.points, 0, old.length);
            }
            drawing.points[drawing.points.length - 2] = p[0];
            drawing.points[drawing.points.length - 1] = p[1];
            if (action == MotionEvent.ACTION_UP) {
                // On lift the shape joins shapes and is sent; on cancel it is dropped unsent.
                shapes.add(drawing);
                if (shapeListener != null) {
                    shapeListener.sendShape(drawing, viewInfo());
                }
                drawing = null;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            drawing = null;
        }
        invalidate();
        // Returning true keeps the following events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Zoom around the pivot applies to image, shapes and laser alike; toPage inverts it for
        // touches.
        canvas.scale(zoom, zoom, focusX, focusY);
        // The fill shows only while loading and before any image is set.
        if (loading && getDrawable() == null) {
            canvas.drawColor(0xFFEEEEEE);
        }
        super.onDraw(canvas);
        RectF page = pageRect();
        if (shapesVisible) {
            drawShapes(canvas, page);
        }
        // The laser is drawn even when shapes are hidden: the bitmap centred on the point, or else
        // a red dot with a radius of at least 6 px or 1% of page width.
        if (laser != null && laser.points != null && laser.points.length >= 2) {
            float x = px(laser.points[0], page), y = py(laser.points[1], page);
            Bitmap bitmap = BRTMConstants.LASER_BITMAP;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, Math.max(6, page.width() / 100), paint);
            }
        }
        canvas.restore();
    }

    private void drawShapes(Canvas canvas, RectF page) {
        for (Shape shape : shapes) {
            drawShape(canvas, shape, page);
        }
        if (drawing != null) {
            drawShape(canvas, drawing, page);
        }
    }

    private void drawShape(Canvas canvas, Shape s, RectF page) {
        float[] p = s.points;
        // Shapes without points, or with neither text nor type, are skipped; text wins over type.
        if (p == null || p.length < 2 || (s.text == null && s.type == null)) {
            return;
        }
        paint.setColor(s.color);
        paint.setStyle(s.text != null ? Paint.Style.FILL : Paint.Style.STROKE);
        // Scaled by page width: stroke 0.02 on a 500 px page is 10 px (at least 1 px); text size 4
        // is 4 × 500 / 100 = 20 px (at least 8 px).
        paint.setStrokeWidth(Math.max(1, s.strokeWidth * page.width()));
        paint.setTextSize(Math.max(8, s.textSize * page.width() / 100));
        // First and last points are the line ends and box corners; text starts its baseline at x0,
        // y0.
        float x0 = px(p[0], page), y0 = py(p[1], page), x1 = px(p[p.length - 2], page), y1 = py(p[p.length - 1], page);
        RectF box = new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        if (s.text != null) {
            canvas.drawText(s.text, x0, y0, paint);
        } else if (s.type == ShapeType.Line) {
            canvas.drawLine(x0, y0, x1, y1, paint);
        } else if (s.type == ShapeType.Rect) {
            canvas.drawRect(box, paint);
        } else if (s.type == ShapeType.Oval) {
            canvas.drawOval(box, paint);
        } else {
            // Doodles, and any other type, draw as a path through every point.
            Path path = new Path();
            path.moveTo(x0, y0);
            for (int i = 2; i + 1 < p.length; i += 2) {
                path.lineTo(px(p[i], page), py(p[i + 1], page));
            }
            canvas.drawPath(path, paint);
        }
    }

    /** Among shapes whose point bounds, widened by a finger, hold the touch: the one with the nearest centre. */
    private Shape shapeAt(float x, float y) {
        RectF page = pageRect();
        float[] t = toPage(x, y);
        // A 12 dp finger margin, turned into page fractions per axis below: density 2 gives 24 px,
        // which is 0.04 of a 600 px wide page.
        float slack = 12 * getResources().getDisplayMetrics().density;
        Shape best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Shape s : shapes) {
            if (s.points == null || s.points.length < 2) {
                continue;
            }
            // Bounds are built in page fractions from all of the shape's points, matching the
            // touch point t.
            RectF b = new RectF(s.points[0], s.points[1], s.points[0], s.points[1]);
            for (int i = 2; i + 1 < s.points.length; i += 2) {
                b.union(s.points[i], s.points[i + 1]);
            }
            b.inset(-slack / page.width(), -slack / page.height());
            double distance = Math.hypot(b.centerX() - t[0], b.centerY() - t[1]);
            if (b.contains(t[0], t[1]) && distance < bestDistance) {
                best = s;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The page in view pixels before zoom (the whole view while no image size is known). */
    private RectF pageRect() {
        // w and h are the area right of imageLeft and below imageTop. Example with no offsets: a
        // 1000x800 view and a 1024x768 image give scale 0.977, a 1000x750 page and top 25.
        float w = Math.max(1, getWidth() - imageLeft), h = Math.max(1, getHeight() - imageTop);
        if (imageWidth <= 0 || imageHeight <= 0) {
            return new RectF(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
        }
        float scale = Math.min(w / imageWidth, h / imageHeight);
        float left = (w - imageWidth * scale) / 2, top = (h - imageHeight * scale) / 2;
        return new RectF(left, top, left + imageWidth * scale, top + imageHeight * scale);
    }

    private float[] toPage(float x, float y) {
        RectF page = pageRect();
        // Inverts canvas.scale, then takes page fractions: with zoom 2 and pivot 400, touch x 600
        // maps to 500, which is 0.5 of a page 1000 wide starting at 0.
        return new float[]{(focusX + (x - focusX) / zoom - page.left) / page.width(),
                (focusY + (y - focusY) / zoom - page.top) / page.height()};
    }

    private static float px(float x, RectF page) {
        return page.left + x * page.width();
    }

    private static float py(float y, RectF page) {
        return page.top + y * page.height();
    }

    private boolean isThisPage(String docId, int page) {
        // Before setDocInfo, docId is null and no message matches.
        return docId != null && docId.equals(this.docId) && page == pageKey;
    }

    private Shape newShape(ShapeType type, float[] points) {
        Shape shape = new Shape();
        // A random UUID gives each local shape its own id for find and put.
        shape.id = UUID.randomUUID().toString();
        shape.type = type;
        shape.points = points;
        shape.color = paintColor;
        shape.strokeWidth = strokeWidth;
        return shape;
    }

    private Shape find(String id) {
        for (Shape s : shapes) {
            // A null id never matches.
            if (id != null && id.equals(s.id)) {
                return s;
            }
        }
        return null;
    }

    private void put(Shape shape) {
        Shape old = shape == null ? null : find(shape.id);
        if (old != null) {
            // Replacing in place keeps the drawing order; a null shape is ignored.
            shapes.set(shapes.indexOf(old), shape);
        } else if (shape != null) {
            shapes.add(shape);
        }
    }

    private BRTMWhiteboardViewInfo viewInfo() {
        BRTMWhiteboardViewInfo info = new BRTMWhiteboardViewInfo();
        info.docId = docId;
        // Carries pageKey, so for doc "0" the page id rather than the index.
        info.page = pageKey;
        return info;
    }
}
