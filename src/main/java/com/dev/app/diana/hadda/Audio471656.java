/*
 * Runs an Android screen that lists one audio playlist and controls its playback through a bound
 * AudioService. An AudioCacheService tracks downloaded copies, and Audio471656_PlaylistManager
 * loads, expands and saves the list in the background. onCreate either builds the playlist at once
 * from resource arrays or asks the manager for it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field, a synced service playlist and a
 * refreshed RecyclerView. onStart binds both services, starts a CacheSyncTask and registers three
 * receivers, and onStop releases each of these in turn, so the two must stay paired. Click
 * handlers, menus, receivers and the background task share the playlist, audioService and
 * cacheService fields, and many actions check isPlayingCurrentPlaylist so the controls drive the
 * service only while it holds this list.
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
import android.support.v4.content.ContextCompat;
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

public class Audio471656 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Static, so one helper serves every instance of this activity; here only isParentReachable uses
   * it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private int themeColor;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cacheService;
  private AudioService audioService;
  private AudioCacheApi connectionHolder;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private CacheSyncTask syncTask;
  /**
   * The metadata lookup that onPrepareDialog starts for dialog 3. It is cancelled when that
   * progress dialog is cancelled or the activity is destroyed, and cleared once showTrackInfo
   * runs.
   */
  MetadataTask pendingTask;
  /**
   * The track whose info dialog 3 is fetching. It is saved under "GettingTrackInfo" and restored
   * in onCreate, so onPrepareDialog still has it after the activity is recreated.
   */
  AudioItem pendingItem;
  /**
   * True when the resource arrays describe a list that the playlist manager must expand. It gates
   * loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh action in the options menu; onCreateOptionsMenu removes that item when this
   * is false.
   */
  private boolean needRefresh;
  /**
   * Set when the spinner is requested before the refresh menu item exists, so that
   * onCreateOptionsMenu can show it later. Saved as "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * True while dialog 2 is on screen. showTrackInfoLayout and onSaveInstanceState read it, and the
   * dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private View infoView;
  /**
   * Vertical scroll offset of the track info dialog. It is saved on rotation and applied after the
   * description is laid out; 0 shows the top.
   */
  int infoScrollY;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  private String statusText;
  /**
   * The URI that isNewHtml compares against to skip a live-stream metadata lookup. Being volatile,
   * a write from any thread is seen by the next read. It is saved under "LastBad7Html", and
   * onCreate must read it back with the same spelling.
   */
  volatile String lastBadHtml;
  private MenuItem refreshItem;
  private Playlist playlist;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
   * by refreshList or by the service connection, whichever first has the playlist and the service
   * it needs.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainedOnConfig;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio471656_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static boolean enabled = true;
  // Toggles the current time display while playback is paused.
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // timeCurrent is looked up lazily by setCurrentTime, so it may still be null when a tick
      // arrives; that tick is then skipped.
      if (timeCurrent != null) {
        // blinkVisible starts false, so the first tick hides the time and the next tick shows it
        // again; each tick flips the flag.
        timeCurrent.setVisibility(
          (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;
  /**
   * Polls the service once a second while it plays. The chain ends by itself once isPlaying turns
   * false, and refreshControls starts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // getPosition returns -1 when there is no position, and the time label then reads
          // "0:00".
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Reposting through the seek bar keeps each update on the UI thread and ties it to
            // this view.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private TextView trackTitleView;
  private TextView timeCurrent;
  private TextView timeTotal;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Stays -1 until onCreate resolves it through AppLabels.resolveId. The share fallbacks pass it
   * to AppLabels.getLabel.
   */
  int accentColor = -1;
  /**
   * Request code of a ringtone action waiting for a permission: 1 ringtone, 2 notification sound,
   * 3 alarm. -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the track position that the pending ringtone action applies to, not a sound type. -1
   * means nothing is pending.
   */
  private int pendingPermissionType = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * showToast reuses this one toast, so a new message replaces the text of the previous one.
   */
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Holds the result of bindService for the cache. It is set true on connect and false on
   * disconnect or in onStop, so onStart binds only when no binding is held.
   */
  private boolean cacheBound;
  /**
   * These flags decide which context-menu actions onCreateTrackContextMenu adds and which ones
   * onContextItemSelected carries out.
   */
  private boolean allowRingtone = true;
  private boolean allowNotification = true;
  private boolean allowAlarm = true;
  private boolean allowShare = true;
  /**
   * When false, the share item is removed from the options menu; when true, it is pinned to the
   * toolbar.
   */
  private boolean showShareAction = true;

  /**
   * Builds the share text for one track. Example: title "Song", artist "Ann", no album and year
   * "1999" give "Song (Ann, 1999)", followed by a space and the URI when the item is shareable.
   * With no title, only the URI is used and artist, album and year are ignored. With no item or
   * URI, the argument is empty.
   */
  private String getListeningText(AudioItem item) {
    String extra = "";
    if (item != null) {
      String title = item.title;
      boolean hasTitle = (title != null) && (title.length() > 0);
      if (hasTitle) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parenthesis is added only if at least one of artist, album or year is present, and
        // the parts are joined with ", " in that order.
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        extra = title;
        if (item.isShareable()) {
          if (extra.length() > 0) {
            extra += " ";
          }
          extra += item.uri;
        }
      }
      else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          extra = item.uri;
        }
      }
    }
    // The result always passes through the listening_to format string, even when extra is empty.
    return getString(R.string.listening_to, extra);
  }

  /**
   * Chooses the icon and text colors of the playback controls. -1 means no color was given: the
   * primary color of the toolbar theme is used when that attribute resolves, and otherwise
   * activeColor keeps its previous value.
   */
  private void applyToolbarTheme(int toolbarColor) {
    if (toolbarColor == -1) {
      // Not set: take the icon color from the toolbar theme, if there is one.
      int resId = ThemeUtils.resolveThemeRes(this, (R.attr.toolbar_theme));
      if (resId != 0) {
        toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, resId));
        activeColor = toolbarColor;
      }
    }
    else {
      activeColor = toolbarColor;
    }
    // Shuffle and repeat use inactiveColor when they are off. It equals activeColor unless there
    // is a toolbar theme to blend with.
    inactiveColor = activeColor;
    int resId = ThemeUtils.resolveThemeRes(this, (R.attr.toolbar_theme));
    if (resId != 0) {
      inactiveColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, resId), activeColor);
    }
    // Every view here is optional in the layout, so each lookup is null-checked. Only the shuffle
    // and repeat indicators get the inactive tint.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * When vibrantTextColor is set, it fills the background of the controls panel. vibMutedTextColor
   * goes to applyToolbarTheme, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantTextColor, int vibMutedTextColor) {
    if (vibrantTextColor != -1) {
      this.themeColor = vibrantTextColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(themeColor);
      }
    }
    applyToolbarTheme(vibMutedTextColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  /**
   * Saves the track info lookup, the dialog fields, the refresh flags and the title line. onCreate
   * reads the same keys back, so a key renamed here must also be renamed there.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while dialog 2 is shown; otherwise infoScrollY keeps its last
    // value and is not written.
    if ((showingTrackInfo) && (infoView != null)) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * requestCode is the ringtone action code (1, 2 or 3) that requestStoragePermission used for the
   * request. When the permission is granted, the matching sound is set for the track held in
   * pendingPermissionType. A denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared only after setAsRingtone above has read pendingPermissionType, whatever the outcome.
    pendingRequestCode = -1;
    pendingPermissionType = -1;
  }

  /**
   * Request code 50 is the return from the system write-settings screen that
   * requestWriteSettingsPermission opened. If the permission is now held, the saved action moves
   * on to the storage permission step; otherwise the pending action is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPermissionType != -1) {
          requestStoragePermission(pendingRequestCode, pendingPermissionType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingPermissionType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Before Android 6.0 (M) there is no runtime write-settings grant, so it is treated as held.
   */
  private boolean canWriteSettings() {
    boolean retVal = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retVal = Settings.System.canWrite(this);
    }
    return retVal;
  }

  /**
   * Stores the action code and track position first, because the answer arrives later, either in a
   * dialog callback or in onActivityResult after the settings screen closes. OK opens the settings
   * page with request code 50; Cancel, any other button and dismissal all clear the pending pair.
   */
  private void requestWriteSettingsPermission(final int where, final int index) {
    pendingRequestCode = where;
    pendingPermissionType = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              // The package URI tells the settings screen which app the grant is
                              // for.
                              intent.setData(Uri.parse("package:com.dev.app.diana.hadda"));
                              startActivityForResult(intent, 50);
                              break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingRequestCode = -1;
                              pendingPermissionType = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingPermissionType = -1;
                        }
                      });
  }

  /**
   * Second step of a ringtone action. Without storage permission it either shows a rationale first
   * or requests the permission directly, using the action code as the request code so
   * onRequestPermissionsResult can tell which sound type is meant. If the permission is already
   * held, the action runs now.
   */
  private void requestStoragePermission(int where, final int index) {
    pendingRequestCode = where;
    pendingPermissionType = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                             PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // Uses the field rather than where because this runs later,
                                  // inside a dialog callback; the field still holds where unless a
                                  // newer request replaced it.
                                  ActivityCompat.requestPermissions(
                                    Audio471656.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingRequestCode = -1;
                                  pendingPermissionType = -1;
                                  break;

                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingPermissionType = -1;
                            }
                          });
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          where);
        // onRequestPermissionsResult receives the result.
      }
    }
    else {
      // A code other than 1, 2 or 3 matches no case and only clears the pending pair.
      switch (where) {
        case 1:
          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingPermissionType = -1;
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by its which argument.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private void showToast(String message) {
    // A null or empty message shows nothing.
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Order matters here. The controls panel is inflated before its buttons are looked up, and saved
   * state is read before the way of loading the playlist is chosen, because a showing or pending
   * track info dialog changes the load request.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio471656_activity_title);

    // The controls live in a ViewStub. Inflating it replaces the stub, and NO_ID keeps the
    // inflated panel's own id. If inflation yields nothing, the stub is hidden.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View musicControlsPanel = musicControls.inflate();
      if (musicControlsPanel == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The list's own size does not depend on its rows, so setHasFixedSize lets the RecyclerView
    // skip relayout of itself when rows change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppLabels.resolveId(this);
    }

    boolean getTrackInfo = false;
    // After recreation, restores the track info data, the title line and the refresh flags.
    // getTrackInfo becomes true if the dialog was showing or a lookup was pending.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      getTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) getTrackInfo = true;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The title line may hold an error message from the service, so it is shown again exactly as
      // it was.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so a recreated activity does not start
    // the same track a second time.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // This instance obtains the playlist itself unless the manager is busy loading and already
    // holds one; in that busy case it waits for the manager's broadcast.
    if (!Audio471656_PlaylistManager.isLoading(this) || Audio471656_PlaylistManager.getLoadedPlaylist() == null) {
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio471656_track_types,
                                    R.array.Audio471656_track_files);

      if (playlistExpandable) {
        // Try to load it. If successful, the loaded instance replaces this one.
        needRefresh = true;
        boolean smallDelay = (showingTrackInfo || getTrackInfo);
        // A visible or pending track info dialog passes a maximum age of 0; otherwise the age is
        // 86400000 ms, which is 24 hours.
        loadPlaylist((smallDelay) ? 0L : 86400000L);
      }
      else {
        // A playlist built from the resource arrays is available immediately. Use it.
        Playlist.Builder x = new Playlist.Builder(this);
        // expandPlaylist sets the same key and the same class-name id on its builder.
        x.key = "Audio471656/playlist_901146_532887_471656";
        Playlist.Builder expander = x
          .fromResources(this,
                         R.array.Audio471656_track_files,
                         R.array.Audio471656_track_titles,
                         R.array.Audio471656_track_descriptions,
                         R.array.Audio471656_track_types);
        expander.source = Playlist.Source.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        // This path sends no request to the manager, so the adapter is attached here.
        refreshList();
      }
    }
    else {
      // The playlist manager is still loading a playlist.
      if (savedInstanceState == null) {
        // On recreation the bundle has already restored these flags, so they are computed only on
        // a fresh start.
        playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio471656_track_types,
                                      R.array.Audio471656_track_files);
        if (playlistExpandable) {
          needRefresh = true;
        }
      }
      // The spinner reflects an expansion that is already running; PLAYLIST_EXPANDED or an
      // expansion error hides it.
      if (Audio471656_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // The hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    View adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.attach(this, (LinearLayout)adLayout);

    WindowManager displayManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = displayManager.getDefaultDisplay();
    if (display != null) {
      // Recorded once for each creation of the activity.
      displayRotation = display.getRotation();
    }

    // -1 applies the theme colors until onToolbarSwatchReady supplies the swatch colors.
    applyToolbarTheme(-1);
  }

  private int displayRotation = -1;

  @Override
  protected void onStart() {
    // Runs every time the screen returns to the foreground and reacquires what onStop released.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested stops a second bind while the first is still pending. onStop clears both
    // flags, once bound or pending.
    if ((!this.boundToService) && (!bindRequested)) {
      bindRequested = true;
      // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE creates
      // the service if needed. boundToService is set only later, in onServiceConnected.
      Intent intent = new Intent("com.dev.app.diana.hadda.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // bindService returns false when the cache service cannot be bound; cacheBound then stays
      // false and the next onStart tries again.
      cacheBound = bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // A new sync task is created on each start, because onStop cancels and drops the previous one.
    // The task reads cacheService, which may still be null on the first start; it then finds
    // nothing to do.
    syncTask = new CacheSyncTask();
    syncTask.activity = this;
    syncTask.execute();

    // Each receiver is registered only while its field is null. onStop unregisters and nulls all
    // three, so registrations do not pile up across restarts.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.diana.hadda.broadcast.ERROR");
      // These receivers sit on the LocalBroadcastManager, so only broadcasts sent within this app
      // reach them.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Draws the controls from whatever service state is known now; playbackConnection redraws them
    // once the bind completes.
    refreshControls();
  }

  /**
   * Saves, in this activity's own preferences, the first fully visible row (which refreshList
   * scrolls back to) and the playlist's playback state and current index. Nothing is saved when
   * there is no layout manager.
   */
  private void savePlaylistState() {
    int position = 0;
    if (layoutManager != null) {
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1), as for an empty list, is stored as 0.
      if (position == RecyclerView.NO_POSITION) position = 0;
      int contentPosition = position;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", contentPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds a playlist that isSameAs this one. Many control paths use it
   * to decide whether to drive the service or only the local list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) &&
           playlist.isSameAs(audioService.getPlaylist());
  }

  private void setCurrentTime(String currentTime) {
    if (timeCurrent == null) {
      timeCurrent = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(currentTime);
    }
  }

  /**
   * Also records the text in statusText, which survives rotation and is compared with the no_track
   * placeholder elsewhere.
   */
  private void setTrackTitle(String trackTitle) {
    // The text may also be an error message.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setTotalTime(String totalTime) {
    if (timeTotal == null) {
      timeTotal = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(totalTime);
    }
  }

  /**
   * Plays one row. The local cursor moves first, and the item is fetched from the adapter to
   * confirm the row exists. The whole playlist then goes to the service before the play intent,
   * which names the row in TRACK_INDEX. Nothing happens without a bound service.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }
    if (item != null) {
      if (audioService != null) {

        audioService.setPlaylist(this.playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent startIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // Dropping the cached title view makes the next refreshControls overwrite the title with
        // the service's title.
        trackTitleView = null;
        // If the binding is gone, binding with the play intent reconnects and onServiceConnected
        // redraws the controls; otherwise they are redrawn now.
        if (!boundToService) {
          bindRequested = true;
          bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshControls();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The share item is either pinned to the toolbar with its icon or removed. The refresh item is
   * kept only while needRefresh holds, and a spinner requested before the menu existed is shown at
   * this point.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          int shareResId = R.drawable.ic_share_black_24dp;
          item.setIcon(shareResId);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the modes stored in preferences, so the menu also
   * reflects changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(
          (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF, and any other mode, checks the "off" entry.
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items handled here return true; every other item goes to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId) {
      // Stop sends the service's stop action even when the service is playing another list.
      case R.id.stop:
        if (audioService != null) {
          Intent pauseIntent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // Saves the scroll position first, because the expansion replaces the list and refreshList
        // then scrolls back to the saved row.
        savePlaylistState();
        expandPlaylist();
        getEventName(); getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        break;

      case R.id.share:
        // Sources of the share text, in order: the service's now-playing title unless it is the
        // no_track placeholder, plus the URI of a shareable current item; then this playlist's
        // current track through getListeningText; then the app label.
        String text = "";
        if ((audioService != null) && (audioService.hasTrack())) {
          String nowPlaying = audioService.getTitle();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && item2.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item2.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem item2 = playlist.getCurrentItem();
          text = getListeningText(item2);
        }

        // When no source gave any text, the app label fills the listening_to string.
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
                           AppLabels.getLabel(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
    }
    if (!handled) {
      boolean success = super.onOptionsItemSelected(item);
      if (success) {
        return true;
      }
      else {
        return false;
      }
    }
    return true;
  }

  /**
   * Each control either sends an intent to the bound service or, for prev and next while the
   * service plays another list, only moves the local cursor and redraws the rows. Without a
   * service, play, pause and stop do nothing.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play first hands this playlist to the service, then asks it to start at the playlist's
          // current index, or at 0 when there is no playlist.
          audioService.setPlaylist(this.playlist);
          audioService.startIndex = 0;
          Intent loadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          loadIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          loadIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
          startService(loadIntent);
          getEventName(); getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
            new Intent(audioService.getPauseAction(),
                       null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent pauseIntent =
            new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (viewId == R.id.prev) {
        // Prev and next drive the service only while it plays this list.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent =
            new Intent(audioService.getPreviousAction(),
                       null, this, audioService.getClass());
          startService(prevIntent);
        }
        else {
          // Either playlist not loaded yet, or it's different.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent =
            new Intent(audioService.getNextAction(),
                       null, this, audioService.getClass());
          startService(nextIntent);
        }
        else {
          // Either playlist not loaded yet, or it's different.
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // The shuffle button toggles between sequential and shuffle, and a toast names the new
        // mode.
        if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
        }
      }
    }
  }

  /**
   * Called when playback leaves the paused state and when the screen stops, so the time is not
   * left hidden in the middle of a blink.
   */
  private void showCurrentTime() {
    if ((blinkTask != null) && (timeCurrent != null)) {
      // Stop any current blinking and return to visible.
      blinkTask.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Applies the order to both the local and the service playlist, redraws the indicator and stores
   * the mode name under "PLAYLIST_MODE", where getShuffleMode reads it. A null or empty message
   * shows no toast; the menu choices pass null.
   */
  private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
    Playlist audioPlaylist = null;
    Playlist activity2Playlist = this.playlist;
    if (activity2Playlist != null) {
      activity2Playlist.playbackOrder = playbackOrder;
      if (playbackOrder ==
           Playlist.PlaybackOrder.SHUFFLE) {
        activity2Playlist.shuffle();
      }
    }

    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    // The service list gets the order even when it differs from ours, because shuffle and repeat
    // apply to whatever the service plays.
    if (audioPlaylist != null) {
      audioPlaylist.playbackOrder = playbackOrder;
      if (playbackOrder ==
           Playlist.PlaybackOrder.SHUFFLE) {
        if ((activity2Playlist == null) || (!audioPlaylist.hasSameTracks(activity2Playlist))) {
          // The activity's playlist was already shuffled if it is the same one.
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(playbackOrder);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
                         playbackOrder.name());
        editor.commit();
      }
    }
    if (toastMessage != null) {
      if (toastMessage.length() > 0) {
        showToast(toastMessage);
      }
    }
  }

  /**
   * This named file is shared by shuffle and repeat. The list position is stored through
   * getPreferences, which uses a different file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dev.app.diana.hadda.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Shuffle gets the active tint and keeps its current image; sequential, and any other order,
   * resets the icon and uses the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int actionIconResId = R.drawable.ic_shuffle_black_24dp;
      int indicatorColor = 0;
      switch (playbackOrder) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(actionIconResId));
          indicatorColor = inactiveColor;
          break;

        case SHUFFLE:
          indicatorColor = activeColor;
          break;

        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(actionIconResId));
          indicatorColor = inactiveColor;
          shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Reads the stored order and defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for
   * a stored name that is not a PlaybackOrder constant. The playlist and service fallbacks apply
   * only if no preferences object is returned.
   */
  private Playlist.PlaybackOrder getShuffleMode() {
    Playlist.PlaybackOrder currentPlaybackOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String playbackOrder =
        prefs.getString("PLAYLIST_MODE",
                        Playlist.PlaybackOrder.SEQUENTIAL.name());
      currentPlaybackOrder = Playlist.PlaybackOrder.valueOf(playbackOrder);
    }
    if (currentPlaybackOrder == null) {
      if (playlist != null) {
        return playlist.playbackOrder;
      }
      else if (audioService != null) {
        return audioService.getPlaybackOrder();
      }
      else {
        return Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return currentPlaybackOrder;
  }

  /**
   * Sets the mode on the service and on the local playlist, redraws the indicator and stores the
   * name under "REPEAT_MODE". The toast rules are the same as in setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE",
                         repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null) {
      if (toastMessage.length() > 0) {
        showToast(toastMessage);
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ by
   * tint: inactive for OFF, active for ALL_TRACKS.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int indicatorColor = 0;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          indicatorColor = inactiveColor;
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          indicatorColor = activeColor;
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorColor = activeColor;
          break;

        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same scheme as getShuffleMode, using "REPEAT_MODE" and a default of OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String playbackOrder =
        prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(playbackOrder);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      else if (audioService != null) {
        return audioService.getRepeatMode();
      }
      else {
        return Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Redraws the seek bar, the times, the title and the buttons. While the service plays this list
   * they follow the service; otherwise everything resets to 0:00, the no_track title and a
   * disabled seek bar. The seek bar is looked up again each time because onStop drops it.
   */
  private void refreshControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // The seek bar's range is the track duration, so progress values are positions in the unit
        // the service reports.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the line only when the title view is not cached, no text
          // was set, or the text is the no_track placeholder. An error message set while the view
          // is cached stays.
          if ((trackTitleView == null) ||
              (statusText == null) ||
              (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getTitle());
          }

          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          String durationString = "0:00";
          if (duration != -1) {
            durationString = TimeFormatter.format(duration);
          }
          setTotalTime(durationString);
          if (audioService.isPlaying()) {
            // Restarts the once-a-second progress loop.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. setProgress calls from the progress loop arrive with
            // fromUser false and are ignored.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The argument is isPlaying, so the pause button shows while the service plays.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showCurrentTime();
        // Rows are redrawn so they reflect the idle state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Callers pass true while playback is playing or preparing and false while it is stopped or
   * paused.
   */
  private void updatePlayPauseButtons(boolean paused) {
    // The pause button is shown only while this playlist is the one playing.
    boolean play = (paused && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (play) {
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
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Each entry uses the track position as its item id and the action as its group id: 6 track
   * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An
   * invalid position leaves the menu empty.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        // Track info is offered only when the item exists.
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone entry is offered only when hasTelephony holds, the same check setAsRingtone
      // makes.
      if (allowRingtone && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
   * manager it returns true.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)){
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * The item id carries the track position and the group id the action, as set in
   * onCreateTrackContextMenu. Unknown groups and an id of -1 go to super; every other group ends
   * by returning true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int contextPosition = item.getItemId();

    if (contextPosition != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent;
        switch (groupId) {
          case 1:
            // Ringtone
            if (allowRingtone) {
              // Ringtone-type actions need the write-settings permission first and the storage
              // permission second. The track position travels through both steps as
              // pendingPermissionType.
              if (canWriteSettings()) {
                requestStoragePermission(1, contextPosition);
              }
              else {
                requestWriteSettingsPermission(1, contextPosition);
              }
              return true;
            }
            break;

          case 2:
            // Notification sound
            if (allowNotification) {
              if (canWriteSettings()) {
                requestStoragePermission(2, contextPosition);
              }
              else {
                requestWriteSettingsPermission(2, contextPosition);
              }
              return true;
            }
            break;

          case 3:
            // Alarm sound
            if (allowAlarm) {
              if (canWriteSettings()) {
                requestStoragePermission(3, contextPosition);
              }
              else {
                requestWriteSettingsPermission(3, contextPosition);
              }
              return true;
            }
            break;

          case 4:
            // Share
            if (allowShare) {
              // Share sends the getListeningText of the chosen row; a missing playlist or item
              // shows an error toast instead.
              Intent shareIntent = null;
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(contextPosition);
                if (audioItem != null) {
                  String text = getListeningText(audioItem);
                  if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                                     AppLabels.getLabel(this, accentColor));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
                else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;

          case 11:
            // Download and play
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(contextPosition);
              // Live and non-streamable items are not downloaded, and the case leaves the switch.
              if ((audioItem != null) && (audioItem.isStreamable()) && (!audioItem.source.isLive())) {
                // A fresh request code keeps each PendingIntent distinct, since the system reuses
                // a PendingIntent whose request code and intent match an existing one.
                int downloadRequestId = IdGenerator.next();
                String title = audioItem.title;
                // The callback asks the playback service to play this row. It carries the playlist
                // id, the manager prefix, the title when present, and a nested PendingIntent that
                // reloads the saved playlist file.
                Intent callback = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null,
                                             this, AudioService.class);
                callback.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", contextPosition);
                callback.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                callback.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID", playlist.id);
                callback.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio471656_PlaylistManager.getPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  callback.putExtra("com.dev.app.diana.hadda.extra.TITLE", title);
                }
                Intent loadIntent =
                  Audio471656_PlaylistManager.createLoadIntent(this, "Audio471656_playlist.json");
                callback.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, IdGenerator.next(),
                                                           loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadRequestId,
                                                                        callback, 0);
                if (autoPlayIntent != null) {
                  // A bound cache service gets the download request directly; otherwise a DOWNLOAD
                  // intent starts the service with the same autoplay callback.
                  if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                  }
                  else {
                    // The cache service downloads the item and then starts playing it.
                    intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
                    intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                  }
                  getEventName(); getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(this,
                               R.string.error_unable_to_start_audio_service,
                               Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break;

          case 12:
            // Download
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(contextPosition);
              if ((audioItem != null) &&
                  (audioItem.isStreamable()) &&
                  (!audioItem.source.isLive())) {
                // A plain download is requested directly when the cache service is bound, or
                // through a DOWNLOAD intent with AUTOPLAY false otherwise.
                if (cacheService != null) {
                  cacheService.requestDownload(audioItem.uri);
                  return true;
                }
                intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
                startService(intent);
                return true;
              }
            }
            break;

          case 13:
            // Cancel download
            if ((playlist != null) &&
                (cacheService != null)) {
              AudioItem audioItem = playlist.getItem(contextPosition);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break;

          // Both groups play the row.
          case 14:
          case 15:
            playTrackAt(contextPosition);
            getEventName(); getActivityTitleForAnalytics();
            return true;

          // Pause and stop apply only when the service plays this list and the row is its current
          // track.
          case 16:
            // Pause
            if ((audioService != null) &&
                (playlist != null) &&
                (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(contextPosition))) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent pauseIntent =
                new Intent(audioService.getPauseAction(),
                           null, this, audioService.getClass());
              startService(pauseIntent);
              return true;
            }
            break;

          case 17:
            // Stop
            if ((audioService != null) &&
                (playlist != null) &&
                (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(contextPosition))) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent pauseIntent =
                new Intent(audioService.getStopAction(),
                           null, this, audioService.getClass());
              startService(pauseIntent);
              return true;
            }
            break;

          case 18:
            // Seek to the beginning
            if ((audioService != null) &&
                (playlist != null)) {
              // Seeking to the start also resets the row's cached progress. For a row that is not
              // playing, only the cached progress is reset, which needs the cache service.
              boolean handled = false;
              if ((isPlayingCurrentPlaylist() && playlist.isCurrentIndex(contextPosition))) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(contextPosition), 0);
                }
                handled = true;
              }
              else if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(contextPosition), 0);
                handled = true;
              }
              // Rows are redrawn so the reset progress shows.
              if (handled) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;

          case 19:
            // Delete from cache
            if (playlist != null) {
              // Deletes the cached copy directly when the cache service is bound, or through a
              // DELETE intent otherwise.
              AudioItem audioItem = playlist.getItem(contextPosition);
              if (audioItem != null) {
                if (cacheService != null) {
                  cacheService.deleteCached(audioItem.uri);
                  return true;
                }
                else {
                  intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE", null,
                                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                  startService(intent);
                  return true;
                }
              }
            }
            break;

          default:
            return super.onContextItemSelected(item);
        }
      }
      else if (playlist != null) {
        // Track info
        AudioItem audioItem = playlist.getItem(contextPosition);
        if (audioItem != null) {
          audioItem.source.isLive();
          // onPrepareDialog for dialog 3 reads pendingItem and starts the lookup.
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sends the track to SetRingtoneService together with the playlist folder and the sound type;
   * SetRingtoneReceiver listens for the result. External storage must be mounted, the index valid
   * and the source not live, and a ringtone also needs telephony. Each failure shows a toast.
   */
  private void setAsRingtone(int index, int type) {
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (mounted) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          Object obj = playlist.getItem(index);
          item = (AudioItem)obj;
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException. Only
   * setAsRingtone calls it, always with one of the three types.
   */
  private String getTypeLabel(int type) {
    int soundTypeResId = R.string.ringtone;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeResId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeResId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        soundTypeResId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(soundTypeResId);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);
    getEventName(); getActivityTitleForAnalytics();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Managed dialogs: 3 is an indeterminate progress dialog shown while track info loads, and 2
   * shows the result. Both are filled in onPrepareDialog, which runs each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) creates
        // and prepares it afresh.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progress;
        break;

      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.audio_track_info, null);
        // Kept so onSaveInstanceState can read the scroll offset and showTrackInfoLayout can fill
        // in the fields.
        infoView = view;
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(view)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Fills dialog 2 from the track info fields. Each field's heading, divider and text are hidden
   * together when its value is null or empty. A missing title shows a placeholder instead.
   */
  static void showTrackInfoLayout(Audio471656 activity) {
    // Does nothing unless dialog 2 is marked as showing and its view has been created.
    if (activity.showingTrackInfo) {
      if (activity.infoView != null) {
        TextView textView;

        textView = (TextView)activity.infoView.findViewById(R.id.title_text);
        if (textView != null) {
          if ((activity.infoTitle != null) && (activity.infoTitle.length() > 0)) {
            textView.setText(activity.infoTitle);
          }
          else {
            textView.setText(activity.getString(R.string.track_has_no_title));
          }
        }

        textView = (TextView)activity.infoView.findViewById(R.id.artist_text);
        View heading = activity.infoView.findViewById(R.id.artist_heading);
        View line = activity.infoView.findViewById(R.id.artist_line);
        if ((activity.infoArtist != null) && (activity.infoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(activity.infoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView)activity.infoView.findViewById(R.id.album_text);
        heading = activity.infoView.findViewById(R.id.album_heading);
        line = activity.infoView.findViewById(R.id.album_line);
        if ((activity.infoAlbum != null) && (activity.infoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(activity.infoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView)activity.infoView.findViewById(R.id.year_text);
        heading = activity.infoView.findViewById(R.id.year_heading);
        line = activity.infoView.findViewById(R.id.year_line);
        if ((activity.infoYear != null) && (activity.infoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(activity.infoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView)activity.infoView.findViewById(R.id.shoutcast_text);
        heading = activity.infoView.findViewById(R.id.shoutcast_heading);
        line = activity.infoView.findViewById(R.id.shoutcast_line);
        if ((activity.infoShoutcast != null) && (activity.infoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(activity.infoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView)activity.infoView.findViewById(R.id.description_text);
        heading = activity.infoView.findViewById(R.id.description_heading);
        line = activity.infoView.findViewById(R.id.description_line);
        if ((activity.infoDescription != null) && (activity.infoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(activity.infoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
              (ScrollView)activity.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; an earlier
              // scrollTo would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, activity.infoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  /**
   * Dialog 2 is refilled from the info fields. Dialog 3 starts the lookup, which later calls
   * showTrackInfo or removes the dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        showTrackInfoLayout(this);
        break;

      case 3:
        final AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null) {
          // A live source gets stream metadata unless its URI equals lastBadHtml; in that case the
          // result is shown at once with empty metadata.
          if (pendingItem.source.isLive()) {
            if (isNewHtml(pendingItem.uri)) {
              this.pendingItem = pendingItem;
              ArtworkTask artworkTask =
                new ArtworkTask(new Audio471656_TrackMetadataCallback(this, pendingItem));
              pendingTask = artworkTask;
              artworkTask.execute(new String[] { pendingItem.uri });
            }
            else {
              showTrackInfo(pendingItem, TrackMetadata.empty());
            }
          }
          else {
            this.pendingItem = pendingItem;
            TrackInfoCallback listener = new Audio471656_TrackInfoLoadedCallback(this, pendingItem);
            // A bundled asset is opened under the playlist folder when one is set: folder "music"
            // and uri "a.mp3" give "music/a.mp3".
            if (pendingItem.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(listener);
              pendingTask = assetTask;
              try {
                String uri = pendingItem.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                if ((folder != null) && (!"".equals(folder))) {
                  uri = folder + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(uri);
                assetTask.execute(new AssetFileDescriptor[] { afd });
              }
              catch (IOException e) {
                // If the asset cannot be opened, the lookup is dropped; after this prepare step
                // returns, the dialog is removed and a toast shows the file name.
                e.printStackTrace();
                pendingTask = null;
                this.pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      String uri = pendingItem.uri;
                      // The name is the text after the last slash: "music/a.mp3" shows "a.mp3",
                      // and a URI without a slash is shown whole because lastIndexOf returns -1.
                      String message = uri.substring(uri.lastIndexOf('/') + 1);
                      Toast.makeText(Audio471656.this, message, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else {
              FileMetadataTask fileTask = new FileMetadataTask(listener);
              pendingTask = fileTask;
              fileTask.execute(new String[] { pendingItem.uri });
            }
          }
        }
        else {
          // With no item, the dialog is removed and a not-found message is shown, again deferred
          // through the handler.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                Toast.makeText(Audio471656.this, R.string.error_track_info_not_found,
                               Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * False for a null URI; otherwise true unless the URI equals lastBadHtml.
   */
  private boolean isNewHtml(String uri) {
    if (uri != null) {
      return !uri.equals(lastBadHtml);
    }
    else {
      return false;
    }
  }

  /**
   * Clears the pending lookup, as showTrackInfo does first.
   */
  static void clearPendingTrackInfo(Audio471656 activity) {
    activity.pendingTask = null;
    activity.pendingItem = null;
  }

  /**
   * Scrolls the next track info back to its top, as showTrackInfo does before showing it.
   */
  static void resetTrackInfoScroll(Audio471656 activity) {
    activity.infoScrollY = 0;
  }

  /**
   * Finishes a lookup. The pending pair is cleared at once, and the handler then removes the
   * progress dialog, fills the info fields and shows dialog 2. Artist, album and year are always
   * blanked, and the description comes from the item.
   */
  void showTrackInfo(final AudioItem pendingItem, final TrackMetadata metadata) {

    pendingTask = null;
    this.pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // TrackMetadata.empty() is compared by identity.
          if ((metadata != null) && (metadata != TrackMetadata.empty())) {
              String lineSeparator = System.getProperty("line.separator");
              infoTitle = pendingItem.title;
              // A non-empty description is appended after two line separators: "Song" and "Live"
              // become "Song", a blank line, then "Live".
              if (metadata.getDescription().length() > 0) {
                infoTitle += lineSeparator + lineSeparator + metadata.getDescription();
              }
              String status = "";
              // The status reads online when metadata.status is non-zero. It is followed by lines
              // for current and unique listeners, peak, maximum and bitrate, each line ended by
              // the platform line separator except the last.
              status += getString((metadata.status != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                        lineSeparator;
              status += getString(R.string.metadata_current_listeners,
                                  metadata.currentListeners, metadata.uniqueListeners) +
                        lineSeparator +
                        getString(R.string.metadata_peak_listeners,
                                  metadata.peakListeners) +
                        lineSeparator +
                        getString(R.string.metadata_max_listeners,
                                  metadata.maxListeners) +
                        lineSeparator +
                        getString(R.string.metadata_bitrate,
                                  metadata.bitrate);
              infoShoutcast = status;
          }
          else {
            infoTitle = pendingItem.title;
            // Without metadata the status text is empty, so showTrackInfoLayout hides that
            // section.
            infoShoutcast = "";
          }

          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = pendingItem.description;
          // The new dialog opens at the top.
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(pendingItem.uri);
        }
      });
    }
  }

  /**
   * Cancels any running lookup and drops the service reference; onStop has already released the
   * binding.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    this.pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Releases what onStart acquired. The playlist is saved first, then the sync task is cancelled,
   * both services are unbound and the three receivers are unregistered and nulled. The cached
   * views are dropped so the next start finds them again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    showCurrentTime();

    if (playlistExpandable &&
        (!Audio471656_PlaylistManager.isSaving(this))) {
      // Skipped while the manager is already saving, so a second save does not start on top of it.
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // A pending bind is also unbound, because bindService was already called even if
    // onServiceConnected has not run yet.
    if (this.boundToService || this.bindRequested) {
      unbindService(playbackConnection);
      this.boundToService = false;
      this.bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * When the screen comes back, an expandable list is refreshed: an EXPANDED status starts a new
   * expansion, and a SAVED status starts a load with a maximum age of 86400000 ms (24 hours).
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio471656_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Attaches the ad layout again once the delayed ad load arrives.
    AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Marks that the activity is being kept across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedOnConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Returns "audio_event": "Audio" in lower case plus the "_event" suffix.
   */
  private static String getEventName() {
    String id = "_event";
    id = "Audio".toLowerCase() + id;

    return id;
  }

  /**
   * With the refresh item present, it expands the item's action view and clears the deferred flag;
   * otherwise it only sets the flag.
   */
  private void showRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    }
    else {
      refreshSpinning = true;
      // Shown once the menu item is created.
    }
  }

  /**
   * Always clears the deferred flag, so a later menu creation does not restart the spinner.
   */
  private void hideRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * The playlist is handed over through the manager's static setLoadedPlaylist before the SAVE
   * intent, which names the JSON file, starts the service.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.dev.app.diana.hadda.Audio471656.PlaylistManager.action.SAVE", null,
                                   this, Audio471656_PlaylistManager.class);
    saveIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME",
                        "Audio471656_playlist.json");
    Audio471656_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Asks the manager to rebuild the list from the resource arrays. The builder gets the same key
   * and id as the inline list in onCreate and the stored modes, but no tracks; the intent carries
   * the resource ids, the file name and a request to save after expanding. PLAYLIST_EXPANDED or an
   * ERROR with ERROR_EXPANDING status hides the spinner.
   */
  private void expandPlaylist() {
    Intent loadIntent = new Intent("com.dev.app.diana.hadda.Audio471656.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio471656_PlaylistManager.class);
    Playlist.Builder x = new Playlist.Builder(this);
    x.key = "Audio471656/playlist_901146_532887_471656";
    x.source = Playlist.Source.AUTOMATIC;
    x.playbackOrder = getShuffleMode();
    x.repeatMode = getRepeatMode();
    x.id = getClass().getName();

    Audio471656_PlaylistManager.setLoadedPlaylist(x.build());

    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio471656_track_files);
    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio471656_track_titles);
    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio471656_track_descriptions);
    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio471656_track_types);
    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME",
                        "Audio471656_playlist.json");
    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadIntent);
    showRefreshSpinner();
  }

  /**
   * Asks the manager to read the saved JSON file. The receiver handles the answer: PLAYLIST_LOADED
   * installs the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent loadIntent = new Intent("com.dev.app.diana.hadda.Audio471656.PlaylistManager.action.LOAD", null,
                                   this, Audio471656_PlaylistManager.class);
    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME",
                        "Audio471656_playlist.json");
    loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * Attaches an adapter on first use or swaps in the playlist, then scrolls to the row saved by
   * savePlaylistState.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio471656));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    int listIndex = 0;
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      // A requested track plays only while the service is loading or is paused on another list.
      // The request is dropped afterwards either way, so it is not replayed.
      if (autoPlayTrack >= 0) {
        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isLoading() ||
            (audioService.isPaused() && (isCurrentList == false))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isLoading() ||
            (audioService.isPaused() && (isCurrentList == false))) {
          playTrackAt(0);
        }
      }
      // Cleared after any pass that had both a playlist and a service.
      autoPlayPending = false;
    }
  }

  // Hands the freshly loaded playlist to the playback service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        // The playlist field is compared here; the receiver has already set it to newPlaylist
        // before calling. A service list identical to it skips the index mapping.
        if (!audioServicePlaylist.isIdenticalTo((Object)playlist)) {
          // When the service holds an unrelated list, it keeps that list. Nothing is handed over
          // and startIndex is not touched.
          if (!audioServicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept only when it points at the item the service is actually
          // playing; otherwise that item is looked up in the new list, first as an item and then
          // by URI. Example: index 3, but the playing item sits at position 5 of the new list, so
          // 5 is used.
          int index = audioServicePlaylist.getCurrentIndex();
          if ((index == -1) ||
              (!AudioItem.areSame(
                audioServicePlaylist.getItem(index),
                audioService.getCurrentItem()))) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                // Fall back to matching by URI only.
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state in either case.
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no playlist, which then simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Saves the scroll position whenever the screen leaves the foreground, so refreshList can
   * restore it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainedOnConfig = false;
  }

  /**
   * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist field,
   * reapply the stored repeat and shuffle modes, sync the service and redraw; NOT_LOADED starts an
   * expansion; among the errors, only an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean playlistMatches = false;
      String action = intent.getAction();
      if ("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Compared against the old playlist field, before it is replaced below.
        if ((audioService != null) &&
            ((audioService.getPlaylist() == null) ||
             (audioService.getPlaylist().isSameAs(playlist)))) {
          playlistMatches = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getShuffleMode();
        Playlist playlist = Audio471656_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
          Audio471656.this.playlist = playlist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A load is followed by a save. The expansion path below skips this because its request
          // already asked to save after expanding.
          savePlaylist();

          // When the service held no list or the same list, it is given the new instance directly.
          if (playlistMatches) {
            audioService.setPlaylist(Audio471656.this.playlist);
            audioService.startIndex = 0;
          }

          refreshControls();
          // Restarts the blink if the service is paused on this list.
          if ((audioService != null) &&
              isPlayingCurrentPlaylist() &&
              (AudioService.PlaybackState.
               Paused == audioService.getState())) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      }
      else if ("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same check as for a load, again made before the field is replaced.
        if ((audioService != null) &&
            ((audioService.getPlaylist() == null) ||
             (audioService.getPlaylist().isSameAs(playlist)))) {
          playlistMatches = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getShuffleMode();
        Playlist playlist = Audio471656_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
          Audio471656.this.playlist = playlist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playlistMatches) {
            audioService.setPlaylist(Audio471656.this.playlist);
            audioService.startIndex = 0;
          }
        }
        // Hidden whether or not a playlist was obtained.
        hideRefreshSpinner();
      }
      else if ("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status must name a PlaylistStatus constant; valueOf throws if it does not.
        String statusString = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;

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
   * Takes the service object from the binder, then names the cache data files it should use.
   */
  private ServiceConnection cacheConnection =
    new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
        cacheBound = true;
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.preload("Audio471656_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        // Only the bound flag and connectionHolder are reset; cacheService keeps its last value.
        cacheBound = false;
        connectionHolder = null;
      }
    };
  /**
   * Set when onServiceConnected runs and cleared by onServiceDisconnected and by onStop.
   */
  private boolean boundToService = false;
  private boolean bindRequested = false;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles broadcasts from the playback service and ignores all of them unless the service plays
   * this list. STATE_CHANGED redraws the controls and rows for the new state, POSITION_CHANGED
   * moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ((!isPlayingCurrentPlaylist())) {
        return;
      }
      if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");
        intent.getIntExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
        // valueOf throws if the extra is missing or does not name a PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            showCurrentTime();
            // A stopped player clears the title but leaves the no_track placeholder in place.
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            // true shows the pause button while the track is being prepared.
            updatePlayPauseButtons(true);
            showCurrentTime();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            // refreshControls resets the seek bar range and restarts the progress loop for the new
            // track.
            refreshControls();
            updatePlayPauseButtons(true);
            showCurrentTime();
            break;

          case Paused:
            // Paused shows the play button and starts the blink; showCurrentTime stops the blink
            // in the other states.
            updatePlayPauseButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;

          default:
            break;
        }
        // The rows are redrawn after every state change, whatever the new state is.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra moves the bar to 0.
          int position = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".
               equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows the no_track placeholder.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) &&
                 (audioService.getState() ==
                  AudioService.PlaybackState.Stopped)) {
          // While stopped, a previous track's title is cleared instead of shown.
          if (statusText != null) {
            if (!statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {
        // The message takes over the title line and, through statusText, survives rotation.
        String message = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  private ServiceConnection playbackConnection =
    new ServiceConnection() {
      // Once bound, the controls are redrawn, the blink resumes if the service is paused on this
      // list, the two playlists are reconciled, any requested auto-play starts, and the indicators
      // are redrawn.
      @Override
      public void onServiceConnected(ComponentName className, IBinder iBinder) {
        ServiceBinder binder = (ServiceBinder)iBinder;
        audioService = (AudioService)binder.service.get();
        boundToService = true;
        refreshControls();
        if (audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            if (AudioService.PlaybackState.
                Paused == audioService.getState()) {
              if (blinkTask != null) {
                blinkTask.start();
              }
            }
          }
        }

        boolean replacementListRequired = false;

        if (playlist != null) {
          if (audioService != null) {

            // A non-empty playlist held by the service replaces ours if it matches;
            // otherwise the service gets our playlist.
            Playlist p = audioService.getPlaylist();
            if (p != null) {
              if (p.size() != 0) {
                replacementListRequired = true;
              }
            }

            if (replacementListRequired) {
              // Adopting the service's instance makes both sides share one current index and
              // state. A non-empty service list that is not the same is left alone, and ours is
              // not handed over.
              if (playlist.isSameAs(p)) {
                playlist = p;
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                  playlistAdapter.setPlaylist(p);
                }
              }
            }
            else {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
            }

            // Auto-play runs here only when a playlist already exists; otherwise refreshList
            // handles it once the list arrives.
            if (autoPlayTrack >= 0) {
              playTrackAt(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            }
            else if (autoPlayPending) {
              playTrackAt(0);
              autoPlayPending = false;
            }
          }
        }

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        boundToService = false;
      }
    };

  /**
   * Created while the activity is constructed on the main thread, so runnables posted from any
   * callback run on that thread.
   */
  private final Handler handler = new Handler();


  /**
   * A background pass over this list that reconciles the cache service's records with the files on
   * disk and with what the service plays. It returns whether any record changed, and onPostExecute
   * redraws the rows only in that case. activity must be set before execute is called.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio471656 activity;

    /**
     * Does nothing without a playlist and a bound cache service. Without a playback service, a
     * shorter pass checks only the cached files.
     */
    @Override
    protected Object doInBackground(Object[] args) {
      boolean foundCached = false;
      Playlist playlist = activity.playlist;
      if ((playlist != null) && (activity.cacheService != null)) {
        // Both flags are read once per pass. When isCachingEnabled returns false, every file check
        // below counts as missing.
        boolean mobileData = NetworkState.isCachingEnabled();
        boolean wifi = NetworkState.isDownloadQueueEnabled();
        if (activity.audioService != null) {
          boolean playingCurrentList = playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem current = null;
          if (playingCurrentList) {
            current = activity.audioService.getCurrentItem();
          }
          else {
            // Used when another list is playing, so the current-item check below compares against
            // AudioItem.empty().
            current = AudioItem.empty();
          }
          int count = playlist.size();
          foundCached = false;
          // Checking isCancelled for each item lets onStop end the pass between items.
          for (int i = 0; (i < count) && (!isCancelled()); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean playingItem =
                item.matches(current);
              if (activity.cacheService.isTracked(key)) {
                CacheItem cacheItem =
                  activity.cacheService.getItem(key);
                CacheItem.CacheState cacheState = cacheItem.state;
                // A record marked cached whose file is gone is unmarked. A DOWNLOADED record
                // becomes cached if its file exists, and otherwise its state resets to NONE.
                if (cacheItem.cached) {
                  boolean exists = mobileData &&
                                   (activity.cacheService != null) &&
                                   (cacheItem.fileName != null) &&
                                   (cacheItem.fileName.length() > 0) &&
                                   ((new File(activity.cacheService.
                                   getCachePath(cacheItem.fileName))).exists());
                  if (!exists) {
                    activity.cacheService.setItemCached(key, false);
                    foundCached = true;
                  }
                }
                else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = mobileData &&
                                   (activity.cacheService != null) &&
                                   (cacheItem.fileName != null) &&
                                   (cacheItem.fileName.length() > 0) &&
                                   ((new File(activity.cacheService.
                                   getCachePath(cacheItem.fileName))).exists());
                  if (exists) {
                    activity.cacheService.setItemCached(key, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(key,
                                                        CacheItem.CacheState.NONE);
                  }
                  foundCached = true;
                }
                // The state is read again after the updates above, before the queue and playing
                // checks.
                cacheState = cacheItem.state;
                // A queued item is downloaded now only when the download queue is enabled and the
                // item is streamable and not live.
                if (wifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (item.isStreamable()) {
                    if (!item.source.isLive()) {
                      activity.cacheService.requestDownload(item.uri);
                    }
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                         (cacheState == CacheItem.CacheState.STREAMING)) {
                  if (!playingCurrentList || !playingItem) {
                    activity.cacheService.setItemStatus(key,
                                                        CacheItem.CacheState.STOPPED);
                    foundCached = true;
                  }
                }
              }
              if (playingCurrentList && playingItem) {
                // Mirror the playback state of the current item in the cache.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(key,
                                                        CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setItemStatus(key,
                                                        CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(key,
                                                      CacheItem.CacheState.PAUSED);
                }
                else {
                  // Neither playing nor paused: the record is left as it is and does not count as
                  // a change.
                  continue;
                }
                foundCached = true;
              }
            }
          }
        }
        else {
          // Without a playback service only the file checks run; a cached record whose file is
          // present, or a record in any other state, counts as no change.
          int count = playlist.size();
          foundCached = false;
          for (int i = 0; (i < count) && (!isCancelled()); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (activity.cacheService.isTracked(key)) {
                CacheItem cacheItem =
                  activity.cacheService.getItem(key);
                boolean exists = false;
                CacheItem.CacheState cacheState = cacheItem.state;
                if (cacheItem.cached) {
                  exists = mobileData &&
                           (activity.cacheService != null) &&
                           (cacheItem.fileName != null) &&
                           (cacheItem.fileName.length() > 0) &&
                           ((new File(activity.cacheService.
                           getCachePath(cacheItem.fileName))).exists());
                  if (exists) {
                    continue;
                  }
                  activity.cacheService.setItemCached(key, false);
                }
                else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                  exists = mobileData &&
                           (activity.cacheService != null) &&
                           (cacheItem.fileName != null) &&
                           (cacheItem.fileName.length() > 0) &&
                           ((new File(activity.cacheService.
                           getCachePath(cacheItem.fileName))).exists());
                  if (exists) {
                    activity.cacheService.setItemCached(key, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(key,
                                                        CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }
                foundCached = true;
              }
            }
          }
        }
      }
      // Boxed because the raw AsyncTask returns an Object.
      return new Boolean(foundCached);
    }

    @Override
    protected void onPostExecute(Object result) {
      // onPostExecute runs on the main thread, so the adapter can be touched here.
      boolean found = ((Boolean)result).booleanValue();
      if ((!isCancelled()) && (found) &&
          (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {}
  }
}
