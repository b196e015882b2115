package com.galvotix.blelight.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * A table_scene row. scene_id 1 to 11 are fixed scenes, 12 to 14 speed scenes and 15 custom
 * scenes, which also carry a style, a speed and up to five colours.
 */
public class SceneEntity implements Parcelable {
	/** table_scene._id; -1 until the scene is stored */
	private int _id = -1;
	/** Scene name */
	private String name;
	/** 1-11 fixed, 12-14 speed scene, 15 custom */
	private int scene_id;
	/** Icon name */
	private String icon;
	/** ARGB colour of a colour scene */
	private int color;
	/** Brightness */
	private int bright;
	/** 0 gradient, 1 jump, 2 strobe */
	private int style;
	/** Speed seek-bar progress, as stored */
	private int speedProgress;
	/** Integer ARGB colours keyed by colour slot 0 to 4; null until colours are chosen. */
	private SparseArray<Object> colorArray;

	public SceneEntity() {
		super();
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScene_id() {
		return scene_id;
	}

	public void setScene_id(int scene_id) {
		this.scene_id = scene_id;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getBright() {
		return bright;
	}

	public void setBright(int bright) {
		this.bright = bright;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getSpeedProgress() {
		return speedProgress;
	}

	public void setSpeedProgress(int speedProgress) {
		this.speedProgress = speedProgress;
	}

	/**
	 * Protocol speed 0 to 9 from the speed bar's 0 to 99 progress, ten steps of progress each.
	 * A fuller bar gives a higher byte, as the music frame raises its speed byte with the volume.
	 */
	public int getSpeed() {
		return speedProgress / 10;
	}

	public SparseArray<Object> getColorArray() {
		return colorArray;
	}

	public void setColorArray(SparseArray<Object> colorArray) {
		this.colorArray = colorArray;
	}

	/** Two scenes are equal when their _id match, so an edited copy replaces its original. */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SceneEntity) {
			return ((SceneEntity) obj)._id == _id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return _id;
	}

	@Override
	public String toString() {
		return "SceneEntity{_id=" + _id + ", name=" + name + ", scene_id=" + scene_id + ", style=" + style
				+ ", speedProgress=" + speedProgress + ", colorArray=" + colorArray + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel. The colours go as a count (-1 for null)
		// followed by key and value pairs.
		dest.writeInt(_id);
		dest.writeString(name);
		dest.writeInt(scene_id);
		dest.writeString(icon);
		dest.writeInt(color);
		dest.writeInt(bright);
		dest.writeInt(style);
		dest.writeInt(speedProgress);
		if (colorArray == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(colorArray.size());
			for (int i = 0; i < colorArray.size(); i++) {
				dest.writeInt(colorArray.keyAt(i));
				dest.writeInt((Integer) colorArray.valueAt(i));
			}
		}
	}

	public static final Parcelable.Creator<SceneEntity> CREATOR = new Parcelable.Creator<SceneEntity>() {
		@Override
		public SceneEntity createFromParcel(Parcel in) {
			SceneEntity entity = new SceneEntity();
			entity.set_id(in.readInt());
			entity.setName(in.readString());
			entity.setScene_id(in.readInt());
			entity.setIcon(in.readString());
			entity.setColor(in.readInt());
			entity.setBright(in.readInt());
			entity.setStyle(in.readInt());
			entity.setSpeedProgress(in.readInt());
			int count = in.readInt();
			if (count >= 0) {
				SparseArray<Object> colors = new SparseArray<>(count);
				for (int i = 0; i < count; i++) {
					int key = in.readInt();
					colors.put(key, in.readInt());
				}
				entity.setColorArray(colors);
			}
			return entity;
		}

		@Override
		public SceneEntity[] newArray(int size) {
			return new SceneEntity[size];
		}
	};
}
