/*
 * Holds what the album screens share: it binds AudioCacheService, asks the album's playlist
 * manager to load the saved playlist file, and lists the tracks in a two-line row adapter whose
 * second line is read from the cache. Each subclass supplies the manager calls, a per-track load
 * callback and the flag that lets dialog 2 be built. Playlist broadcasts refill the adapter or
 * trigger an expand request, and cache broadcasts redraw rows or toast an error. A track-info
 * request goes from the context menu through a TrackLoader to the subclass callback, then to
 * showLoadResult, which runs one of three answers on the UI thread; each answer fills infoText
 * through describe and shows dialog 2.
 */
package com.draderen.dayaofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * What the six album screens do alike. On open the album's playlist manager loads the saved
 * playlist; when there is none, the album's base playlist is expanded from its string arrays and
 * saved. The tracks are listed with their cache status; a track's context menu shows its info
 * (progress dialog 3, then dialog 2) or downloads and deletes it through AudioCacheService.
 * The album's resources are named album_NNNNNN_*.
 */
abstract class AlbumActivity extends Activity
{
	/**
	 * Prefix of the extra keys put on the expand request; each key appends a name such as
	 * FILES_RES_ID to it.
	 */
	private static final String EXTRA = "com.example.dayaofflinealbums.PlaylistManager.extra.";
	/**
	 * Prefix of the cache service's broadcast actions; STATUS_CHANGE, LOADED and ERROR are
	 * appended to it in onCreate and in cacheReceiver.
	 */
	private static final String CACHE_BROADCAST = "com.example.dayaofflinealbums.AudioCache.broadcast.";

	/**
	 * Item ids of the track context menu, matched again in onContextItemSelected.
	 */
	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_DELETE_DOWNLOAD = 3;

	/**
	 * Used to build every per-album name, e.g. "471013" gives album_471013.playlist,
	 * album_471013.cache and resources such as album_471013_cover.
	 */
	private final String albumNumber;
	private final String managerPrefix;

	private ArrayAdapter<AudioItem> tracks;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when the cache service connects and cleared on disconnect; rows show an empty status
	 * while it is null, and the context menu actions call it directly, so they need the service
	 * bound.
	 */
	AudioCacheControl cache;
	/**
	 * The running info read, cancelled in onDestroy; the subclass sets it back to null once its
	 * answer arrives.
	 */
	TrackLoader trackLoader;
	/** Dialog 2's text, composed by each screen from its track fields. */
	String infoText = "";

	/**
	 * @param managerPrefix the playlist manager's prefix of its action and broadcast names
	 */
	AlbumActivity(final String albumNumber, final String managerPrefix)
	{
		this.albumNumber = albumNumber;
		this.managerPrefix = managerPrefix;
	}

	abstract Intent createLoadIntent(String filename);
	abstract Playlist getCurrentPlaylist();
	abstract void setCurrentPlaylist(Playlist playlist);
	/** The screen's track-info load callback for one track. */
	abstract TrackLoader.LoadCallback createLoadCallback(AudioItem item);
	/** The screen's flag telling that its track fields are ready for dialog 2. */
	abstract boolean isInfoReady();

