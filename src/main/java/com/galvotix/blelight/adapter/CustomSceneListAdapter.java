/*
 * Lists the custom colour scenes saved in SceneDB, each showing its colour preview, name and
 * effect style. The scenes and the chosen light addresses from LightDB are both loaded once, in
 * the constructor. The send button pushes a scene to every connected GATT whose address is in that
 * address list. The delete icon removes the scene from the database and the list, then reports the
 * click to the SwipeListView listener. add and refresh match scenes with SceneEntity.equals.
 */
package com.galvotix.blelight.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.db.SceneDB;
import com.galvotix.blelight.entity.SceneEntity;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.view.CustomSceneImage;
import com.galvotix.blelight.view.SwipeListView;

import java.util.List;

/**
 * 
 * 自定义颜色列表适配器
 *
 */
public class CustomSceneListAdapter extends BaseAdapter{
	private static final String TAG="CustomSceneListAdapter";
	
	private List<SceneEntity> mCustomScene;
	private Activity mContext;
	private SwipeListView.OnRightItemClickListener mListener;
	/**
	 * A snapshot taken at construction and never reloaded, so lights chosen later are skipped
	 * until a new adapter is built.
	 */
	private List<String> mMacs;
	
	public CustomSceneListAdapter(Activity mContext) {
		this.mContext = mContext;
		SceneDB db = new SceneDB(mContext);
		mCustomScene = db.selectCustomScene();
		db.close();
		LightDB db1=new LightDB(mContext);
		mMacs=db1.selectSceneMacs();
		db1.close();
	}
	
	public void setOnRightItemClickListener(SwipeListView.OnRightItemClickListener listener){
		mListener=listener;
	}
	
	/**
	 * Duplicates, as judged by equals, are ignored, so adding the same scene twice leaves one row.
	 */
	public void add(SceneEntity item){
		if(!mCustomScene.contains(item)){
			mCustomScene.add(item);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Replaces only the first equal entry. If nothing matches, the list is unchanged but the rows
	 * are still redrawn.
	 */
	public void refresh(SceneEntity item){
		for(int i=0;i<mCustomScene.size();i++){
			if(mCustomScene.get(i).equals(item)){
				mCustomScene.set(i, item);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCustomScene.size();
	}

	@Override
	public SceneEntity getItem(int position) {
		return mCustomScene.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView==null){
			convertView=LayoutInflater.from(mContext).inflate(R.layout.item_custom_scene_list, null);
			holder=new ViewHolder();
			holder.image=(CustomSceneImage)convertView.findViewById(R.id.item_custom_scene_image);
			holder.name=(TextView)convertView.findViewById(R.id.item_custom_scene_name);
			holder.style=(TextView)convertView.findViewById(R.id.item_custom_scene_style);
			holder.send=(TextView)convertView.findViewById(R.id.item_custom_scene_send);
			holder.delete=(ImageView)convertView.findViewById(R.id.item_iv_delete);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		final SceneEntity temp=getItem(position);
		holder.image.setColors(temp.getColorArray());
		holder.name.setText(temp.getName());
		holder.style.setText(getStyleStringId(temp.getStyle()));
		
		// Returning true consumes every touch event, so only this handler reacts to the button.
		// Sending happens on ACTION_UP, while ACTION_CANCEL only restores the normal background.
		holder.send.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.mipmap.send_btn_pressed);
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.mipmap.send_btn_normal);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.mipmap.send_btn_normal);
					send(temp);
					break;
				default:
					break;
				}
				return true;
			}
		});
		// Captured as a final local so that the delete listener can pass the row view to the
		// SwipeListView callback.
		final View itemView=convertView;
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "删除"+position);
				SceneDB db=new SceneDB(mContext);
				db.delete(temp.get_id());
				db.close();
				// Removes by object rather than by index. The position given to the listener is
				// the index from before the removal.
				mCustomScene.remove(temp);
				notifyDataSetChanged();
				if(mListener!=null)
					mListener.onRightItemClick(itemView, v, position);
			}
		});
		return convertView;
	}
	
	/**
	 * The payload is built once and the same bytes go to each matching connection. Null entries in
	 * the shared GATT list are logged and skipped.
	 */
	private void send(SceneEntity entity){
		byte[] mes = DataUtil.getCustomSceneData(entity);
		for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
			if (gatt != null) {
				if(mMacs.contains(gatt.getDevice().getAddress())){
					LeUtil.sendMsg(gatt, mes, LeUtil.FLAG_DEFAULT);
				}else{
					Log.e(TAG, "未选中："+gatt.getDevice().getAddress());
				}
			}else{
				Log.e(TAG, "gatt is null");
			}
		}
	}
	
	/**
	 * Style 1 maps to jump and 2 to strobe. Every other value, including 0, falls back to
	 * gradient.
	 */
	private int getStyleStringId(int style){
		int id=R.string.scene_gradient;
		switch (style) {
		case 1:
			id=R.string.scene_jump;
			break;
		case 2:
			id=R.string.scene_strobe;
			break;
		}
		return id;
	}
	
	private static class ViewHolder{
		CustomSceneImage image;
		TextView name;
		TextView style;
		TextView send;
		ImageView delete;
	}
}
