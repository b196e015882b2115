package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the android-pdf-viewer PDFView (no PDF renderer): load() opens the named asset
 * and its TextView shows which document and page are open; zoomTo scales that content. There is
 * no pinch zoom, so the zoom switch and limits have nothing to act on.
 */
public class PDFView extends RelativeLayout {
    private static final String TAG = "PDFView";

    private final TextView mContentView;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContentView = new TextView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mContentView, params);
    }

    public void setZoomAble(boolean zoomAble) {
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public void zoomTo(float zoom) {
        mContentView.setScaleX(zoom);
        mContentView.setScaleY(zoom);
    }

    public void setMinZoom(float minZoom) {
    }

    public void setMaxZoom(float maxZoom) {
    }

    private void open(String assetName, int page, boolean annotationRendering) {
        try (InputStream in = getContext().getAssets().open(assetName)) {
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
