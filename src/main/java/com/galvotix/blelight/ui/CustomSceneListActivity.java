/*
 * Lists stored custom scenes in a SwipeListView and opens CustomSceneActivity to add a scene or
 * edit a tapped one. Each launch uses its own request code, and onActivityResult uses that code to
 * either append the returned scene to the adapter or refresh its entry. Swiping a row reveals a
 * right-hand item; tapping its delete icon only hides that panel again.
 */
package com.galvotix.blelight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.adapter.CustomSceneListAdapter;
import com.galvotix.blelight.entity.SceneEntity;
import com.galvotix.blelight.view.SwipeListView;

public class CustomSceneListActivity extends BaseActivity {
    private static final String TAG = "CustomSceneListActivity";

    /**
     * These request codes tell the two launches apart when results come back; they only need to
     * differ.
     */
    private static final int REQ_ADD_SCENE = 2015;
    private static final int REQ_EDIT_SCENE = 2016;

    private SwipeListView mListView;
    /**
     * Kept so the anonymous listeners can build intents, since inside them "this" refers to the
     * listener.
     */
    private Activity mContext;
    private CustomSceneListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_custom_scene_list);
        mContext = this;
        mAdapter = new CustomSceneListAdapter(this);
        // Set before initView attaches the adapter to the list.
        mAdapter.setOnRightItemClickListener(mOnRightItemClickListener);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(mOnClickListener);
        findViewById(R.id.btn_add).setOnClickListener(mOnClickListener);
        mListView = (SwipeListView) findViewById(R.id.custom_scene_list);
        // Passes the pixel width of the right-hand row item to the list.
        mListView.setRight(getResources().getDimensionPixelSize(R.dimen.list_right_item_w));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results carry no extra, so data is read only on RESULT_OK.
        if (resultCode == RESULT_OK) {
            SceneEntity scene = data.getParcelableExtra("com.tuner168.ble_light.entity.SceneEntity.PARCELABLE_KEY");
            switch (requestCode) {
                case REQ_ADD_SCENE:
                    // A new scene is appended; an edited one replaces its entry through refresh.
                    mAdapter.add(scene);
                    break;
                case REQ_EDIT_SCENE:
                    mAdapter.refresh(scene);
                    break;
            }
        }
    }


    //================================================================================
    // 点击事件 开始
    //================================================================================
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.btn_add:
                    startActivityForResult(new Intent(mContext, CustomSceneActivity.class), REQ_ADD_SCENE);
                    break;
            }
        }
    };
    //================================================================================
    // 点击事件 结束
    //================================================================================


    //================================================================================
    // 项点击事件 开始
    //================================================================================
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SceneEntity scene = mAdapter.getItem(position);
            Intent intent = new Intent(mContext, CustomSceneActivity.class);
            // The tapped scene goes out under the key CustomSceneActivity reads, so that screen
            // starts from these values instead of a new SceneEntity.
            intent.putExtra("com.tuner168.ble_light.entity.SceneEntity.PARCELABLE_KEY", scene);
            startActivityForResult(intent, REQ_EDIT_SCENE);
        }
    };
    //================================================================================
    // 项点击事件 结束
    //================================================================================


    //================================================================================
    // 右项点击事件 开始
    //================================================================================
    private final SwipeListView.OnRightItemClickListener mOnRightItemClickListener = new SwipeListView.OnRightItemClickListener() {
        @Override
        public void onRightItemClick(View containerView, View v, int pos) {
            int itemId = v.getId();
            // Only the delete icon is handled, and it just closes the swiped panel for that row.
            if (itemId == R.id.item_iv_delete) {
                mListView.hiddenRight(containerView);
            }
        }
    };
    //================================================================================
    // 右项点击事件 结束
    //================================================================================
}
