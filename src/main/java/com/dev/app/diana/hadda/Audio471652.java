/*
 * Runs the audio playlist screen. It shows a playlist in a RecyclerView, drives the bound
 * AudioService for playback and the bound AudioCacheService for cached copies, and keeps the
 * on-screen controls in step with both. onCreate either builds the playlist from resource arrays
 * or asks Audio471652_PlaylistManager to load or expand it; the manager answers with local
 * broadcasts to PlaylistManagerReceiver, which replaces the shared playlist field and hands it to
 * the service. onStart binds both services, starts a CacheSyncTask and registers the receivers,
 * and onStop undoes each step, so either service field may be null when a handler runs. Service
 * state comes back as broadcasts to AudioServiceReceiver and through a one-second seek bar poller.
 */
package com.dev.app.diana.hadda;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the item-click and
 * context-menu listener that refreshPlaylistView passes to PlaylistAdapter. Its menu callbacks
 * turn a context-menu group id and position back into an action on that playlist row.
 */
public class Audio471652 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * -1 means the label resource is not resolved yet; onCreate resolves it once through
   * AppLabels.resolveId. The sharing paths use it as a fallback label when no track text can be
   * built.
   */
  int titleResId = -1;

  /**
   * Background pass that reconciles the cache service's record for each track of the activity's
   * playlist with the files on disk and with the live playback state. It reports whether any
   * record changed, so onPostExecute can redraw the list. onStart creates and runs a fresh task
   * each time, and onStop cancels it.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by onStart before execute(); the task reads the playlist and both service fields through
     * this reference rather than taking them as arguments.
     */
    Audio471652 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Two passes share the file check. Without a bound audio service only cached flags and
     * DOWNLOADED states are corrected. With one, it also queues downloads and writes PLAYING,
     * STREAMING, PAUSED or STOPPED states from the service's current track.
     */
    @Override
    protected final Object doInBackground(Object[] args2) {
      boolean changed = false;

      // The cache service may not be connected yet when onStart launches the task, because binding
      // completes asynchronously; in that case nothing is checked and the result is false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // When caching is disabled, needCached makes every file check below false. Every cached
        // item is then marked uncached, and every DOWNLOADED item is reset to NONE.
        boolean needCached = NetworkState.isCachingEnabled();
        boolean autoDownload = NetworkState.isDownloadQueueEnabled();

        if (activity.audioService == null) {
          int size = activity.playlist.size();
          // isCancelled() is tested on each iteration, so cancel(true) from onStop stops the pass
          // between tracks. Only the tracks already visited keep their corrections.
          for (int index=0; index<size && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  // A file counts as present only if caching is on, the record has a non-empty
                  // file name, and that name resolved through getCachePath exists on disk.
                  // Otherwise the cached flag is dropped.
                  boolean fileExists = needCached && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (!fileExists) {
                    activity.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                }
                else {
                  CacheItem.CacheState state = cacheItem.state;
                  // A finished download that is not yet marked cached is promoted to cached if its
                  // file is there, or reset to NONE if not. changed is set in both cases.
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists2 = needCached && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                    if (fileExists2) {
                      activity.audioCacheService.setItemCached(uri, true);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }
              }
            }
          }
        } else {
          // Playback states are only written when the service is playing this same playlist;
          // otherwise every PLAYING or STREAMING mark below counts as stale.
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // Outside the current playlist, items are compared with AudioItem.empty() instead of a
          // track the service took from another playlist.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          for (int index = 0; index < size && !isCancelled(); ++index) {

            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean fileExists = needCached && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                  if (!fileExists) {
                    activity.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = needCached && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                  if (fileExists) {
                    activity.audioCacheService.setItemCached(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With the download queue enabled, a QUEUED track is handed to requestDownload,
                // but only if it can be streamed and is not a live source. Live streams stay
                // queued.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isStreamable()) {
                    if (!item.source.isLive()) {
                      activity.audioCacheService.requestDownload(item.uri);
                    }
                  }
                }
                else {
                  // A PLAYING or STREAMING mark on any track that is not the service's current
                  // track is reset to STOPPED. This clears marks left by earlier playback.
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                    if (!isCurrentPlaylist || !isCurrentItem) {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }

              // This step runs whether or not the cache tracks the uri. The current track gets
              // STREAMING or PLAYING while the service plays and PAUSED while it is paused. A
              // stopped service leaves the status as the checks above set it.
              if (isCurrentPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
      }

      // The boxed flag is the Object result that onPostExecute casts back to Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // onPostExecute runs on the UI thread. The whole list is redrawn only when the pass changed
      // something and the task was not cancelled, so an unchanged pass costs no rebind.
      final Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && this.activity.playlistView != null) {
        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Ids for the managed dialogs that showDialog and removeDialog use: the track info sheet and the
   * spinner shown while its metadata is fetched.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_PROGRESS = 3;

  /**
   * Holds the ringtone request type across the permission dialogs and the settings screen: 1 is
   * ringtone, 2 notification sound, 3 alarm, the same numbers as the context-menu groups and the
   * permission request codes. -1 means nothing is pending.
   */
  private int pendingPermissionCode = -1;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * ringtone flow.
   */
  private final static int USER_PREFS_REQUEST = 50;
  /**
   * Playlist position that the pending ringtone request applies to, or -1. Every path that ends
   * the flow resets it together with pendingPermissionCode.
   */
  private int pendingPermissionArg = -1;


  /**
   * Builds the share text "title (artist, album, year) uri", leaving out the empty parts. For
   * title "Song", artist "A", year "2000" and no album it gives "Song (A, 2000)"; a shareable item
   * adds a space and its uri. With no title the uri stands alone. The result is always wrapped in
   * the listening_to string, so it is never empty, even when the item is null.
   */
  private String buildNowPlayingText(AudioItem item) {
    String str = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        str = trackTitle;
        String trackArtist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          str = str + " (";
          if (hasArtist) {
            str = str + trackArtist;
            if (hasAlbum) {
              str = str + ", " + album;
            }

            if (hasYear) {
              str = str + ", " + year;
            }
          }
          else if (hasAlbum) {
            str = str + album;
            if (hasYear) {
              str = str + ", " + year;
            }
          }
          else if (hasYear) {
            str = str + year;
          }

          str = str + ")";
        }

        // The uri is only appended in the branch that has a title; the title-less branch already
        // uses the uri as the whole text.
        if (item.isShareable()) {
          if (str.length() > 0) {
            str = str + " ";
          }
          str = str + item.uri;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          str = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, new Object[]{str});
  }

  /**
   * Registered with LocalBroadcastManager in onStart and removed in onStop. Every broadcast is
   * ignored unless the service is playing the playlist this activity shows, so playback of another
   * playlist does not disturb these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isCurrent = isPlayingCurrentPlaylist();

      if (!isCurrent) {
        return;
      }

      if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");
        int playbackState = intent.getIntExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);

        // valueOf requires the STATE extra to name a PlaybackState constant. A missing extra
        // throws NullPointerException and an unknown name throws IllegalArgumentException.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          case Playing: {
            // Playing redraws the seek bar and times from the service, which also schedules the
            // one-second progress poller, then shows the pause button and stops the blinking
            // label.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          }

          case Paused: {
            updatePlayPauseButtons(false);
            // Paused starts the blinker, which toggles the current-time label until a later state
            // calls stopTitleBlink.
            if (blinker != null) {
              blinker.start();
            }
            break;
          }

          case Stopped: {
            // onStop drops the seekBar reference, so it is looked up again here before being
            // reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();

            // Stopped clears the title unless it already shows the no-track text, so that
            // placeholder is not wiped out.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          case Preparing: {
            // Preparing already shows the service's title and the pause button, before any audio
            // arrives.
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }

            updatePlayPauseButtons(true);
            stopTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          }

        default:
			break;
        }

        // Each state change redraws all rows, so the row marks follow the new state. playlistView
        // is set in onCreate and not null-checked here.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio471652.this.seekBar != null) {
          // The position uses the same units as the seek bar's max, which refreshPlaybackUi takes
          // from getDuration. TimeFormatter renders the same value as the current-time label.
          int progress = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
          Audio471652.this.seekBar.setProgress(progress);
          Audio471652.this.setCurrentTimeText(TimeFormatter.format(progress));
        }
      }
      else if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");

        // An empty text falls back to the no-track string. While the service is stopped, a real
        // title is replaced by an empty string instead, unless the label already shows no-track
        // text.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null &&
          audioService.getState() == AudioService.PlaybackState.Stopped &&
          statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {
        // A broadcast error message takes the title line; an error without a message leaves the
        // title as it was.
        String errorMessage = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles outcomes from Audio471652_PlaylistManager. LOADED and EXPANDED adopt the manager's
   * current playlist, keep the user's saved repeat and shuffle modes and pass it to the service;
   * LOADED also saves it back. NOT_LOADED falls back to expanding from resources, and an expanding
   * error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service against the
        // old playlist. It is also true when the service has no playlist yet.
        boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Modes are read from preferences before the swap, so the loaded playlist's own modes are
        // overwritten by the user's last choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getShuffleMode();

        // The manager publishes its result through this static slot; expandPlaylist and
        // savePlaylist also write to it.
        Playlist newPlaylist = Audio471652_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;

          // The service is updated first, then the list, both mode indicators and the saved copy,
          // so the UI reads a playlist the service already holds.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (isPlayingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          // After a reload the blinking label is resumed if the service is paused on this
          // playlist, because refreshPlaybackUi may have stopped it.
          if (audioService != null &&
            isPlayingCurrentPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load rebuilds the playlist from the resource arrays, whose result arrives later
        // as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getShuffleMode();

        Playlist newPlaylist = Audio471652_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isPlayingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when the manager has no playlist to give, so a failed expansion
        // does not leave it running.
        hideRefreshItem();
      }
      else if ("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
        // ERROR_EXPANDING changes the UI; loading and saving errors are absorbed.
        String statusName = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch(status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.dev.app.diana.hadda.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Scroll offset of the track info sheet. onSaveInstanceState saves it and the description branch
   * of prepareDialog restores it after recreation.
   */
  int trackInfoScrollY;
  /**
   * trackInfoTitle through trackInfoDescription are the text of the track info sheet.
   * showTrackInfo fills them, prepareDialog displays them, and they survive recreation through the
   * saved state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose information is being fetched while the progress dialog shows. Context-menu group 6
   * sets it, prepareDialog reads it, and it is saved across recreation under "GettingTrackInfo".
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  MetadataTask pendingTask;
  /**
   * Uri for which hasNewHtml answers false, so a live item with this uri skips the network lookup
   * and shows empty metadata. Being volatile, a write made on one thread is seen by the next read
   * on another.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe an expandable playlist. It chooses between the
   * manager's load and expand route and the direct build, and it also governs the save in onStop
   * and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, refreshPlaylistView or onServiceConnected plays track 0 once the playlist and
   * service are both available.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainedOnConfigChange;
  protected RecyclerView playlistView;
  protected LinearLayoutManager playlistLayoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays it
   * through showRefreshItem.
   */
  private boolean refreshSpinning;
  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
   */
  private boolean needRefreshAction;
  private static boolean defaultEnabled = true;
  /**
   * True while the track info sheet is open; its OK button and cancel clear it. A restored true
   * value also makes onCreate load the playlist with a zero max age.
   */
  boolean showingTrackInfo;
  /**
   * Static, so one helper serves every instance of this activity for isParentReachable.
   */
  private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
  private CacheSyncTask cacheSyncTask;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheApi pendingCacheTask;
  private View trackInfoDialogView;
  private Playlist playlist;
  private boolean cacheServiceBound;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView blinkView;
  private TextView trackTitleView;
  private TextView totalTimeView;
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the view is missing. Several paths compare it
   * with the no-track string before overwriting, and it is saved across recreation.
   */
  private String statusText;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private LocalBroadcastManager broadcastManager;
  /**
   * A single Toast is reused, so a new message replaces the shown one rather than queueing behind
   * it.
   */
  private Toast toast = null;
  /**
   * Tint for the transport controls and time labels; applyToolbarTheme overwrites it from the
   * theme or the toolbar swatch.
   */
  private int primaryColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators in their off state; applyToolbarTheme derives it
   * from the primary color.
   */
  private int secondaryColor = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected. serviceBindPending covers the gap between
   * bindService and that callback, so onStart does not bind twice and onStop unbinds in either
   * state.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;

  /**
   * Feature switches: the first three gate the sound-setting context entries, the next one gates
   * the share entry, and showShareAction decides whether the toolbar share action is kept.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Current phase of the blinking time label, flipped on each blinker tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the UI thread. showTrackInfo and the
   * lookup error path use it for dialog work.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation at creation, or -1 when no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Track to start once the playlist and service are ready, taken from the launch intent's
   * "AutoPlayTrack" extra; -1 means none. It is consumed once and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Before API 23 there is no runtime write-settings grant, so the answer is always true there.
   */
  private boolean canWriteSettings() {
    boolean retVal = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retVal = Settings.System.canWrite(this);
    }

    return retVal;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a device reporting PHONE_TYPE_NONE
   * returns false, which hides and refuses the ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Both buttons go to the same click listener, which tells them apart by the which argument. The
   * cancel listener covers dismissing the dialog without a button.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * First step of the sound-setting flow when the app may not write system settings. The request
   * is stored so onActivityResult can resume it; OK opens the system write-settings page for this
   * package, while Cancel or dismissing clears the request.
   */
  private void requestWriteSettingsPermission(final int type, int actionId) {
    pendingPermissionCode = type;
    pendingPermissionArg = actionId;

    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            Uri uri = Uri.parse("package:com.dev.app.diana.hadda");
            intent.setData(uri);

            startActivityForResult(intent, USER_PREFS_REQUEST);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
            break;
        }
      }
    };

    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Second step: the storage permission. If it is missing, either a rationale dialog or a direct
   * request is shown, with the request type as request code so onRequestPermissionsResult can map
   * 1, 2 or 3 back to a sound type. If it is granted, the sound is set at once and the request
   * cleared.
   */
  private void requestRingtonePermission(int permissionRequestType, int actionId) {
    pendingPermissionCode = permissionRequestType;
    pendingPermissionArg = actionId;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            /* Should we show an explanation? */
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking for it again.

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Uses the pendingPermissionCode field as the request code; it equals
                // permissionRequestType because the method stored it on entry.
                ActivityCompat.requestPermissions(Audio471652.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);

                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
                break;
            }
          }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      } else {

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
      }
    } else {
      // Maps request types 1, 2 and 3 to the RingtoneManager type; any other value sets nothing
      // but still clears the pending request.
      switch (permissionRequestType) {
        case 1:
          setRingtoneOfType(actionId, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtoneOfType(actionId, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtoneOfType(actionId, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingPermissionCode = -1;
      pendingPermissionArg = -1;
    }
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getAnalyticsEventName() {
    return ("Audio" + "_event").toLowerCase();
  }

  /**
   * Only the three RingtoneManager types used by this activity have a label; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtypeLabel(int type) {
    String label = null;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return label;
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, track not live,
   * telephony for a ringtone. The first failure shows a long toast naming the sound type and
   * stops. Otherwise the item, the playlist folder and the type go to SetRingtoneService, which
   * does the work.
   */
  private void setRingtoneOfType(int position, int type) {
    String state = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtypeLabel(type)),
        Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      // An out-of-range position leaves item null, which is reported as
      // could-not-get-selected-item rather than throwing.
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }

      if (item != null) {
        if (item.source.isLive()) {
          Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, getRingtypeLabel(type)),
            Toast.LENGTH_LONG).show();
          return;
        }
        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        else {
          Intent intent = new Intent(Audio471652.this, SetRingtoneService.class);

          intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    return;
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    String[] classNames = res.getStringArray(R.array.activity_000_classes);
    return classNames;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio471652_activity_title);
  }

  /**
   * Asks the manager service to load the saved playlist file, passing maxAgeMillis through. The
   * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dev.app.diana.hadda.Audio471652.PlaylistManager.action.LOAD", null, this, Audio471652_PlaylistManager.class);
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471652_playlist.json");
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Pending state is cleared first, so a later cancel of the progress dialog finds no task. The
   * dialog work is posted to the UI thread's handler, because this method is package-visible and
   * takes results from metadata listeners.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);

          String shoutcast = "";

          // The empty instance is matched by reference. It and null both produce a sheet with only
          // the title and description and no stream statistics.
          if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackMetadata.getDescription();

            // A non-empty metadata description is placed under the track title after two line
            // separators; for title "Radio" and description "Live set" the title field becomes
            // "Radio", two line breaks, then "Live set".
            if (trackInfoTitle.length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + trackInfoTitle;
            }
            else {
              trackInfoTitle = item.title;
            }

            // A non-zero status shows the online string. The four count lines and the bitrate
            // follow, each on its own line.
            shoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            shoutcast = shoutcast + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + newLine;
            shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + newLine;
            shoutcast = shoutcast + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + newLine;
            shoutcast = shoutcast + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
          }
          else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = shoutcast;
          // Artist, album and year are emptied, so prepareDialog hides those sections on this
          // path. The scroll offset is reset to the top for the new track.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          hasNewHtml(item.uri);
        }
      });
    }
  }

  // Hands the reloaded playlist to the service, keeping the current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // The service playlist is only replaced when both the service and the new playlist exist;
    // otherwise the call has no effect.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // When the service is not playing the very object this activity held, the reload may only
        // replace a playlist isSameAs reports as the same one. For any other playlist the method
        // returns and the service keeps it untouched.
        if (!currentPlaylist.isIdenticalTo(this.playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Finds the service's current track in the reloaded list. The service playlist's own
          // index is trusted if it still points at that track; otherwise the track is searched by
          // item and then by uri. A track that moved from position 3 to 5 gets index 5.
          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An index of -1 leaves the new playlist's own current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service state lets rows and controls that read the playlist show the real
        // play state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // The ad container is attached again once the delayed ad load is signalled.
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.attach(this, layout);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Return from the system write-settings page. If writing is now allowed and a request is
   * pending, the flow continues to the storage permission step; otherwise the request is dropped.
   * super always runs for other request codes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case USER_PREFS_REQUEST: {
        if (canWriteSettings()) {
          if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
            requestRingtonePermission(pendingPermissionCode, pendingPermissionArg);
          }
        }
        else {
          pendingPermissionCode = -1;
          pendingPermissionArg = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1, 2 and 3 are the sound types from requestRingtonePermission, and the target
   * row is pendingPermissionArg. A denial or empty result sets nothing. Other codes go to super,
   * and the pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionCode = -1;
    pendingPermissionArg = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * SHUFFLE keeps the current icon and uses the primary tint; SEQUENTIAL and any other value reset
   * the icon and use the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.PlaybackOrder ord) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (ord) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;

        case SHUFFLE:
          color = primaryColor;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the order to the activity's playlist, reshuffling it for SHUFFLE, and to the service's
   * playlist. The service list is reshuffled too unless hasSameTracks reports the activity's
   * playlist has the same tracks. The choice is stored under PLAYLIST_MODE, which getShuffleMode
   * reads back; a null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.PlaybackOrder ord, String message) {
    if (playlist != null) {
      playlist.playbackOrder = ord;

      if (ord == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist currentPlaylist = null;

    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }

    if (currentPlaylist != null) {
      boolean isSamePlaylist = false;

      currentPlaylist.playbackOrder = ord;

      if (ord == Playlist.PlaybackOrder.SHUFFLE) {
        if (playlist != null) {
          isSamePlaylist = currentPlaylist.hasSameTracks(playlist);
        }

        if (!isSamePlaylist) {
          currentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(ord);

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", ord.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;

        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;

        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;

        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service, the activity's playlist, the indicator and the REPEAT_MODE
   * preference read by getRepeatMode. Menu selections pass a null message and so show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int viewId = view.getId();

    if (viewId == R.id.play) {
      // Play hands the activity's playlist to the service and starts it at the playlist's current
      // index, or 0 when there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, Audio471652.this, audioService.getClass());
        intent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);

        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, Audio471652.this, audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, Audio471652.this, audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.prev) {
      // When the service is playing this playlist, previous and next go to the service. Otherwise
      // only the activity's playlist cursor moves and the list is redrawn, so a different row is
      // selected without playing anything.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio471652.this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(Audio471652.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, Audio471652.this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(Audio471652.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle) {
      // The shuffle button switches between the two orders and toasts the new state.
      Playlist.PlaybackOrder ord = getShuffleMode();
      if (ord == Playlist.PlaybackOrder.SEQUENTIAL) {
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat) {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
      // each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
    return;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id encodes the action and its item id carries the playlist position, which
   * onContextItemSelected decodes. The info entry is added only for a non-null item, and the
   * ringtone entry only on devices with telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (this.playlist == null || !this.playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationSoundEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmSoundEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist position; -1 marks an item that belongs to the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent = null;
    boolean processed = false;
    AudioItem audioItem = null;

    switch (item.getGroupId()) {
      // Groups 1 to 3 start the sound-setting flow; the write-settings step comes first when the
      // app may not yet write system settings.
      case 1:
        if (ringtoneEnabled) {
          processed = true;

          if (canWriteSettings()) {
            requestRingtonePermission(1, position);
          }
          else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;

      case 2:
        if (notificationSoundEnabled) {
          processed = true;

          if (canWriteSettings()) {
            requestRingtonePermission(2, position);
          }
          else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;

      case 3:
        if (alarmSoundEnabled) {
          processed = true;

          if (canWriteSettings()) {
            requestRingtonePermission(3, position);
          }
          else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;

      // Share builds text with buildNowPlayingText and sends it with ACTION_SEND. When there is no
      // playlist or item, a long toast explains why instead.
      case 4:
        if (shareEnabled) {
          processed = true;
          int messageId = 0;

          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String message = buildNowPlayingText(audioItem);

              if (message.length() == 0) {
                message = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, titleResId)});
              }

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", message);
            } else {
              messageId = R.string.error_could_not_get_selected_item;
            }
          } else {
            messageId = R.string.error_no_playlist;
          }

          if (intent != null) {
            startActivity(intent);
          } else {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Track info stores the item and shows the progress dialog; onPrepareDialog then starts the
      // lookup for it. The menu event counts as handled even without a playlist.
      case 6:
        if (this.playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            boolean isLive = audioItem.source.isLive();
            this.pendingTrackItem = audioItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        processed = true;
        break;

      // Download-and-play for a streamable, non-live track. A PLAY intent for AudioService carries
      // the position, playlist id, manager prefix, title and a pending playlist reload. It is
      // wrapped in a PendingIntent that the cache runs after the download, through the bound cache
      // service or a DOWNLOAD intent when the service is not bound.
      case 11:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);

          boolean hasWritableCache = audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive();

          if (hasWritableCache) {
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = Audio471652.this.playlist;
            String title = audioItem.title;
            Intent serviceIntent = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null, Audio471652.this, AudioService.class);

            serviceIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", position);
            serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null) {
              serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            String managerPackage = Audio471652_PlaylistManager.getActionPrefix();
            serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX", managerPackage);

            if (title != null && !title.isEmpty()) {
              serviceIntent.putExtra("com.dev.app.diana.hadda.extra.TITLE", title);
            }

            Intent loadIntent = Audio471652_PlaylistManager.createLoadIntent(Audio471652.this, "Audio471652_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(Audio471652.this, IdGenerator.next(), loadIntent, 0);
            serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            PendingIntent servicePendingIntent = PendingIntent.getService(Audio471652.this, requestId, serviceIntent, 0);
            if (servicePendingIntent != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(audioItem.uri, false, true, servicePendingIntent);
              } else {
                Intent cacheIntent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, Audio471652.this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", servicePendingIntent);
                Audio471652.this.startService(cacheIntent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }

            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        processed = false;
        break;

      // Queues a streamable, non-live track for download without playback, through the bound cache
      // service or a DOWNLOAD intent with AUTOPLAY false.
      case 12:
        boolean enableQueueCache = false;

        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);

          if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive()) {
            enableQueueCache = true;
          }
        }

        if (enableQueueCache) {
          processed = true;
          if (this.audioCacheService != null) {
            this.audioCacheService.requestDownload(audioItem.uri);
          } else {
            Intent cacheIntent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, Audio471652.this.getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
            Audio471652.this.startService(cacheIntent);
          }
        }
        break;

      // Cancelling a download needs the bound cache service; without it nothing is sent.
      case 13:
        boolean enableDequeueCache = false;

        if (this.playlist != null && this.audioCacheService != null) {
          audioItem = this.playlist.getItem(position);

          if (audioItem != null) {
            enableDequeueCache = true;
          }
        }

        if (enableDequeueCache) {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
        processed = true;
        break;

      // Deletes the cached copy through the bound service or a DELETE intent, and returns true at
      // once.
      case 19:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE", null, Audio471652.this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
              Audio471652.this.startService(cacheIntent);
            }

            return true;
          }
        }

        processed = false;
        break;

      // Groups 14 and 15 both play the row's track.
      case 14:
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;

      // Pause and stop act only on the row that is the current index of the playlist the service
      // is playing. Auto-start is switched off before the service command is sent.
      case 16:
        if (audioService != null && this.playlist != null) {
          boolean playingTrack = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

          if (playingTrack) {
            processed = true;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, Audio471652.this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 17:
        if (audioService != null && this.playlist != null) {
          boolean playingTrack = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

          if (playingTrack) {
            processed = true;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, Audio471652.this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      // Restart-from-beginning seeks the service to 0 when the row is playing, and otherwise only
      // resets the stored progress in the cache, which needs the cache service. The list redraws
      // whenever either step ran.
      case 18:
        if (audioService != null && this.playlist != null) {
          boolean playingTrack = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

          if (playingTrack) {
            processed = true;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
            }
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
            processed = true;
          }

          if (processed) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio471652_activity_title);

    // The control bar is inflated from a stub; a null inflate result hides the stub instead.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(-1);
      View buttons = musicControls.inflate();
      if (buttons == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are kept in fields that updatePlayPauseButtons reuses. The other
    // buttons only need their click listener.
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(Audio471652.this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(Audio471652.this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain the recycler, because later methods use playlistView without null
    // checks.
    this.playlistView = ((RecyclerView)findViewById(R.id.recycler));
    this.playlistView.setHasFixedSize(true);
    this.playlistLayoutManager = new LinearLayoutManager(this);
    this.playlistView.setLayoutManager(this.playlistLayoutManager);

    if (this.titleResId == -1) {
      this.titleResId = AppLabels.resolveId(this);
    }

    boolean hasGettingTrackInfo = false;
    // Restores the track info sheet and title state. The keys must match those written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      hasGettingTrackInfo = this.pendingTrackItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");

      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }

      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so a recreated activity does not start the
    // track again.
    if (intent != null && savedInstanceState == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;

    // Unless the manager is already busy with a playlist it holds, the playlist source is chosen
    // here. An expandable list is loaded through the manager, with max age 0 when the track info
    // sheet or its lookup is being restored and 86,400,000 ms (24 hours) otherwise. A fixed list
    // is built directly from the resource arrays and shown at once.
    if (!Audio471652_PlaylistManager.isLoadingOrExpanding(this) || Audio471652_PlaylistManager.getCurrentPlaylist() == null) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio471652_track_types, R.array.Audio471652_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAgeMillisec = 0L;
        if (!this.showingTrackInfo && !hasGettingTrackInfo) {
          maxAgeMillisec = 86400000L;
        }

        loadPlaylist(maxAgeMillisec);
      }
      else {
        Playlist.Builder expander = new Playlist.Builder(this);
        // Same key, source, modes and id as the template in expandPlaylist, so both routes
        // describe the same playlist.
        expander.key = "Audio471652/playlist_901146_532887_471652";

        expander = expander.fromResources(this,
          R.array.Audio471652_track_files,
          R.array.Audio471652_track_titles,
          R.array.Audio471652_track_descriptions,
          R.array.Audio471652_track_types);

        expander.source = Playlist.Source.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        this.playlist = expander.build();

        refreshPlaylistView();
      }
    } else {
      // While the manager is still busy, the activity waits for its broadcast; a fresh start only
      // works out whether the refresh item is needed, and an expansion in progress shows the
      // spinner.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio471652_track_types, R.array.Audio471652_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Audio471652_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.attach(this, layout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to take the primary color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainedOnConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Named preference file for repeat and shuffle. List position and play state go to
   * getPreferences(MODE_PRIVATE) instead.
   */
  private SharedPreferences getPreferences2() {
    return getSharedPreferences("com.dev.app.diana.hadda.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name wins and OFF is the default. valueOf throws if the stored string is not a
   * constant name. The fallbacks to the playlist or the service apply only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  private Playlist.PlaybackOrder getShuffleMode() {
    Playlist.PlaybackOrder ord = null;

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      ord = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    }

    if (ord == null) {
      if (this.playlist != null) {
        ord = this.playlist.playbackOrder;
      }
      else if (audioService != null) {
        ord = audioService.getPlaybackOrder();
      }
      else {
        ord = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return ord;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, so refreshPlaylistView can scroll back
   * to it. The playlist's state name and current index are stored when a playlist exists.
   */
  private void savePlaybackState() {
    if (this.playlistLayoutManager == null) {
      return;
    }

    int firstVisibleItem = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleItem == -1) {
      firstVisibleItem = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisibleItem);
        if (this.playlist != null) {
          editor.putString("playerState", this.playlist.playbackState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    this.streamType = PodcastPreferences.getPlayerType(this);

    // Binding starts and keeps the audio service alive with BIND_AUTO_CREATE. The pending flag
    // stops a second bind before onServiceConnected runs.
    if (!this.serviceBound && !this.serviceBindPending) {
      this.serviceBindPending = true;
      Intent intent = new Intent("com.dev.app.diana.hadda.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheServiceBound) {
      // bindService's result is stored directly, so a failed bind leaves the flag false and the
      // next onStart tries again.
      this.cacheServiceBound = bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The pass starts at once. On a first start the cache service is usually not connected yet,
    // and the task then returns without changes.
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();

    // Each receiver is created and registered only when its field is null. onStop nulls the fields
    // after unregistering, so every start registers exactly once.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();

      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();

      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.diana.hadda.Audio471652.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistManagerReceiver = new PlaylistManagerReceiver();

      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Before the service connects, this shows the no-track state; onServiceConnected calls it
    // again with real data.
    refreshPlaybackUi();
    return;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
    // expansion, and a SAVED status a load with a 24-hour max age.
    if (this.playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Audio471652_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillisecs = 86400000L;
        loadPlaylist(maxAgeMillisecs);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStop() {
    super.onStop();
    stopTitleBlink();

    // The playlist is saved unless the manager is already saving or expanding it.
    if (this.playlistExpandable && !Audio471652_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // cancel(true) stops the sync pass between tracks; a new task starts in the next onStart.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (this.serviceBound || this.serviceBindPending) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBindPending = false;
    }

    if (this.cacheServiceBound) {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Cached views are dropped and looked up again later. A null seekBar also ends the progress
    // poller at its next tick.
    this.trackTitleView = null;
    this.seekBar = null;

    // The spinner is collapsed so it does not keep running while the screen is hidden.
    hideRefreshItem();
  }

  private void showToast(String message) {
    // Null or empty messages are ignored. The Toast is created once and only its text changes
    // afterwards.
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // The sheet's scroll offset is read only while it is open; otherwise the key is omitted and
    // onCreate falls back to 0.
    if (this.showingTrackInfo && this.trackInfoDialogView != null) {
      View scrollView = this.trackInfoDialogView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
    return;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // List position and play state are saved each time the activity pauses.
    savePlaybackState();

    this.retainedOnConfigChange = false;
    return;
  }

  @Override
  protected void onUserLeaveHint() {
    return;
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled so its callback does not reach a destroyed activity.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;

    super.onDestroy();
  }

  /**
   * Creates the adapter on first use, with this activity as context and as both listeners; later
   * calls only swap its playlist. The saved scroll position is restored, then any pending autoplay
   * runs.
   */
  private void refreshPlaylistView() {
    if (this.playlistView == null) {
      return;
    }

    if (this.playlistView.getAdapter() == null) {
      this.playlistView.setAdapter(new PlaylistAdapter(this,
                                                       this,
                                                       this,
                                                       this.playlist,
                                                       R.layout.audio_list_row_audio471652));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (this.playlistLayoutManager != null) {
        this.playlistLayoutManager.scrollToPosition(index);
      }
    }

    // Autoplay needs both a playlist and a connected service; otherwise the request waits for
    // onServiceConnected.
    if (this.playlist == null || audioService == null) {
      return;
    }

    // Without an explicit track only autoPlayPending can start playback, and then at track 0. In
    // both branches a track starts only if the service is loading or paused on another playlist,
    // and the request is cleared either way.
    if (this.autoPlayTrack < 0) {
      if (!this.autoPlayPending) {
        return;
      }

      boolean playingTrack = this.playlist.isSameAs(audioService.getPlaylist());

      if (audioService.isLoading() || (audioService.isPaused() && !playingTrack)) {
        playTrack(0);
      }
      this.autoPlayPending = false;
    }
    else {
      boolean playingTrack = this.playlist.isSameAs(audioService.getPlaylist());

      if (audioService.isLoading() || (audioService.isPaused() && !playingTrack)) {
        playTrack(this.autoPlayTrack);
      }
      this.autoPlayTrack = -1;
      this.autoPlayPending = false;
    }
    return;
  }

  /**
   * The track is read through the adapter, so a position outside the adapter's list sends nothing
   * to the service, although the playlist's current index has already been set.
   */
  private void playTrack(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
    AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

    if (trackItem == null) {
      return;
    }

    if (this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      // Auto-start is turned off before the explicit PLAY intent, which carries the chosen
      // position.
      this.audioService.setAutoStart(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", position);
      startService(intent);

      // The title view is looked up again on the next setTrackTitle, and refreshPlaybackUi then
      // fills in the new track's title.
      this.trackTitleView = null;

      // If no binding is live yet, the PLAY intent is also used to bind, and onServiceConnected
      // refreshes the UI later.
      if (!this.serviceBound) {
        this.serviceBindPending = true;
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Places an empty template playlist with the current modes in the manager's static slot. The
   * manager then gets the resource array ids to fill it and saves the result afterwards. The
   * spinner runs until PLAYLIST_EXPANDED, an expanding error or onStop hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dev.app.diana.hadda.Audio471652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471652_PlaylistManager.class);
    Playlist.Builder expander = new Playlist.Builder(this);
    expander.key = "Audio471652/playlist_901146_532887_471652";

    expander.source = Playlist.Source.AUTOMATIC;
    expander.playbackOrder = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Playlist templatePlaylist = expander.build();
    Audio471652_PlaylistManager.setCurrentPlaylist(templatePlaylist);

    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471652_track_files);
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471652_track_titles);
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471652_track_descriptions);
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471652_track_types);
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471652_playlist.json");
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshItem();
  }

  /**
   * The seek bar is looked up fresh on each call. When the service plays this playlist it is
   * enabled with the track's duration as max and its position as progress; a -1 position or
   * duration shows 0:00. Otherwise the controls fall back to the no-track state.
   */
  private void refreshPlaybackUi() {
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar == null) {
      return;
    }

    if (this.audioService != null && isPlayingCurrentPlaylist()) {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack()) {
        this.seekBar.setMax(audioService.getDuration());
        // The service title is applied only when no title view is cached or the status is empty or
        // the no-track text, so a newer broadcast title is not overwritten.
        if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(this.audioService.getTitle());
        }

        int progress = audioService.getPosition();
        String pos = "0:00";
        if (progress != -1) {
          this.seekBar.setProgress(progress);
          pos = TimeFormatter.format(progress);
        }
        else {
          this.seekBar.setProgress(0);
        }
        setCurrentTimeText(pos);

        progress = audioService.getDuration();
        pos = "0:00";
        if (progress != -1) {
          pos = TimeFormatter.format(progress);
        }

        setTotalTimeText(pos);

        // While playing, the poller is scheduled one second ahead and keeps rescheduling itself
        // while playback continues.
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      } else {
        this.seekBar.setProgress(0);
      }

      // The listener is reinstalled on each refresh. Only user drags seek, and only while the
      // service plays this playlist; the time label follows the thumb in any case.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (!fromUser || audioService == null) {
            return;
          }

          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormatter.format(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
      return;
    }
    else {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();

      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

    return;
  }

  /**
   * statusText is updated even when the view cannot be found, so the saved state and the no-track
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * This label is the same view the blinker toggles while paused.
   */
  private void setCurrentTimeText(String time) {
    if (this.blinkView == null) {
      this.blinkView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.blinkView != null) {
      this.blinkView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }

  /**
   * Pause shows only when playback is running and the service is on this playlist; in every other
   * case play shows. Each found button is set, so exactly one is visible when both exist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playingCurrent = false;

    if (isPlaying && isPlayingCurrentPlaylist()) {
      playingCurrent = true;
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playingCurrent) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playingCurrent) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The static slot is set before the SAVE intent so the manager writes this activity's playlist
   * to the file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dev.app.diana.hadda.Audio471652.PlaylistManager.action.SAVE", null, this, Audio471652_PlaylistManager.class);
    intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471652_playlist.json");
    Audio471652_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * False whenever either the service or the playlist is missing.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null
      && this.playlist != null
      && this.playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * -1 means take the primary color from the toolbar theme; a theme id of 0 leaves the current
   * color. The secondary color is the theme blended with the primary, or equal to it without a
   * theme. Controls and labels get the primary tint, and the two mode indicators get the secondary
   * one.
   */
  private void applyToolbarTheme(int color2) {
    if (color2 == -1) {
      int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (theme != 0) {
        int contrastColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
        this.primaryColor = contrastColor;
      }
    }
    else {
      this.primaryColor = color2;
    }

    this.secondaryColor = this.primaryColor;
    int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.secondaryColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, theme), this.primaryColor);
    }

    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    textView = (TextView)this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    imageView = (ImageView)this.findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)this.findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    // A toolbarColor of -1 leaves the control bar background as it was. textColor goes to
    // applyToolbarTheme, where -1 again means the theme color.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarTheme(textColor);
  }

  /**
   * Leaves the label visible, so stopping during the hidden phase does not leave the time blank.
   * Nothing happens before the label has been found.
   */
  private void stopTitleBlink() {
    if (this.blinker != null && this.blinkView != null) {
      this.blinker.stop();
      this.blinkView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The inflated sheet is kept so prepareDialog can fill it and onSaveInstanceState can read
        // its scroll offset.
        this.trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };

        return builder.setCancelable(true).setView(this.trackInfoDialogView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
      }

      case DIALOG_PROGRESS: {
        ProgressDialog progressDialog = new ProgressDialog(this);

        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);

        // Cancelling the spinner also cancels the lookup and clears its item, but only while a
        // task is pending; once showTrackInfo has cleared it, cancel does nothing extra.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (Audio471652.this.pendingTask != null) {
              Audio471652.this.pendingTask.cancel(true);
              Audio471652.this.pendingTask = null;
              Audio471652.this.pendingTrackItem = null;
              Audio471652.this.removeDialog(DIALOG_PROGRESS);
            }
          }
        };

        progressDialog.setOnCancelListener(cancelListener);

        return progressDialog;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Runs on every showDialog, so the sheet is refilled or a new lookup starts each time a dialog
    // appears.
    prepareDialog(id);
  }

  /**
   * Fills the track info dialog from the track info fields, or starts the lookup that the
   * progress dialog waits for.
   */
  private void prepareDialog(int id) {
    // The sheet is filled only while showingTrackInfo is set. Each section of artist, album, year,
    // stream statistics and description shows its heading, rule and text only when its text is
    // non-empty; otherwise all three are GONE.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && this.trackInfoDialogView != null) {
        TextView textView = (TextView)this.trackInfoDialogView.findViewById(R.id.title_text);

        String title = this.trackInfoTitle;
        // An empty title is replaced with the no-title placeholder.
        if (title == null || title.length() <= 0) {
          title = getString(R.string.track_has_no_title);
        }

        if (textView != null) {
          textView.setText(title);
        }

        View artistHeading = this.trackInfoDialogView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoDialogView.findViewById(R.id.artist_line);
        textView = (TextView)this.trackInfoDialogView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoDialogView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoDialogView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoDialogView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoDialogView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoDialogView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoDialogView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoDialogView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoDialogView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoDialogView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoDialogView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoDialogView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoDialogView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll restore is posted so it runs after layout, when the scroll view knows its
            // content height. It happens only when a description is shown.
            ScrollView scrollView = (ScrollView) this.trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              final ScrollView scrollView2 = scrollView;
              scrollView.post(new Runnable() {

                @Override
                public void run() {
                  scrollView2.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Live items use ArtworkTask with the metadata callback, unless hasNewHtml rejects the uri,
      // in which case the sheet opens at once with empty metadata. Non-live items read tags with
      // AssetMetadataTask for bundled assets or FileMetadataTask otherwise.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.source.isLive()) {
          boolean hasHtml = hasNewHtml(item.uri);

          if (hasHtml) {
            this.pendingTrackItem = item;
            MetadataTask.Listener listener = new Audio471652_TrackMetadataCallback(this, item);

            this.pendingTask = new ArtworkTask(listener);
            this.pendingTask.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else {
          this.pendingTrackItem = item;
          TrackInfoCallback listener = new Audio471652_TrackInfoLoadedCallback(this, item);

          if (item.isAsset()) {
            this.pendingTask = new AssetMetadataTask(listener);

            try {
              String assetFile = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                // A non-empty playlist folder prefixes the asset path: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                assetFile = folder + "/" + assetFile;
              }

              AssetFileDescriptor afd = getAssets().openFd(assetFile);
              ((AssetMetadataTask) this.pendingTask).execute(new AssetFileDescriptor[]{afd});
            } catch (IOException ioe) {
              // If the asset cannot be opened, the pending state is cleared and a fallback
              // runnable is posted to the handler instead.
              ioe.printStackTrace();
              this.pendingTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null) {
                this.handler.post(new Audio471652_TrackInfoFallback(this, item));
              }
            }
          } else {
            this.pendingTask = new FileMetadataTask(listener);
            this.pendingTask.execute(new String[]{item.uri});
          }
        }
      }
      else {
        // With no pending item there is nothing to fetch, so the spinner is closed on the next UI
        // loop.
        if (this.handler != null) {
          this.handler.post(new Runnable() {

            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);
            }
          });
        }
      }
    }
    return;
  }

  /**
   * Clears the pending lookup, as showTrackInfo does first.
   */
  void clearPendingTrackInfo() {
    this.pendingTask = null;
    this.pendingTrackItem = null;
  }

  /**
   * Scrolls the next track info back to its top, as showTrackInfo does before showing it.
   */
  void resetTrackInfoScroll() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Fills the track info dialog's views from the track info fields.
   */
  void fillTrackInfoDialog() {
    prepareDialog(DIALOG_TRACK_INFO);
  }

  /**
   * A null uri counts as not new; any other uri is new unless it equals lastBadHtml.
   */
  private boolean hasNewHtml(String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When enabled, the share action is always shown in the toolbar with its icon; otherwise it is
    // removed from the menu.
    if (this.showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }

    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needed. A spinner requested before the menu existed is
    // started now through showRefreshItem.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);

      if (this.refreshSpinning) {
        showRefreshItem();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu opens, the radio items are checked to match the stored shuffle and repeat
    // modes, since buttons can change them too.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.PlaybackOrder ord = getShuffleMode();
        MenuItem modeItem = subMenu.findItem(ord == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int modeResId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            modeResId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            modeResId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            modeResId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem modeItem = subMenu.findItem(modeResId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;

    switch (item.getItemId()) {
      case com.dev.app.diana.hadda.R.id.stop: {
        processed = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio471652.this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      case com.dev.app.diana.hadda.R.id.share:
        processed = true;
        String message = "";

        // Sharing prefers the service's current track: its title inside the listening_to text and,
        // for a shareable item, a space and the uri. Without a service track it uses the activity
        // playlist's current item, and as a last resort the app label.
        if (audioService != null && audioService.hasTrack()){
          String player = audioService.getTitle();

          if (player != null && player.length() > 0 && !player.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, new Object[]{player});
          }

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (item2.isShareable()) {
              if (message.length() > 0) {
                message = message + " ";
              }

              message = message + item2.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          message = buildNowPlayingText(currentItem);

        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.titleResId)});
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", message);
        startActivity(intent);
        break;

      case R.id.shuffle_mode_off: {
        Playlist.PlaybackOrder ord = Playlist.PlaybackOrder.SEQUENTIAL;
        setShuffleMode(ord, null);
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.PlaybackOrder ord = Playlist.PlaybackOrder.SHUFFLE;
        setShuffleMode(ord, null);
        break;
      }

      case R.id.repeat_mode_off: {
        // Repeat choices from the menu apply only when a playlist exists; shuffle choices always
        // apply.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          processed = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          processed = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          processed = true;
        }
        break;
      }

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      }

      case R.id.refresh: {
        // Refresh stores the list position first so the re-expanded list can scroll back to it.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;
      }

      default:
        break;
    }

    // Items not handled here go to the base class.
    if (!processed) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * Expanding the action view shows the spinner. Without a menu item yet, refreshSpinning records
   * the request for onCreateOptionsMenu.
   */
  private void showRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      this.refreshSpinning = false;
    } else {
      this.refreshSpinning = true;
    }
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    this.refreshSpinning = false;
  }

  /**
   * Polls the service once a second for the position and updates the seek bar and time label. It
   * stops rescheduling when playback ends, and returns at once when seekBar is null, as it is
   * after onStop.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          String timeString = "0:00";
          if (progress != -1) {
            seekBar.setProgress(progress);
            timeString = TimeFormatter.format(progress);
          }
          else {
            seekBar.setProgress(progress);
          }
          setCurrentTimeText(timeString);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          return;
        }
      }
    }
  };

  /**
   * On connect the service is stored and the UI refreshed, and blinking resumes if paused on this
   * playlist. A service without a playlist or with an empty one receives the activity's playlist.
   * For the same playlist the activity adopts the service's instance so both share one object and
   * current index; any pending autoplay then runs.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.service.get();
      serviceBound = true;
      refreshPlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();

        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(currentPlaylist)) {
          // After this the activity, the adapter and the service all read the same playlist
          // object.
          playlist = currentPlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
          }
        }

        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are refreshed last, after the playlist is settled.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.service.get();
      cacheServiceBound = true;
      // Both file names are set as soon as the cache service connects, before any cache action
      // from this screen reaches it.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Audio471652_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // pendingCacheTask is cleared along with the bound flag when the cache service disconnects.
      pendingCacheTask = null;
    }
  };

  // Toggles the current-time label while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (blinkView != null) {
        // Each tick shows or hides the label according to blinkVisible, then flips it for the next
        // tick.
        blinkView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

}
