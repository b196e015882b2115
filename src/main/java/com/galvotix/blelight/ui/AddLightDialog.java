/*
 * Lets the user pick lights that are not yet in a group and adds the chosen ones to it. The
 * constructor drops lights already in the group and builds two parallel lists: the candidate
 * lights and their 0/1 check flags. The adapter shows each candidate as a checkbox row and writes
 * every toggle into the flag list at that row's index. The confirm button inserts each flagged
 * light's MAC into the group through GroupDB and then closes the dialog; cancel closes it without
 * writing.
 */
package com.galvotix.blelight.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.entity.LightEntity;

import java.util.ArrayList;
import java.util.List;

public class AddLightDialog extends Dialog {
	private GroupActivity context;
	/**
	 * Holds one flag per entry of lightData at the same index, 0 for unchecked and 1 for checked;
	 * both lists grow together in the constructor so their indices stay aligned.
	 */
	private List<Integer> checkList = new ArrayList<Integer>();
	private String group_name;
	private ListView lv_light;
	private Button btn_cancel;
	private Button btn_sure;
	private List<LightEntity> lightData = new ArrayList<LightEntity>();

	/**
	 * 
	 * @param context
	 * @param lightEntity
	 *            所有的灯
	 * @param group
	 * @param curGropupLight
	 *            当前组中已添加的灯
	 */
	public AddLightDialog(GroupActivity context, List<LightEntity> lightEntity,
			String group, List<LightEntity> curGropupLight) {
		super(context);
		this.context = context;
		this.group_name = group;
		for (int i = 0; i < lightEntity.size(); i++) {
			// contains relies on LightEntity equality; for example, 5 lights with 2 already in the
			// group give 3 rows, with every flag starting at 0.
			if (!curGropupLight.contains(lightEntity.get(i))) {
				checkList.add(0);
				lightData.add(lightEntity.get(i));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_add_light);
		setTitle(context.getString(R.string.group_add_light_title));
		// initView must run after setContentView because it looks up its views by id in that
		// layout.
		initView();
	}

	private void initView() {
		btn_cancel = (Button) findViewById(R.id.add_light_btn_cancel);
		btn_sure = (Button) findViewById(R.id.add_light_btn_sure);
		lv_light = (ListView) findViewById(R.id.add_light_lv_light);
		AddLightAdapter adapter = new AddLightAdapter();
		lv_light.setAdapter(adapter);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupDB db = new GroupDB(context);
				// With flags [0,1,0], only the second candidate's MAC is inserted; an empty
				// selection writes nothing but still opens and closes the database.
				for (int i = 0; i < checkList.size(); i++) {
					if (checkList.get(i) == 1)
						db.insertLightInGroup(group_name,
								lightData.get(i).getMac());
				}
				db.close();
				cancel();
			}
		});
	}

	public class AddLightAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return lightData.size();
		}

		@Override
		public Object getItem(int position) {
			return lightData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view_holder;
			if (convertView == null) {
				view_holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_expand_child, parent, false);
				view_holder.check_box = (CheckBox) convertView
						.findViewById(R.id.item_expand_child_checkBox1);
				convertView.setTag(view_holder);
			} else {
				view_holder = (ViewHolder) convertView.getTag();
			}
			view_holder.check_box.setText(lightData.get(position).getName());
			// A recycled row still carries the listener of its previous position
			view_holder.check_box.setOnCheckedChangeListener(null);
			// Setting the checkbox from checkList rather than leaving the recycled state stops a
			// row from showing another position's choice.
			if (checkList.get(position) == 0) {
				view_holder.check_box.setChecked(false);
			} else {
				view_holder.check_box.setChecked(true);
			}
			// This final copy lets the listener write the flag for the position the row was bound
			// to.
			final int t_position = position;
			view_holder.check_box
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								checkList.set(t_position, 1);
							} else {
								checkList.set(t_position, 0);
							}
						}
					});
			return convertView;
		}

		class ViewHolder {
			CheckBox check_box;
		}
	}
}
