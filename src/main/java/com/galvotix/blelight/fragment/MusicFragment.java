/*
 * Lists the device's music tracks, plays them through the shared MediaUtil and shows the play
 * state, progress, play mode and mute. Tracks are loaded only once the storage permission is held,
 * and playAt also requires the microphone permission. The choice of track goes through nextIndex,
 * previousIndex and randomIndex, which read mPlayMode, kept in preferences, and mCurrentIndex.
 * playAt sets the index and hands MediaUtil the completion listener, so a finished track chains
 * into the next. While the fragment is resumed and shown, a main-thread task redraws the state
 * every 500 ms. A local broadcast pauses playback, and onDestroy unmutes and releases MediaUtil.
 */
package com.galvotix.blelight.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.entity.Music;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.MediaUtil;
import com.galvotix.blelight.utils.SharedPreferencesUtil;
import com.galvotix.blelight.utils.Utoast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 音乐界面：播放本机音乐，MediaUtil 按音乐波形控制灯
 */
public class MusicFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MusicFragment";

    /**
     * Request code checked in onRequestPermissionsResult; results for other codes are ignored
     * there.
     */
    private static final int REQ_PERMISSIONS = 1;
    /** Reading the music list needs storage; MediaUtil's Visualizer needs the microphone permission. */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Milliseconds between two redraws of the play state and progress.
     */
    private static final int PROGRESS_INTERVAL = 500;

    /** Application context; null until the fragment is first attached. */
    private Context context;
    private MediaUtil mMediaUtil;
    private SharedPreferencesUtil mPreferences;
    private AudioManager mAudioManager;

    private final List<Music> mMusics = new ArrayList<>();
    private MusicAdapter mAdapter;
    /**
     * Position in mMusics, not a track id; -1 means no track has been chosen.
     */
    private int mCurrentIndex = -1;
    /**
     * Default only until onCreate reads the saved mode.
     */
    private int mPlayMode = Music.PLAY_LOOPING;
    /**
     * Reflects only mutes made through setMute; a change of the stream made elsewhere is not seen
     * here.
     */
    private boolean mIsMute;
    private final Random mRandom = new Random();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView mTvTitle, mTvCurrentTime, mTvTotalTime, mBtnMode, mBtnMute;
    private ImageView mBtnPlay;
    private SeekBar mSeekBar;

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (MainActivity.ACTION_STOP_MUSIC.equals(intent.getAction())) {
                Log.i(TAG, "stop music");
                // mMediaUtil is set in onAttach, which runs before onCreate registers this
                // receiver, so it is not null here.
                mMediaUtil.pause();
                refreshPlayState();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Called when a track ends by itself, so byUser is false and single mode repeats it.
            // With an empty list nextIndex gives -1, which playAt ignores.
            playAt(nextIndex(false));
        }
    };

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            refreshPlayState();
            // The task reschedules itself; startProgress removes any pending copy first so only
            // one chain runs.
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The application context keeps MediaUtil and the preferences from holding on to the
        // activity.
        context = ctx.getApplicationContext();
        // MediaUtil keeps the first context it gets, so it is given the application context.
        mMediaUtil = MediaUtil.getInstance(context);
        mPreferences = new SharedPreferencesUtil(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPreferences was created in onAttach, which runs before onCreate.
        mPlayMode = mPreferences.getPlayMode();
        LocalBroadcastManager.getInstance(context).registerReceiver(mStopReceiver,
                new IntentFilter(MainActivity.ACTION_STOP_MUSIC));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        view.findViewById(R.id.music_btn_menu).setOnClickListener(this);
        view.findViewById(R.id.music_btn_prev).setOnClickListener(this);
        view.findViewById(R.id.music_btn_next).setOnClickListener(this);
        mBtnPlay = (ImageView) view.findViewById(R.id.music_btn_play);
        mBtnPlay.setOnClickListener(this);
        mBtnMode = (TextView) view.findViewById(R.id.music_btn_mode);
        mBtnMode.setOnClickListener(this);
        mBtnMute = (TextView) view.findViewById(R.id.music_btn_mute);
        mBtnMute.setOnClickListener(this);
        mTvTitle = (TextView) view.findViewById(R.id.music_tv_title);
        mTvCurrentTime = (TextView) view.findViewById(R.id.music_tv_current_time);
        mTvTotalTime = (TextView) view.findViewById(R.id.music_tv_total_time);
        mSeekBar = (SeekBar) view.findViewById(R.id.music_seekbar);

        ListView listView = (ListView) view.findViewById(R.id.music_listview);
        listView.setEmptyView(view.findViewById(R.id.music_tv_empty));
        // The adapter reads mMusics directly, so any change to that list needs
        // notifyDataSetChanged.
        mAdapter = new MusicAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                playAt(position);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These use the buttons found in onCreateView, so they run here and not in onCreate.
        refreshModeButton();
        refreshMuteButton();
        // Only storage is checked here, but both permissions are requested together, so the
        // microphone can be granted up front.
        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loadMusic();
        } else {
            requestPermissions(PERMISSIONS, REQ_PERMISSIONS);
        }
        refreshPlayState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS) {
            return;
        }
        // Loads only while the list is still empty, so a grant after the microphone request from
        // playAt does not reload a list already shown.
        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && mMusics.isEmpty()) {
            loadMusic();
        }
        // The toast shows whenever either permission is still denied, even if the storage one was
        // granted.
        if (!hasAllPermissions()) {
            Utoast.show(context, R.string.music_screen_permission_denied);
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAllPermissions() {
        for (String permission : PERMISSIONS) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    private void loadMusic() {
        mMusics.clear();
        mMusics.addAll(mMediaUtil.getMusic());
        // MediaUtil outlives this screen, so a track it still holds is shown as current.
        mCurrentIndex = mMusics.indexOf(mMediaUtil.getCurrentMusic());
        mAdapter.notifyDataSetChanged();
        refreshPlayState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.music_btn_menu:
                ((MainActivity) getActivity()).openDrawer();
                break;
            case R.id.music_btn_play:
                togglePlay();
                break;
            case R.id.music_btn_prev:
                playAt(previousIndex());
                break;
            case R.id.music_btn_next:
                playAt(nextIndex(true));
                break;
            case R.id.music_btn_mode:
                switchPlayMode();
                break;
            case R.id.music_btn_mute:
                setMute(!isMute());
                break;
            default:
                break;
        }
    }

    private void playAt(int index) {
        // Out-of-range indexes, including the -1 given for an empty list, are ignored.
        if (index < 0 || index >= mMusics.size()) {
            return;
        }
        // Without the microphone permission nothing plays; the request is made again and the user
        // has to choose the track again after granting.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(PERMISSIONS, REQ_PERMISSIONS);
            return;
        }
        // The index is set before playing, so the title shows the chosen track even when play
        // fails.
        mCurrentIndex = index;
        // Each track starts from position 0 and gets the completion listener again.
        if (!mMediaUtil.play(mMusics.get(index), 0, mCompletionListener)) {
            Utoast.show(context, R.string.music_screen_play_failed);
        }
        refreshPlayState();
    }

    private void togglePlay() {
        switch (mMediaUtil.getState()) {
            case MediaUtil.STATE_PLAYING:
                mMediaUtil.pause();
                break;
            case MediaUtil.STATE_PAUSED:
                mMediaUtil.playContinue();
                break;
            default:
                // Any other state starts the current track, or the first when none is chosen;
                // playAt ignores this on an empty list.
                playAt(mCurrentIndex < 0 ? 0 : mCurrentIndex);
                break;
        }
        refreshPlayState();
    }

    /**
     * The track after the current one. Random mode picks any other track; single mode repeats
     * the track when it ends by itself, but the next button still moves on.
     */
    private int nextIndex(boolean byUser) {
        int count = mMusics.size();
        if (count == 0) {
            return -1;
        }
        // With no current track the first one is chosen, whatever the mode.
        if (mCurrentIndex < 0) {
            return 0;
        }
        switch (mPlayMode) {
            case Music.PLAY_RANDOM:
                return randomIndex();
            case Music.PLAY_SINGLE:
                // With 5 tracks and current 4, the next button gives (4+1)%5 = 0, while an
                // automatic end in single mode gives 4 again.
                return byUser ? (mCurrentIndex + 1) % count : mCurrentIndex;
            default:
                return (mCurrentIndex + 1) % count;
        }
    }

    private int previousIndex() {
        int count = mMusics.size();
        if (count == 0) {
            return -1;
        }
        // Random mode also picks at random for the previous button, once a track is current.
        if (mPlayMode == Music.PLAY_RANDOM && mCurrentIndex >= 0) {
            return randomIndex();
        }
        // From the first track or from no track this wraps to the last: with 5 tracks and current
        // 0 it gives 4.
        return mCurrentIndex <= 0 ? count - 1 : mCurrentIndex - 1;
    }

    private int randomIndex() {
        int count = mMusics.size();
        // One track leaves nothing else to choose. Callers only get here with mCurrentIndex at 0
        // or above.
        if (count == 1) {
            return 0;
        }
        // A different track than the current one.
        int index = mRandom.nextInt(count - 1);
        return index >= mCurrentIndex ? index + 1 : index;
    }

    private void switchPlayMode() {
        // Cycles looping, random, single, then back to looping; any unknown value falls back to
        // looping.
        switch (mPlayMode) {
            case Music.PLAY_LOOPING:
                mPlayMode = Music.PLAY_RANDOM;
                break;
            case Music.PLAY_RANDOM:
                mPlayMode = Music.PLAY_SINGLE;
                break;
            default:
                mPlayMode = Music.PLAY_LOOPING;
                break;
        }
        // Saved so the next instance starts in this mode from onCreate.
        mPreferences.setPlayMode(mPlayMode);
        refreshModeButton();
    }

    private int getModeText() {
        switch (mPlayMode) {
            case Music.PLAY_RANDOM:
                return R.string.music_screen_mode_random;
            case Music.PLAY_SINGLE:
                return R.string.music_screen_mode_single;
            default:
                return R.string.music_screen_mode_looping;
        }
    }

    /**
     * Whether this screen muted the music stream. Volume-up in MainActivity asks this even when
     * the screen was never shown.
     */
    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Unmutes the music stream muted by this screen.
     */
    public void cancelMute() {
        setMute(false);
    }

    @SuppressWarnings("deprecation")
    private void setMute(boolean mute) {
        // Null before onAttach has run; then neither the stream nor the flag changes.
        if (mAudioManager == null) {
            return;
        }
        // ADJUST_MUTE and ADJUST_UNMUTE exist from API 23; older versions use the deprecated
        // setStreamMute, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
        mIsMute = mute;
        refreshMuteButton();
    }

    private void refreshModeButton() {
        // No null check: callers are onViewCreated and a button click, both after the view exists.
        mBtnMode.setText(getModeText());
    }

    private void refreshMuteButton() {
        if (mBtnMute != null) {
            mBtnMute.setText(mIsMute ? R.string.music_screen_unmute : R.string.music_screen_mute);
        }
    }

    /**
     * Shows the current track, the play/pause button and the progress.
     */
    private void refreshPlayState() {
        // Callers include the broadcast receiver and the completion listener, which can run while
        // no view exists.
        if (getView() == null) {
            return;
        }
        int state = mMediaUtil.getState();
        mBtnPlay.setImageResource(state == MediaUtil.STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        // Guards against an index left out of range after a reload with fewer tracks.
        Music music = mCurrentIndex >= 0 && mCurrentIndex < mMusics.size() ? mMusics.get(mCurrentIndex) : null;
        mTvTitle.setText(music == null ? getString(R.string.music_screen_no_track) : music.title);

        int position = 0;
        // The stored duration is preferred; the player's is used only when the stored one is zero
        // or less.
        int duration = music == null ? 0 : music.duration;
        MediaPlayer player = mMediaUtil.getMediaPlayer();
        // The player's position is read only while playing or paused; any other state shows 0.
        if (player != null && (state == MediaUtil.STATE_PLAYING || state == MediaUtil.STATE_PAUSED)) {
            position = player.getCurrentPosition();
            if (duration <= 0) {
                duration = player.getDuration();
            }
        }
        mTvTotalTime.setText(DataUtil.millisecondsToMmss(duration));
        // Kept at 0 or above, since MediaPlayer.getDuration can return -1 when no duration is
        // available.
        mSeekBar.setMax(Math.max(duration, 0));
        mSeekBar.setProgress(position);
        mTvCurrentTime.setText(DataUtil.millisecondsToMmss(position));
    }

    private void startProgress() {
        // Removing first means repeated starts never run two chains at once.
        mHandler.removeCallbacks(mProgressTask);
        mHandler.post(mProgressTask);
    }

    private void stopProgress() {
        mHandler.removeCallbacks(mProgressTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment can be resumed while hidden, and the task then waits until it is shown.
        if (!isHidden()) {
            startProgress();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopProgress();
        } else {
            // The button is redrawn on show, because cancelMute can change the flag while the
            // screen is hidden.
            refreshMuteButton();
            startProgress();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The task writes to views, so it stops here before they are gone.
        stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mStopReceiver);
        // The app is closing: no muted stream or playing track is left behind.
        if (mIsMute) {
            // Undoes this screen's mute before the player is released.
            setMute(false);
        }
        mMediaUtil.relase();
    }

    private class MusicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMusics.size();
        }

        @Override
        public Music getItem(int position) {
            return mMusics.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the track's _id.
            return mMusics.get(position)._id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder keeps the three row views, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_music_tv_title);
                holder.artist = (TextView) convertView.findViewById(R.id.item_music_tv_artist);
                holder.duration = (TextView) convertView.findViewById(R.id.item_music_tv_duration);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Music music = getItem(position);
            holder.title.setText(music.title);
            holder.artist.setText(music.artist);
            holder.duration.setText(DataUtil.millisecondsToMmss(music.duration));
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView title;
        TextView artist;
        TextView duration;
    }
}
