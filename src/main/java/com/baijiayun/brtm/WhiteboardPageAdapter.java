/*
 * Feeds a RecyclerView with one WhiteboardView per document page. Each binding applies the
 * adapter's stored drawing settings and tap callbacks, loads the page image with Glide (scaled
 * unless original URLs are chosen), and once the bitmap arrives asks the shape view model for that
 * page's shapes. Bound views are kept in a list so setter calls reach views already on screen,
 * while the stored values cover views bound later. Recycling releases the holder and removes its
 * view from that list.
 */
package com.baijiayun.brtm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.ppt.photoview.IOnTapListener;
import com.baijiayun.brtm.ppt.shape.Shape;
import com.baijiayun.brtm.util.AliCloudImageUtil;
import com.baijiayun.brtm.util.BRTMUtils;
import com.baijiayun.glide.Glide;
import com.baijiayun.glide.request.RequestOptions;
import com.baijiayun.glide.request.target.SimpleTarget;
import com.baijiayun.glide.request.target.Target;
import com.baijiayun.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class WhiteboardPageAdapter extends RecyclerView.Adapter<WhiteboardPageAdapter.WhiteboardViewHolder> {
    private static final String LOG_TAG = "brtm" + WhiteboardPageAdapter.class.getSimpleName();

    /**
     * Holder for one page view; position becomes -1 on release so a late image callback skips the
     * shape request.
     */
    public static class WhiteboardViewHolder extends RecyclerView.ViewHolder {
        public WhiteboardView whiteboardView;
        public Target<Bitmap> target;
        public int position;// 当前 ViewHolder 绑定的数据下标
        /**
         * Reload attempts after failed loads; no more are made once it reaches 3.
         */
        public int retryCount;

        public WhiteboardViewHolder(@NonNull WhiteboardView itemView) {
            super(itemView);
            this.whiteboardView = itemView;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void release() {
            // Cancels this holder's pending Glide load before releasing the view.
            Glide.with(whiteboardView.getContext()).clear(target);
            whiteboardView.release();
            position = -1;
        }

        @Override
        public String toString() {
            return super.toString() + "{" +
                    "whiteboardView=" + whiteboardView.toString() +
                    '}';
        }
    }

    /**
     * Views currently bound, used to push setting changes to them; entries are added on bind and
     * removed on recycle.
     */
    private List<WhiteboardView> whiteboardViews = new ArrayList<>();
    private List<BRTMDocModel> docModels = new ArrayList<>();
    /**
     * Side length of the scaled image URL, used for both width and height.
     */
    private static final int thumbnailSize = BRTMConstants.STATIC_PPT_SIZE;
    private boolean useOriginalUrl = false;
    private BRTMConstants.ShapeOperateMode shapeOperateMode = BRTMConstants.ShapeOperateMode.Normal;
    private ShapeEventListener shapeListener;
    private IBRTMSDKContext sdkContext;
    /**
     * Defaults handed to each view at bind time until a setter replaces them; shapeType stays null
     * until one is chosen.
     */
    private int paintColor = Color.parseColor("#FFF69A21");
    private float strokeWidth = 0.02f;
    private float textSize = 4;
    private BRTMConstants.ShapeType shapeType = null;
    private boolean laserEnabled = false;
    private boolean zoomable = true;

    public WhiteboardPageAdapter(IBRTMSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    @NonNull
    @Override
    public WhiteboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        WhiteboardView whiteboardView = new WhiteboardView(parent.getContext());
        whiteboardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new WhiteboardViewHolder(whiteboardView);
    }

    @Override
    public void onBindViewHolder(@NonNull WhiteboardViewHolder whiteboardViewHolder, int position) {
        WhiteboardView whiteboardView = whiteboardViewHolder.whiteboardView;
        // Every stored setting is reapplied on each bind, since a recycled view may still hold
        // those of its previous page.
        whiteboardView.setSdkContext(sdkContext);
        whiteboardViewHolder.setPosition(position);
        whiteboardView.setShapeOperateMode(shapeOperateMode);
        whiteboardView.setShapeListener(shapeListener);
        // The model's docId, index and pageId tell the view which page its shapes belong to.
        whiteboardView.setDocInfo(docModels.get(position).docId
                , docModels.get(position).index
                , docModels.get(position).pageId);
        whiteboardView.setPaintColor(paintColor);
        whiteboardView.setStrokeWidth(strokeWidth);
        whiteboardView.setTextSize(textSize);
        whiteboardView.setShapeType(shapeType);
        whiteboardView.setLaserEnabled(laserEnabled);
        whiteboardView.setZoomable(zoomable);
        whiteboardView.setTag(position);
        // Taps go to the SDK's document listener, looked up on each tap, and are ignored when none
        // is set.
        whiteboardView.setOnTapListener(new IOnTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (null != sdkContext.getDocumentListener()) {
                    sdkContext.getDocumentListener().onSingleTapConfirmed();
                }
            }

            @Override
            public void onDoubleTapConfirmed() {
                if (null != sdkContext.getDocumentListener()) {
                    sdkContext.getDocumentListener().onDoubleTapConfirmed();
                }
            }

            @Override
            public void onDoubleTapOnShape(Shape shape) {
                if (null != sdkContext.getDocumentListener()) {
                    sdkContext.getDocumentListener().onDoubleTapOnShape();
                }
            }
        });
        //把WhiteboardView的实例added到WhiteboardViews
        if (!whiteboardViews.contains(whiteboardView)) {
            whiteboardViews.add(whiteboardView);
        }
        BRTMDocModel docModel = docModels.get(position);
        String url;
        // useOriginalUrl selects the raw URL; otherwise the URL is rewritten to request a scaled
        // image.
        if (useOriginalUrl) {
            url = docModel.url;
        } else {
            //图片缩放到 thumbnailSize x thumbnailSize，lfit 模式(等比例缩放)
            url = AliCloudImageUtil.getScaledUrl(docModel.url, "m_lfit", thumbnailSize, thumbnailSize);
        }

        // When the context fails checkContextValid, no load starts and the holder's target is left
        // unchanged.
        if (BRTMUtils.checkContextValid(whiteboardView.getContext())) {
            final String finalUrl = url;
            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    BRTMLogger.e(LOG_TAG, "onLoadFailed pos:" + position);
                    // Retries are posted to the view and reload the same URL into this same
                    // target, without the size override; once retryCount reaches 3, the page stays
                    // unloaded.
                    whiteboardView.post(() -> {
                        if (whiteboardViewHolder.retryCount >= 3) return;
                        whiteboardViewHolder.retryCount++;
                        if (BRTMUtils.checkContextValid(whiteboardView.getContext())) {
                            Glide.with(whiteboardView.getContext())
                                    .asBitmap()
                                    .load(finalUrl)
                                    .into(this);
                        }
                    });
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    whiteboardView.setLoading(false);
                    // position is read at callback time, not bind time, so a holder released in
                    // the meantime (-1) does not request shapes.
                    if (whiteboardViewHolder.position >= 0) {
                        BRTMLogger.e("ppt", "onResourceReady shape_all_req docId=" + docModel.docId + ", pos="
                                + whiteboardViewHolder.position + ", whiteboardView=" + whiteboardView.getDocId()
                                + ", " + whiteboardView.getPageIndex() + "， url=" + docModel.url + ", " + whiteboardView);
                        requestPageShapes(whiteboardViewHolder.position);
                    }
                    whiteboardView.setImageBitmap(resource);
                    int width = resource.getWidth();
                    int height = resource.getHeight();
                    // 白板页按白板宽高比调整尺寸
                    if ("0".equals(docModel.docId) && sdkContext.getDocumentVM().getWhiteboardAspectRation() != 0.0f) {
                        // Stretches one side to match the whiteboard ratio: with ratio 1.5, a
                        // 1000x500 bitmap has 2.0 > 1.5 so height becomes 666; a 600x600 bitmap
                        // has 1.0 so width becomes 900. A ratio of 0 keeps the bitmap size.
                        if (1.0f * width / height > sdkContext.getDocumentVM().getWhiteboardAspectRation()) {
                            height = (int) (width / sdkContext.getDocumentVM().getWhiteboardAspectRation());
                        } else {
                            width = (int) (height * sdkContext.getDocumentVM().getWhiteboardAspectRation());
                        }
                    }
                    whiteboardView.setImageSize(width, height,0,0);
                }
            };

            // option 图片填充模式
            if ("0".equals(docModel.docId)) {
                // Only whiteboard pages (doc id "0") take the view model's scale type; other pages
                // keep what the view already has.
                whiteboardView.setScaleType(sdkContext.getDocumentVM().getWhiteboardScaleType());
            }
            Glide.with(whiteboardView.getContext())
                    .asBitmap()
                    .load(url)
                    .apply(new RequestOptions().override(whiteboardView.getWidth(), whiteboardView.getHeight()))
                    .into(target);

            // Kept so release can clear this load.
            whiteboardViewHolder.target = target;
        }
    }


    @Override
    public void onViewRecycled(@NonNull WhiteboardViewHolder holder) {
        super.onViewRecycled(holder);
        // Release cancels the load and marks the holder -1; removing the view keeps later setter
        // loops off recycled views.
        holder.release();
        whiteboardViews.remove(holder.whiteboardView);
    }

    @Override
    public int getItemCount() {
        return docModels.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the model's page field.
        return docModels.get(position).page;
    }

    public void requestPageShapes(int position) {
        // Out-of-range positions and null models do nothing.
        if (position >= docModels.size() || position < 0 || docModels.get(position) == null) {
            return;
        }

        // Whiteboard pages (doc id "0") are requested by pageId, other documents by page index.
        if ("0".equals(docModels.get(position).docId)) {
            sdkContext.getShapeVM().requestPageAllShape(docModels.get(position).docId, docModels.get(position).pageId);
        } else {
            sdkContext.getShapeVM().requestPageAllShape(docModels.get(position).docId, docModels.get(position).index);
        }

    }

    /**
     * 设置所有白板上的图形是否可见
     *
     * @param visible false:隐藏当前 View 显示的内容，true: 显示当前 View 显示的内容
     */
    public void setShapesVisible(boolean visible) {
        // Visibility is not stored, so this reaches only views bound at the time of the call.
        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setShapesVisible(visible);
        }
    }

    public void setDocuments(List<BRTMDocModel> documents) {
        // Copies the entries into the adapter's own list, then rebinds every item.
        docModels.clear();
        docModels.addAll(documents);
        notifyDataSetChanged();
    }

    /* true 时直接使用原始图片地址，不做缩放 */
    public void setUseOriginalUrl(boolean useOriginalUrl) {
        // Read at bind time, so it affects only pages bound after the call.
        this.useOriginalUrl = useOriginalUrl;
    }

    public void setShapeOperateMode(BRTMConstants.ShapeOperateMode shapeOperateMode) {
        // The same mode returns early and keeps the stored shape type; a new mode clears it to
        // null, which views bound later receive, and pushes the mode to bound views.
        if (this.shapeOperateMode == shapeOperateMode) {
            return;
        }

        this.shapeOperateMode = shapeOperateMode;
        shapeType = null;

        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setShapeOperateMode(shapeOperateMode);
        }
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;

        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setZoomable(zoomable);
        }
    }

    public void setShapeListener(ShapeEventListener callback) {
        // Stored only; views bound earlier keep their listener until they are rebound.
        shapeListener = callback;
    }

    public void setShapeType(BRTMConstants.ShapeType type) {
        // This and the setters below store the value for later binds and push it to every bound
        // view.
        this.shapeType = type;

        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setShapeType(type);
        }
    }

    public void setPaintColor(@ColorInt int color) {
        this.paintColor = color;

        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setPaintColor(color);
        }
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;

        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setStrokeWidth(strokeWidth);
        }
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;

        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setTextSize(textSize);
        }
    }

    public void setLaserEnabled(boolean laserEnabled) {
        this.laserEnabled = laserEnabled;
        for (WhiteboardView whiteboardView : whiteboardViews) {
            whiteboardView.setLaserEnabled(laserEnabled);
        }
    }

    public void clearShapeListener() {
        // Later bindings hand views a null listener; views already bound keep theirs.
        shapeListener = null;
    }
}
