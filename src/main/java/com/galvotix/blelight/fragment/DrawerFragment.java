package com.galvotix.blelight.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.LightDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer of MainActivity: one row per screen. Row clicks go to the listener given to
 * setUp with the list position unchanged; MainActivity maps positions to its screens.
 */
public class DrawerFragment extends Fragment {
    private static final String TAG = "DrawerFragment";

    /**
     * Row titles in MainActivity's screen order: Light, Scene, Music, Clock, Setting, User guide,
     * Agreement/Privacy.
     */
    private static final int[] SCREEN_TITLES = {
            R.string.drawer_light,
            R.string.drawer_scene,
            R.string.drawer_music,
            R.string.drawer_clock,
            R.string.drawer_setting,
            R.string.drawer_user_guide,
            R.string.drawer_agreement
    };
    /** Screen index of the Music row; rows after it move up by one while it is hidden. */
    private static final int SCREEN_MUSIC = 2;
    /** Music mode (MediaUtil) only sends to lights of a type above this one. */
    private static final int MUSIC_MIN_TYPE = 2;

    private DrawerLayout mDrawerLayout;
    private AdapterView.OnItemClickListener mItemClickListener;

    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private final List<String> mItems = new ArrayList<>();

    private boolean mMusicEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);
        mListView = (ListView) rootView.findViewById(R.id.drawer_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.item_drawer, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        refreshItems();
        return rootView;
    }

    /**
     * Keeps the drawer layout this fragment sits in and the listener that gets the row clicks.
     */
    public void setUp(DrawerLayout drawerLayout, AdapterView.OnItemClickListener listener) {
        mDrawerLayout = drawerLayout;
        mItemClickListener = listener;
    }

    /**
     * Rebuilds the rows from the stored lights: the Music row shows only while a light music mode
     * sends to is stored.
     */
    public void refreshItems() {
        LightDB db = new LightDB(getActivity());
        mMusicEnabled = db.selectMaxRecognize() > MUSIC_MIN_TYPE;
        db.close();
        Log.i(TAG, "refreshItems() - music enabled: " + mMusicEnabled);

        if (mAdapter == null) {
            return;
        }
        mItems.clear();
        for (int screen = 0; screen < SCREEN_TITLES.length; screen++) {
            if (screen != SCREEN_MUSIC || mMusicEnabled) {
                mItems.add(getString(SCREEN_TITLES[screen]));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public boolean isMusicEnabled() {
        return mMusicEnabled;
    }

    /**
     * Marks the row at this list position as the current screen.
     */
    public void check(int position) {
        mListView.setItemChecked(position, true);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(drawerView());
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(drawerView());
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(drawerView());
    }

    /**
     * The drawer child of the DrawerLayout: the view that carries this fragment's id.
     */
    private View drawerView() {
        return getActivity().findViewById(R.id.navigation_drawer);
    }
}
