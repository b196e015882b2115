package com.galvotix.blelight.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A group of lights, a table_group row plus the macs of its members. Membership is stored by
 * group name in table_relation.
 */
public class GroupEntity implements Parcelable {
	/** table_group._id */
	private int id;
	/** Unique group name */
	private String name;
	/** Icon file path, or null for none */
	private String icon;
	/** Member macs */
	private List<String> children;

	public GroupEntity() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<String> getChildren() {
		return children;
	}

	public void setChildren(List<String> children) {
		this.children = children;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel; a null children list stays null.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(icon);
		dest.writeStringList(children);
	}

	public static final Parcelable.Creator<GroupEntity> CREATOR = new Parcelable.Creator<GroupEntity>() {
		@Override
		public GroupEntity createFromParcel(Parcel in) {
			GroupEntity entity = new GroupEntity();
			entity.setId(in.readInt());
			entity.setName(in.readString());
			entity.setIcon(in.readString());
			entity.setChildren(in.createStringArrayList());
			return entity;
		}

		@Override
		public GroupEntity[] newArray(int size) {
			return new GroupEntity[size];
		}
	};
}
