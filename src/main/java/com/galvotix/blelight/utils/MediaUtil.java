/*
 * Plays a chosen audio file through one shared MediaPlayer and turns its live waveform into light
 * commands sent over Bluetooth LE. play sets up the track, and playByPath hands it to the player
 * asynchronously; onPrepared then seeks and starts it. The capture callbacks send nothing unless
 * the state is playing. Each waveform capture is averaged and compared with the average last sent.
 * A change of 2 or more goes to sendBleData, which writes to every connected light and then blocks
 * further sends for SEND_INTERVAL ms. If a new track's waveform stays flat for 50 captures, a
 * timer instead feeds values read from a raw resource into the same send path.
 */
package com.galvotix.blelight.utils;

import android.bluetooth.BluetoothGatt;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.entity.Music;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.service.BluetoothLeService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaUtil implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, Visualizer.OnDataCaptureListener {
    private final static String TAG = "MediaUtil";
    private Context context;
    private static MediaUtil mInstance;

    public static final int STATE_IDLE = 0;//空闲状态
    public static final int STATE_PLAYING = 1;//播放状态
    public static final int STATE_PAUSED = 2;//暂停状态

    /**
     * Only onPrepared and playContinue set this to STATE_PLAYING. The waveform callback and the
     * dummy timer both stay silent in any other state.
     */
    private int state = STATE_IDLE;
    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;
    private Equalizer mEqualizer;
    private Music mCurrentMusic;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    /**
     * Offset in milliseconds that onPrepared seeks to before starting.
     */
    private int startPosition;

    private MediaUtil(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the instance with its context. Later calls return that instance and
     * ignore the context they pass.
     */
    public static MediaUtil getInstance(Context context) {
        if (mInstance == null)
            mInstance = new MediaUtil(context);
        return mInstance;
    }

    public Music getCurrentMusic() {
        return mCurrentMusic;
    }

    /**
     * 获得音乐文件路径列表
     */
    public List<Music> getMusic() {
        List<Music> musics = new ArrayList<Music>();
        Uri uri = MediaStore.Audio.Media.getContentUri("external");
        ContentResolver resolver = context.getContentResolver();
        // Reads all external audio rows, sorted by artist descending. The column indices read
        // below follow the order of this projection, so the two must change together. A query with
        // no rows gives an empty list.
        Cursor cursor =
                resolver.query(uri,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION},
                        null, null,
                        MediaStore.Audio.Media.ARTIST + " desc");

        while (cursor.moveToNext()) {
            Music music = new Music();
            music._id = cursor.getInt(0);
            music.artist = cursor.getString(1);
            music.data = cursor.getString(2);
            music.title = cursor.getString(3);
            music.duration = cursor.getInt(4);
            musics.add(music);
        }
        cursor.close();
        return musics;
    }

    /**
     * 初始化MediaPlayer
     */
    private void initMediaPlayer() {
        // Builds the player and its effects only once. The Visualizer and Equalizer attach to the
        // player's audio session, so they must be created after it. All three are reused until
        // relase clears the player.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            //Create a new Visualizer linked to the MediaPlayer's audio session
            mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());

            // Index 1 of the range is the largest capture size the device supports.
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]); // 设置需要监听的波长的采样个数
            // Asks for captures at half the maximum rate, with both waveform and FFT delivery;
            // only the waveform callback does work.
            mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, true);

            mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
            mVisualizer.setEnabled(true);
            mEqualizer.setEnabled(true);
        }
    }

    /**
     * 播放音乐
     */
    public boolean play(Music music, int startPosition, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (music == null)
            return false;
        mCurrentMusic = music;
        this.startPosition = startPosition;
        mCurWave = 128;
        mCounter = 0;
        // Only a track not yet played may fall back to the dummy waveform; the other two cases
        // keep the fallback off.
        switch (music.dummy) {
            case Music.DUMMY_NOT_YET_PLAYED:
                mIsNeedCount = true;
                break;
            case Music.DUMMY_CANNOT_OBTAIN_AUDIO_DATA:
                mIsNeedCount = false;
                break;
            case Music.DUMMY_CAN_OBTAIN_AUDIO_DATA:
                mIsNeedCount = false;
                break;
        }
        // Kept so that onError can put it back on a rebuilt player.
        mOnCompletionListener = onCompletionListener;
        // The listener is set after playByPath because that call may create a new player.
        if (playByPath(music.data)) {
            this.mMediaPlayer.setOnCompletionListener(onCompletionListener);
            return true;
        } else
            return false;
    }

    /**
     * Returns true as soon as asynchronous preparation begins; playback itself starts later in
     * onPrepared. If a bad path makes setDataSource throw, this returns false.
     */
    private boolean playByPath(String path) {
        if (mMediaPlayer == null) {
            initMediaPlayer();
        } else {
            // A player that has been used must be reset before setDataSource, also while it is
            // still preparing the last track (state is IDLE then too).
            reset();
        }
        try {
            // Stops any dummy stream from the previous track before the new one loads.
            stopDummyTimer();
            this.mMediaPlayer.setDataSource(path);
            this.mMediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 继续播放
     */
    public void playContinue() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
                state = STATE_PLAYING;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.pause();
                state = STATE_PAUSED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the player and resets it to idle so a new data source can be set. The player object
     * and its effects are kept.
     */
    public void reset() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            state = STATE_IDLE;
        }
    }

    /**
     * Frees the player, both effects and the dummy timer. The next playByPath then finds no player
     * and builds everything again through initMediaPlayer.
     */
    public void relase() {
        releaseMediaPlayer();
        releaseVisualizer();
        releaseEqualizer();
        stopDummyTimer();
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            state = STATE_IDLE;
        }
    }

    private void releaseEqualizer() {
        if (mEqualizer != null)
            mEqualizer.release();
    }

    private void releaseVisualizer() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Logs the codes and resets the player. Only when the media server died are the player and
        // its effects dropped and the current track prepared again on a new one; a file that fails
        // would fail again. Returning true marks the error as handled.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.e(TAG, "MediaPlayer.MEDIA_ERROR_SERVER_DIED");
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.e(TAG, "MediaPlayer.MEDIA_ERROR_UNKNOWN");
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e(TAG, "MediaPlayer.MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e(TAG, "MediaPlayer.MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e(TAG, "MediaPlayer.MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e(TAG, "MediaPlayer.MEDIA_ERROR_TIMED_OUT");
                break;
            default:
                Log.e(TAG, "onError() - extra = " + extra);
                break;
        }
        mp.reset();
        state = STATE_IDLE;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            relase();
            playByPath(mCurrentMusic.data);
            // The rebuilt player has no completion listener until the stored one is set here.
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // With startPosition 0 the track plays from its beginning.
            mp.seekTo(startPosition);
            mp.start();
            state = STATE_PLAYING;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public int getState() {
        return state;
    }

    private static final int SEND_INTERVAL = 125;//间隔的毫秒
    /**
     * sendBleData clears this once any light was written, and the send timer sets it again, so at
     * most one send goes out per interval.
     */
    private boolean mSendAble = true;

    private int mCurWave = 128;//上一次发送时的波形均值
    private int mDummyCurWave = 128;//默认静音
    private boolean mIsNeedCount = true;
    /**
     * Counts consecutive captures whose average moved by less than 2.
     */
    private int mCounter;

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (!mSendAble || state != STATE_PLAYING)
            return;
        int total = 0;
        int count = 0;
        int wave = 0;
        // Samples every 18th byte. A 1024-byte capture gives indices 0, 18, ... 1008, which is 57
        // samples.
        for (int i = 0; i < bytes.length; i += 18) {
            // Turns the signed Java byte into the unsigned 8-bit sample, so -128 becomes 128 and
            // -1 becomes 255.
            wave = bytes[i] < 0 ? (bytes[i] + 256) : bytes[i];
            total += wave;
            count++;
        }
        int average = total / count;
        // For example, an average of 140 against a baseline of 128 gives diff 12 and a send. An
        // average of 129 gives diff 1 and is treated as flat.
        int diff = average - mCurWave;
        if (Math.abs(diff) < 2) {
            // The pre-increment equals 50 only once, so the dummy timer starts a single time per
            // flat run.
            if (mIsNeedCount && ++mCounter == 50) {
                startDummyTimer();
            }
            return;
        }
        mCounter = 0;
        // A real change shows that this track yields data, so counting stops for the rest of it
        // and any dummy stream is stopped.
        mIsNeedCount = false;
        stopDummyTimer();
        sendBleData(diff);
        // The baseline moves only when a send happens. Slow drift therefore adds up against the
        // last sent value until it reaches 2.
        mCurWave = average;
    }

    private Timer mDummyTimer;
    private BufferedReader mDummyReader;

    private void sendBleData(int diff) {
        Log.e(TAG, "sendBleData() - " + diff);
        // Built once per call and shared by all lights. The payload values come from the size of
        // the change, not its sign.
        byte[] musicData = DataUtil.getMusicData(colorIndex, Math.abs(diff), Math.abs(diff) + 4);
        double random = Math.random();
        // Picks a random entry of music_mode_indexs. Math.random is always below 1, so the index
        // stays within the array.
        byte[] mode = Data.mkMode(Data.music_mode_indexs[(int) (Data.music_mode_indexs.length * random)] - 1);
        byte[] mkSpeed = Data.mkSpeed(5 - Math.abs(diff));
        LightDB mLightDB = new LightDB(context);
        // Walks the service's GATT array, skips empty slots, and picks a message by the light type
        // stored for each device address.
        for (int i = 0, len = BluetoothLeService.mBluetoothGatts.length; i < len; i++) {
            BluetoothGatt gatt = BluetoothLeService.mBluetoothGatts[i];
            if (gatt == null)
                continue;
            // Cleared only when a light exists. With none connected, no throttle timer starts and
            // the next capture may try again.
            mSendAble = false;
            int type = mLightDB.selectLight(gatt.getDevice().getAddress()).type;
            if (type == LightEntity.TYPE_MIGIC) {
                long currentTimeMillis = System.currentTimeMillis();
                // Magic lights get a speed change within 30 seconds of the last mode change, and a
                // new random mode otherwise; a zero time means no mode was sent yet. The time is
                // shared, so once one light opens a new window, the next magic lights in this pass
                // get speed.
                if (mSendModeTime != 0 && Math.abs(currentTimeMillis - mSendModeTime) < 1000 * 30)
                    LeUtil.sendMsg(gatt, mkSpeed, LeUtil.FLAG_DEFAULT);
                else {
                    mSendModeTime = System.currentTimeMillis();
                    LeUtil.sendMsg(gatt, mode, LeUtil.FLAG_DEFAULT);
                }
            } else if (type > 2) {
                LeUtil.sendMsg(gatt, musicData, LeUtil.FLAG_DEFAULT);
            }
        }
        mLightDB.close();
        // Cycles through seven values, 0 to 6, one step per send.
        colorIndex = colorIndex == 6 ? 0 : colorIndex + 1;
        if (!mSendAble) {
            startSendTimer(SEND_INTERVAL);
        }
    }

    private Timer mSendTimer;
    private long mSendModeTime;
    private int colorIndex;

    /**
     * One-shot timer that does nothing if one is already pending. It clears itself before it
     * re-enables sending, so the next send can always schedule again.
     */
    private void startSendTimer(final int interval) {
        if (mSendTimer == null) {
            mSendTimer = new Timer();
            mSendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopSendTimer();
                    mSendAble = true;
                }
            }, interval);
        }
    }

    /**
     * Also called from inside the timer's own task. Cancelling there ends the timer's thread after
     * that task returns.
     */
    private void stopSendTimer() {
        if (mSendTimer != null) {
            mSendTimer.cancel();
            mSendTimer = null;
        }
    }

    /**
     * Does nothing if a dummy timer already exists. Otherwise it opens the raw resource and reads
     * from it every 100 ms, starting at once. The reader is kept so that stopDummyTimer can close
     * it.
     */
    private void startDummyTimer() {
        if (mDummyTimer == null)
            try {
                final InputStream inputStream = context.getResources().openRawResource(R.raw.little_apple_waveform);
                final InputStreamReader inputReader = new InputStreamReader(inputStream, "gbk");
                final BufferedReader reader = new BufferedReader(inputReader);
                mDummyReader = reader;
                mDummyTimer = new Timer();
                mDummyTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A skipped tick reads nothing, so the stream does not advance while
                        // sending is throttled or playback is paused.
                        if (!mSendAble || state != STATE_PLAYING)
                            return;
                        // Each tick reads four characters and parses their trimmed text as one
                        // value. For example, " 140" against a baseline of 128 gives diff 12.
                        char[] chars = new char[4];
                        try {
                            // At end of stream nothing is sent, but the timer keeps ticking until
                            // it is stopped.
                            if (reader.read(chars) != -1) {
                                int curent = Integer.parseInt(new String(chars).trim());
                                // The dummy baseline is kept apart from mCurWave, and play does
                                // not reset it.
                                int diff = curent - mDummyCurWave;
                                if (Math.abs(diff) < 2)
                                    return;
                                sendBleData(diff);
                                mDummyCurWave = curent;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 100);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    }

    /**
     * The reader is closed only when a timer existed, since startDummyTimer sets both together.
     */
    private void stopDummyTimer() {
        if (mDummyTimer != null) {
            mDummyTimer.cancel();
            mDummyTimer = null;
            try {
                mDummyReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
    }
}
