/*
 * Hosts one of two child pages in a single frame: the custom-scene page, or the magic-light scene
 * page when the light database reports a magic light. Each time the view is built or the page is
 * shown again, addSubFragment re-reads that flag, prepares the chosen child and calls
 * changeSubFragment. That call hides the current child and adds or shows the new one. Children are
 * tagged with their array index so a recreated page can take them back in onCreate.
 */
package com.galvotix.blelight.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.LightDB;

/**
 * 场景界面，两个子fragment：自定义、魔音
 */
public class SceneFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SceneFragment";
    private Context context;

    /**
     * Index into fragments of the child now shown; -1 until the first switch, so nothing is hidden
     * then.
     */
    private int mFragmentIdx = -1;
    /**
     * Index 0 must stay the custom-scene child and index 1 the magic one, because the casts below
     * and the tag lookup depend on these positions.
     */
    private Fragment[] fragments = {
            new SubSceneFragment(),  //自定义照灯场景fragment
            new com.galvotix.blelight.magic.ui.SceneFragment()  //魔音灯光场景fragment
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // A recreated page gets back the children it had added, tagged by position; they are
        // taken over, with the one left showing, so none is added a second time.
        for (int i = 0; i < fragments.length; i++) {
            Fragment restored = getChildFragmentManager().findFragmentByTag(String.valueOf(i));
            if (restored != null) {
                fragments[i] = restored;
                if (!restored.isHidden()) {
                    mFragmentIdx = i;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_scene_x, null);

        addSubFragment();

        return view;
    }

    /**
     * 根据是否拥有魔音灯显示对应的子fragment
     */
    private void addSubFragment() {
        //根据否拥有魔音灯判断显示那个fragment
        boolean hasMagicLight = LightDB.isHasMagicLight(context);

        //只有没魔音灯，才可能显示自定义场景，所以显示前先做初始化
        if (!hasMagicLight) {
            ((SubSceneFragment) fragments[0]).init();
        }

        if (hasMagicLight) {
            //更新魔音灯光坐标
            ((com.galvotix.blelight.magic.ui.SceneFragment) fragments[1]).refreshCheckedLights();
        }

        changeSubFragment(hasMagicLight ? 1 : 0);
    }

    private void changeSubFragment(int newIdx) {
        // Switching to the index already shown does nothing, so repeated calls from onCreateView
        // and onHiddenChanged run no transaction.
        if (mFragmentIdx != newIdx) {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();

            if (mFragmentIdx != -1) {
                trans.hide(fragments[mFragmentIdx]);
            }

            if (!fragments[newIdx].isAdded()) {
                // The tag is the index as text, the same key onCreate looks up after recreation.
                trans.add(R.id.frame_content, fragments[newIdx], String.valueOf(newIdx)).commit();
            } else {
                trans.show(fragments[newIdx]).commit();
            }

            mFragmentIdx = newIdx;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "onHiddenChanged() - " + hidden);
        // Re-checks the magic-light flag each time the page is shown, so a change made while it
        // was hidden switches the child.
        if (!hidden) {
            addSubFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 当前是否处于编辑状态
     */
    public boolean isEditing() {
        // With a magic light the custom child is not shown, so it counts as not editing whatever
        // its own state is.
        return (!LightDB.isHasMagicLight(context)) && ((SubSceneFragment) fragments[0]).isEditing();
    }

    /**
     * 取消场景编辑状态
     */
    public void cancelEditing() {
        ((SubSceneFragment) fragments[0]).cancelEditing();
    }
}
