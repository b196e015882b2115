package com.galvotix.blelight.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.SceneDB;
import com.galvotix.blelight.entity.SceneEntity;
import com.galvotix.blelight.ui.SceneSelectActivity;
import com.galvotix.blelight.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene grid of normal lights: the fixed scenes, then the custom scenes, then (on the scene
 * screen) a cell with a null item that opens the custom scene list.
 *
 * getItem takes the raw index. The hosts tap-map grid positions 0, 1, 2 and 8 to items 2, 8, 0
 * and 1, so getView draws every cell with the same swap and the tapped cell is the scene sent.
 */
public class SceneGridViewAdapter extends BaseAdapter {
    private static final String TAG = "SceneGridViewAdapter";

    /** Highest light type that takes no colour frame (B8 01) from the app. */
    private static final int MAX_NO_COLOR_TYPE = 2;
    /** scene_id of the first speed scene; ids below it are presets stored in the light. */
    private static final int FIRST_SPEED_SCENE_ID = 12;
    private static final int CUSTOM_SCENE_ID = 15;

    /** Labels of the preset scene ids 1 to 11. */
    private static final int[] PRESET_NAMES = {
            R.string.scene_text_colorful, R.string.scene_text_sea, R.string.scene_text_sunup,
            R.string.scene_text_tea, R.string.scene_text_orange, R.string.scene_text_yoga,
            R.string.scene_text_paty, R.string.scene_text_rain, R.string.scene_text_sunset,
            R.string.scene_text_read, R.string.scene_text_candle
    };
    /** Labels of the speed scene ids 12 to 14: seven-colour style 0, 1 and 2. */
    private static final int[] SPEED_SCENE_NAMES = {
            R.string.scene_gradient, R.string.scene_jump, R.string.scene_strobe
    };

    private final Context context;
    private final List<SceneEntity> scenes = new ArrayList<>();
    /** The picker returns the tapped scene and cannot take the null item of the list cell. */
    private final boolean hasCustomListCell;
    private int selectedPos = -1;
    private boolean isEditing;

    /**
     * @param recognize the highest type among the lights the scenes are for. Lights up to type 2
     *                  take no colours from the app, so they get only the presets stored in the
     *                  light: no speed scenes, no custom scenes and no custom scene list. (The
     *                  hosts size the grid by light type; the control screen and the music mode
     *                  send colour frames only to types above 2.)
     */
    public SceneGridViewAdapter(Context context, int recognize) {
        this.context = context;
        boolean takesColors = recognize <= 0 || recognize > MAX_NO_COLOR_TYPE;

        SceneDB db = new SceneDB(context);
        for (SceneEntity scene : db.selectFixedScene()) {
            if (takesColors || scene.getScene_id() < FIRST_SPEED_SCENE_ID) {
                scenes.add(scene);
            }
        }
        if (takesColors) {
            scenes.addAll(db.selectCustomScene());
        }
        db.close();

        hasCustomListCell = takesColors && !(context instanceof SceneSelectActivity);
        Log.i(TAG, "recognize=" + recognize + ", scenes=" + scenes.size());
    }

    /**
     * The grid position p shows item swap(p). The swap is its own inverse.
     */
    private int swap(int position) {
        int index;
        switch (position) {
            case 0:
                index = 2;
                break;
            case 1:
                index = 8;
                break;
            case 2:
                index = 0;
                break;
            case 8:
                index = 1;
                break;
            default:
                index = position;
                break;
        }
        return index;
    }

    /**
     * Highlights the cell at this grid position.
     */
    public void select(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    /**
     * @return the scene of the highlighted cell, or null when none is highlighted
     */
    public SceneEntity getSelectedScene() {
        if (selectedPos < 0) {
            return null;
        }
        return (SceneEntity) getItem(swap(selectedPos));
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Shows or hides the delete buttons of the custom scene cells.
     */
    public void toggleEditState() {
        isEditing = !isEditing;
        notifyDataSetChanged();
    }

    private void deleteScene(SceneEntity scene) {
        // Custom scenes sit after the swapped cells, so their index is their grid position.
        int position = scenes.indexOf(scene);
        Log.i(TAG, "deleteScene() - _id=" + scene.get_id() + ", position=" + position);
        SceneDB db = new SceneDB(context);
        db.delete(scene.get_id());
        db.close();
        scenes.remove(position);
        if (!hasCustomScene()) {
            isEditing = false;
        }
        notifyDataSetChanged();
    }

    private boolean hasCustomScene() {
        for (SceneEntity scene : scenes) {
            if (scene.getScene_id() == CUSTOM_SCENE_ID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return scenes.size() + (hasCustomListCell ? 1 : 0);
    }

    /**
     * @return the scene at this raw index, or null for the custom scene list cell
     */
    @Override
    public Object getItem(int position) {
        return position < scenes.size() ? scenes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_scene2, parent, false);
            holder = new ViewHolder();
            holder.iv_scene = (ImageView) convertView.findViewById(R.id.item_scene_iv_icon);
            holder.tv_scene = (TextView) convertView.findViewById(R.id.item_scene_tv_name);
            holder.bg = (RelativeLayout) convertView.findViewById(R.id.item_scene_bg);
            holder.btn_delete = convertView.findViewById(R.id.item_scene_btn_delete);
            // A focusable child would keep the grid from getting the cell's clicks.
            holder.btn_delete.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SceneEntity scene = (SceneEntity) getItem(swap(position));
        if (scene == null) {
            holder.iv_scene.setBackgroundResource(R.drawable.transparency);
            holder.iv_scene.setImageResource(android.R.drawable.ic_input_add);
            holder.tv_scene.setText(R.string.scene_custom_list);
        } else {
            bindScene(holder, scene);
        }

        holder.bg.setBackgroundResource(selectedPos == position
                ? R.drawable.item_scene_bg_selected : R.drawable.item_scene_bg_normal);

        boolean deletable = isEditing && scene != null && scene.getScene_id() == CUSTOM_SCENE_ID;
        holder.btn_delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
        // Set on every bind: a recycled cell still holds the listener of its previous scene.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteScene(scene);
            }
        });
        return convertView;
    }

    private void bindScene(ViewHolder holder, SceneEntity scene) {
        int sceneId = scene.getScene_id();
        holder.iv_scene.setImageDrawable(null);
        if (sceneId >= 1 && sceneId < FIRST_SPEED_SCENE_ID) {
            ImageUtil.setHeadIcon(context, holder.iv_scene, String.valueOf(sceneId - 1), false);
            holder.tv_scene.setText(PRESET_NAMES[sceneId - 1]);
            return;
        }
        holder.iv_scene.setBackgroundResource(R.mipmap.clock_scene_custom);
        if (sceneId >= FIRST_SPEED_SCENE_ID && sceneId < CUSTOM_SCENE_ID) {
            holder.tv_scene.setText(SPEED_SCENE_NAMES[sceneId - FIRST_SPEED_SCENE_ID]);
        } else {
            holder.tv_scene.setText(scene.getName());
        }
    }

    private static class ViewHolder {
        ImageView iv_scene;
        TextView tv_scene;
        RelativeLayout bg;
        View btn_delete;
    }
}
