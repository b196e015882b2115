/*
 * Shows the light groups as an expandable list: each group is a name, and its children are the
 * lights in it. childCheckData mirrors childData and holds a 0/1 flag per child that records its
 * checkbox. The add button opens AddLightDialog, and the data is reloaded when that dialog is
 * cancelled. The delete button removes every checked light in the group from GroupDB, then reloads
 * the lists from the GroupActivity. Each reload resets every check flag to 0.
 */
package com.galvotix.blelight.adapter;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.ui.AddLightDialog;
import com.galvotix.blelight.ui.GroupActivity;
import com.galvotix.blelight.utils.Utoast;

import java.util.ArrayList;
import java.util.List;

public class GroupExpandAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "GroupExpandAdapter";
	private GroupActivity context;
	private List<String> groupData;
	/**
	 * Index-aligned with groupData: entry i holds the lights of group i.
	 */
	private List<List<LightEntity>> childData;// 组中灯泡
	private List<LightEntity> allLights;// 全部灯泡
	private LayoutInflater inflater;
	/**
	 * Must have the same shape as childData; initCheckData rebuilds it after each reload so that
	 * no flag outlives its light.
	 */
	private List<List<Integer>> childCheckData = new ArrayList<List<Integer>>();

	public GroupExpandAdapter(GroupActivity context,
			List<String> groupData, List<List<LightEntity>> childData,
			List<LightEntity> allLights) {
		super();
		this.context = context;
		this.groupData = groupData;
		this.childData = childData;
		this.allLights = allLights;
		this.inflater = LayoutInflater.from(context);
		initCheckData();
	}

	/**
	 * Child sizes [2, 0, 3], for example, give [[0, 0], [], [0, 0, 0]].
	 */
	private void initCheckData() {
		childCheckData.clear();
		for (int i = 0; i < childData.size(); i++) {
			List<Integer> tmp = new ArrayList<Integer>();
			for (int j = 0; j < childData.get(i).size(); j++) {
				tmp.add(0);
			}
			childCheckData.add(tmp);
		}
	}
	
	/**
	 * Empties the current lists in place, then takes fresh ones from the activity and clears every
	 * check.
	 */
	public void updateData(){
		groupData.clear();
		childData.clear();
		groupData = context.getGroupData();
		childData = context.getChildData();
		initCheckData();
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_expand_group, parent,
					false);
			holder = new GroupHolder();
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.item_group_tv_name);
			holder.btn_add = convertView.findViewById(R.id.item_group_btn_add);
			holder.btn_delete = convertView
					.findViewById(R.id.item_group_btn_delete);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		final String groupTitle = groupData.get(groupPosition);
		final List<LightEntity> lightEntityList = childData.get(groupPosition);

		// Both buttons are forced visible on each bind, because a recycled row view may come in
		// with other states.
		holder.btn_add.setVisibility(View.VISIBLE);
		holder.btn_delete.setVisibility(View.VISIBLE);
		holder.tv_name.setText(groupTitle);
		holder.btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When every known light is already in the group, a toast is shown instead of the
				// dialog. For example, 3 lights with 3 in the group gives the toast. With no
				// lights at all, the dialog still opens.
				if (allLights.size() > 0
						&& allLights.size() == lightEntityList.size()) {
					Utoast.show(context, R.string.group_all_added);
					return;
				}
				AddLightDialog dialog = new AddLightDialog(context, allLights,
						groupTitle, lightEntityList);
				// The list is reloaded only when the dialog is cancelled.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						updateData();
					}
				});
				dialog.show();
			}
		});
		holder.btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GroupDB db = new GroupDB(context);
				boolean flag = false;
				// Deletes each light whose flag is 1, keyed by group title and MAC. The reload
				// runs even when nothing was checked, and the toast reports that case.
				for (int i = lightEntityList.size() - 1; i >= 0; i--) {
					if (childCheckData.get(groupPosition).get(i) == 1) {
						Log.i(TAG, "remove:" + groupPosition + "," + i);
						db.deleteLightInGroup(groupTitle, lightEntityList.get(i)
								.getMac());
						flag = true;
					}
				}
				db.close();
				updateData();
				if (!flag) {
					Utoast.show(context, R.string.group_none_selected);
				}
			}
		});
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_expand_child, parent,
					false);
			holder = new ChildHolder();
			holder.check_box = (CheckBox) convertView
					.findViewById(R.id.item_expand_child_checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		holder.check_box.setText(childData.get(groupPosition).get(childPosition)
				.getName());
		// The listener is attached before setChecked. A recycled checkbox's old listener would
		// otherwise fire and write this state into the flag of the child it showed before.
		holder.check_box
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							childCheckData.get(groupPosition).set(childPosition,
									1);
						} else {
							childCheckData.get(groupPosition).set(childPosition,
									0);
						}
					}
				});
		// Restores the checkbox from the stored flag, because recycled views keep whatever state
		// they last had.
		if (childCheckData.get(groupPosition).get(childPosition) == 0) {
			holder.check_box.setChecked(false);
		} else {
			holder.check_box.setChecked(true);
		}
		Log.e(TAG, "group id = " + groupPosition);
		holder.check_box.setButtonDrawable(R.drawable.check_box_selector);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class ChildHolder {
		CheckBox check_box;
	}

	class GroupHolder {
		TextView tv_name;
		View btn_add, btn_delete;
	}
}
