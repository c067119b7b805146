/*
 * Plays tracks as both a started and a bound Service. Screens bind to read state and hand over a
 * Playlist, and they send the prefixed PLAY, PAUSE, STOP, NEXT and PREVIOUS actions as start
 * commands. Each track gets a new MediaPlayer, prepared asynchronously. The state turns PLAYING
 * before preparation, and onPrepared starts sound only if the state is still PLAYING by then.
 * While a track plays, a main-thread ticker broadcasts the position every second, and all changes
 * are broadcast only to this app's package.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of the playlist its screens hand it, one MediaPlayer at a time: an asset from
 * the playlist's folder, or a file or stream by its URL. It is bound for its getters and started
 * with its play, pause, stop, next and previous actions, and it tells the screens what it does by
 * broadcasts (category DEFAULT). A subclass names its own actions.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast actions and extras are fixed strings, unlike the command actions, so the screens
     * of every subclass listen to the same broadcasts.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.gardetra.koleksiringtonenokia.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.gardetra.koleksiringtonenokia.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE";

    /** How often the position is broadcast while a track plays, in ms. */
    private static final long POSITION_INTERVAL = 1000L;

    /** The value of the STATE extra. PLAYING is set as soon as a track is asked for. */
    private enum State { STOPPED, PLAYING, PAUSED }

    /** The player the screens asked for, sent back as the PLAYER_TYPE extra (1 in every screen). */
    public int playerType;

    private final String actionPrefix;
    private final IBinder binder = new ServiceBinder<AudioService>(this);
    /**
     * The handler is tied to the main looper, so the position ticker runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // getPosition is -1 until the player is prepared, and sendPosition turns that into 0.
            sendPosition(getPosition());
            // The ticker posts itself again each time. Only the removeCallbacks calls in pause and
            // releasePlayer end it, and every stop or track change goes through one of them.
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next releasePlayer. Player calls that need a prepared player
     * check it first.
     */
    private boolean prepared;
    /**
     * Milliseconds to seek to once the next player is prepared. 0 means the start of the track.
     */
    private int startPosition;
    private State state = State.STOPPED;
    /**
     * When true, setPlaylist starts the current track of a playlist handed to a stopped service.
     */
    private boolean autoPlay;

    /** @param actionPrefix the start of this service's action strings, e.g. "….action." */
    protected AudioService(String actionPrefix) {
        this.actionPrefix = actionPrefix;
    }

    public String getPlayAction() {
        return actionPrefix + "PLAY";
    }

    public String getPauseAction() {
        return actionPrefix + "PAUSE";
    }

    public String getStopAction() {
        return actionPrefix + "STOP";
    }

    public String getNextAction() {
        return actionPrefix + "NEXT";
    }

    public String getPreviousAction() {
        return actionPrefix + "PREVIOUS";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Play takes the TRACK_INDEX extra (the playlist's current index without it); the other
     * actions take none. Any PLAYER_TYPE extra is kept in playerType.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without the extra, the previous playerType is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                // Without TRACK_INDEX this is the playlist's current index, or -1 when there is no
                // playlist, in which case play returns at once.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip(true);
            } else if (getPreviousAction().equals(action)) {
                skip(false);
            }
        }
        // If the system kills the process, the service is not recreated until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's playlist without breaking off the track that plays. With auto play on, a
     * stopped service starts the list's current track at the list's position.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Resumes from the playlist's saved position. For example, a position of 42000 starts the
        // current track and seeks to 42000 ms once it is prepared. A playing or paused service
        // keeps its own track.
        if (autoPlay && state == State.STOPPED && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.position);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track the service is on (kept after a stop), or null when it has none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The playlist's repeat mode; OFF without a playlist or mode. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // This writes into the Playlist object itself, so anything holding the same Playlist
            // sees the change.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** True from the moment a track is asked for, while it loads too. */
    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** True while a track that is not one of the app's assets plays or pauses. */
    public boolean isStreaming() {
        // Remote files count as well as live streams.
        return state != State.STOPPED && currentItem != null && !currentItem.isAsset();
    }

    /** True while a track plays, loads or pauses. */
    public boolean hasNowPlaying() {
        return state != State.STOPPED && currentItem != null;
    }

    /** The title of the track that plays or pauses, or the no_track text. */
    public String getNowPlayingText() {
        if (!hasNowPlaying()) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
    }

    /** The playback position in ms, or -1 while no loaded track has one. */
    public int getPosition() {
        // The position is read only from a prepared player. Until then, or with no player, the
        // result is -1.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Drops the current track: the player is released and the service stops. */
    public void resetPlayback() {
        // stop does nothing when already stopped, but currentItem is still cleared, so
        // getCurrentItem returns null afterwards.
        stop();
        currentItem = null;
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index that isValidIndex rejects, including the -1 from onStartCommand, falls back to
        // the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Playback resumes only when paused on the same track: the index must match, and the item
        // at it must still match the loaded one, since setPlaylist may have swapped the list. Any
        // other case restarts the track from 0.
        if (state == State.PAUSED && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void pause() {
        if (state == State.PLAYING) {
            // A track that is still loading has nothing to pause. The PAUSED state alone makes
            // onPrepared skip start.
            if (prepared) {
                player.pause();
            }
            handler.removeCallbacks(positionTicker);
            setState(State.PAUSED);
            sendPosition(getPosition());
        }
    }

    private void resume() {
        // If preparation is still pending, only the state changes, and onPrepared starts playback
        // because the state is PLAYING again.
        if (prepared) {
            player.start();
            handler.post(positionTicker);
        }
        setState(State.PLAYING);
    }

    private void stop() {
        // When already stopped, nothing is broadcast and stopSelf is not called again.
        if (state != State.STOPPED) {
            releasePlayer();
            setState(State.STOPPED);
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
            // Screens are sent position 0 and a new now-playing text, which getNowPlayingText now
            // gives as no_track.
            sendPosition(0);
            // stopSelf ends the started state, and a bound screen keeps the service alive until it
            // unbinds.
            stopSelf();
        }
    }

    /**
     * Moves the playlist's cursor as its next or previous does (by its repeat mode) and plays the
     * track it lands on.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        if (forward) {
            // Both the NEXT command and the end of a track arrive here with MANUAL. How the cursor
            // moves is decided by Playlist.next.
            playlist.next(Playlist.AdvanceMode.MANUAL);
        } else {
            playlist.previous();
        }
        playCurrent();
    }

    /** Plays the playlist's current track from the start; with none current, the service stops. */
    private void playCurrent() {
        // When next or previous leaves no valid current track, for example after the last track
        // with repeat OFF, playback stops.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(0);
        } else {
            stop();
        }
    }

    /**
     * Loads the playlist's current track and plays it from the given ms once prepared. A track
     * that can't be opened stops the service with an ERROR broadcast.
     */
    private void startTrack(int fromPosition) {
        // The old player is released first so that two players never run at once. This also stops
        // the ticker and clears prepared.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        startPosition = fromPosition;
        // PLAYING is set before loading, so a PAUSE during preparation is recorded and honoured in
        // onPrepared.
        setState(State.PLAYING);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = mediaPlayer;
        try {
            if (item.isAsset()) {
                // The asset path is folder, then "/", then uri. For example, folder "tones" and
                // uri "a.mp3" give "tones/a.mp3". openFd throws for an asset it cannot open as a
                // descriptor, such as a compressed one, and that ends in fail.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The player does not need the descriptor once setDataSource returns, so it is
                    // closed at once.
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // prepareAsync returns at once. onPrepared or onError follows later on the main
            // looper.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An unreadable source stops the service and broadcasts ERROR naming the track.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Seeks to the saved position before starting. A start position of 0 skips the seek.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        // The state may have turned PAUSED during loading, and then the prepared player waits for
        // resume. A stop during loading would already have released this player.
        if (state == State.PLAYING) {
            mediaPlayer.start();
            handler.post(positionTicker);
        }
    }

    /**
     * After a track, ONE_TRACK plays it again; the other modes go on to the next one, which after
     * the last is the first with ALL_TRACKS and none with OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            playCurrent();
        } else {
            skip(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The message names the track by its title, or by its uri when the title is empty. An
        // untitled stream is therefore named by its URL.
        AudioItem item = currentItem;
        stop();
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
        send(intent);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            // release frees the player's native resources. A new player is built for every track.
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Broadcast on a new track too, though it plays on: the screens redraw their lists on it. */
    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Every state broadcast also carries the last received playerType.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    /** Sends the position in ms; 0 for a track that has none yet. */
    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Negative positions, such as getPosition's -1, go out as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0));
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
