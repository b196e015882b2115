/*
 * Shows the stored clocks in a list and lets the user open one for editing, start adding one, or
 * switch the list into a delete mode. The adapter is built once in onCreate from ClockDB. After
 * that it is refreshed through mAdapter.updateClock when the fragment is shown again, or when the
 * add and edit screens post to the static main-thread handler, which reaches the live fragment
 * through a weak static reference. Edit mode lives in mIsEditing and is copied to the adapter and
 * the edit button by setEditing; it is dropped whenever the list becomes empty. A local rename
 * broadcast carrying a light mac updates the shown names in place.
 */
package com.galvotix.blelight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.adapter.ClockAdapter;
import com.galvotix.blelight.db.ClockDB;
import com.galvotix.blelight.entity.ClockEntity;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.ClockAddActivity;
import com.galvotix.blelight.ui.ClockEditActivity;
import com.galvotix.blelight.ui.LightControlActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 闹钟列表界面：查看、添加、编辑和删除闹钟
 */
public class ClockFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ClockFragment";

    /** Sent by ClockAddActivity after a clock was inserted. */
    public static final int MSG_CLOCK_ADDED = 1001;
    /** Sent by ClockEditActivity after a clock was updated. */
    public static final int MSG_CLOCK_EDITED = 1002;

    /** The live fragment, so the static handler reaches it without keeping it alive. */
    private static WeakReference<ClockFragment> sFragment = new WeakReference<>(null);

    /**
     * Bound to the main looper, so the reload runs on the UI thread whichever thread posts the
     * message.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Null once no fragment is alive; the two clock messages are then dropped without a
            // reload.
            ClockFragment fragment = sFragment.get();
            switch (msg.what) {
                case MSG_CLOCK_ADDED:
                case MSG_CLOCK_EDITED:
                    if (fragment != null) {
                        fragment.reloadClocks();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private Context context;
    private ClockAdapter mAdapter;
    private TextView mBtnEdit;
    private boolean mIsEditing;

    /**
     * The add and edit screens post MSG_CLOCK_ADDED / MSG_CLOCK_EDITED here; the list reloads
     * from the database on either.
     */
    public static Handler getHandler() {
        return sHandler;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it follows the fragment's lifetime,
     * not its view's.
     */
    private final BroadcastReceiver mNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Only a light rename carries a mac; a group rename does not touch the clocks.
            String mac = intent.getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC);
            String name = intent.getStringExtra(LightControlActivity.EXTRA_NAME);
            // Both extras must be present; a broadcast missing either changes nothing.
            if (mac != null && name != null) {
                mAdapter.updateName(mac, name);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept here because loadClocks and the receiver registration need a
        // context before any view exists.
        context = getActivity();
        // Replaces any earlier instance's reference, so handler messages reach the newest
        // fragment.
        sFragment = new WeakReference<>(this);
        // The initial list is read from the database here rather than in onCreateView, so a
        // rebuilt view reattaches the same adapter and keeps its rows.
        mAdapter = new ClockAdapter(context, loadClocks(), false);
        // When the adapter reports it has become empty, delete mode is left so the button does not
        // stay on Done over an empty list.
        mAdapter.setOnEmptyListener(new ClockAdapter.OnEmptyListener() {
            @Override
            public void empty() {
                cancelEditing();
            }
        });
        LocalBroadcastManager.getInstance(context).registerReceiver(mNameReceiver,
                new IntentFilter(LightControlActivity.ACTION_NAME_CHANGED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clock, container, false);
        view.findViewById(R.id.clock_btn_menu).setOnClickListener(this);
        view.findViewById(R.id.clock_btn_add).setOnClickListener(this);
        mBtnEdit = (TextView) view.findViewById(R.id.clock_btn_edit);
        mBtnEdit.setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.clock_listview);
        // The empty view replaces the list while the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.clock_tv_empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows only delete in edit mode.
                if (mIsEditing) {
                    return;
                }
                Intent intent = new Intent(context, ClockEditActivity.class);
                // The extra key must match the one the edit screen reads the clock from.
                intent.putExtra("ClockEntity", mAdapter.getClock(position));
                startActivity(intent);
            }
        });
        // The view can be rebuilt while edit mode is still on; this restores the matching button
        // text.
        showEditState();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Lights (and with them their clocks) may have been deleted on another screen.
        if (!hidden) {
            reloadClocks();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clock_btn_menu:
                ((MainActivity) getActivity()).openDrawer();
                break;
            case R.id.clock_btn_add:
                // Delete mode is left before moving to the add screen.
                cancelEditing();
                startActivity(new Intent(context, ClockAddActivity.class));
                break;
            case R.id.clock_btn_edit:
                if (mIsEditing) {
                    cancelEditing();
                } else if (mAdapter.getCount() > 0) {
                    setEditing(true);
                }
                break;
            default:
                break;
        }
    }

    public boolean isEditing() {
        return mIsEditing;
    }

    /**
     * Leaves the delete mode of the list, if it is on.
     */
    public void cancelEditing() {
        if (mIsEditing) {
            setEditing(false);
        }
    }

    /**
     * The adapter gets the new flag and is told to rebind every row, then the button text follows.
     */
    private void setEditing(boolean editing) {
        mIsEditing = editing;
        mAdapter.setIsEditing(editing);
        mAdapter.notifyDataSetChanged();
        showEditState();
    }

    private void showEditState() {
        // Null before onCreateView has run; the flag still changes and onCreateView shows it
        // later.
        if (mBtnEdit != null) {
            mBtnEdit.setText(mIsEditing ? R.string.clock_screen_done : R.string.clock_screen_edit);
        }
    }

    private List<ClockEntity> loadClocks() {
        // A database helper is opened and closed for each load.
        ClockDB db = new ClockDB(context);
        List<ClockEntity> clocks = db.selectAllClock();
        db.close();
        return clocks;
    }

    private void reloadClocks() {
        Log.i(TAG, "reloadClocks()");
        mAdapter.updateClock();
        // A reload that leaves no clocks also leaves delete mode.
        if (mAdapter.getCount() == 0) {
            cancelEditing();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mNameReceiver);
        // A newer instance may already have replaced sFragment in its own onCreate; clearing only
        // this instance's reference keeps the handler pointing at that newer fragment.
        if (sFragment.get() == this) {
            sFragment = new WeakReference<>(null);
        }
    }
}
