/*
 * Edits one lighting scene, either a new one or one passed in through the intent, and stores it in
 * SceneDB. initView copies the scene's name, swatch colours, style and speed into the widgets.
 * After that, the style and speed listeners write straight into mScene, while the palette only
 * repaints the checked swatch's background. save reads the name and the swatch backgrounds back,
 * inserts or updates the row, sets resultCode and finishes. The overridden finish hands the scene
 * back to the caller only when resultCode is RESULT_OK.
 */
package com.galvotix.blelight.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.SceneDB;
import com.galvotix.blelight.entity.SceneEntity;
import com.galvotix.blelight.fragment.SceneFragment;
import com.galvotix.blelight.utils.Utoast;
import com.galvotix.blelight.view.CamberedSeekBar2;

public class CustomSceneActivity extends BaseActivity {
    private static final String TAG = "CustomSceneActivity";

    private EditText mEtName;
    /**
     * Scene being edited. The style and speed listeners change it directly, but the name and
     * colours are copied in only by save, so backing out leaves those two untouched here.
     */
    private SceneEntity mScene;
    /**
     * Swatch that palette colour changes paint. It follows the checked button of mRgColors through
     * mOnCheckedChangeListener.
     */
    private RadioButton mCheckedColorBox;
    private RadioGroup mRgColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the window rejects feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_custom_scene);
        // finish and the list screen use this same key, so an edited scene arrives under it and
        // the saved scene returns under it.
        mScene = getIntent().getParcelableExtra("com.tuner168.ble_light.entity.SceneEntity.PARCELABLE_KEY");
        // No extra means an add: a fresh SceneEntity is filled in and later inserted by save.
        if (mScene == null) {
            mScene = new SceneEntity();
            Log.i(TAG, "添加" + mScene.toString());
        } else {
            Log.i(TAG, "编辑" + mScene.toString());
        }
        initView();
    }

    private void initView() {
        mEtName = findViewById(R.id.custom_scene_et_name);
        if (mScene.getName() != null) {
            mEtName.setText(mScene.getName());
        }
        mRgColors = findViewById(R.id.custom_scene_rg_colors);
        mRgColors.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // Keys are swatch positions within the group, so colour i belongs to child i. Positions
        // without a key keep their layout background.
        SparseArray<Object> colorArray = mScene.getColorArray();
        for (int i = 0; i < mRgColors.getChildCount(); i++) {
            // Every swatch gets the long-press clear handler, whether or not it has a stored
            // colour.
            mRgColors.getChildAt(i).setOnLongClickListener(mOnLongClickListener);
            if (colorArray != null && colorArray.indexOfKey(i) >= 0) {
                mRgColors.getChildAt(i).setBackgroundColor(((int) colorArray.get(i)));
            }
        }
        // Starts from whichever button the layout checks first; later changes arrive through
        // mOnCheckedChangeListener.
        mCheckedColorBox = mRgColors.findViewById(mRgColors.getCheckedRadioButtonId());

        //调色板 开始
        RelativeLayout mRelativeLayout = ((RelativeLayout) findViewById(R.id.control_relativeLayout_palette));
        Point pointSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(pointSize);
        int palette_w = pointSize.x;
        // The palette spans the screen width at 70% of that height; for example, 1080 px wide
        // gives 1080 x 756. The centre image is a palette_h square laid over it.
        int palette_h = (int) (palette_w * 0.7f);
        CamberedSeekBar2 camberedSeekBar = new CamberedSeekBar2(this, palette_w, palette_h);
        RelativeLayout.LayoutParams params_rl = new RelativeLayout.LayoutParams(palette_w, palette_h);
        params_rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        camberedSeekBar.setLayoutParams(params_rl);
        mRelativeLayout.addView(camberedSeekBar);
        ImageView iv_center = new ImageView(this);
        params_rl = new RelativeLayout.LayoutParams(palette_h, palette_h);
        params_rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        iv_center.setLayoutParams(params_rl);
        iv_center.setImageResource(R.mipmap.control_palette_center);
        // Added after the palette so it draws on top of it in the RelativeLayout.
        mRelativeLayout.addView(iv_center);
        camberedSeekBar.setOnColorChangedListener(mOnColorChangedListener);
        //调色板 结束

        findViewById(R.id.back).setOnClickListener(mOnClickListener);
        findViewById(R.id.tv_save).setOnClickListener(mOnClickListener);
        RadioGroup rgStyle = findViewById(R.id.custom_scene_rg_style);
        // Styles 0 to 2 map to the three radios. Any other stored value shows radio0 but leaves
        // mScene's style as it is until the user picks one.
        switch (mScene.getStyle()) {
            case 0:
                rgStyle.check(R.id.style_radio0);
                break;
            case 1:
                rgStyle.check(R.id.style_radio1);
                break;
            case 2:
                rgStyle.check(R.id.style_radio2);
                break;
            default:
                rgStyle.check(R.id.style_radio0);
                break;
        }
        // Attached after the initial check, so restoring the stored style does not go through the
        // listener.
        rgStyle.setOnCheckedChangeListener(mOnCheckedChangeListener);
        SeekBar speedSeekBar = findViewById(R.id.speed_seekBar);
        if (mScene.getSpeedProgress() == 0) {
            // 进度为 0 时先设为 50 再归零
            speedSeekBar.setProgress(50);
            // A setProgress with the bar's current value changes nothing, so passing through 50
            // makes 0 a real change. The listener is not attached yet, so mScene is not written.
            speedSeekBar.setProgress(0);
        } else {
            speedSeekBar.setProgress(mScene.getSpeedProgress());
        }
        speedSeekBar.setOnSeekBarChangeListener(mSpeedSeekBarlListener);
    }


    /**
     * Validates, then persists. An empty name, or swatches that are all transparent, shows a toast
     * and keeps the screen open without touching the database.
     */
    private void save() {
        String name = mEtName.getText().toString();
        if (name.length() > 0) {
            mScene.setName(name);
            // Rebuilt from the views rather than from the loaded array, so a swatch cleared by
            // long-press drops out. For example, colours on swatches 0 and 3 give {0: c0, 3: c3}.
            SparseArray<Object> colorArray = new SparseArray<>();
            for (int i = 0; i < mRgColors.getChildCount(); i++) {
                int color = ((ColorDrawable) mRgColors.getChildAt(i).getBackground()).getColor();
                // Transparent marks an empty swatch; it is the value that long-press writes.
                if (color != Color.TRANSPARENT) {
                    colorArray.put(i, color);
                }
            }
            if (colorArray.size() > 0) {
                mScene.setColorArray(colorArray);
                SceneDB sDB = new SceneDB(this);
                // An id of -1 is treated as not yet stored: the scene is inserted and keeps the
                // returned id, so the scene sent back carries it. Otherwise the existing row is
                // updated.
                if (mScene.get_id() == -1) {
                    int id = sDB.insert(mScene);
                    mScene.set_id(id);
                } else {
                    sDB.update(mScene);
                }
                sDB.close();
                Utoast.show(this, R.string.scene_saved);
                // Must be set before finish, which reads it to decide whether to return the scene.
                resultCode = RESULT_OK;
                finish();
            } else {
                Utoast.show(this, R.string.scene_select_colors);
                Log.e(TAG, "未选颜色，无法保存");
            }
        } else {
            Utoast.show(this, R.string.scene_name_not_be_null);
            Log.e(TAG, "名称为空，无法保存");
        }
    }

    //================================================================================
    // 点击事件 开始
    //================================================================================
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back leaves resultCode at RESULT_CANCELED, so the caller gets no scene.
                case R.id.back:
                    finish();
                    break;
                case R.id.tv_save:
                    save();
                    break;
            }
        }
    };
    //================================================================================
    // 点击事件 结束
    //================================================================================


    //================================================================================
    // 长按事件 开始
    //================================================================================
    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.color_radio0:
                case R.id.color_radio1:
                case R.id.color_radio2:
                case R.id.color_radio3:
                case R.id.color_radio4:
                    // Only the five colour swatches react, and clearing one to transparent makes
                    // save skip it. Returning true consumes the press, so no normal click follows.
                    v.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
            return true;
        }
    };
    //================================================================================
    // 长按事件 结束
    //================================================================================


    //================================================================================
    // 调色板 开始
    //================================================================================
    private CamberedSeekBar2.OnColorChangedListener mOnColorChangedListener = new CamberedSeekBar2.OnColorChangedListener() {
        // Both the live change and the final stop paint the checked swatch. The colour reaches
        // mScene only when save reads the backgrounds.
        @Override
        public void onColorChange(int color) {
            mCheckedColorBox.setBackgroundColor(color);
        }

        @Override
        public void onStartTrackingTouch(int color) {
        }

        @Override
        public void onStopTrackingTouch(int color) {
            mCheckedColorBox.setBackgroundColor(color);
        }
    };
    //================================================================================
    // 调色板 结束
    //================================================================================


    //================================================================================
    // 滑块条 开始
    //================================================================================
    private final SeekBar.OnSeekBarChangeListener mSpeedSeekBarlListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are stored, so programmatic setProgress calls never reach mScene.
            // The stop callback stores the final value again.
            if (fromUser) {
                mScene.setSpeedProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mScene.setSpeedProgress(seekBar.getProgress());
        }
    };
    //================================================================================
    // 滑块条 结束
    //================================================================================


    //================================================================================
    // Checked 选择事件 开始
    //================================================================================
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // One listener serves both groups, told apart by group id. Colour changes retarget the
            // palette; style changes write 0, 1 or 2 into mScene.
            if (group.getId() == R.id.custom_scene_rg_colors) {
                mCheckedColorBox = group.findViewById(checkedId);
            } else if (group.getId() == R.id.custom_scene_rg_style) {
                switch (checkedId) {
                    case R.id.style_radio0:
                        mScene.setStyle(0);
                        break;
                    case R.id.style_radio1:
                        mScene.setStyle(1);
                        break;
                    case R.id.style_radio2:
                        mScene.setStyle(2);
                        break;
                }
            }
        }
    };
    //================================================================================
    // Checked 选择事件 结束
    //================================================================================


    private int resultCode = RESULT_CANCELED;

    /**
     * Every exit, by back button or by save, goes through here. The scene is attached only on
     * RESULT_OK, under the key the caller reads.
     */
    @Override
    public void finish() {
        Intent returnIntent = new Intent(this, SceneFragment.class);
        if (resultCode == RESULT_OK) {
            returnIntent.putExtra("com.tuner168.ble_light.entity.SceneEntity.PARCELABLE_KEY", mScene);
        }
        setResult(resultCode, returnIntent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
