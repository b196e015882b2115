/*
 * Lets the user choose a square part of a picture and saves it as a PNG icon. onCreate reads the
 * path extra, decodes a downsampled bitmap and hands it to CropView, which fits the picture inside
 * the view, centers a square frame on it and moves that frame with a finger. The OK button runs
 * save, which asks CropView for the pixels under the frame in bitmap coordinates, writes them to a
 * timestamp-named file and returns its absolute path. If decoding fails, the screen ends with
 * RESULT_CANCELED before any CropView is built.
 */
package com.galvotix.blelight.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.Constants;
import com.galvotix.blelight.utils.Utoast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a square out of the picture named by the extra "path" and saves it as a PNG icon under
 * Constants.ICON_DIR. The result is RESULT_OK with the saved file's "path"; back gives
 * RESULT_CANCELED.
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CropImageActivity";

    /**
     * The same key names the incoming picture and, in the result intent, the saved icon.
     */
    public static final String EXTRA_PATH = "path";

    /**
     * Set only after the picture decodes, so it stays null when onCreate ends early.
     */
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        findViewById(R.id.crop_btn_back).setOnClickListener(this);
        findViewById(R.id.crop_btn_ok).setOnClickListener(this);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        // A missing extra skips decoding and takes the same failure path as an unreadable file.
        Bitmap bitmap = path == null ? null : decodeScaled(path);
        if (bitmap == null) {
            Log.e(TAG, "cannot decode " + path);
            Utoast.show(this, R.string.crop_screen_open_failed);
            setResult(RESULT_CANCELED);
            finish();
            // Returning here keeps the view from being built around a null bitmap.
            return;
        }
        // The frame and the picture's place are worked out in onSizeChanged once the view is laid
        // out; MATCH_PARENT makes the view fill the container.
        mCropView = new CropView(this, bitmap);
        FrameLayout container = (FrameLayout) findViewById(R.id.crop_container);
        container.addView(mCropView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_btn_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.crop_btn_ok:
                save();
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the picture no larger than the screen needs, so that a full-size camera photo
     * fits in memory.
     */
    private Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A non-positive size means the file could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
        int sampleSize = 1;
        // The loop doubles the sample only while the halved long side would still be at least
        // maxSide. For example, a 4000x3000 photo on a 1080x1920 screen gives 4000/2 = 2000 >=
        // 1920, so the sample becomes 2; then 4000/4 = 1000 < 1920 stops the loop, and the decode
        // is about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds is false again and this decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private void save() {
        Bitmap icon = mCropView.getCroppedBitmap();
        File dir = new File(Environment.getExternalStorageDirectory() + Constants.ICON_DIR);
        // mkdirs returns false when the directory already exists, so isDirectory is checked first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            Utoast.show(this, R.string.crop_screen_save_failed);
            return;
        }
        File file = new File(dir, System.currentTimeMillis() + ".png");
        boolean saved;
        // Try-with-resources closes the stream even when compress throws. PNG is lossless, so the
        // quality value does not change the output.
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved = icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "save() - " + e);
            saved = false;
        }
        // Both a false result from compress and an IOException end here. The screen stays open, so
        // the user can try again.
        if (!saved) {
            Utoast.show(this, R.string.crop_screen_save_failed);
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_PATH, file.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Shows the picture fitted to the view with a square frame over it. A finger moves the
     * frame; the frame always stays on the picture.
     */
    private static class CropView extends View {
        /**
         * The frame starts as a square 80% of the picture's shorter displayed side, so it always
         * fits inside the picture.
         */
        private static final float INITIAL_FRAME = 0.8f;

        private final Bitmap mBitmap;
        /**
         * Where the bitmap is drawn, in view coordinates.
         */
        private final RectF mImageRect = new RectF();
        /**
         * The crop square, in view coordinates, kept inside mImageRect.
         */
        private final RectF mFrame = new RectF();
        private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint mShadePaint = new Paint();
        private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The previous touch point, so each move applies only the change since the last event.
         */
        private float mLastX;
        private float mLastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            float density = context.getResources().getDisplayMetrics().density;
            mShadePaint.setColor(0x99000000);
            mFramePaint.setColor(Color.WHITE);
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setStrokeWidth(2 * density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fit-center scaling keeps the aspect ratio. For example, a 2000x1500 bitmap in a
            // 1080x1500 view gets scale min(0.54, 1.0) = 0.54, so it is drawn 1080x810 from top
            // 345. The frame is then 810 * 0.8 = 648 pixels, centered. Any size change resets the
            // frame and discards earlier drags.
            float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            float imageW = mBitmap.getWidth() * scale;
            float imageH = mBitmap.getHeight() * scale;
            mImageRect.set((w - imageW) / 2, (h - imageH) / 2, (w + imageW) / 2, (h + imageH) / 2);
            float size = Math.min(imageW, imageH) * INITIAL_FRAME;
            mFrame.set(mImageRect.centerX() - size / 2, mImageRect.centerY() - size / 2,
                    mImageRect.centerX() + size / 2, mImageRect.centerY() + size / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
            // Shade the picture outside the frame.
            canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mFrame.top, mShadePaint);
            // The top and bottom bands span the full width. The left and right bands below span
            // only the frame's height, so no area is shaded twice.
            canvas.drawRect(mImageRect.left, mFrame.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
            canvas.drawRect(mImageRect.left, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
            canvas.drawRect(mFrame.right, mFrame.top, mImageRect.right, mFrame.bottom, mShadePaint);
            canvas.drawRect(mFrame, mFramePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops ancestors from taking over the gesture, for example to scroll, once
                    // the frame is touched.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveFrame(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                default:
                    break;
            }
            // Claiming every event, including the down, is what makes the later MOVE events arrive
            // here.
            return true;
        }

        private void moveFrame(float dx, float dy) {
            mFrame.offset(dx, dy);
            keepFrameOnImage();
            invalidate();
        }

        /**
         * Each axis is pushed back by at most one side. That is enough because the frame is never
         * larger than the picture. For example, image left 0 and frame left -20 give dx = 20.
         */
        private void keepFrameOnImage() {
            float dx = 0;
            float dy = 0;
            if (mFrame.left < mImageRect.left) {
                dx = mImageRect.left - mFrame.left;
            } else if (mFrame.right > mImageRect.right) {
                dx = mImageRect.right - mFrame.right;
            }
            if (mFrame.top < mImageRect.top) {
                dy = mImageRect.top - mFrame.top;
            } else if (mFrame.bottom > mImageRect.bottom) {
                dy = mImageRect.bottom - mFrame.bottom;
            }
            mFrame.offset(dx, dy);
        }

        /**
         * The part of the picture under the frame.
         */
        Bitmap getCroppedBitmap() {
            // One scale serves both axes because the fit keeps the aspect ratio. For example, 2000
            // / 1080 is about 1.85, so a 648-pixel frame becomes a square of about 1200 bitmap
            // pixels.
            float scale = mBitmap.getWidth() / mImageRect.width();
            int size = Math.round(mFrame.width() * scale);
            int left = Math.round((mFrame.left - mImageRect.left) * scale);
            int top = Math.round((mFrame.top - mImageRect.top) * scale);
            // Rounding can push the square past the bitmap. These clamps keep its size between 1
            // and the shorter bitmap side and keep left and top inside the bitmap, which
            // createBitmap requires.
            size = Math.max(1, Math.min(size, Math.min(mBitmap.getWidth(), mBitmap.getHeight())));
            left = Math.max(0, Math.min(left, mBitmap.getWidth() - size));
            top = Math.max(0, Math.min(top, mBitmap.getHeight() - size));
            return Bitmap.createBitmap(mBitmap, left, top, size, size);
        }
    }
}
