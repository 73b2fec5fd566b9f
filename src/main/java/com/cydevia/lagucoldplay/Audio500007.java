/*
 * Drives a track list screen for one fixed playlist: it builds or loads the playlist, shows it in
 * a RecyclerView, and controls playback through a bound AudioService and download state through a
 * bound AudioCacheService. Loading, saving and expanding the playlist happen in
 * Audio500007_PlaylistManager, which passes its result back through a static current playlist and
 * local broadcasts; PlaylistManagerReceiver turns those into a new local playlist, a service sync
 * and a list refresh. Playback state arrives through AudioServiceReceiver broadcasts and the
 * progressRunnable poll, and both update the now playing row. Services are bound and receivers
 * registered in onStart and released in onStop, so the service fields can be null and the handlers
 * check them before use. Track context menu entries are routed by group ID to play, download,
 * ringtone, share and info actions, with permission dialogs in between for the ringtone-type
 * actions.
 */
package com.cydevia.lagucoldplay;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.cydevia.lagucoldplay.CacheItem.ItemStatus;
import com.cydevia.lagucoldplay.Playlist.AdvanceReason;
import com.cydevia.lagucoldplay.Playlist.Builder.BuildState;
import com.cydevia.lagucoldplay.Playlist.RepeatMode;
import com.cydevia.lagucoldplay.Playlist.ShuffleMode;
import com.cydevia.lagucoldplay.Playlist.Source;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control button wired in onCreate, as the adapter's
 * track-selection listener and as the builder of each track's context menu; refreshPlaylistView
 * passes this activity to TrackListAdapter in all three roles.
 */
