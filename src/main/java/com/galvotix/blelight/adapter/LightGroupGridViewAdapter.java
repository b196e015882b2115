package com.galvotix.blelight.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.entity.GroupEntity;

import java.util.List;

/**
 * Grid of the stored groups on the light screen. In delete mode each cell shows a delete button
 * that removes the group and its member links; the lights themselves stay.
 */
public class LightGroupGridViewAdapter extends BaseAdapter {
    private static final String TAG = "LightGroupGridViewAdapter";

    private final Context context;
    /** Live list: getGroupEntity hands out these instances for callers to change. */
    private List<GroupEntity> groups;
    private boolean isDeleteMode;
    private OnEmptyListener listener;

    public LightGroupGridViewAdapter(Context context) {
        this.context = context;
        GroupDB db = new GroupDB(context);
        groups = db.selectAllGroupsByEntity();
        db.close();
    }

    public void setData(List<GroupEntity> list) {
        groups = list;
        notifyDataSetChanged();
    }

    /**
     * @return the listed instance with this id, or null
     */
    public GroupEntity getGroupEntity(int id) {
        for (GroupEntity ge : groups) {
            if (ge.getId() == id) {
                return ge;
            }
        }
        return null;
    }

    public void changeDeleteMode() {
        isDeleteMode = !isDeleteMode;
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    private void deleteGroup(GroupEntity ge) {
        Log.i(TAG, "deleteGroup() - " + ge.getName());
        GroupDB db = new GroupDB(context);
        db.deleteGroup(ge.getName());
        db.close();

        groups.remove(ge);
        notifyDataSetChanged();
        if (groups.isEmpty()) {
            listener.empty();
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LightGridViewAdapter.ViewHolder.cell(context, convertView, parent);
        LightGridViewAdapter.ViewHolder holder = (LightGridViewAdapter.ViewHolder) convertView.getTag();

        final GroupEntity ge = groups.get(position);
        holder.tv_name.setText(ge.getName());
        holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        LightGridViewAdapter.showIcon(context, holder.iv_icon, ge.getIcon(), false);

        holder.btn_delete.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        // Set on every bind: a recycled cell still holds the listener of its previous group.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteGroup(ge);
            }
        });
        return convertView;
    }

    /**
     * Called after a delete leaves the grid empty.
     */
    public interface OnEmptyListener {
        void empty();
    }

    public void setOnEmptyListener(OnEmptyListener listener) {
        this.listener = listener;
    }
}
