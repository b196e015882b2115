/*
 * Shows a grid of lighting scenes and returns the tapped one to the caller as a display name and a
 * database id. The grid adapter is built with a light level taken from the launching intent, or
 * from LightDB's highest recognize value when the intent has none, capped at 5. A tap maps the
 * grid position to an adapter item and chooses a display name from the item's scene id. It then
 * sets the result with Constants.SCENE_RESULT and closes the screen.
 */
package com.galvotix.blelight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.Constants;
import com.galvotix.blelight.adapter.SceneGridViewAdapter;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.SceneEntity;

public class SceneSelectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the light level; when it is absent, the database maximum is used.
     */
    public static final String RECOGNIZELIGHT = "recognizeLight";
    private SceneGridViewAdapter adapter;
    private int recognizeLight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scene_select);
        initLightType();
        initView();
    }

    /**
     * The database is read and closed before the intent is checked, so it is queried even when the
     * extra is present. Any value of 6 or more becomes 5; for example, 7 from the intent is passed
     * to the adapter as 5.
     */
    private void initLightType() {
        LightDB db = new LightDB(this);
        int recognize = db.selectMaxRecognize();
        db.close();
        recognizeLight = getIntent().getIntExtra(RECOGNIZELIGHT, recognize);
        if (recognizeLight >= 6){
            recognizeLight = 5;
        }
    }

    private void initView() {
        findViewById(R.id.scene_se_btn_back).setOnClickListener(this);
        adapter = new SceneGridViewAdapter(this, recognizeLight);
        GridView gv = (GridView) findViewById(R.id.scene_se_gridview);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                SceneEntity entity = null;

                // Grid positions do not match adapter order: positions 0 and 2 swap, and 1 and 8
                // swap, while every other position maps to itself. For example, tapping position 1
                // returns adapter item 8, so this mapping expects at least nine items.
                switch (position) {
                    case 0:
                        entity = (SceneEntity) adapter.getItem(2);
                        break;
                    case 1:
                        entity = (SceneEntity) adapter.getItem(8);
                        break;
                    case 2:
                        entity = (SceneEntity) adapter.getItem(0);
                        break;
                    default:
                        if (position == 8) {
                            entity = (SceneEntity) adapter.getItem(1);
                        } else {
                            entity = (SceneEntity) adapter.getItem(position);
                        }
                        break;
                }
                // The stored name is kept only for scene ids outside 1..11; those ids are replaced
                // by localized string resources.
                String str = entity.getName();
                // The result carries the entity's database row id, not the scene id used to pick
                // the name.
                int sceneId = entity.get_id();
                switch (entity.getScene_id()) {
                    case 1:
                        str = getString(R.string.scene_text_colorful);
                        break;
                    case 2:
                        str = getString(R.string.scene_text_sea);
                        break;
                    case 3:
                        str = getString(R.string.scene_text_sunup);
                        break;
                    case 4:
                        str = getString(R.string.scene_text_tea);
                        break;
                    case 5:
                        str = getString(R.string.scene_text_orange);
                        break;
                    case 6:
                        str = getString(R.string.scene_text_yoga);
                        break;
                    case 7:
                        str = getString(R.string.scene_text_paty);
                        break;
                    case 8:
                        str = getString(R.string.scene_text_rain);
                        break;
                    case 9:
                        str = getString(R.string.scene_text_sunset);
                        break;
                    case 10:
                        str = getString(R.string.scene_text_read);
                        break;
                    case 11:
                        str = getString(R.string.scene_text_candle);
                        break;
                    default:
                        break;
                }
                Log.e("SceneSelectActivity", "情景 ： " + str);
                Intent intent = new Intent();
                intent.putExtra(Constants.SCENE_NAME_KEY, str);
                intent.putExtra(Constants.SCENEID_KEY, sceneId);
                setResult(Constants.SCENE_RESULT, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Back closes the screen without setting a result.
        if (view.getId() == R.id.scene_se_btn_back) {
            finish();
        }
    }

}