public class Audio500007 extends AndromoActivity implements
    View.OnClickListener,
    TrackListAdapter.OnTrackSelectedListener,
    TrackListAdapter.OnContextMenuCreatedListener
{
    /**
     * Managed dialog IDs. DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog starts
     * the fetch; the fetch callbacks then remove it and show DIALOG_TRACK_INFO, filled from the
     * info fields.
     */
    private static final int DIALOG_TRACK_INFO = 2 ;
    private static final int DIALOG_GETTING_TRACK_INFO = 3 ;

    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult matches it. It differs from the context menu groups 1 to 3, which
     * handleRingtoneRequest uses as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50 ;

    protected RecyclerView recyclerView ;
    private TextView titleView ;
    private TextView currentTimeView ;
    private TextView totalTimeView ;

    private SeekBar seekBar ;
    private ImageButton playButton ;
    private ImageButton pauseButton ;
    /**
     * The pending ringtone-type request: pendingRequestGroup holds the context menu group (1, 2 or
     * 3) and pendingRequestItem the track index. They outlive the permission dialogs and the
     * system screen so the result callbacks know what to set; -1 in both means nothing is pending.
     */
    private int pendingRequestGroup = -1 ;
    private int pendingRequestItem = -1 ;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main) ;
    }

    // Analytics
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio500007_activity_title) ; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio" ; }

    // AndromoActivity implementation
    @Override
    protected boolean isToolbarEnabled() { return true ; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false ; }
    @Override
    protected boolean isDetailActivity() { return false ; }
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent classes for up navigation come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes) ;
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material") ;
    }

    // fields for configuration/rotation changes
    private static boolean initialized = true ;
    /**
     * Set when the activity is retained for a configuration change; onPause clears it again.
     */
    private boolean configurationChanging ;
    /**
     * Theme resource ID, resolved lazily in onCreate with -1 meaning not yet resolved; the share
     * actions pass it to AppTheme.getDisplayName for their fallback text.
     */
    int themeId = -1 ;
    /**
     * Display rotation captured at the end of onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1 ; // rotation at which activity was started

    /**
     * Static, so shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker() ;

    // Track info fields
    private View trackInfoView ;
    /**
     * Scroll offset of the track info dialog. It is saved across recreation and reapplied after
     * layout in onPrepareDialog; each fresh info result resets it to 0.
     */
    int trackInfoScrollY ;
    /**
     * Texts shown by DIALOG_TRACK_INFO. A null or empty value hides that section;
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription ;
    /**
     * Track whose info is being fetched. It is non-null from the context menu choice until the
     * fetch ends or is cancelled, and it is saved so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem trackInfoItem ;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoTask infoTask ;
    /**
     * URI of the last live stream whose metadata fetch returned null. Volatile because the
     * metadata callback writes it; a new info request for the same URI skips the fetch.
     */
    volatile String lastBadStreamUri ;
    /**
     * True while the info dialog is open; its OK and cancel listeners clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo ;

    /**
     * Refresh menu entry, kept only while the options menu contains it; the spinner methods expand
     * and collapse its action view.
     */
    private MenuItem refreshMenuItem ;
    /**
     * True when a saved playlist file exists. It selects loading over building in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable ;
    /**
     * Queued request to play from the top of the list once both the service and the playlist are
     * ready.
     */
    private boolean playPending ;
    /**
     * Set when the spinner was requested before the options menu existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenReady ;
    /**
     * Whether the refresh entry stays in the options menu.
     */
    private boolean refreshPending ;

    //
    // Track context menu
    //

    private static final int TRACK_CONTEXT_MENU_RINGTONE_SET = 1 ;
    private static final int TRACK_CONTEXT_MENU_NOTIFICATION_SET = 2 ;
    private static final int TRACK_CONTEXT_MENU_ALARM_SET = 3 ;
    private static final int TRACK_CONTEXT_MENU_SHARE_SET = 4 ;
    private static final int TRACK_CONTEXT_MENU_TRACK_INFO = 6 ;
    private static final int TRACK_CONTEXT_MENU_PAUSE = 16 ;
    private static final int TRACK_CONTEXT_MENU_STOP = 17 ;
    private static final int TRACK_CONTEXT_MENU_MARK_AS_UNPLAYED = 18 ;
    private static final int TRACK_CONTEXT_MENU_DOWNLOAD_PLAY = 11 ;
    private static final int TRACK_CONTEXT_MENU_DOWNLOAD = 12 ;
    private static final int TRACK_CONTEXT_MENU_DOWNLOAD_CANCEL = 13 ;
    private static final int TRACK_CONTEXT_MENU_DELETE = 19 ;
    private static final int TRACK_CONTEXT_MENU_PLAY = 14 ;
    private static final int TRACK_CONTEXT_MENU_RESUME = 15 ;

    /**
     * Switches for the optional context menu entries and the toolbar share action, consulted by
     * onItemContextMenuCreated, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true ;
    private boolean notificationMenuEnabled = true ;
    private boolean alarmMenuEnabled = true ;
    private boolean shareMenuEnabled = true ;
    private boolean shareOptionEnabled = true ;

    /**
     * Sets a track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is held. Its
     * callers reach it only after write-settings access is confirmed. Without storage permission
     * it keeps the request in the pending fields, asks for the permission (possibly after an
     * explanation dialog) and returns; onRequestPermissionsResult then finishes the job.
     */
    private void handleRingtoneRequest(final int requestGroup, final int itemId)
    {
        // Recorded before the check because the permission answer arrives later and only carries
        // the request code.
        pendingRequestGroup = requestGroup ;
        pendingRequestItem = itemId ;

        // make sure we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises explaining first, an OK/Cancel dialog precedes the request:
            // OK asks for the permission, while Cancel, back or any other button drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request) ;
                DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group doubles as request code so onRequestPermissionsResult
                                // can tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio500007.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup) ;
                                break ;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestGroup = -1 ;
                                pendingRequestItem = -1 ;
                                break ;
                        }
                    }
                } ;
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestGroup = -1 ;
                        pendingRequestItem = -1 ;
                    }
                } ;
                showConfirmDialog(message, buttonClicked, cancelListener) ;

                return ;
            }
            else
            {
                // no explanation needed, request permissions
                ActivityCompat.requestPermissions(Audio500007.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestGroup) ;
                // Nothing is set yet; onRequestPermissionsResult calls setRingtone with
                // pendingRequestItem if the user grants access.
                return ;
            }
        }

        // Permission already held: the group maps to a RingtoneManager type, e.g. group 3 becomes
        // TYPE_ALARM; any other group does nothing.
        switch (requestGroup)
        {
            case TRACK_CONTEXT_MENU_RINGTONE_SET:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE) ;
                break ;
            case TRACK_CONTEXT_MENU_NOTIFICATION_SET:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION) ;
                break ;
            case TRACK_CONTEXT_MENU_ALARM_SET:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM) ;
                break ;
            default:
                break ;
        }
        // The request is finished, so the pending state is cleared.
        pendingRequestGroup = -1 ;
        pendingRequestItem = -1 ;
    }

    /**
     * Builds the context menu for the track at playlist index itemId. Every entry stores that
     * index as its item ID and its action as the group, and onContextItemSelected repeats the same
     * checks before acting, so the two methods must stay in step.
     */
    @Override
    public void onItemContextMenuCreated(ContextMenu menu, int itemId)
    {
        // A missing playlist or an out-of-range index leaves the menu with no header and no
        // entries.
        if (playlist == null || ! playlist.isValidIndex(itemId)) return ;
        AudioItem item = playlist.getItem(itemId) ;
        // Without an item only a generic header is set and Track Info is left out; the entries
        // below that need the item check it again.
        if (item == null) menu.setHeaderTitle(R.string.audio_context_menu_title) ;
        else
        {
            menu.setHeaderTitle(item.title) ;
            menu.add(TRACK_CONTEXT_MENU_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info) ;
        }

        // The ringtone entry appears only where hasTelephony reports a phone radio or finds no
        // TelephonyManager.
        if (ringtoneMenuEnabled && hasTelephony()) menu.add(TRACK_CONTEXT_MENU_RINGTONE_SET, itemId, 0, R.string.audio_context_menu_ringtone) ;
        if (notificationMenuEnabled) menu.add(TRACK_CONTEXT_MENU_NOTIFICATION_SET, itemId, 0, R.string.audio_context_menu_notification_sound) ;
        if (alarmMenuEnabled) menu.add(TRACK_CONTEXT_MENU_ALARM_SET, itemId, 0, R.string.audio_context_menu_alarm_sound) ;
        if (shareMenuEnabled) menu.add(TRACK_CONTEXT_MENU_SHARE_SET, itemId, 0, R.string.audio_context_menu_share) ;

        // Player and download entries, each offered when its handler would act on it
        boolean isPlayerTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(itemId) ;
        // Play is offered for every valid index; Pause and Stop only when the service plays this
        // playlist and canPlayIndex accepts the index, the same test their handlers make.
        menu.add(TRACK_CONTEXT_MENU_PLAY, itemId, 0, R.string.audio_context_menu_play) ;
        if (isPlayerTrack) menu.add(TRACK_CONTEXT_MENU_PAUSE, itemId, 0, R.string.audio_context_menu_pause) ;
        if (isPlayerTrack) menu.add(TRACK_CONTEXT_MENU_STOP, itemId, 0, R.string.audio_context_menu_stop) ;
        // Download entries are limited to downloadable items that are not live streams, matching
        // the download handlers.
        if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
        {
            menu.add(TRACK_CONTEXT_MENU_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download) ;
            menu.add(TRACK_CONTEXT_MENU_DOWNLOAD_PLAY, itemId, 0, R.string.audio_context_menu_download_play) ;
        }
        if (item != null && audioCacheService != null)
        {
            // With the cache service bound, Cancel appears while the item is QUEUED or DOWNLOADING
            // and Delete when a cached copy exists.
            ItemStatus status = audioCacheService.getItem(item.uri).status ;
            if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) menu.add(TRACK_CONTEXT_MENU_DOWNLOAD_CANCEL, itemId, 0, R.string.audio_context_menu_download_cancel) ;
            if (audioCacheService.isItemCached(item.uri)) menu.add(TRACK_CONTEXT_MENU_DELETE, itemId, 0, R.string.audio_context_menu_delete) ;
        }
        // Mark as unplayed needs the audio service plus either this playlist in the service or a
        // bound cache service, the two cases its handler acts on.
        if (audioService != null && (isPlayerTrack || audioCacheService != null)) menu.add(TRACK_CONTEXT_MENU_MARK_AS_UNPLAYED, itemId, 0, R.string.audio_context_menu_mark_as_unplayed) ;
    }

    //
    // Activity Lifecycle
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up views and controls and restores saved UI state, then either asks the playlist
        // manager to load the saved playlist, builds the playlist from resource arrays, or, when
        // the manager is busy, waits for its broadcast. Services and receivers are attached later
        // in onStart.
        super.onCreate(savedInstanceState) ;

        // Created here because onStart registers the receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this) ;

        setToolbarTitle(R.string.Audio500007_activity_title) ;

        // The control bar comes from a stub; NO_ID keeps the inflated layout's own root ID. If
        // inflation returns nothing the stub is hidden and the control lookups below find nothing.
        ViewStub stub = findViewById(R.id.music_controls) ;
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls) ;
            stub.setInflatedId(View.NO_ID) ;
            if (stub.inflate() == null) stub.setVisibility(View.GONE) ;
        }

        // Buttons are looked up only if not already cached, and each click goes to onClick.
        if (playButton == null) playButton = findViewById(R.id.play) ;
        if (playButton != null) playButton.setOnClickListener(this) ;
        if (pauseButton == null) pauseButton = findViewById(R.id.pause) ;
        if (pauseButton != null) pauseButton.setOnClickListener(this) ;

        ImageButton button = findViewById(R.id.prev) ;
        if (button != null) button.setOnClickListener(this) ;
        button = findViewById(R.id.next) ;
        if (button != null) button.setOnClickListener(this) ;
        button = findViewById(R.id.indicator_shuffle) ;
        if (button != null) button.setOnClickListener(this) ;
        button = findViewById(R.id.indicator_repeat) ;
        if (button != null) button.setOnClickListener(this) ;

        // The recycler is used without a null check here and in later handlers, so the layout must
        // provide it.
        recyclerView = findViewById(R.id.recycler) ;

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this) ;
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as unknown.
        if (themeId == -1) themeId = AppTheme.getThemeId(this) ;

        // Becomes true when the info dialog was open or its data was still being fetched at the
        // last save; it changes the age limit passed to the playlist load below.
        boolean restoringTrackInfo = false ;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo") ;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html") ;
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo") ;
            restoringTrackInfo = showingTrackInfo ;
            // A saved trackInfoItem means a fetch was interrupted, which also counts as restoring
            // track info.
            if (trackInfoItem != null) restoringTrackInfo = true ;
            infoTitle = savedInstanceState.getString("TrackInfoTitle") ;
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum") ;
            infoArtist = savedInstanceState.getString("TrackInfoArtist") ;
            infoYear = savedInstanceState.getString("TrackInfoYear") ;
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast") ;
            infoDescription = savedInstanceState.getString("TrackInfoDescription") ;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText") ;
            // The last now-playing text is shown again at once rather than waiting for the
            // service.
            if (statusText != null) setTrackTitle(statusText) ;
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady") ;
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction") ;
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable") ;
        }

        Intent intent = getIntent() ;
        if (intent != null)
        {
            // Track index to autoplay from the starting Intent, or -1; refreshPlaylistView or
            // onServiceConnected consumes it.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1) ;
        }

        // Clears any queued play-from-top request for this new instance.
        playPending = false ;

        // Load or build the playlist unless the playlist manager is already working on it
        if (! Audio500007_PlaylistManager.isBusy(this))
        {
            // A saved playlist file makes the playlist expandable: it is loaded through the
            // manager and the refresh entry is kept in the menu.
            playlistExpandable = Playlist.exists(this) ;
            if (playlistExpandable)
            {
                refreshPending = true ;

                // One day, or 0 when the track info dialog was open or its data was still being
                // fetched at the last save.
                long maxAge = ! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0 ;
                // The age limit goes to the manager, whose reply arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED; the latter makes PlaylistManagerReceiver expand the
                // playlist instead.
                loadPlaylist(maxAge) ;
            }
            else
            {
                // No saved playlist: one is built synchronously from the four parallel resource
                // arrays, with the same ID that expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this) ;
                builder.id = "Audio500007/playlist_937400_804629_500007" ;
                builder.state = BuildState.IDLE ;

                Resources resources = getResources() ;
                String[] files = resources.getStringArray(R.array.Audio500007_track_files) ;
                String[] titles = resources.getStringArray(R.array.Audio500007_track_titles) ;
                String[] descriptions = resources.getStringArray(R.array.Audio500007_track_descriptions) ;
                String[] types = resources.getStringArray(R.array.Audio500007_track_types) ;

                builder.items = null ;
                builder.state = BuildState.IDLE ;

                buildItems:
                {
                    // All four arrays must exist and have equal length; element i of each
                    // describes track i. With three files, titles, descriptions and types, three
                    // items are added in order. On any mismatch items stays null, yet the build is
                    // still stamped DONE below.
                    if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length)
                    {
                        builder.items = new ArrayList<AudioItem>(files.length) ;
                        int count = files.length ;
                        for (int i = 0 ; i < count ; i++)
                        {
                            // a cancelled build is left unfinished
                            if (builder.state == BuildState.CANCELLED) break buildItems ;
                            String url = files[i] ;
                            // The type string must be the exact name of an AudioItem.ItemType
                            // constant; valueOf throws IllegalArgumentException otherwise.
                            AudioItem.ItemType type = AudioItem.ItemType.valueOf(types[i]) ;
                            AudioItem.Builder itemBuilder = new AudioItem.Builder() ;
                            itemBuilder.uri = url ;
                            itemBuilder.title = titles[i] ;
                            itemBuilder.description = descriptions[i] ;
                            itemBuilder.type = type ;
                            AudioItem item = itemBuilder.build() ;
                            builder.items.add(item) ;
                        }
                    }

                    // Reached only when the loop was not cut off by a cancelled state, so
                    // timestamp and DONE mark a complete build.
                    builder.timestamp = System.currentTimeMillis() ;
                    builder.state = BuildState.DONE ;
                }

                // Shuffle and repeat come from the saved preferences, with playlist or service
                // values only as fallback; ownerClassName ties the playlist to this activity
                // class.
                builder.source = Source.AUTOMATIC ;
                builder.shuffleSetting = getShuffleMode() ;
                builder.repeatSetting = getRepeatMode() ;
                builder.ownerClassName = getClass().getName() ;
                playlist = builder.build() ;

                // Shows the list; with no service connected yet, an autoplay request waits for
                // onServiceConnected.
                refreshPlaylistView() ;
            }
        }
        else
        {
            // The manager is busy, so its broadcast will deliver the playlist. Only a fresh start
            // recomputes the expandable and refresh flags; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.exists(this) ;
                refreshPending = playlistExpandable ;
            }

            // An expansion in progress shows the spinner, or defers it until the menu exists.
            if (Audio500007_PlaylistManager.isExpanding(this)) startRefreshSpinner() ;
        }

        // Volume keys control "media" volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC) ;

        // Load content ads
        AdManager.load(this, findViewById(R.id.contentAdLayout)) ;

        // Save current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() ;
        // Recorded so this instance knows the rotation it started with.
        if (display != null) displayRotation = display.getRotation() ;

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1) ;
    }

    /**
     * Index of a track to start automatically, taken from the AutoPlayTrack extra; -1 when there
     * is none or after it has been played.
     */
    private int pendingTrackIndex = -1 ;

    @Override
    protected void onRestart()
    {
        super.onRestart() ;

        // Back from stopped: for an expandable playlist, ads resume and the manager's last status
        // decides whether the playlist is expanded again (EXPANDED) or reloaded with a one-day age
        // limit (SAVED); any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.resume() ;

            PlaylistStatus status = Audio500007_PlaylistManager.readStatus(this) ;
            if (status == PlaylistStatus.EXPANDED) expandPlaylist() ;
            else
            if (status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS) ;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume() ;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed() ;
    }

    // Restore instance data
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState) ;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called when the activity is recreated for a configuration change, so the flag marks that
        // case until the next onPause clears it.
        configurationChanging = true ;
        return super.onRetainCustomNonConfigurationInstance() ;
    }

    // Save instance data
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys onCreate reads back; names and types must match there.
        super.onSaveInstanceState(outState) ;
        // Present only while a fetch is pending, so onCreate can tell that the progress dialog was
        // up.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem) ;
        outState.putString("LastBad7Html", lastBadStreamUri) ;
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo) ;
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview) ;
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY() ;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY) ;
            }
        }
        outState.putString("TrackInfoTitle", infoTitle) ;
        outState.putString("TrackInfoAlbum", infoAlbum) ;
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast) ;
        outState.putString("TrackInfoDescription", infoDescription) ;
        // Spinner and refresh-entry state survive recreation so the rebuilt options menu looks the
        // same.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady) ;
        outState.putBoolean("NeedRefreshAction", refreshPending) ;
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Content ads are loaded again into the same container when the base class reports a
        // delayed ad load.
        super.onDelayedAdLoad() ;

        // Load content ads
        AdManager.load(this, findViewById(R.id.contentAdLayout)) ;
    }

    //
    // Toolbar
    //

    private int toolbarColor ;

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newStatusBarColor)
    {
        // -1 means no toolbar color was found; the control bar then keeps its background.
        if (newToolbarColor != -1)
        {
            toolbarColor = newToolbarColor ;
            LinearLayout musicControls = findViewById(R.id.music_controls) ;
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor) ;
        }

        // The status bar color becomes the tint base; -1 lets applyThemeColors use the toolbar
        // theme instead.
        applyThemeColors(newStatusBarColor) ;
    }

    //
    // Permissions
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Return from the system write-settings screen. If access was granted, the pending request
        // re-enters handleRingtoneRequest, which may still ask for storage permission; otherwise
        // the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestGroup != -1 && pendingRequestItem != -1) handleRingtoneRequest(pendingRequestGroup, pendingRequestItem) ;
            }
            else
            {
                pendingRequestGroup = -1 ;
                pendingRequestItem = -1 ;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent) ;
    }

    //
    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu and trims it: share is pinned as an always-visible action when
        // enabled, and refresh stays only while refreshPending holds.
        MenuInflater inflater = getMenuInflater() ;
        inflater.inflate(R.menu.audio_list_options_menu, menu) ;

        if (shareOptionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share) ;
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;
                menuItem.setIcon(R.drawable.ic_share_black_24dp) ;
            }
        }
        else
        {
            menu.removeItem(R.id.share) ;
        }

        if (refreshPending)
        {
            // The refresh entry is remembered so the spinner methods can expand its action view; a
            // spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh) ;
            if (startProgressWhenReady) startRefreshSpinner() ;
        }
        else
        {
            refreshMenuItem = null ;
            menu.removeItem(R.id.refresh) ;
        }

        return super.onCreateOptionsMenu(inflater, menu, true) ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false ;

        switch (item.getItemId())
        {
            // The shuffle choices leave handled false, so super.onOptionsItemSelected still runs
            // after the mode is changed.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null) ;
                break ;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null) ;
                break ;
            }
            // Repeat choices apply only when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null) ;
                    handled = true ;
                }
                break ;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null) ;
                    handled = true ;
                }
                break ;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null) ;
                    handled = true ;
                }
                break ;
            }
            case R.id.goto_current_track:
            {
                // The toast is built up front but shown only when there is no current track to
                // scroll to.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG) ;
                if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex()) ;
                else toast.show() ;
                handled = true ;
                break ;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding so the refreshed list can restore it
                // in refreshPlaylistView.
                saveListPosition() ;
                expandPlaylist() ;

                Analytics.track("Audio", "Refresh", "Audio500007") ;

                handled = true ;
                break ;
            }
            case R.id.stop:
            {
                // Stop is sent as a start command with the service's own stop action and class.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())) ;
                handled = true ;
                break ;
            }
            case R.id.share:
            {
                // Share text precedence: the service's current title (unless it is the no-track
                // text) plus its URI when the item shows it, else the playlist's current track
                // through getNowPlayingText, else a line with the theme's display name.
                String listeningTo = "" ;
                if (audioService != null && audioService.hasTrack())
                {
                    // Use track title if available
                    String title = audioService.getTrackTitle() ;
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) listeningTo = getString(R.string.listening_to, title) ;

                    // Add track URI if it's shown
                    AudioItem audioItem = audioService.getCurrentItem() ;
                    if (audioItem != null && audioItem.showsUri())
                    {
                        // The URI follows a space, or stands alone when no title qualified.
                        if (listeningTo.length() > 0) listeningTo += " " ;
                        listeningTo += audioItem.uri ;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem() ;
                    listeningTo = getNowPlayingText(track) ;
                }
                if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppTheme.getDisplayName(this, themeId)) ;

                // Plain-text SEND intent, so the user picks the target app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND) ;
                shareIntent.setType("text/plain") ;
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo) ;

                startActivity(shareIntent) ;
                handled = true ;
                break ;
            }
            default:
            {
                break ;
            }
        }
        if (handled) return true ;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode) ;
        // Each time the menu is shown, the radio items matching the current shuffle and repeat
        // modes are checked.
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu() ;
            if (subMenu != null)
            {
                int submenuId = R.id.shuffle_mode_off ;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (getShuffleMode() != ShuffleMode.SEQUENTIAL) submenuId = R.id.shuffle_mode_on ;
                MenuItem subMenuItem = subMenu.findItem(submenuId) ;
                if (subMenuItem != null) subMenuItem.setChecked(true) ;
            }
        }

        // Repeat mode menu
        menuItem = menu.findItem(R.id.repeat_mode) ;
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu() ;
            if (subMenu != null)
            {
                // OFF and any mode not listed below check repeat_mode_off.
                int submenuId = R.id.repeat_mode_off ;
                RepeatMode repeatMode = getRepeatMode() ;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        submenuId = R.id.repeat_mode_single ;
                        break ;
                    }
                    case ALL_TRACKS:
                    {
                        submenuId = R.id.repeat_mode_all ;
                        break ;
                    }
                    default:
                    {
                        break ;
                    }
                }
                MenuItem subMenuItem = subMenu.findItem(submenuId) ;
                if (subMenuItem != null) subMenuItem.setChecked(true) ;
            }
        }

        return super.onPrepareOptionsMenu(menu) ;
    }

    //
    // Dialogs
    //

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates each managed dialog once per ID; onPrepareDialog refills it on every show, and
        // removeDialog discards it so the next showDialog creates it anew.
        Dialog dialog ;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                // use provided view for dialog
                LayoutInflater factory = LayoutInflater.from(this) ;
                // Kept in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads
                // the scroll offset from.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null) ;

                AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
                builder.setTitle(R.string.track_info_dialog_title) ;
                // OK and cancel both clear showingTrackInfo, so a later save no longer reports the
                // dialog as open.
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false ;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false ;
                    }
                }).create() ;
                break ;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate spinner shown while the fetch started in onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this) ;
                dialog = progressDialog ;
                progressDialog.setMessage(getString(R.string.getting_track_info)) ;
                progressDialog.setIndeterminate(true) ;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the running fetch, forgets the item and discards
                        // the dialog; with no task running, cancel only dismisses it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true) ;
                            infoTask = null ;
                            trackInfoItem = null ;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }) ;
                break ;
            }
            default:
            {
                dialog = super.onCreateDialog(id) ;
                break ;
            }
        }
        return dialog ;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog it copies the stored fields into the view. For the progress dialog
        // it starts the fetch for trackInfoItem; the result paths remove the progress dialog on
        // the handler and then show the info dialog.
        super.onPrepareDialog(id, dialog) ;

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView infoText = trackInfoView.findViewById(R.id.title_text) ;
                // A missing or empty title shows the track_has_no_title text instead.
                if (infoText != null) infoText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title)) ;

                View headingView = trackInfoView.findViewById(R.id.artist_heading) ;
                View lineView = trackInfoView.findViewById(R.id.artist_line) ;
                infoText = trackInfoView.findViewById(R.id.artist_text) ;
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider line and text together when its value is non-empty, and
                // hides all three otherwise.
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE) ;
                    if (lineView != null) lineView.setVisibility(View.VISIBLE) ;
                    if (infoText != null)
                    {
                        infoText.setText(infoArtist) ;
                        infoText.setVisibility(View.VISIBLE) ;
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE) ;
                    if (lineView != null) lineView.setVisibility(View.GONE) ;
                    if (infoText != null) infoText.setVisibility(View.GONE) ;
                }

                headingView = trackInfoView.findViewById(R.id.album_heading) ;
                lineView = trackInfoView.findViewById(R.id.album_line) ;
                infoText = trackInfoView.findViewById(R.id.album_text) ;
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE) ;
                    if (lineView != null) lineView.setVisibility(View.VISIBLE) ;
                    if (infoText != null)
                    {
                        infoText.setText(infoAlbum) ;
                        infoText.setVisibility(View.VISIBLE) ;
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE) ;
                    if (lineView != null) lineView.setVisibility(View.GONE) ;
                    if (infoText != null) infoText.setVisibility(View.GONE) ;
                }

                headingView = trackInfoView.findViewById(R.id.year_heading) ;
                lineView = trackInfoView.findViewById(R.id.year_line) ;
                infoText = trackInfoView.findViewById(R.id.year_text) ;
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE) ;
                    if (lineView != null) lineView.setVisibility(View.VISIBLE) ;
                    if (infoText != null)
                    {
                        infoText.setText(infoYear) ;
                        infoText.setVisibility(View.VISIBLE) ;
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE) ;
                    if (lineView != null) lineView.setVisibility(View.GONE) ;
                    if (infoText != null) infoText.setVisibility(View.GONE) ;
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading) ;
                lineView = trackInfoView.findViewById(R.id.shoutcast_line) ;
                infoText = trackInfoView.findViewById(R.id.shoutcast_text) ;
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE) ;
                    if (lineView != null) lineView.setVisibility(View.VISIBLE) ;
                    if (infoText != null)
                    {
                        infoText.setText(infoShoutcast) ;
                        infoText.setVisibility(View.VISIBLE) ;
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE) ;
                    if (lineView != null) lineView.setVisibility(View.GONE) ;
                    if (infoText != null) infoText.setVisibility(View.GONE) ;
                }

                headingView = trackInfoView.findViewById(R.id.description_heading) ;
                lineView = trackInfoView.findViewById(R.id.description_line) ;
                infoText = trackInfoView.findViewById(R.id.description_text) ;
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE) ;
                    if (lineView != null) lineView.setVisibility(View.VISIBLE) ;
                    if (infoText != null)
                    {
                        infoText.setText(infoDescription) ;
                        infoText.setVisibility(View.VISIBLE) ;
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview) ;
                        if (scrollView != null)
                        {
                            // Posted so the saved offset is applied after the scroll view has laid
                            // out the new text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY) ;
                                }
                            }) ;
                        }
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE) ;
                    if (lineView != null) lineView.setVisibility(View.GONE) ;
                    if (infoText != null) infoText.setVisibility(View.GONE) ;
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Copied to a final local for the callbacks; a null item means there is nothing to
            // fetch, so the progress dialog is simply removed.
            final AudioItem trackItem = trackInfoItem ;
            if (trackItem != null)
            {
                // Live streams get stream metadata from MetadataFetchTask; other tracks get tag
                // data from an asset or local file task.
                if (trackItem.type.isLiveStream())
                {
                    // Only fetch stream metadata again if the last attempt was for another URL
                    if (differsFromLastError(trackItem.uri))
                    {
                        trackInfoItem = trackItem ;
                        MetadataFetchTask.Callback infoCallback = new MetadataFetchTask.Callback()
                        {
                            @Override
                            public void onMetadataFetched(TrackMetadata metadata)
                            {
                                // A null result records the URI as bad, so a later request for the
                                // same stream shows the plain info without fetching.
                                if (metadata == null) lastBadStreamUri = trackItem.uri ;
                                showTrackInfo(trackItem, metadata) ;
                            }
                        } ;
                        // Kept in infoTask so the progress dialog's cancel and onDestroy can
                        // cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(infoCallback) ;
                        infoTask = task ;
                        task.execute(trackItem.uri) ;
                    }
                    else showTrackInfo(trackItem, TrackMetadata.empty()) ;
                }
                else
                {
                    trackInfoItem = trackItem ;
                    InfoTask.Callback infoCallback = new InfoTask.Callback()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year)
                        {
                            // Task state is cleared at once; the dialog swap and the field updates
                            // are posted to the handler, which runs them on the main thread.
                            infoTask = null ;
                            trackInfoItem = null ;

                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO) ;

                                    // An empty tag title falls back to the playlist title; the
                                    // description comes from the playlist item and the stream
                                    // details are left empty.
                                    infoTitle = (title != null && title.length() > 0) ? title : trackItem.title ;
                                    infoAlbum = album ;
                                    infoArtist = artist ;
                                    infoYear = year ;
                                    infoShoutcast = "" ;
                                    infoDescription = trackItem.description ;
                                    // A fresh result opens at the top of the dialog.
                                    trackInfoScrollY = 0 ;
                                    showingTrackInfo = true ;
                                    showDialog(DIALOG_TRACK_INFO) ;
                                }
                            }) ;
                        }
                    } ;
                    // Asset tracks are opened through the AssetManager with the playlist folder
                    // prefixed when set: uri "a.mp3" in folder "tracks" opens "tracks/a.mp3".
                    if (trackItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(infoCallback) ;
                        infoTask = task ;
                        try
                        {
                            String filename = trackItem.uri ;
                            String folder = playlist.folder ;
                            if (folder != null && ! "".equals(folder)) filename = folder + "/" + filename ;
                            task.execute(getAssets().openFd(filename)) ;
                        }
                        catch (IOException e)
                        {
                            // If the asset can't be opened, the dialog still ends with the item's
                            // basic info instead of staying on the spinner.
                            e.printStackTrace() ;
                            infoTask = null ;
                            trackInfoItem = null ;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, TrackMetadata.empty()) ;
                                    }
                                }) ;
                            }
                        }
                        return ;
                    }
                    else
                    {
                        // Any other non-stream track is read by LocalTrackInfoTask from its URI.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(infoCallback) ;
                        infoTask = task ;
                        task.execute(trackItem.uri) ;
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO) ;
                        }
                    }) ;
                }
            }
        }
    }

    /**
     * Shows the info dialog for item, adding stream statistics when meta holds fetched data; null
     * or TrackMetadata.empty() yields title and description only. The fetch state is cleared first
     * so a new request can start.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata meta)
    {
        infoTask = null ;
        trackInfoItem = null ;

        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO) ;

                // set track info
                if (meta != null && meta != TrackMetadata.empty())
                {
                    String lineSeparator = System.getProperty("line.separator") ;
                    // A non-empty stream title goes under the item title after a blank line: item
                    // "Radio One" with stream title "Song" becomes "Radio One", two line
                    // separators, then "Song".
                    infoTitle = meta.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + meta.getStreamTitle() : item.title;

                    StringBuilder sb = new StringBuilder();
                    // One line each for online state (online non-zero means online), current and
                    // unique listeners, peak, maximum and bitrate; the joined text goes to
                    // infoShoutcast.
                    sb.append(getString(meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_peak_listeners, meta.peakListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_max_listeners, meta.maxListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_bitrate, meta.bitrate));
                    infoShoutcast = sb.toString();
                }
                else
                {
                    infoTitle = item.title ;
                    infoShoutcast = "" ;
                }
                // Streams carry no tag data, so artist, album and year are blanked and their
                // sections hidden.
                infoArtist = "" ;
                infoAlbum = "" ;
                infoYear = "" ;
                infoDescription = item.description ;
                trackInfoScrollY = 0 ;
                showingTrackInfo = true ;
                showDialog(DIALOG_TRACK_INFO) ;

                differsFromLastError(item.uri) ;
            }
        }) ;
    }

    /**
     * Formats a track as the listening_to text. Present album, artist and year follow the title in
     * parentheses in that order, comma-separated, and the URI follows when the item shows it. An
     * untitled track is described by its URI alone; a null item or empty URI leaves the value
     * empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String value = "" ;

        if (item != null)
        {
            String title = item.title ;
            if (title != null && title.length() > 0)
            {
                String album = item.album ;
                String artist = item.artist ;
                String year = item.year ;

                boolean haveAlbum = album != null && album.length() > 0 ;
                boolean haveArtist = artist != null && artist.length() > 0 ;
                boolean haveYear = year != null && year.length() > 0 ;
                // Example: title "Song", no album, artist "B" and year "Y" give "Song (B, Y)";
                // with only a year it is "Song (Y)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (" ;

                    if (haveAlbum)
                    {
                        title += album ;
                        if (haveArtist) title += ", " + artist ;
                        if (haveYear) title += ", " + year ;
                    }
                    else
                    if (haveArtist)
                    {
                        title += artist ;
                        if (haveYear) title += ", " + year ;
                    }
                    else
                    if (haveYear) title += year ;

                    title += ")" ;
                }

                if (item.showsUri())
                {
                    if (title.length() > 0) title += " " ;
                    title += item.uri ;
                }
                value = title ;
            }
            else
            {
                String uri = item.uri ;
                if (uri != null && uri.length() > 0)
                {
                    value = item.uri ;
                }
            }
        }

        return getString(R.string.listening_to, value) ;
    }

    //
    // Playlist processing
    //

    private Playlist playlist ;

    // Display a loaded playlist in the list
    private void refreshPlaylistView()
    {
        // Binds the current playlist to the list, starts cache reconciliation, restores the saved
        // scroll position and, once the service is connected, consumes any pending autoplay
        // request. Without a recycler it does nothing.
        if (recyclerView == null) return ;

        // Setup adapter
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist)) ;
        else
        {
            // An existing adapter is reused and given the new playlist.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter() ;
            if (adapter != null) adapter.setPlaylist(playlist) ;
        }

        // startCacheTask does nothing until both the playlist and the cache service are present;
        // the cache connection calls it again.
        startCacheTask() ;

        // Restore list position
        restoreScrollPosition() ;

        // Autoplay needs both the playlist and the service; otherwise the request stays pending
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (pendingTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist()) ;
                // The Intent's track starts only when the service is still loading, or paused on a
                // different playlist; a service busy with this playlist is left alone. Either way
                // the request is consumed.
                if (audioService.isLoading() || (audioService.isPaused() && ! isSamePlaylist))
                {
                    // Start playing track specified in Intent extra
                    playTrack(pendingTrackIndex) ;
                }
                pendingTrackIndex = -1 ;
            }
            else
            {
                // No queued play-from-top request, so nothing more to do here.
                if (! playPending) return ;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist()) ;
                // The same conditions decide whether to play from the top of the list.
                if (audioService.isLoading() || (audioService.isPaused() && ! isSamePlaylist))
                {
                    // Start playing from top of list
                    playTrack(0) ;
                }
            }

            playPending = false ;
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the bound service's playlist matches this activity's; it gates the transport
        // buttons, the broadcast handling and the seek bar.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) ;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track. When the
        // service's playlist differs from the activity's in any compared field, the service's
        // current item is located in newPlaylist; if the service's playlist doesn't match
        // newPlaylist at all, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist() ;
            if (servicePlaylist != null)
            {
                Playlist.reset() ;

                // identical stays true when the activity's playlist is the service's own object or
                // agrees with it field by field; a null activity playlist counts as different.
                boolean identical = true ;
                if (playlist != servicePlaylist)
                {
                    if (playlist != null)
                    {
                        if (! ObjectsCompat.equals(servicePlaylist.shuffleSetting, playlist.shuffleSetting) ||
                                ! ObjectsCompat.equals(servicePlaylist.ownerClassName, playlist.ownerClassName) ||
                                ! ObjectsCompat.equals(servicePlaylist.source, playlist.source) ||
                                ! ObjectsCompat.equals(servicePlaylist.folder, playlist.folder) ||
                                ! ObjectsCompat.equals(servicePlaylist.shuffleMode, playlist.shuffleMode) ||
                                ! ObjectsCompat.equals(servicePlaylist.title, playlist.title) ||
                                ! ObjectsCompat.equals(servicePlaylist.repeatMode, playlist.repeatMode) ||
                                ! ObjectsCompat.equals(servicePlaylist.description, playlist.description) ||
                                ! ObjectsCompat.equals(servicePlaylist.items, playlist.items) ||
                                ! ObjectsCompat.equals(servicePlaylist.shuffledItems, playlist.shuffledItems))
                        {
                            identical = false ;
                        }
                    }
                    else identical = false ;
                }

                if (! identical)
                {
                    // A service playlist that does not match the new one is left in place and
                    // nothing is handed over.
                    if (! servicePlaylist.matches(newPlaylist)) return ;

                    // Find the service's current track in the new playlist, by item and then by URI
                    int currentIndex = servicePlaylist.getCurrentIndex() ;
                    // The service's index is trusted only if its item is the same track the
                    // service reports as current; otherwise the track is searched for, first by
                    // item equality and then by URI ignoring case, so an item whose URI differs
                    // only in letter case still matches.
                    if (currentIndex == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        currentIndex = -1 ;
                        AudioItem serviceItem = audioService.getCurrentItem() ;
                        if (serviceItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size() ;
                                for (int i = 0 ; i < size ; i++)
                                {
                                    if (serviceItem.equals(newPlaylist.items.get(i)))
                                    {
                                        currentIndex = i ;
                                        break ;
                                    }
                                }
                            }
                            if (currentIndex == -1)
                            {
                                String serviceItemUri = serviceItem.uri ;
                                if (newPlaylist.items != null && serviceItemUri != null)
                                {
                                    int size = newPlaylist.items.size() ;
                                    for (int i = 0 ; i < size ; i++)
                                    {
                                        if (serviceItemUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            currentIndex = i ;
                                            break ;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The found index is applied only if newPlaylist accepts it as valid;
                    // otherwise newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex) ;
                }
                // The new playlist takes the service's player state so the list shows the same
                // play status.
                newPlaylist.playerState = audioService.getState() ;
            }

            // Also reached when the service had no playlist; resumePosition is reset on this
            // hand-over as at the other setPlaylist call sites.
            audioService.setPlaylist(newPlaylist) ;
            audioService.resumePosition = 0 ;
        }
    }

    /**
     * Last cache reconciliation task; a new one starts only when none exists or the last has
     * finished, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask ;

    /**
     * Runs the cache task once both the cache service and the playlist are there.
     */
    private void startCacheTask()
    {
        // Runs only with both the playlist and the cache service present and no earlier task still
        // pending or running; refreshPlaylistView and the cache service connection both call it.
        if (playlist != null && audioCacheService != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheTask = new PlaylistCacheTask() ;
            cacheTask.activity = this ;
            cacheTask.execute() ;
        }
    }

    /**
     * Background pass that brings the cache service's per-item records in line with the files on
     * storage and, when the audio service is bound, with the current playback state. It returns
     * Boolean true if any record changed, and then the list is redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by startCacheTask before execute; the task reads the activity's playlist and
         * services from its worker thread.
         */
        Audio500007 activity ;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean updated = false ;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState() ;
                // Read-only media still counts as mounted because only file existence is checked.
                boolean storageIsMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ;
                // Network state decides whether queued downloads are requested again.
                boolean networkIsConnected = NetworkChecker.isConnected() ;

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist()) ;
                    // For another playlist the comparison item is AudioItem.empty(); the status
                    // update further down also requires isCurrentPlaylist.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty() ;

                    int size = activity.playlist.size() ;
                    for (int i = 0 ; i < size ; i++)
                    {
                        if (isCancelled()) break ;

                        AudioItem item = activity.playlist.getItem(i) ;
                        if (item != null)
                        {
                            // Make sure cached data reflects current state of playlist
                            String itemUri = item.uri ;
                            // Tracks are compared by AudioItem.keyOf of their URIs, ignoring case;
                            // a null URI on either side means not current.
                            boolean isCurrentTrack = (currentItem != null && item.uri != null && currentItem.uri != null) ? (AudioItem.keyOf(item.uri).equalsIgnoreCase(AudioItem.keyOf(currentItem.uri))) : false ;

                            // Only items the cache already has a record for are checked against
                            // storage.
                            if (activity.audioCacheService.isItemLoaded(itemUri))
                            {
                                // If a file was downloaded or removed externally, update flag and status
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri) ;

                                // A persistent record loses its flag when storage is unmounted,
                                // its file name is empty or its file is missing.
                                if (cacheItem.persistent)
                                {
                                    boolean haveExternalCache = false ;
                                    if (storageIsMounted && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            // cached file exists
                                            File file = new File(activity.audioCacheService.getItemPath(itemUri)) ;
                                            if (file.exists()) haveExternalCache = true ;
                                        }
                                    }
                                    if (! haveExternalCache)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false) ;
                                        updated = true ;
                                    }
                                }
                                else
                                {
                                    // A non-persistent DOWNLOADED record is flagged when its file
                                    // exists; when the file is gone its status drops to NONE so it
                                    // must be downloaded again. Either outcome counts as an
                                    // update.
                                    if (cacheItem.status == ItemStatus.DOWNLOADED)
                                    {
                                        boolean haveExternalCache = false ;
                                        if (storageIsMounted && activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                // cached file exists
                                                File file = new File(activity.audioCacheService.getItemPath(itemUri)) ;
                                                if (file.exists()) haveExternalCache = true ;
                                            }
                                        }
                                        if (haveExternalCache)
                                        {
                                            activity.audioCacheService.setItemFlag(itemUri, true) ;
                                        }
                                        else
                                        {
                                            // Clear status so it will have to be downloaded again
                                            activity.audioCacheService.setItemStatus(itemUri, ItemStatus.NONE);
                                        }

                                        updated = true ;
                                    }
                                }

                                // Request queued downloads again while the network is connected
                                ItemStatus itemStatus = cacheItem.status ;
                                // A QUEUED item is requested again while the network is up,
                                // provided it is downloadable and not a live stream.
                                if (networkIsConnected && itemStatus == ItemStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) activity.audioCacheService.requestDownload(item.uri) ;
                                }
                                // Check for any items that are still marked as playing
                                else
                                if ((itemStatus == ItemStatus.PLAYING || itemStatus == ItemStatus.STREAMING) && ! (isCurrentPlaylist && isCurrentTrack))
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(itemUri, ItemStatus.STOPPED);
                                    updated = true ;
                                }
                            }

                            // Set item status based on track state
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                // The current track's status mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged in any
                                // other state.
                                boolean updateStatus = true ;
                                ItemStatus status = null ;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) status = ItemStatus.STREAMING ;
                                    else status = ItemStatus.PLAYING ;
                                }
                                else
                                if (activity.audioService.isPaused()) status = ItemStatus.PAUSED ;
                                else updateStatus = false ;

                                if (updateStatus)
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, status);
                                    updated = true ;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the storage checks run; queue and playback
                    // statuses are not touched.
                    int size = activity.playlist.size() ;
                    for (int i = 0 ; i < size ; i++)
                    {
                        if (isCancelled()) break ;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Make sure cached data reflects current state of playlist
                            String itemUri = item.uri ;

                            if (activity.audioCacheService.isItemLoaded(itemUri))
                            {
                                // If a file was downloaded or removed externally, update flag and status
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri) ;

                                if (cacheItem.persistent)
                                {
                                    boolean haveExternalCache = false ;
                                    if (storageIsMounted && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            // cached file exists
                                            File file = new File(activity.audioCacheService.getItemPath(itemUri)) ;
                                            if (file.exists()) haveExternalCache = true ;
                                        }
                                    }
                                    if (! haveExternalCache)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false) ;
                                        updated = true ;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == ItemStatus.DOWNLOADED)
                                    {
                                        boolean haveExternalCache = false ;
                                        if (storageIsMounted && activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                // cached file exists
                                                File file = new File(activity.audioCacheService.getItemPath(itemUri)) ;
                                                if (file.exists()) haveExternalCache = true ;
                                            }
                                        }
                                        if (haveExternalCache)
                                        {
                                            activity.audioCacheService.setItemFlag(itemUri, true) ;
                                        }
                                        else
                                        {
                                            // Clear status so it will have to be downloaded again
                                            activity.audioCacheService.setItemStatus(itemUri, ItemStatus.NONE);
                                        }

                                        updated = true ;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed into the Boolean that onPostExecute unboxes.
            return (updated) ;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The list is redrawn only if the task wasn't cancelled, something changed and the
            // recycler still exists.
            boolean changed = (Boolean) result ;
            if (! isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter() ;
                if (adapter != null) adapter.notifyDataSetChanged() ;
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Hands the playlist to the manager through its static current playlist and starts a SAVE
     * command naming the file; the manager replies with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        // Start service to save playlist
        Intent saveIntent = new Intent("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.action.SAVE", null, this, Audio500007_PlaylistManager.class) ;
        saveIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.FILENAME", "Audio500007_playlist.json") ;
        // Set before startService so the manager finds the playlist when it handles the command.
        Audio500007_PlaylistManager.setCurrentPlaylist(playlist) ;
        startService(saveIntent) ;
    }

    /**
     * Asks the manager to load Audio500007_playlist.json with the given age limit in milliseconds;
     * the loaded playlist is fetched from getCurrentPlaylist after the PLAYLIST_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMills)
    {
        // Start service to load the playlist
        Intent loadIntent = new Intent("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.action.LOAD", null, this, Audio500007_PlaylistManager.class) ;
        loadIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.FILENAME", "Audio500007_playlist.json") ;
        loadIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills) ;
        startService(loadIntent) ;
    }

    /**
     * Rebuilds the playlist from the four resource arrays inside the manager. A bare builder with
     * this playlist's ID, source, modes and owner becomes the manager's current playlist, the
     * array IDs and file name travel in the Intent, and the manager saves after expanding and
     * announces PLAYLIST_EXPANDED, whose handler also stops the spinner.
     */
    private void expandPlaylist()
    {
        // Start service to expand the playlist from resources
        Intent expandIntent = new Intent("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500007_PlaylistManager.class) ;
        Playlist.Builder builder = new Playlist.Builder(this) ;
        builder.id = "Audio500007/playlist_937400_804629_500007" ;
        builder.source = Source.AUTOMATIC ;
        builder.shuffleSetting = getShuffleMode() ;
        builder.repeatSetting = getRepeatMode() ;
        builder.ownerClassName = getClass().getName() ;
        Audio500007_PlaylistManager.setCurrentPlaylist(builder.build()) ;
        expandIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500007_track_files) ;
        expandIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500007_track_titles) ;
        expandIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500007_track_descriptions) ;
        expandIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500007_track_types) ;
        expandIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.FILENAME", "Audio500007_playlist.json") ;
        expandIntent.putExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;
        startService(expandIntent) ;
        startRefreshSpinner() ;
    }

    //
    // Playlists
    //

    // Preferences key names
    private static final String PREF_PLAYER_STATE = "playerState" ;
    /**
     * Keys in the shared player preferences (the two modes) and in this activity's own preferences
     * (list position, player state, current track).
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack" ;
    private static final String PREF_LIST_POSITION = "listIndex" ;
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE" ;
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE" ;

    private SharedPreferences getPlayerPreferences()
    {
        // A fixed preferences name, so the modes are shared by every activity that uses it; the
        // list position goes to getPreferences, which is private to this activity.
        return getSharedPreferences("com.cydevia.lagucoldplay.AudioActivity", Context.MODE_PRIVATE) ;
    }

    private RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getPlayerPreferences() ;
        // Modes are stored as enum names, and an unknown stored name makes valueOf throw. null
        // comes back only without a preferences object, which sends getRepeatMode to its
        // fallbacks.
        return preferences != null ? RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name())) : null ;
    }

    private ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getPlayerPreferences() ;
        return preferences != null ? ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null ;
    }

    private RepeatMode getRepeatMode()
    {
        // Fallback order when no preferences exist: the playlist, then the service, then OFF.
        RepeatMode repeatMode = loadRepeatMode() ;
        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode ;
            else
            if (audioService != null) repeatMode = audioService.getRepeatMode() ;
            else repeatMode = RepeatMode.OFF ;
        }

        return repeatMode ;
    }

    private ShuffleMode getShuffleMode()
    {
        // Same fallback order as getRepeatMode, ending at SEQUENTIAL.
        ShuffleMode shuffleMode = loadShuffleMode() ;
        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode ;
            else
            if (audioService != null) shuffleMode = audioService.getShuffleMode() ;
            else shuffleMode = ShuffleMode.SEQUENTIAL ;
        }

        return shuffleMode ;
    }

    /**
     * Applies shuffleMode to the local playlist and the service's playlist, updates the indicator,
     * stores the choice and optionally toasts. Turning shuffle on reshuffles the local playlist
     * and gives the service the same order when the sizes allow.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode ;
            // Only a switch to SHUFFLE reshuffles; SEQUENTIAL just changes the mode.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.reshuffle() ;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null ;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode ;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                boolean done = false ;
                if (playlist != null)
                {
                    // If both playlists have the same tracks, keep the local shuffle order
                    if (playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()))
                    {
                        // The service copies the local order when the local shuffled list exists
                        // and the service list is null, empty or the same size: with 10 local
                        // shuffled items and 10 service items the order is copied; with 12 service
                        // items the service reshuffles on its own.
                        servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems) ;
                        done = true ;
                    }
                }
                if (! done) servicePlaylist.reshuffle() ;
            }
        }

        updateShuffleIndicator(shuffleMode) ;

        SharedPreferences preferences = getPlayerPreferences() ;
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name()) ;
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit() ;
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage) ;
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator and stores
     * the mode the way setShuffleMode does.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode) ;

        if (playlist != null) playlist.repeatMode = repeatMode ;

        updateRepeatIndicator(repeatMode) ;

        SharedPreferences preferences = getPlayerPreferences() ;
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name()) ;
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage) ;
    }

    //
    // ListView
    //

    protected LinearLayoutManager layoutManager ;

    /**
     * Last text put in the now playing row; saved across recreation and compared with the no_track
     * text to decide whether it may be replaced.
     */
    private String statusText ;

    //
    // Thread management
    //

    private final Handler handler = new Handler() ;

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's player state and current index; restoreScrollPosition reads only the row back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition() ;
            if (index == -1) index = 0 ;

            // Save list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE) ;
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit() ;
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_POSITION, index) ;
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name()) ;
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex()) ;
                    }

                    editor.commit() ;
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        // Restore list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE) ;
        if (preferences != null)
        {
            // Defaults to the top of the list when nothing was saved.
            int firstVisibleIndex = preferences.getInt(PREF_LIST_POSITION, 0) ;
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleIndex) ;
        }
    }

    //
    // Utility methods
    //

    private void showToast(String message)
    {
        // One Toast is reused, so a new message replaces the text of one still showing instead of
        // queueing another.
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT) ;
            if (toast != null)
            {
                toast.setText(message) ;
                toast.show() ;
            }
        }
    }

    /**
     * Expands the refresh entry's action view as a spinner. Before the options menu exists, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem) ;
            startProgressWhenReady = false ;
        }
        else startProgressWhenReady = true ;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem) ;
        }
        // Cleared either way so a later menu rebuild doesn't restart the spinner.
        startProgressWhenReady = false ;
    }

    //
    // Events
    //

    // track list entry clicked
    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return ;

        playTrack(position) ;

        Analytics.track("Audio", "Play", "Audio500007") ;
    }

    /**
     * Plays the track at trackIndex: marks it current, hands the playlist to the service and sends
     * a play command with the index. Nothing is sent when the adapter has no item there or the
     * service is not connected, though the playlist's current index has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex) ;

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter() ;
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null ;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist) ;
            audioService.resumePosition = 0 ;
            audioService.setAutoResume(false) ;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()) ;
            intent.putExtra("com.cydevia.lagucoldplay.extra.TRACK_INDEX", trackIndex) ;
            startService(intent) ;

            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null ;
            // After a dropped connection the play Intent is also used to bind again; otherwise the
            // now playing row is refreshed at once.
            if (! serviceBound)
            {
                serviceBindRequested = true ;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE) ;
            }
            else
            {
                updateNowPlayingUi() ;
            }
        }
    }

    /**
     * Handles the control bar. Transport buttons act on the service when it plays this playlist;
     * otherwise prev and next move the local playlist's cursor and redraw the list without
     * starting playback.
     */
    @Override
    public void onClick(View button)
    {
        if (button == null) return ;

        switch (button.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist) ;
                    audioService.resumePosition = 0 ;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    playIntent.putExtra("com.cydevia.lagucoldplay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cydevia.lagucoldplay.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    Analytics.track("Audio", "Play", "Audio500007") ;
                }
                break ;
            }
            case R.id.pause:
            {
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break ;
            }
            case R.id.stop:
            {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())) ;
                break ;
            }
            case R.id.prev:
            {
                // With no playlist at all, prev and next only show an error toast.
                if (isCurrentPlaylistPlaying()) startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass())) ;
                else
                if (playlist != null)
                {
                    playlist.moveToPrevious() ;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                    if (adapter != null) adapter.notifyDataSetChanged() ;
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
                break ;
            }
            case R.id.next:
            {
                if (isCurrentPlaylistPlaying()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())) ;
                else
                if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL) ;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                    if (adapter != null) adapter.notifyDataSetChanged() ;
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
                break ;
            }
            case R.id.indicator_shuffle:
            {
                ShuffleMode shuffleMode = getShuffleMode() ;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)) ;
                else setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)) ;
                break ;
            }
            case R.id.indicator_repeat:
            {
                RepeatMode repeatMode = getRepeatMode() ;
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)) ;
                        break ;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)) ;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)) ;
                        break ;
                    }
                    default:
                    {
                        break ;
                    }
                }
                break ;
            }
            default:
            {
                break ;
            }
        }
    }

    /**
     * Runs the action chosen from a track's context menu: the group ID selects the action and the
     * item ID is the playlist index. Handlers repeat the checks made when the menu was built,
     * since playlist and service state can change while the menu is open.
     */
    @Override
    public boolean onContextItemSelected(MenuItem clickedMenuItem)
    {
        AudioItem item ;
        int itemId = clickedMenuItem.getItemId() ;
        // An item ID of -1 carries no track and goes to the base class.
        if (itemId == -1) return super.onContextItemSelected(clickedMenuItem) ;

        int groupId = clickedMenuItem.getGroupId() ;
        switch (groupId)
        {
            case TRACK_CONTEXT_MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(itemId) ;
                    if (item != null)
                    {
                        // The track becomes trackInfoItem and the progress dialog appears;
                        // onPrepareDialog starts the fetch.
                        trackInfoItem = item ;
                        showDialog(DIALOG_GETTING_TRACK_INFO) ;
                    }
                }
                break ;
            }
            case TRACK_CONTEXT_MENU_RINGTONE_SET:
            {
                if (ringtoneMenuEnabled)
                {
                    // Ringtone-type actions need write-settings access first; without it a confirm
                    // dialog leads to the system screen and the request resumes in
                    // onActivityResult.
                    if (canWriteSettings()) handleRingtoneRequest(groupId, itemId) ;
                    else requestWriteSettingsPermission(groupId, itemId) ;
                }
                break ;
            }
            case TRACK_CONTEXT_MENU_NOTIFICATION_SET:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings()) handleRingtoneRequest(groupId, itemId) ;
                    else requestWriteSettingsPermission(groupId, itemId) ;
                }
                break ;
            }
            case TRACK_CONTEXT_MENU_ALARM_SET:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings()) handleRingtoneRequest(groupId, itemId) ;
                    else requestWriteSettingsPermission(groupId, itemId) ;
                }
                break ;
            }
            case TRACK_CONTEXT_MENU_SHARE_SET:
            {
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null ;
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId) ;
                        if (item != null)
                        {
                            String listeningTo = getNowPlayingText(item) ;
                            if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppTheme.getDisplayName(this, themeId)) ;

                            shareIntent = new Intent(Intent.ACTION_SEND) ;
                            shareIntent.setType("text/plain") ;
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo) ;
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show() ;
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;

                    if (shareIntent != null) startActivity(shareIntent) ;
                }
                break ;
            }
            // Resume is handled exactly like Play.
            case TRACK_CONTEXT_MENU_PLAY:
            case TRACK_CONTEXT_MENU_RESUME:
            {
                playTrack(itemId) ;

                Analytics.track("Audio", "Play", "Audio500007") ;
                break;
            }
            case TRACK_CONTEXT_MENU_PAUSE:
            {
                // Pause and Stop act only on the service's own playlist and a playable index,
                // resetting resume position and auto-resume before sending the command.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(itemId))
                {
                    audioService.resumePosition = 0 ;
                    audioService.setAutoResume(false) ;
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()) ;
                    startService(intent) ;
                }
                break;
            }
            case TRACK_CONTEXT_MENU_STOP:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(itemId))
                {
                    audioService.resumePosition = 0 ;
                    audioService.setAutoResume(false) ;
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()) ;
                    startService(intent) ;
                }
                break;
            }
            case TRACK_CONTEXT_MENU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(itemId) ;
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
                    {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD command starts the service with the URI and
                        // autoplay off.
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(item.uri) ;
                        }
                        else
                        {
                            Intent intent = new Intent("com.cydevia.lagucoldplay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class) ;
                            intent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", item.uri) ;
                            intent.putExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY", false);
                            startService(intent) ;
                        }
                    }
                }
                break;
            }
            case TRACK_CONTEXT_MENU_DOWNLOAD_PLAY:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(itemId) ;
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
                    {
                        // Request download and automatically start playing after download is complete
                        int requestCode = RequestCodes.next() ;

                        // Intent that plays the current item
                        String itemTitle = item.title ;
                        // PLAY Intent for the service carrying the track index, the owner class
                        // name as playlist ID, the manager's action prefix and the title when
                        // present.
                        final Intent playIntent = new Intent("com.cydevia.lagucoldplay.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cydevia.lagucoldplay.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cydevia.lagucoldplay.extra.PLAYER_TYPE", 0);
                        if (playlist != null) playIntent.putExtra("com.cydevia.lagucoldplay.extra.PLAYLIST_ID", playlist.ownerClassName);
                        playIntent.putExtra("com.cydevia.lagucoldplay.extra.PLAYLIST_MANAGER_PREFIX", Audio500007_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && ! itemTitle.isEmpty()) playIntent.putExtra("com.cydevia.lagucoldplay.extra.TITLE", itemTitle) ;

                        // Intent that lets the service load the current playlist
                        Intent loadIntent = Audio500007_PlaylistManager.createLoadIntent(this, "Audio500007_playlist.json") ;
                        // The load Intent travels as a PendingIntent inside the play Intent, so
                        // the service can load the saved playlist through the manager before
                        // playing.
                        playIntent.putExtra("com.cydevia.lagucoldplay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)) ;

                        // Pending intent that plays the current item
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Both routes hand over the play PendingIntent to be fired after the
                        // download: directly to the bound cache service, or as the AUTOPLAY_INTENT
                        // extra of a DOWNLOAD command.
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri, false, true, pendingIntent) ;
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.cydevia.lagucoldplay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            Analytics.track("Audio", "Play", "Audio500007") ;
                        }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show() ;
                    }
                }
                break;
            }
            case TRACK_CONTEXT_MENU_DOWNLOAD_CANCEL:
            {
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(itemId) ;
                    if (item != null)
                    {
                        String itemUri = item.uri ;
                        // Cancelling goes to FileDownloader through the cache service's context,
                        // naming the URI, the request time and the cache file in use; only QUEUED
                        // or DOWNLOADING entries qualify.
                        if (audioCacheService.currentMap != null && itemUri != null && itemUri.length() > 0)
                        {
                            // Only queued or running downloads can be cancelled
                            ItemStatus status = audioCacheService.currentMap.getStatus(itemUri) ;
                            if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.cydevia.lagucoldplay.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class) ;
                                cancelIntent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", itemUri) ;
                                cancelIntent.putExtra("com.cydevia.lagucoldplay.extra.TIMESTAMP", System.currentTimeMillis()) ;
                                cancelIntent.putExtra("com.cydevia.lagucoldplay.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename) ;
                                audioCacheService.startService(cancelIntent) ;
                            }
                        }
                    }
                }
                break;
            }
            case TRACK_CONTEXT_MENU_MARK_AS_UNPLAYED:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false ;
                    // For this playlist's playable track the service seeks to 0 and the cached
                    // position is reset; for other tracks only the cached value is reset. Either
                    // way the list is redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(itemId))
                    {
                        audioService.resumePosition = 0 ;
                        audioService.setAutoResume(false) ;
                        audioService.seekTo(0) ;
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
                        }
                        changed = true ;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
                        changed = true ;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case TRACK_CONTEXT_MENU_DELETE:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(itemId) ;
                    if (item != null)
                    {
                        // Deleting uses the bound cache service or, failing that, a DELETE command
                        // to the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(item.uri) ;
                        }
                        else
                        {
                            Intent intent = new Intent("com.cydevia.lagucoldplay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class) ;
                            intent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", item.uri) ;
                            startService(intent) ;
                        }
                    }
                }
                break;
            }
            default:
            {
                // Unknown groups go to the base class; every handled group returns true, even when
                // its checks failed and nothing happened.
                return super.onContextItemSelected(clickedMenuItem) ;
            }
        }

        return true ;
    }

    @Override
    public void onStart()
    {
        // Attaches what onStop releases: the audio service bind, the cache service bind and the
        // three local broadcast receivers.
        super.onStart() ;

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this) ;

        // Start and bind audio-playing service
        if (! serviceBound && ! serviceBindRequested)
        {
            // serviceBindRequested is set before bindService so a second start before the
            // connection callback doesn't bind again.
            serviceBindRequested = true ;
            Intent bindIntent = new Intent("com.cydevia.lagucoldplay.audio.action.START", null, this, AudioService.class) ;
            bindIntent.putExtra("com.cydevia.lagucoldplay.extra.PLAYER_TYPE", 0) ;
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind download cache service
        if (! cacheServiceBound)
        {
            // The cache bind has no requested flag; cacheServiceBound turns true only in
            // onServiceConnected.
            bindService(new Intent("com.cydevia.lagucoldplay.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE) ;
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.broadcast.STATE_CHANGED") ;
            filter.addAction("com.cydevia.lagucoldplay.broadcast.NOW_PLAYING_TEXT_CHANGED") ;
            filter.addAction("com.cydevia.lagucoldplay.broadcast.POSITION_CHANGED") ;
            filter.addAction("com.cydevia.lagucoldplay.broadcast.TRACK_CHANGED") ;
            filter.addAction("com.cydevia.lagucoldplay.broadcast.ERROR") ;
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receives playback state, position, now-playing text, track change and error
            // broadcasts from the audio service.
            audioServiceReceiver = new AudioServiceReceiver() ;
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter) ;
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.SetRingtoneService.RINGTONE_SET") ;
            filter.addAction("com.cydevia.lagucoldplay.SetRingtoneService.ERROR") ;
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver() ;
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter) ;
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
            filter.addAction("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") ;
            filter.addAction("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
            filter.addAction("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_EXPANDED") ;
            filter.addAction("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.ERROR") ;
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receives load, save, expand and error results from the playlist manager.
            playlistManagerReceiver = new PlaylistManagerReceiver() ;
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter) ;
        }

        // Brings the now playing row in line with the service, or resets it while the service is
        // not yet connected.
        updateNowPlayingUi() ;
    }

    @Override
    public void onPause()
    {
        super.onPause() ;

        // Save list position
        saveListPosition() ;

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        configurationChanging = false ;
    }

    @Override
    public void onStop()
    {
        // Releases what onStart attached, saves the playlist unless the manager is already saving
        // or expanding it, cancels the cache task and drops cached views.
        super.onStop() ;

        if (playlistExpandable && ! Audio500007_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist() ;
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true) ;
            cacheTask = null ;
        }

        // Unbind audio-playing service, also after a disconnect, which leaves the bind requested
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false ;
        }

        // Unbind download cache service
        if (cacheServiceBound)
        {
            unbindService(cacheConnection) ;
            cacheServiceBound = false ;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver) ;
            audioServiceReceiver = null ;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver) ;
            ringtoneReceiver = null ;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver) ;
            playlistManagerReceiver = null ;
        }

        // Null UI objects
        titleView = null ;
        // With seekBar null a pending progressRunnable stops rescheduling; updateNowPlayingUi
        // looks the bar up again.
        seekBar = null ;

        stopRefreshSpinner() ;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and the service reference dropped before the base
        // class tears down.
        if (infoTask != null)
        {
            infoTask.cancel(true) ;
            infoTask = null ;
        }

        trackInfoItem = null ;

        audioService = null ;

        super.onDestroy();
    }

    // Returns whether uri differs from the one for which last error was shown
    private boolean differsFromLastError(String uri)
    {
        // A null URI never counts as different. While lastBadStreamUri is null, any other URI does.
        return uri != null && ! uri.equals(lastBadStreamUri) ;
    }

    //
    // UI methods
    //

    private void setTotalTime(String message)
    {
        // Views are looked up on first use and cached; the lookup repeats while they are still
        // missing.
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total) ;
        if (totalTimeView != null) totalTimeView.setText(message) ;
    }

    private void setCurrentTime(String message)
    {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current) ;
        if (currentTimeView != null) currentTimeView.setText(message) ;
    }

    // Track title on now playing row
    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the text survives until the view
        // exists or the activity is saved.
        statusText = text ;

        if (titleView == null) titleView = findViewById(R.id.track_title) ;
        if (titleView != null) titleView.setText(text) ;
    }

    // Visual indicator for play state
    private void updatePlayPauseButtons(boolean showPause)
    {
        // Pause shows only while the service plays this playlist; when both buttons exist, exactly
        // one of them is visible.
        showPause = showPause && isCurrentPlaylistPlaying() ;

        if (playButton == null) playButton = findViewById(R.id.play) ;
        // show pause button if playing, show play button if not playing
        if (playButton != null)
        {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause) ;
        if (pauseButton != null)
        {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat) ;
        if (indicator != null)
        {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon in the primary tint,
            // and OFF or any other mode the plain icon in the secondary tint.
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break ;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break ;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break ;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break ;
                }
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle) ;
        if (button != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break ;
                }
                // SHUFFLE keeps the current drawable and only switches to the primary tint.
                case SHUFFLE:
                {
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) ;
                    break ;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break ;
                }
            }
        }
    }

    // Alert dialog with OK/Cancel that returns selection using listener
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show() ;
    }

    // Check write settings permission (required at runtime in API 23+)
    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS needs explicit user approval from API 23 (M); on earlier versions this
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this) ;
        }
        else return true ;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules telephony out.
        return  tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ;
    }

    /**
     * Stores the pending request and, through a confirm dialog, opens the system write-settings
     * screen for this package. OK ends in onActivityResult with REQUEST_WRITE_SETTINGS; Cancel or
     * back drops the request.
     */
    private void requestWriteSettingsPermission(final int requestGroup, final int itemId)
    {
        pendingRequestGroup = requestGroup ;
        pendingRequestItem = itemId ;

        // Setting ringtones needs the write settings permission
        String message = getString(R.string.write_settings_permission_request) ;
        DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Show system screen for permission. Completes with onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
                        intent.setData(Uri.parse("package:com.cydevia.lagucoldplay")) ;
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS) ;
                        break ;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestGroup = -1 ;
                        pendingRequestItem = -1 ;
                        break ;
                    }
                }
            }
        } ;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestGroup = -1 ;
                pendingRequestItem = -1 ;
            }
        } ;

        showConfirmDialog(message, buttonClicked, cancelListener) ;
    }

    private static boolean isExternalStorageMounted()
    {
        String media = Environment.getExternalStorageState() ;
        // Only MEDIA_MOUNTED counts; read-only media is rejected here, unlike in the cache task.
        return Environment.MEDIA_MOUNTED.equals(media) ;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes here are the context menu groups from handleRingtoneRequest; a grant in
        // grantResults[0] sets the matching type for pendingRequestItem, and an empty result or a
        // denial sets nothing.
        switch (requestCode)
        {
            case TRACK_CONTEXT_MENU_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE) ;
                break ;
            case TRACK_CONTEXT_MENU_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION) ;
                break ;
            case TRACK_CONTEXT_MENU_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM) ;
                break ;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break ;
        }
        // Pending state is cleared for every result, including codes passed to the base class.
        pendingRequestGroup = -1 ;
        pendingRequestItem = -1 ;
    }

    // Sets specified track as ringtone, notification or alarm
    private void setRingtone(int itemId, int type)
    {
        // Make sure SD card is available
        if (! isExternalStorageMounted())
        {
            // Absent or read-only storage stops here with a toast naming the requested type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show() ;
            return ;
        }

        // Make sure we have a playlist and selected track
        AudioItem item = null ;
        // Then, in order: a valid playlist track, not a live stream, and telephony for the
        // ringtone type; each failure toasts its reason and returns.
        if (playlist != null)
        {
            if (playlist.isValidIndex(itemId)) item = playlist.getItem(itemId) ;
            if (item != null)
            {
                // Make sure it's not a live stream
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only allow ringtones with phones
                if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the type; its
                // RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cydevia.lagucoldplay.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.cydevia.lagucoldplay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.cydevia.lagucoldplay.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show() ;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int resId = 0 ;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: { resId = R.string.ringtone ; break ; }
            case RingtoneManager.TYPE_NOTIFICATION: { resId = R.string.notification_sound ; break ; }
            case RingtoneManager.TYPE_ALARM: { resId = R.string.alarm_sound ; break ; }
            default:
            {
                // Only the three RingtoneManager types used by this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type) ;
            }
        }
        return getString(resId) ;
    }

    // Playback system
    private PlayerType playerType = PlayerType.STREAM ;
    private Toast toast = null ;
    /**
     * Primary and secondary tints for the control bar; applyThemeColors replaces them and the
     * indicator methods read them.
     */
    private int tintColor = 0xDFFFFFFF ;
    private int tintColorSecondary = 0xDFFFFFFF ;

    private void applyThemeColors(int baseColor)
    {
        // baseColor -1 takes the tint from the toolbar theme's base color; if the theme attribute
        // is missing, tintColor keeps its previous value. Any other value becomes the tint
        // directly.
        if (baseColor == -1)
        {
            int toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme) ;
            if (toolbarTheme != 0)
            {
                baseColor = ThemeAttributes.getBaseColor(ThemeAttributes.resolveStyle(this, toolbarTheme)) ;
                tintColor = baseColor ;
            }
        }
        else tintColor = baseColor ;

        // The secondary tint equals the primary unless the toolbar theme derives a different color
        // from it; it marks inactive shuffle and repeat indicators.
        tintColorSecondary = tintColor ;

        int toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme) ;
        if (toolbarTheme != 0)
        {
            tintColorSecondary = ThemeAttributes.getDerivedColor(ThemeAttributes.resolveStyle(this, toolbarTheme), tintColor) ;
        }

        // Playback buttons and texts take the primary tint; shuffle and repeat take the secondary
        // until their indicator methods retint them.
        ImageView iconView = findViewById(R.id.play) ;
        if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) ;
        iconView = findViewById(R.id.pause) ;
        if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) ;
        TextView playerView = findViewById(R.id.track_title) ;
        if (playerView != null) playerView.setTextColor(tintColor) ;
        playerView = findViewById(R.id.time_current) ;
        if (playerView != null) playerView.setTextColor(tintColor) ;
        iconView = findViewById(R.id.prev) ;
        if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) ;
        iconView = findViewById(R.id.next) ;
        if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) ;
        iconView = findViewById(R.id.indicator_shuffle) ;
        if (iconView != null) iconView.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN) ;
        iconView = findViewById(R.id.indicator_repeat) ;
        if (iconView != null) iconView.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN) ;
        playerView = findViewById(R.id.time_total) ;
        if (playerView != null) playerView.setTextColor(tintColor) ;
    }

    // Timer for blinking the current time while paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the current-time view between visible and invisible; the Paused
                // state starts the timer and stopBlinking ends it with the view visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE) ;
                blinkVisible = ! blinkVisible ;
            }
        }
    }) ;
    private boolean blinkVisible = false ;

    //
    // Receivers and service connections
    //

    private AudioServiceReceiver audioServiceReceiver ;
    private SetRingtoneReceiver ringtoneReceiver ;
    private PlaylistManagerReceiver playlistManagerReceiver ;

    private LocalBroadcastManager localBroadcastManager ;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cydevia.lagucoldplay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
            if ("com.cydevia.lagucoldplay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Bound audio service; set in onServiceConnected, kept after a disconnect and nulled in
     * onDestroy.
     */
    private AudioService audioService ;

    /**
     * serviceBound is true while connected; serviceBindRequested is true from the bind call until
     * onStop. Together they decide whether onStart binds and onStop unbinds.
     */
    private boolean serviceBound = false ;
    private boolean serviceBindRequested = false ;

    /**
     * Applies the audio service's local broadcasts to the now playing row, the buttons and the
     * list. LocalBroadcastManager delivers on the main thread, so views are touched directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only respond while the service is playing this playlist
            if (! isCurrentPlaylistPlaying()) return ;

            if ("com.cydevia.lagucoldplay.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.cydevia.lagucoldplay.extra.STATE") ;
                // The STATE extra must name an AudioService.PlayerState constant; valueOf throws
                // on a missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName) ;

                switch (state)
                {
                    case Preparing :
                    {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00.
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle()) ;
                        updatePlayPauseButtons(true) ;
                        stopBlinking() ;

                        if (seekBar != null) seekBar.setProgress(0) ;
                        setCurrentTime("0:00") ;
                        break ;
                    }

                    case Stopped :
                    {
                        // Reset seek bar and current time
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar) ;
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // clears the title unless it is the no-track text.
                        if (seekBar != null) seekBar.setProgress(0) ;

                        setCurrentTime("0:00") ;
                        updatePlayPauseButtons(false) ;
                        stopBlinking() ;

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) setTrackTitle("") ;

                        break ;
                    }

                    case Playing:
                    {
                        // Playing rebuilds the whole row from the service, which also restarts the
                        // position poll.
                        updateNowPlayingUi() ;
                        updatePlayPauseButtons(true) ;
                        stopBlinking() ;
                        break ;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false) ;
                        // Paused shows play and starts blinking the current time unless the timer
                        // is already running.
                        if (blinkHandler != null)
                        {
                            if (! blinkHandler.running)
                            {
                                blinkHandler.handler.postDelayed(blinkHandler.task, blinkHandler.delayMillis) ;
                                blinkHandler.running = true ;
                            }
                        }
                        break ;
                    }

                    default:
                    {
                        break ;
                    }
                }

                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if (adapter != null) adapter.notifyDataSetChanged() ;
            }
            else
            if ("com.cydevia.lagucoldplay.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need a seek bar already found by updateNowPlayingUi or the
                // Stopped case.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.cydevia.lagucoldplay.extra.SEEK_POSITION", 0) ;
                    seekBar.setProgress(seekPosition) ;
                    setCurrentTime(TimeFormatter.format(seekPosition)) ;
                }
            }
            else
            if ("com.cydevia.lagucoldplay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.cydevia.lagucoldplay.extra.NOW_PLAYING_TEXT") ;
                // An empty text becomes the no-track text. With the service stopped, any other
                // text clears the title unless the row currently shows the no-track text.
                if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track) ;
                else
                if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    // Clear the title once playback has stopped
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) nowPlaying = "" ;
                }

                setTrackTitle(nowPlaying) ;
            }
            else
            if ("com.cydevia.lagucoldplay.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.cydevia.lagucoldplay.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it.
                String errorMessage = intent.getStringExtra("com.cydevia.lagucoldplay.extra.ERROR_MESSAGE") ;
                if (errorMessage != null) setTrackTitle(errorMessage) ;
            }
        }
    }

    /**
     * Takes results from the playlist manager: loaded and expanded playlists replace the local
     * one, a failed load falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: the service adopts the
                // new one when it has none or was playing a matching one.
                boolean usePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ;
                RepeatMode repeatMode = getRepeatMode() ;
                ShuffleMode shuffleMode = getShuffleMode() ;
                // The manager hands the playlist over through its static slot; a null slot leaves
                // everything unchanged.
                Playlist newPlaylist = Audio500007_PlaylistManager.getCurrentPlaylist() ;
                if (newPlaylist != null)
                {
                    playlist = newPlaylist ;

                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode ;
                    playlist.shuffleMode = shuffleMode ;

                    syncServicePlaylist(playlist) ;

                    refreshPlaylistView() ;

                    updateShuffleIndicator(getShuffleMode()) ;
                    updateRepeatIndicator(getRepeatMode()) ;

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist() ;

                    if (usePlaylist)
                    {
                        audioService.setPlaylist(playlist) ;
                        audioService.resumePosition = 0 ;
                    }

                    updateNowPlayingUi() ;

                    // A paused service on this playlist starts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkHandler != null)
                        {
                            if (! blinkHandler.running)
                            {
                                blinkHandler.handler.postDelayed(blinkHandler.task, blinkHandler.delayMillis);
                                blinkHandler.running = true;
                            }
                        }
                    }
                }
            }
            else
            if ("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If the saved playlist couldn't be loaded, expand it instead
                expandPlaylist() ;
            }
            else
            if ("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean usePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ;
                RepeatMode repeatMode = getRepeatMode() ;
                ShuffleMode shuffleMode = getShuffleMode() ;

                Playlist newPlaylist = Audio500007_PlaylistManager.getCurrentPlaylist() ;
                if (newPlaylist != null)
                {
                    playlist = newPlaylist ;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode ;

                    syncServicePlaylist(playlist) ;

                    refreshPlaylistView() ;

                    updateShuffleIndicator(getShuffleMode()) ;
                    updateRepeatIndicator(getRepeatMode()) ;

                    // Unlike the load path there is no save here, since expandPlaylist asked the
                    // manager to save after expanding.
                    if (usePlaylist)
                    {
                        audioService.setPlaylist(playlist) ;
                        audioService.resumePosition = 0 ;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner() ;
            }
            else
            if ("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.cydevia.lagucoldplay.Audio500007.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusLabel = intent.getStringExtra("com.cydevia.lagucoldplay.PlaylistManager.extra.STATUS") ;
                if (statusLabel != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusLabel) ;
                    switch (status)
                    {
                        case ERROR_EXPANDING :
                        {
                            stopRefreshSpinner() ;
                            break ;
                        }
                        default:
                        {
                            break ;
                        }
                    }
                }
            }
        }
    }

    //
    // Player sync and UI
    //

    // Update now playing indicator
    private void updateNowPlayingUi()
    {
        // Rebuilds the now playing row. With no service, or another playlist playing, everything
        // resets to the no-track state; otherwise the seek bar gets the duration and position,
        // times and title are set, the one-second poll starts while playing, and a seek listener
        // is installed.
        seekBar = findViewById(R.id.seekbar) ;
        if (seekBar != null)
        {
            if (audioService == null || ! isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false) ;
                seekBar.setProgress(0) ;
                updatePlayPauseButtons(false) ;
                setCurrentTime("0:00") ;
                setTotalTime("0:00") ;
                setTrackTitle(getString(R.string.no_track)) ;

                stopBlinking() ;

                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if (adapter != null) adapter.notifyDataSetChanged() ;
            }
            else
            {
                seekBar.setEnabled(true) ;

                // get information from service
                if (audioService.hasTrack())
                {
                    // set up seek bar
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the row has nothing useful
                    // yet: no cached view, no text, or the no-track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle()) ;
                    }

                    // set up current time
                    int seekPosition = audioService.getPosition() ;
                    String formattedSeekPosition ;
                    // -1 from getPosition means no position; the bar and the time show zero.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition) ;
                        formattedSeekPosition = TimeFormatter.format(seekPosition) ;
                    }
                    else
                    {
                        seekBar.setProgress(0) ;
                        formattedSeekPosition = "0:00" ;
                    }
                    setCurrentTime(formattedSeekPosition);

                    // set up total time
                    int duration = audioService.getDuration() ;
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00") ;

                    // keep updating seek bar while playing
                    if (audioService.isPlaying())
                    {
                        // The first poll runs one second later; progressRunnable reschedules
                        // itself while playing.
                        seekBar.postDelayed(progressRunnable, 1000L) ;
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Track user changes to seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // time label follows the drag in both cases.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress) ;
                            setCurrentTime(TimeFormatter.format(progress)) ;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                }) ;

                // Make sure play/pause buttons match service state
                updatePlayPauseButtons(audioService.isPlaying()) ;
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get() ;
            // Set before the UI work so playTrack, if called below, doesn't bind again.
            serviceBound = true ;

            updateNowPlayingUi() ;

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkHandler != null)
                {
                    if (! blinkHandler.running)
                    {
                        blinkHandler.handler.postDelayed(blinkHandler.task, blinkHandler.delayMillis) ;
                        blinkHandler.running = true ;
                    }
                }
            }

            // Make sure service's playlist matches the loaded playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist() ;
                // A service with a non-empty playlist keeps it; if it matches, the activity adopts
                // the service's object so both share current index and state. A service with an
                // empty or missing playlist receives the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's playlist if it is the same one
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist ;
                        audioService.resumePosition = 0 ;
                        audioService.setAutoResume(false) ;
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter() ;
                        if (adapter != null) adapter.setPlaylist(servicePlaylist) ;
                    }
                }
                else
                {
                    // Tell the service the current playlist
                    audioService.setPlaylist(playlist) ;
                    audioService.resumePosition = 0 ;
                    audioService.setAutoResume(false) ;
                }

                // Play the track requested by the starting Intent
                if (pendingTrackIndex >= 0)
                {
                    // The Intent's track takes priority over a queued play-from-top; both requests
                    // are consumed.
                    playTrack(pendingTrackIndex) ;
                    pendingTrackIndex = -1 ;
                    playPending = false ;
                }
                else
                if (playPending)
                {
                    playTrack(0) ;
                    playPending = false ;
                }
            }

            // Indicators are refreshed from the stored modes now that the service can supply
            // fallbacks.
            updateShuffleIndicator(getShuffleMode()) ;
            updateRepeatIndicator(getRepeatMode()) ;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService is kept after a disconnect. Only the bound flag is cleared; the bind
            // stays requested, so onStop still unbinds and onStart then binds again.
            serviceBound = false ;
        }
    } ;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder pattern as the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get() ;
            cacheServiceBound = true ;

            // Select the non-persistent cache, saving any other cache in use
            String nonpersistentFilename = "audio_cache.dat" ;
            // The cache service switches to the non-persistent file audio_cache.dat. A different
            // named file in use is registered and saved first; a map without a file name switches
            // with true, and no map at all with false.
            if (nonpersistentFilename.length() > 0)
            {
                if (audioCacheService.currentMap != null)
                {
                    if (! nonpersistentFilename.equals(audioCacheService.currentFilename))
                    {
                        if (audioCacheService.currentFilename != null && audioCacheService.currentFilename.length() > 0)
                        {
                            AudioCacheService.registerMap(audioCacheService.currentFilename, audioCacheService.currentMap);
                            audioCacheService.save(audioCacheService.currentFilename) ;

                            audioCacheService.selectCache(nonpersistentFilename, false) ;
                        }
                        else audioCacheService.selectCache(nonpersistentFilename, true) ;
                    }
                }
                else audioCacheService.selectCache(nonpersistentFilename, false) ;
            }

            // Merge this activity's saved cache into the current one
            String filename = "Audio500007_cache.dat" ;
            // This activity's own cache file, if it exists and isn't the one in use, is merged
            // into the current cache and then deleted by AudioCacheLoader.
            if (filename.length() > 0 && ! AudioCacheService.isNotFound(audioCacheService, filename) && ! filename.equals(audioCacheService.currentFilename))
            {
                // load and delete
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class) ;
                loadIntent.putExtra("com.cydevia.lagucoldplay.extra.FILENAME", filename) ;
                loadIntent.putExtra("com.cydevia.lagucoldplay.extra.MERGE_AND_DELETE", true) ;
                audioCacheService.startService(loadIntent) ;
            }

            // With the cache service ready, reconciliation runs if the playlist is already there.
            startCacheTask() ;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag and cacheRequest are cleared; audioCacheService itself is kept.
            cacheServiceBound = false ;
            cacheRequest = null ;
        }
    } ;

    /**
     * cacheServiceBound decides whether onStart binds and onStop unbinds the cache service.
     */
    private boolean cacheServiceBound ;
    private AudioCacheService audioCacheService ;
    private CacheRequest cacheRequest ;

    // Update time indicator
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service position once per second while playing; with no service or no seek
            // bar it stops rescheduling.
            if (audioService == null) return ;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition() ;
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition) ;
                    setCurrentTime(TimeFormatter.format(seekPosition)) ;
                }
                else
                {
                    // A position of -1 is passed to the bar as is, while the label shows 0:00.
                    seekBar.setProgress(seekPosition) ;
                    setCurrentTime("0:00") ;
                }
                // Repeat after delay if still playing
                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L) ;
            }
        }
    } ;

    private void stopBlinking()
    {
        // Acts only once currentTimeView has been looked up; the view is left visible after the
        // timer stops.
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop() ;
            currentTimeView.setVisibility(View.VISIBLE) ;
        }
    }
}
