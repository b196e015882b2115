/*
 * Shows the Data.MODE_COUNT mode icons in a grid and returns the tapped position to the caller as
 * EXTRA_MODE_INDEX with result code Constants.SCENE_RESULT, then finishes. The back button
 * finishes without setting a result, so the caller gets the default cancelled result. ModeAdapter
 * builds cells the same way as SceneFragment's grid but never highlights a selection.
 */
package com.galvotix.blelight.magic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.Constants;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.ui.BaseActivity;

public class SceneSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 点击了哪个动态模式，索引
     */
    public static final String EXTRA_MODE_INDEX = "extra_mode_index";

    private static final String TAG = "SceneSelectActivity";

    private ModeAdapter mModeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scene_select);
        initView();
    }

    private void initView() {
        findViewById(R.id.scene_se_btn_back).setOnClickListener(this);

        mModeAdapter = new ModeAdapter();
        GridView gridView = (GridView) findViewById(R.id.scene_se_gridview);
        gridView.setAdapter(mModeAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "动态模式" + position);
                Intent data = new Intent();
                // The index is the 0-based grid position, matching the magic_mode_<index> icon
                // order, while cell labels show position + 1.
                data.putExtra(EXTRA_MODE_INDEX, position);
                setResult(Constants.SCENE_RESULT, data);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scene_se_btn_back:
                finish();
                break;
        }
    }

    private static class ViewHolder {
        ImageView iv_scene;
        TextView tv_scene;
        RelativeLayout bg;
    }

    private class ModeAdapter extends BaseAdapter {
        final int[] imageIdArr = new int[Data.MODE_COUNT];

        ModeAdapter() {
            for (int i = 0; i < imageIdArr.length; i++) {
                // getIdentifier returns 0 when no mipmap named magic_mode_<index> exists.
                imageIdArr[i] = getResources().getIdentifier("magic_mode_" + i, "mipmap", getPackageName());
            }
        }

        @Override
        public int getCount() {
            return imageIdArr.length;
        }

        @Override
        public Integer getItem(int position) {
            return imageIdArr[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The background and hidden delete button are set only when a view is first
                // inflated; nothing later changes them, so recycled views keep them.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_scene2, null);
                holder = new ViewHolder();
                holder.iv_scene = (ImageView) convertView.findViewById(R.id.item_scene_iv_icon);
                holder.tv_scene = (TextView) convertView.findViewById(R.id.item_scene_tv_name);
                holder.bg = (RelativeLayout) convertView.findViewById(R.id.item_scene_bg);
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);

                View delete = convertView.findViewById(R.id.item_scene_btn_delete);
                delete.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.iv_scene.setBackgroundResource(R.drawable.transparency);
            holder.iv_scene.setImageResource(imageIdArr[position]);
            String text = getString(R.string.scene_magic_mode, position + 1);
            holder.tv_scene.setText(text);

            return convertView;
        }
    }
}
