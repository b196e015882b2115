/*
 * Describes one light: its MAC address, name, password, icon, color, brightness, induction level,
 * position, connection and power state, side-light settings, scene flag and type. Identity is the
 * MAC alone, as used by equals and hashCode. The whole state moves between components as a
 * Parcelable whose write and read orders must stay aligned. Two flags are stored as ints but
 * exposed as booleans.
 */
package com.galvotix.blelight.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class LightEntity implements Parcelable {
	public static final String KEY_PARCELABLE = "com.tuner168.ble_light.entity.LightEntity";
	public static final int TYPE_MIGIC = 7;

	/** MAC地址 */
	public String mac;
	/** 灯名 */
	private String name;
	/** 灯锁 */
	private String password;
	/** 显示图 */
	private String icon;
	/** 颜色 */
	public int color;
	/** 亮度进度 */
	public int bright;
	/** 灯光探测进度 */
	private int induction;
	/** 连接状态 */
	private int connected;
	/** 是否打开 */
	private int turnOn;
	private float x;
	private float y;
	
	/**
	 * Kept as 0 or 1 by setHYLight so it can be parcelled with writeInt; isHYLight treats any
	 * non-zero value as true.
	 */
	private int isHYLight; // 是否是互亿无线的模块

	// 侧光
	public int sideLight;//默认为0未开启侧光
	private int sideisopen1;//左侧光亮度
	private int sideisopen2;//右侧光亮度

	/**
	 * Int-backed flag like isHYLight, set and read through setApplyScene and isApplyScene.
	 */
	private int isScene;

	/** 类型（随机模式使用） */
	public int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isApplyScene() {
		return isScene != 0;
	}
	public void setApplyScene(boolean is) {
		this.isScene = is ? 1 : 0;
	}

	public int getSideisopen1() {
		return sideisopen1;
	}

	public int getTurnOn() {
		return turnOn;
	}

	public void setSideisopen1(int sideisopen1) {
		this.sideisopen1 = sideisopen1;
	}

	public int getSideisopen2() {
		return sideisopen2;
	}

	public void setSideisopen2(int sideisopen2) {
		this.sideisopen2 = sideisopen2;
	}

	public int getSideLight() {
		return sideLight;
	}
	

	public void setSideLight(int sideLight) {
		this.sideLight = sideLight;
	}

	public LightEntity() {
		super();
	}

	public LightEntity(String mac, String name) {
		super();
		this.mac = mac;
		this.name = name;
	}
	
	public LightEntity(String mac, String name, int type) {
		this.mac = mac;
		this.name = name;
		this.type = type;
	}

	public boolean isHYLight() {
		return isHYLight != 0;
	}
	public void setHYLight(boolean isHYLight) {
		this.isHYLight = isHYLight ? 1 : 0;
	}

	/**
	 * Any non-zero connected value counts as connected.
	 */
	public boolean isConnected() {
		return connected != 0;
	}
	public void setConnected(int connected) {
		this.connected = connected;
	}

	public void setTurnOn(int turnOn) {
		this.turnOn = turnOn;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public int getInduction() {
		return induction;
	}

	public void setInduction(int induction) {
		this.induction = induction;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public String getMac() {
		return mac;
	}

	@Override
	public boolean equals(Object obj) {
		// Two lights are equal when their MACs match, whatever their other fields are; the other
		// object's MAC must not be null, or the equals call throws NullPointerException.
		if (obj instanceof LightEntity) {
			LightEntity e = (LightEntity) obj;
			return e.getMac().equals(mac);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only the MAC so it agrees with equals; a null MAC hashes to 0.
		return mac == null ? 0 : mac.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Seventeen values in a fixed order that createFromParcel reads back in the same order, so
		// a new field must go into both at the same position.
		dest.writeString(mac);
		dest.writeString(name);
		dest.writeString(password);
		dest.writeString(icon);
		dest.writeInt(color);
		dest.writeInt(bright);
		dest.writeInt(induction);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeInt(connected);
		dest.writeInt(turnOn);
		dest.writeInt(isHYLight);
		dest.writeInt(sideLight);
		dest.writeInt(sideisopen1);
		dest.writeInt(sideisopen2);
		dest.writeInt(isScene);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<LightEntity> CREATOR = new Parcelable.Creator<LightEntity>() {
		@Override
		public LightEntity createFromParcel(Parcel in) {
			LightEntity entity = new LightEntity();
			entity.setMac(in.readString());
			entity.setName(in.readString());
			entity.setPassword(in.readString());
			entity.setIcon(in.readString());
			entity.setColor(in.readInt());
			entity.setBright(in.readInt());
			entity.setInduction(in.readInt());
			entity.setX(in.readFloat());
			entity.setY(in.readFloat());
			entity.setConnected(in.readInt());
			entity.setTurnOn(in.readInt());
			// Assigned directly because setHYLight takes a boolean and would turn any non-zero
			// value into 1; isScene and type below are assigned the same way.
			entity.isHYLight = in.readInt();
			entity.setSideLight(in.readInt());
			entity.setSideisopen1(in.readInt());
			entity.setSideisopen2(in.readInt());
			entity.isScene = in.readInt();
			entity.type = in.readInt();

			return entity;
		}

		@Override
		public LightEntity[] newArray(int size) {
			return new LightEntity[size];
		}
	};

}
