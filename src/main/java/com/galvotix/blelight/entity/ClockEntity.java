/*
 * Holds one timed alarm for a light: the light's MAC and name, whether the alarm is on, the scene
 * to apply with its ids, color and brightness, start and stop times, a stop switch and seven 0/1
 * weekday flags. getRepeat packs those flags into a bitmask with Monday as bit 0, while getWeeks
 * returns them as an array from Monday to Sunday. The object moves between components as a
 * Parcelable, so writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.galvotix.blelight.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ClockEntity implements Parcelable {
    /** 数据库ID */
    private int _id;
    /** 所属灯 mac */
    private String mac;
    /** 灯名 */
    private String light_name;
    /** 定时开关 open: 1, close: 0 */
    private int clock_switch;
    /** 场景名 */
    private String scene_name;
    /** 场景图片 */
    private String scene_icon;
    /** 场景父id */
    private int scene_id_primary;
    /** 场景子id */
    private int scene_id;
    /** 场景颜色 */
    private int color;
    /** 场景亮度 */
    private int bright;
    /** 启闹时间 */
    private int start_hour;
    /**
     * Minute of the start time, paired with start_hour.
     */
    private int start_minute;
    /** 停闹时间 */
    private int stop_hour;
    /**
     * Minute of the stop time, paired with stop_hour.
     */
    private int stop_minute;
    /** 停闹开关 open: 1, close: 0 */
    private int stop_switch;
    /** 星期一 open: 1, close: 0 */
    private int monday;
    /** 星期二 */
    private int tuesday;
    /** 星期三 */
    private int wednesday;
    /** 星期四 */
    private int thursday;
    /** 星期五 */
    private int friday;
    /** 星期六 */
    private int saturday;
    /** 星期日 */
    private int sunday;

    /** 序号 */
    private int number;
    
    public int getNumber() {
        return number;
    }
    public void setNumber(int number) {
        this.number = number;
    }

    /** 获取int型repeat(重复周)，周一为最低位 */
    public int getRepeat() {
        // The string is "0" followed by Sunday down to Monday, so Monday is the lowest binary
        // digit; e.g. monday=1 and friday=1 with the rest 0 give "00010001", which is 17. Each day
        // must be 0 or 1, since any other value puts a non-binary character in the string and
        // Integer.valueOf throws NumberFormatException.
        return Integer.valueOf("0" + sunday + saturday + friday + thursday + wednesday + tuesday + monday, 2);
    }
    /**
     * Index 0 is Monday and index 6 is Sunday, the reverse of the digit order in getRepeat.
     */
    public int[] getWeeks() {
        return new int[] { monday, tuesday, wednesday, thursday, friday, saturday, sunday };
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLight_name() {
        return light_name;
    }

    public void setLight_name(String light_name) {
        this.light_name = light_name;
    }

    public int getScene_id_primary() {
        return scene_id_primary;
    }

    public void setScene_id_primary(int scene_id_primary) {
        this.scene_id_primary = scene_id_primary;
    }

    public int getClock_switch() {
        return clock_switch;
    }

    public void setClock_switch(int clock_switch) {
        this.clock_switch = clock_switch;
    }

    public String getScene_name() {
        return scene_name;
    }

    public void setScene_name(String scene_name) {
        this.scene_name = scene_name;
    }

    public String getScene_icon() {
        return scene_icon;
    }

    public void setScene_icon(String scene_icon) {
        this.scene_icon = scene_icon;
    }

    public int getScene_id() {
        return scene_id;
    }

    public void setScene_id(int scene_id) {
        this.scene_id = scene_id;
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

    public int getStart_hour() {
        return start_hour;
    }

    public void setStart_hour(int start_hour) {
        this.start_hour = start_hour;
    }

    public int getStart_minute() {
        return start_minute;
    }

    public void setStart_minute(int start_minute) {
        this.start_minute = start_minute;
    }

    public int getStop_hour() {
        return stop_hour;
    }

    public void setStop_hour(int stop_hour) {
        this.stop_hour = stop_hour;
    }

    public int getStop_minute() {
        return stop_minute;
    }

    public void setStop_minute(int stop_minute) {
        this.stop_minute = stop_minute;
    }

    public int getStop_switch() {
        return stop_switch;
    }

    public void setStop_switch(int stop_switch) {
        this.stop_switch = stop_switch;
    }

    public int getMonday() {
        return monday;
    }

    public void setMonday(int monday) {
        this.monday = monday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public void setTuesday(int tuesday) {
        this.tuesday = tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public void setWednesday(int wednesday) {
        this.wednesday = wednesday;
    }

    public int getThursday() {
        return thursday;
    }

    public void setThursday(int thursday) {
        this.thursday = thursday;
    }

    public int getFriday() {
        return friday;
    }

    public void setFriday(int friday) {
        this.friday = friday;
    }

    public int getSaturday() {
        return saturday;
    }

    public void setSaturday(int saturday) {
        this.saturday = saturday;
    }

    public int getSunday() {
        return sunday;
    }

    public void setSunday(int sunday) {
        this.sunday = sunday;
    }
    
    

    /** 定时开关是否打开 */
    public boolean isTurnOn() {
        // Any non-zero value counts as on, not just 1.
        return clock_switch != 0;
    }
    /** 停闹开关是否打开 */
    public boolean isStop() {
        // Same rule as isTurnOn: any non-zero stop_switch counts as on.
        return stop_switch != 0;
    }



    /**
     * The parcel holds no file descriptors, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout that createFromParcel reads back; a new field must
        // be added at the same position in both. number is not written, so an unparcelled copy has
        // number 0.
        dest.writeInt(_id);
        dest.writeString(mac);
        dest.writeString(light_name);
        dest.writeInt(clock_switch);
        dest.writeString(scene_name);
        dest.writeString(scene_icon);
        dest.writeInt(scene_id_primary);
        dest.writeInt(scene_id);
        dest.writeInt(color);
        dest.writeInt(bright);
        dest.writeInt(start_hour);
        dest.writeInt(start_minute);
        dest.writeInt(stop_hour);
        dest.writeInt(stop_minute);
        dest.writeInt(stop_switch);
        dest.writeInt(monday);
        dest.writeInt(tuesday);
        dest.writeInt(wednesday);
        dest.writeInt(thursday);
        dest.writeInt(friday);
        dest.writeInt(saturday);
        dest.writeInt(sunday);
    }
    /**
     * Android finds this static field by the name CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<ClockEntity> CREATOR
            = new Parcelable.Creator<ClockEntity>() {
        @Override
        public ClockEntity createFromParcel(Parcel in) {
            // Starts from the no-argument object and fills fields through setters in exactly the
            // order writeToParcel wrote them.
            ClockEntity clock = new ClockEntity();
            clock.set_id(in.readInt());
            clock.setMac(in.readString());
            clock.setLight_name(in.readString());
            clock.setClock_switch(in.readInt());
            clock.setScene_name(in.readString());
            clock.setScene_icon(in.readString());
            clock.setScene_id_primary(in.readInt());
            clock.setScene_id(in.readInt());
            clock.setColor(in.readInt());
            clock.setBright(in.readInt());
            clock.setStart_hour(in.readInt());
            clock.setStart_minute(in.readInt());
            clock.setStop_hour(in.readInt());
            clock.setStop_minute(in.readInt());
            clock.setStop_switch(in.readInt());
            clock.setMonday(in.readInt());
            clock.setTuesday(in.readInt());
            clock.setWednesday(in.readInt());
            clock.setThursday(in.readInt());
            clock.setFriday(in.readInt());
            clock.setSaturday(in.readInt());
            clock.setSunday(in.readInt());

            return clock;
        }

        @Override
        public ClockEntity[] newArray(int size) {
            return new ClockEntity[size];
        }
    };
}
