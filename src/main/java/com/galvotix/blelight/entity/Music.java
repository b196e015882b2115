/*
 * Describes one audio track by id, artist, data, title and duration, plus a dummy result that
 * records whether PCM data can be obtained through MediaPlayer, and defines the play-mode codes.
 * Tracks compare and hash by _id only, and they move between components as a Parcelable.
 */
package com.galvotix.blelight.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Music extends Object implements Parcelable {
	/** 播放标识，Audio id */
	public int _id;
	/** Audio artist */
	public String artist;
	/** Audio data */
	public String data;
	/** Audio title */
	public String title;
	/** Audio duration */
	public int duration;

	/** 播放模式：循环播放 */
	public static final int PLAY_LOOPING = 1;
	/** 播放模式：单曲循环 */
	public static final int PLAY_SINGLE = 3;
	/** 播放模式：随机播放 */
	public static final int PLAY_RANDOM = 2;

	/** dummyPCM还未执行模拟启动播放audio能不能监听到wave */
	public static final int DUMMY_NOT_YET_PLAYED = -1;
	/** dummyPCM可以监听到wave，说明本平台能通过MediaPlayer API获取PCM数据 */
	public static final int DUMMY_CAN_OBTAIN_AUDIO_DATA = 1;
	/** dummyPCM不能监听到wave，说明本平台不能通过MediaPlayer API获取PCM数据 */
	public static final int DUMMY_CANNOT_OBTAIN_AUDIO_DATA = 0;
	/** dummyPCM检测结果，默认为尚未检测 */
	public int dummy = DUMMY_NOT_YET_PLAYED;
	
	public static final String PARCELABLE_KEY = "com.tuner168.ble_light.entity.Music.PARCELABLE_KEY";
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel; dummy is included so the detection result
		// survives parcelling.
		dest.writeInt(_id);
		dest.writeString(artist);
		dest.writeString(data);
		dest.writeString(title);
		dest.writeInt(duration);
		dest.writeInt(dummy);
	}
	public static Creator<Music> CREATOR = new Creator<Music>() {

		@Override
		public Music createFromParcel(Parcel source) {
			Music m = new Music();
			m._id = source.readInt();
			m.artist = source.readString();
			m.data = source.readString();
			m.title = source.readString();
			m.duration = source.readInt();
			m.dummy = source.readInt();
			return m;
		}

		@Override
		public Music[] newArray(int size) {
			return new Music[size];
		}
	};

	/**
	 * Tracks with the same _id are equal whatever their other fields are; hashCode returns _id so
	 * the two agree.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Music) {
			if (((Music)o)._id == _id)
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return _id;
	}
	
}
