package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the android-pdf-viewer PDFView (no PDF renderer): load() opens the named asset
 * and its TextView shows which document and page are open; zoom scales that content, by pinch
 * when zooming is allowed, kept between the min and max zoom.
 */
public class PDFView extends RelativeLayout {
    private static final String TAG = "PDFView";

    private final TextView mContentView;
    private final ScaleGestureDetector mScaleDetector;
    private boolean mZoomAble = true;
    private float mZoom = 1f;
    private float mMinZoom = 1f;
    private float mMaxZoom = 3f;
    private String mAssetName;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContentView = new TextView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mContentView, params);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float zoom = mZoom * detector.getScaleFactor();
                        zoomTo(Math.max(mMinZoom, Math.min(mMaxZoom, zoom)));
                        return true;
                    }
                });
    }

    /** Turns pinch zoom on or off. */
    public void setZoomAble(boolean zoomAble) {
        mZoomAble = zoomAble;
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public void zoomTo(float zoom) {
        mZoom = zoom;
        mContentView.setScaleX(zoom);
        mContentView.setScaleY(zoom);
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /** The asset opened by the last successful load(), or null. */
    public String getAssetName() {
        return mAssetName;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mZoomAble) return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        return true;
    }

    private void open(String assetName, int page, boolean annotationRendering) {
        try (InputStream in = getContext().getAssets().open(assetName)) {
            mAssetName = assetName;
            mContentView.setText(assetName + " (" + (page + 1) + ")");
            Log.i(TAG, "open " + assetName + ", " + in.available() + " bytes, page " + page
                    + ", annotations " + annotationRendering);
        } catch (IOException e) {
            Log.e(TAG, "load pdf error", e);
        }
    }

    /** Settings for one document, applied by load(). */
    public class Configurator {
        private final String mName;
        private int mDefaultPage;
        private boolean mEnableAnnotationRendering;

        private Configurator(String assetName) {
            mName = assetName;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            mEnableAnnotationRendering = enable;
            return this;
        }

        public void load() {
            open(mName, mDefaultPage, mEnableAnnotationRendering);
        }
    }
}
