/*
 * Shows light groups in an ExpandableListView, with each group's lights as its children, and lets
 * the user add a group through a dialog. initData reads group names from GroupDB and resolves each
 * group's member MACs to LightEntity rows through LightDB. It then hands both lists, plus the full
 * light list, to a new adapter. A successful insert rebuilds the data and sends
 * ACTION_GROUP_CHANGED through LocalBroadcastManager, so only receivers inside this app see it.
 * keepDailog decides whether each dialog button press closes the dialog.
 */
package com.galvotix.blelight.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.R;
import com.galvotix.blelight.adapter.GroupExpandAdapter;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.utils.MyTextWatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends BaseActivity {
    
    private Button btn_back, btn_add;
    private ExpandableListView mExpandableListView;
    /**
     * Parallel lists: childData.get(i) holds the lights of the group named groupData.get(i).
     */
    private List<String> groupData;
    private List<List<LightEntity>> childData;
    private GroupExpandAdapter adapter;
    /**
     * Sent after a new group is stored, so other screens can reload their group lists.
     */
    public static final String ACTION_GROUP_CHANGED = "com.galvotix.blelight.ui.GroupActivity.ACTION_GROUP_CHANGED";
    private LocalBroadcastManager mLocalBroadcastManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // initView must run first, because initData attaches the adapter to the list view that
        // initView finds.
        initView();
        initData();
    }
    
    private void initView() {
        mExpandableListView = (ExpandableListView) findViewById(R.id.group_expandablelistview);
        btn_back = (Button) findViewById(R.id.group_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        btn_add = (Button) findViewById(R.id.group_btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddGroupDialog();
            }
        });
    }
    
    /**
     * Rebuilds everything from the databases and installs a fresh adapter. It is also called after
     * each insert, replacing the old adapter.
     */
    public void initData() {
        groupData = new ArrayList<String>();
        childData = new ArrayList<List<LightEntity>>();
        GroupDB gDB = new GroupDB(this);
        groupData = gDB.selectAllGroups();
        LightDB lDB = new LightDB(this);
        // All lights, passed to the adapter alongside the grouped ones.
        List<LightEntity> parentList = lDB.selectAllLight();
        for (int i = 0; i < groupData.size(); i++) {
            // Members are stored as MACs and each is looked up on its own, so a group with three
            // MACs costs three selectLight queries.
            List<String> macsList = gDB.selectLightMacInGroup(groupData.get(i));
            List<LightEntity> lightsList = new ArrayList<LightEntity>();
            for (int j = 0; j < macsList.size(); j++) {
                lightsList.add(lDB.selectLight(macsList.get(j)));
            }
            childData.add(lightsList);
        }
        adapter = new GroupExpandAdapter(this, groupData, childData, parentList);
        mExpandableListView.setAdapter(adapter);
        // Both databases are closed only after the lists are built, since building them needs both
        // open.
        lDB.close();
        gDB.close();
    }
    
    
    /**
     * Runs the same group query as initData, with its own short-lived GroupDB.
     */
    public List<String> getGroupData() {
        List<String> gList = new ArrayList<String>();
        GroupDB gDB = new GroupDB(this);
        gList = gDB.selectAllGroups();
        gDB.close();
        return gList;
    }
    
    /**
     * Builds the same per-group light lists as initData without touching the adapter; index i
     * lines up with group i of the same selectAllGroups query.
     */
    public List<List<LightEntity>> getChildData() {
        List<List<LightEntity>> totalList = new ArrayList<List<LightEntity>>();
        GroupDB gDB = new GroupDB(this);
        List<String> gList = gDB.selectAllGroups();
        LightDB lDB = new LightDB(this);
        for (int i = 0; i < gList.size(); i++) {
            List<String> macsList = gDB.selectLightMacInGroup(gList.get(i));
            List<LightEntity> lightsList = new ArrayList<LightEntity>();
            for (int j = 0; j < macsList.size(); j++) {
                lightsList.add(lDB.selectLight(macsList.get(j)));
            }
            totalList.add(lightsList);
        }
        lDB.close();
        gDB.close();
        return totalList;
    }
    
    private void showAddGroupDialog() {
        final EditText groupNameEt = new EditText(this);
        // Group names are capped at 15 characters.
        groupNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        groupNameEt.setHint(getString(R.string.group_add_group_hint));
        groupNameEt.addTextChangedListener(new MyTextWatcher(groupNameEt));
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
        builder.setTitle(getString(R.string.group_add_group_title));
        builder.setView(groupNameEt);
        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel passes false, so the dialog closes as usual.
                keepDailog(dialog, false);
            }
        });
        builder.setPositiveButton(getString(R.string.dialog_ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String groupName = groupNameEt.getText().toString();
                // Whitespace-only names count as empty, and the dialog stays open for another try.
                if (groupName == null || groupName.trim().length() == 0) {
                    Toast.makeText(GroupActivity.this, getString(R.string.group_add_group_null), Toast.LENGTH_SHORT).show();
                    keepDailog(dialog, true);
                } else {
                    GroupDB gDB = new GroupDB(GroupActivity.this);
                    // A false result is treated as a duplicate name: an "exists" toast shows and
                    // the dialog stays open.
                    boolean isInsert = gDB.insertGroup(groupName);
                    if (isInsert) {
                        // The list is refreshed before closing and broadcasting, so this screen
                        // already shows the new group.
                        initData();
                        keepDailog(dialog, false);
                        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_GROUP_CHANGED));
                    } else {
                        Toast.makeText(GroupActivity.this, getString(R.string.group_add_group_exist), Toast.LENGTH_SHORT).show();
                        keepDailog(dialog, true);
                    }
                    gDB.close();
                }
            }
        });
        builder.show();
    }
    
    /**
     * Controls whether the dialog survives a button press. It sets Dialog's private mShowing to
     * !isKeep: with mShowing false, dismiss() does nothing, so true keeps the dialog open. If
     * reflection fails, the trace is printed and the dialog closes as usual.
     */
    private void keepDailog(DialogInterface dialog, boolean isKeep) {
        try {
            // The dialog is an AlertDialog, and mShowing is declared on its superclass Dialog,
            // hence getSuperclass.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, !isKeep);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
