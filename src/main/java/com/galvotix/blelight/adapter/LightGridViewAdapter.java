package com.galvotix.blelight.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.db.ClockDB;
import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.utils.ImageUtil;
import com.galvotix.blelight.utils.LeUtil;

import java.util.List;

/**
 * Grid of the stored lights on the light screen. In delete mode each cell shows a delete button
 * that removes the light with everything stored about it.
 */
public class LightGridViewAdapter extends BaseAdapter {
    private static final String TAG = "LightGridViewAdapter";

    /** Picture of a light or group that has no icon of its own. */
    private static final int DEFAULT_ICON = R.mipmap.app_icon;

    private final Context context;
    /** Live list: getLightEntity hands out these instances for callers to change. */
    private final List<LightEntity> lights;
    private boolean isDeleteMode;
    private OnEmptyListener listener;

    public LightGridViewAdapter(Context context) {
        this.context = context;
        LightDB db = new LightDB(context);
        lights = db.selectAllLight();
        db.close();
        // The connected broadcasts of lights linked before this grid existed are gone, so the
        // service's open links mark them here.
        for (LightEntity le : lights) {
            if (LeUtil.getGatt(le.mac) != null) {
                le.setConnected(1);
            }
        }
    }

    /**
     * @return the listed instance for this mac, or null
     */
    public LightEntity getLightEntity(String mac) {
        for (LightEntity le : lights) {
            if (le.mac.equals(mac)) {
                return le;
            }
        }
        return null;
    }

    public void addLight(LightEntity lightEntity) {
        lights.add(lightEntity);
        notifyDataSetChanged();
    }

    public void changeDeleteMode() {
        isDeleteMode = !isDeleteMode;
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    /**
     * Removes the light from the database, its groups, its alarms and the remembered connections,
     * and drops its link. The drawer is refreshed because its Music row depends on the stored
     * lights.
     */
    private void deleteLight(LightEntity le) {
        String mac = le.mac;
        Log.i(TAG, "deleteLight() - " + mac);

        // Also removes its group memberships.
        LightDB lightDB = new LightDB(context);
        lightDB.deleteLight(mac);
        lightDB.close();

        ClockDB clockDB = new ClockDB(context);
        clockDB.deleteClock(mac);
        clockDB.close();

        // Forgotten before the disconnect, so the service does not link it again.
        ConnectDB connectDB = new ConnectDB(context);
        connectDB.deleteMac(mac);
        connectDB.close();

        if (MainActivity.mLeService != null) {
            MainActivity.mLeService.disconnect(mac);
        }

        lights.remove(le);
        notifyDataSetChanged();

        ((MainActivity) context).refreshDrawerItems();
        if (lights.isEmpty()) {
            listener.empty();
        }
    }

    @Override
    public int getCount() {
        return lights.size();
    }

    @Override
    public Object getItem(int position) {
        return lights.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = ViewHolder.cell(context, convertView, parent);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        final LightEntity le = lights.get(position);
        boolean connected = le.isConnected();
        holder.tv_name.setText(le.getName());
        // Grey until connected, as on the control screen.
        holder.tv_name.setTextColor(connected
                ? ContextCompat.getColor(context, R.color.colorPrimary) : Color.GRAY);
        showIcon(context, holder.iv_icon, le.getIcon(), !connected);

        holder.btn_delete.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        // Set on every bind: a recycled cell still holds the listener of its previous light.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLight(le);
            }
        });
        return convertView;
    }

    /**
     * Shows the picture file at icon, or the default picture when there is none. gray draws it
     * without colour, with ImageUtil's grey as for a picture file.
     */
    static void showIcon(Context context, View view, String icon, boolean gray) {
        // Shorter strings are scene indexes to ImageUtil, not paths.
        if (icon != null && icon.length() >= 3) {
            ImageUtil.setHeadIcon(context, view, icon, gray);
        } else if (gray) {
            view.setBackground(ImageUtil.converterToGray(context,
                    BitmapFactory.decodeResource(context.getResources(), DEFAULT_ICON)));
        } else {
            view.setBackgroundResource(DEFAULT_ICON);
        }
    }

    /** The views of an item_light_grid cell, which the group grid shares. */
    static class ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        View btn_delete;

        /** convertView, or a new cell, with its ViewHolder as tag. */
        static View cell(Context context, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_light_grid, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.item_light_iv_icon);
                holder.tv_name = (TextView) convertView.findViewById(R.id.item_light_tv_name);
                holder.btn_delete = convertView.findViewById(R.id.item_light_btn_delete);
                convertView.setTag(holder);
            }
            return convertView;
        }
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