	/**
	 * LOADED and EXPANDED both take the else branch; only NOT_LOADED starts an expansion.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// The base playlist, holding only album-level fields, is made current before the
				// expand request goes out; the EXPANDED broadcast that follows lands in the else
				// branch and lists the current playlist's tracks.
				setCurrentPlaylist(basePlaylist());
				// Same manager and file as the load; only the action and the expansion differ.
				final Intent expand = new Intent(createLoadIntent(playlistFilename()))
					.setAction(managerPrefix + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", albumResource("_files", "array"))
					.putExtra(EXTRA + "TITLES_RES_ID", albumResource("_titles", "array"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", albumResource("_descriptions", "array"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", albumResource("_track_types", "array"))
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				// Replacing the whole list keeps a repeated broadcast from duplicating rows.
				tracks.clear();
				tracks.addAll(getCurrentPlaylist().tracks);
			}
		}
	};

	/**
	 * ERROR toasts its message only when it is non-empty; STATUS_CHANGE and LOADED just redraw,
	 * since getView reads each row's status from the cache.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ((CACHE_BROADCAST + "ERROR").equals(intent.getAction())) {
				final String message = intent.getStringExtra("com.example.dayaofflinealbums.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(AlbumActivity.this, message, Toast.LENGTH_LONG).show();
			} else {
				refreshTracks();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The album's cache file is selected before the rows are redrawn, so the status shown
			// comes from this album's file.
			cache = ((LocalBinder<AudioCacheService>)binder).getService();
			cache.setCurrentFile("album_" + albumNumber + ".cache");
			refreshTracks();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Rows fall back to an empty status until the service connects again.
			cache = null;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		((ImageView)findViewById(R.id.album_cover)).setImageResource(albumResource("_cover", "drawable"));

		// Status labels are indexed by CacheStatus ordinal, so the array order must follow the
		// enum order.
		final String[] statuses = getResources().getStringArray(R.array.cache_status);
		tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View row = super.getView(position, convertView, parent);
				final AudioItem item = getItem(position);
				((TextView)row.findViewById(android.R.id.text1)).setText(item.title);
				((TextView)row.findViewById(android.R.id.text2)).setText(cache == null ? ""
					: cache.isCached(item.path) ? statuses[CacheItem.CacheStatus.DOWNLOADED.ordinal()]
					: statuses[cache.getItem(item.path).status.ordinal()]);
				return row;
			}
		};
		final ListView list = (ListView)findViewById(R.id.album_tracks);
		list.setAdapter(tracks);
		// A long press on a row opens the track menu built in onCreateContextMenu.
		registerForContextMenu(list);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter playlistFilter = new IntentFilter();
		playlistFilter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		playlistFilter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		// Intents that carry the DEFAULT category match a filter only if the filter lists that
		// category too.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		final IntentFilter cacheFilter = new IntentFilter();
		cacheFilter.addAction(CACHE_BROADCAST + "STATUS_CHANGE");
		cacheFilter.addAction(CACHE_BROADCAST + "LOADED");
		cacheFilter.addAction(CACHE_BROADCAST + "ERROR");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		// Receivers are registered above before the load request is started, so its reply
		// broadcast has a listener.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(createLoadIntent(playlistFilename()));
	}

	@Override
	protected void onDestroy()
	{
		// Everything set up in onCreate is released here: the pending read, both receivers and the
		// service binding.
		if (trackLoader != null)
			trackLoader.cancel();
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
		menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
		menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		// The long-pressed row's position picks the track from the adapter.
		final AudioItem item = tracks.getItem(((AdapterContextMenuInfo)menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId())
		{
			case MENU_TRACK_INFO:
				// Progress dialog 3 is shown before the read starts, and each answer removes it; a
				// cached track is read from its local file path, any other from item.path.
				showDialog(3);
				trackLoader = new TrackLoader(this, item,
					cache.isCached(item.path) ? cache.getFilePath(item.path) : item.path,
					createLoadCallback(item));
				trackLoader.start();
				return true;
			case MENU_DOWNLOAD:
				// Download and delete only ask the cache; the rows change when its STATUS_CHANGE
				// broadcast arrives.
				cache.download(item.path);
				return true;
			case MENU_DELETE_DOWNLOAD:
				cache.deleteCachedFile(item.path);
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialog 3 is an indeterminate spinner shown while a track is read.
		if (id == 3)
		{
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		// Dialog 2 is built only once the subclass has marked its fields ready; otherwise the id
		// goes to the default handler.
		if (id == 2 && isInfoReady())
		{
			// Removed once dismissed, so the next track's dialog 2 is built with its own text.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(infoText)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(final DialogInterface dialog) {
						removeDialog(2);
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs the screen's answer to a finished read on the UI thread: failed shows the error, no tags
	 * the track's own fields, tags the track info.
	 */
	final void showLoadResult(final LoadResult result, final Runnable failed,
			final Runnable noTags, final DialogCallback tags)
	{
		// The choice is posted to the UI thread because each answer touches dialogs and views; a
		// failure takes priority, and a null info means the read worked but found no tags.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result.failed)
					failed.run();
				else if (result.info == null)
					noTags.run();
				else
					tags.onTrackInfo(result.info);
			}
		});
	}

	/**
	 * One "label: value" line per pair of label string id and value; empty values are left out.
	 */
	final String describe(final Object... labelsAndValues)
	{
		final StringBuilder text = new StringBuilder();
		// Arguments alternate label id and value, so their count must be even, e.g. (label_title,
		// "Song", label_artist, "") yields the single line for the title.
		for (int i = 0; i < labelsAndValues.length; i += 2)
		{
			final Object value = labelsAndValues[i + 1];
			// Only null and the empty string are skipped; a non-string value such as a long 0 is
			// still printed.
			if (value != null && !"".equals(value))
				text.append(getString((Integer)labelsAndValues[i])).append(": ").append(value).append('\n');
		}
		// trim drops the final newline; when every value is empty the result is the empty string.
		return text.toString().trim();
	}

	final void refreshTracks()
	{
		tracks.notifyDataSetChanged();
	}

	private String playlistFilename()
	{
		return "album_" + albumNumber + ".playlist";
	}

	private int albumResource(final String suffix, final String type)
	{
		// Looks a resource up by name, e.g. suffix "_titles" and type "array" give
		// album_471013_titles; getIdentifier returns 0 when no such resource exists.
		return getResources().getIdentifier("album_" + albumNumber + suffix, type, getPackageName());
	}

	private String albumString(final String suffix)
	{
		return getString(albumResource(suffix, "string"));
	}

	private Playlist basePlaylist()
	{
		// Fills only album-level strings from album_NNNNNN_* resources; the track list is left as
		// the Playlist constructor makes it.
		final Playlist playlist = new Playlist(albumString("_id"), albumString("_name"));
		playlist.author = albumString("_author");
		playlist.album = albumString("_album");
		playlist.description = albumString("_description");
		playlist.artUri = albumString("_art_uri");
		return playlist;
	}
}
