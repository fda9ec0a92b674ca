import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The player core: lists, the current track, the Player, the views built from the skin, messages
 * and the main-menu handler. A timer thread drives fade-in, the sleep timer and the key lock.
 */
public final class AppCore implements ResultListener, PlayerListener, Runnable, CommandListener {

	public static final String[] VIEW_NAMES = { "Main", "List", "Lyric", "Equalizer", "MusicWin", "DownloadManage" };

	/** Command to post: start the list just set, or reload after the playing list was edited. */
	public static final int PLAY_NEW = 1;
	public static final int LIST_CHANGED = 2;
	public static final int[] POST_CODES = { PLAY_NEW, LIST_CHANGED };

	/** Settings.keyCodes index -> the menu entry whose label names that key (MenuRegistry.reset). */
	private static final int[] KEY_ENTRIES = { 15, 16, 20, 19, -1, 33, 34, 38, 36, 11, 12, 13, 14, 21, 22, 35, 37, 39 };

	/** The display form's 0, 90, 180 and 270 degrees as the Sprite transforms Display2.setOrientation takes (Settings.displayMode). */
	private static final int[] ORIENTATIONS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };

	public static boolean proEdition;
	public static boolean extraScreenEnabled;
	public static boolean equalizerSupported;
	public static boolean lightsSupported;
	public static int lightSetting;

	private static AppCore instance;

	public boolean ready = true;

	private Vector screens, lastScreens;
	private ScreenInfo lastInfo;
	private CoverScreen screen;
	private int currentView = -1;
	private ChoiceDialog messageDialog;
	private SpriteData skin, tabStyle, searchStyle;

	private ItemList2 playingList, library, recentList, defaultList;
	private Track currentTrack;
	/** The playing track's own picture (its tags' APIC), or null. */
	private Image cover;
	/** The list whose tags the background pass reads (Settings.itemIndex up to Settings.itemCount), and that pass. */
	private ItemList2 tagList;
	private Thread tagPass;
	private boolean lyricResetPending;

	private Player player;
	private VolumeControl volumeControl;
	private boolean pending;
	private boolean finished;
	private int fadeState;
	private int playState;
	private int fadeLevel;
	private int volume = 80;
	private int seekStep;
	private long pausedAt;
	private boolean longFired;
	private boolean playingOn;
	private int skipped;
	private FileUtil tempFileUtil;
	private boolean cancelled;
	private final Random random = new Random();

	private long timerAt = -1;
	private NotificationCanvas lockCanvas;
	private String status;
	private long statusUntil;
	private Thread ticker;

	private Form form;
	private int formEntry;
	/** The custom EQ slot whose name the form asks for (menu entry 83). */
	private int eqSlot;
	/**
	 * Both labels fall back to English when the string table has none.
	 */
	private final Command okCommand = new Command(StringTable.strings[1] == null ? "OK" : StringTable.strings[1], Command.OK, 1);
	private final Command backCommand = new Command(StringTable.strings[3] == null ? "Back" : StringTable.strings[3], Command.BACK, 1);

	public static AppCore getInstance() {
		if (instance == null) {
			instance = new AppCore();
		}
		return instance;
	}

	// ---- lists and the current track

	public final void loadLists() {
		defaultList = new ItemList2(Settings.rootPath + "data/Default.db");
		library = new ItemList2(Settings.rootPath + "data/Library.db");
		recentList = new ItemList2(Settings.rootPath + "data/Recent.db");
		// play trims the recent list back to this capacity.
		recentList.setCapacity(50);
		playingList = defaultList;
		new InitThread(null).start();
	}

	public final void restoreLastList() {
		ItemList2 list = listByName(Settings.lastListName);
		if (list == null) {
			list = new ItemList2(Settings.lastListName);
		}
		playingList = list;
		// lastListIndex counts from 1. A stored 1 selects row 0, and a stored 0 gives -1, nothing
		// selected.
		list.setSelectedIndex(Settings.lastListIndex - 1);
		currentTrack = list.getAt(Settings.lastListIndex - 1);
	}

	private ItemList2 listByName(String name) {
		ItemList2[] lists = { defaultList, library, recentList };
		for (int i = 0; i < lists.length; i++) {
			if (name != null && lists[i] != null && name.equals(lists[i].getName())) {
				return lists[i];
			}
		}
		return null;
	}

	public final void saveLists() {
		// The playing list is saved too, as restoreLastList may have made one that is none of the
		// other three.
		ItemList2[] lists = { defaultList, library, recentList, playingList };
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] != null && lists[i].isDirty()) {
				FileUtil.saveList(lists[i]);
			}
		}
		FileUtil.saveDirtyLists();
	}

	public final ItemList2 getPlayingList() {
		return playingList;
	}

	public final int getPlayingIndex() {
		return playingList == null ? -1 : playingList.getSelectedIndex();
	}

	public final ItemList2 getLibrary() {
		return library;
	}

	public final ItemList2 getRecentList() {
		return recentList;
	}

	public final ItemList2 getDefaultList() {
		return defaultList;
	}

	public final Track getCurrentTrack() {
		return currentTrack;
	}

	public final void setPlaylist(ItemList2 list) {
		playingList = list;
	}

	public final void setPlayIndex(int index) {
		play(index);
	}

	public final void markCurrentRemoved(boolean stop) {
		if (stop) {
			stop();
		}
		currentTrack = null;
	}

	public final void setLyricResetPending(boolean pending) {
		lyricResetPending = pending;
	}

	public final boolean isLyricResetPending() {
		return lyricResetPending;
	}

	public final LyricScreen getLyricsView() {
		return (LyricScreen) findControl(LyricScreen.class);
	}

	/** Starts the list just set (PLAY_NEW) or follows an edit of the playing list (LIST_CHANGED). */
	public final void post(int code) {
		if (playingList == null) {
			return;
		}
		if (code == PLAY_NEW) {
			int index = playingList.getSelectedIndex() < 0 ? 0 : playingList.getSelectedIndex();
			// Nothing restarts when a Player exists and the selected track is already the current
			// one.
			if (player == null || currentTrack != playingList.getAt(index)) {
				play(index);
			}
		} else if (currentTrack != null) {
			// After an edit, the playing track's new row becomes the selection.
			playingList.rebuildIndex();
			playingList.setSelectedIndex(playingList.indexOf(currentTrack));
			notifyViews();
		}
	}

	public final void enqueueUrls(String[] paths, boolean all) {
		if (paths == null) {
			return;
		}
		if (playingList == null) {
			playingList = defaultList;
		}
		// The tag pass started when loading finishes reads this list.
		tagList = playingList;
		showWait();
		new BatchLoadThread(this, !all, paths).start();
	}

	public final ItemList2 getMediaList() {
		return library;
	}

	public final void buildMediaList() {
		tagList = library;
		showWait();
		new FileRootScanThread(this, false).start();
	}

	private void showWait() {
		messageDialog = new ChoiceDialog(null, StringTable.strings[110], null, 0);
		if (screen != null) {
			screen.showPopup(messageDialog, Settings.animate);
		}
	}

	// ---- playback

	public final void play(int index) {
		if (playingList == null) {
			return;
		}
		playingList.setSelectedIndex(index);
		currentTrack = playingList.getAt(index);
		if (currentTrack == null) {
			return;
		}
		readCurrentTrack();
		try {
			openFile(currentTrack.tags[0]);
			skipped = 0;
			// The recent list holds each path once, newest first. The oldest entry drops when the
			// list grows past its capacity.
			if (recentList != null && recentList.indexOfKey(currentTrack.tags[0]) < 0) {
				recentList.insertFirst(currentTrack, 0);
				if (recentList.size() > recentList.getCapacity()) {
					recentList.removeAt(recentList.size() - 1);
				}
				recentList.setDirty(true);
			}
		} catch (Exception ex) {
			Logger.log("OPEN ERROR:" + ex.getMessage(), false);
			// Reached by playing on, a track that gives no Player is passed over as DownloadThread4 does (the play
			// mode set aside for that one call), once round the list at most.
			if (!playingOn || ++skipped >= playingList.size()) {
				skipped = 0;
			} else {
				int mode = Settings.playMode;
				Settings.playMode = 0;
				playNext(true);
				Settings.playMode = mode;
			}
		}
		// The new row shows the playing icon (a Player that reports STARTED does it again).
		notifyViews();
	}

	/** The player, the playing row and the lyric search take the current track's tags; its picture is the cover. */
	private void readCurrentTrack() {
		// The picture is read from TagReader's shared field right after this read, before another
		// read can replace it.
		TagReader.readTags(currentTrack, Settings.metaFlags, false);
		cover = null;
		try {
			// A picture that fails to decode leaves the track with no cover.
			cover = TagReader.picture == null ? null : Image.createImage(TagReader.picture, 0, TagReader.picture.length);
		} catch (Exception ex) {
		}
		if (screen != null) {
			screen.applyCoverBg();
		}
	}

	public final void playUrl(String url) {
		showWait();
		new DownloadThread4(this, url).start();
	}

	final void openFile(String path) throws Exception {
		// closePlayer runs MediaPlayerThread on this thread (run, not start), so that work is done
		// before the next Player is created.
		closePlayer();
		lyricResetPending = true;
		player = Manager.createPlayer(path);
		if (player == null) {
			// The temp file of an online URL with no extension ("searchplay?q=...") has none: the service sends MP3s.
			String name = path.substring(path.lastIndexOf('/') + 1);
			String ext = name.indexOf('.') < 0 ? "mp3" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			player = Manager.createPlayer(Connector.openInputStream(path), "mp3".equals(ext) ? "audio/mpeg" : "wav".equals(ext) ? "audio/x-wav"
					: "mid".equals(ext) ? "audio/midi" : "audio/" + ext);
		}
		if (player == null) {
			throw new javax.microedition.media.MediaException("No player for " + path);
		}
		player.realize();
		// STARTED is recorded before the Player reports a state of its own. getPlayState uses this
		// value while the Player is below PREFETCHED.
		playState = Player.STARTED;
		Settings.mediaMode = 1;
		new MediaPlayerThread(this).start();
	}

	private void closePlayer() {
		if (player != null) {
			Settings.mediaMode = 0;
			finished = false;
			new MediaPlayerThread(this).run();
		}
	}

	public final void playNext(boolean user) {
		if (playingList == null || playingList.size() == 0) {
			return;
		}
		int index = playingList.getSelectedIndex();
		int size = playingList.size();
		switch (Settings.playMode) {
		// Mode 2 replays the same row when a track ends by itself. A user's next falls through and
		// advances.
		case 2:
			if (!user) {
				break;
			}
		case 0:
		case 1:
			index++;
			if (index >= size) {
				// Mode 0 stops at the end of the list when a track ends by itself. Mode 1, or a
				// user's next, wraps to row 0.
				if (Settings.playMode == 0 && !user) {
					stop();
					return;
				}
				index = 0;
			}
			break;
		default:
			// The >>> 1 keeps the random number non-negative, so the row lies in 0..size-1.
			index = (random.nextInt() >>> 1) % size;
		}
		// playingOn is true only during this call, so play can tell that a failed open came from
		// playing on.
		playingOn = true;
		play(index);
		playingOn = false;
	}

	public final void playPrevious() {
		if (playingList != null && playingList.size() > 0) {
			int index = playingList.getSelectedIndex() - 1;
			// Previous from row 0, or from no selection, wraps to the last row.
			play(index < 0 ? playingList.size() - 1 : index);
		}
	}

	public final void togglePause() {
		try {
			if (player == null) {
				if (playingList == null || playingList.size() == 0) {
					// With nothing to play, play starts on the library.
					playingList = library;
				}
				play(getPlayingIndex() < 0 ? 0 : getPlayingIndex());
			} else if (getPlayState() == Player.STARTED) {
				// The state is set to paused before stop(), so playerUpdate ignores the
				// END_OF_MEDIA that a stop can raise.
				playState = Player.PREFETCHED;
				pausedAt = player.getMediaTime();
				player.stop();
			} else if (player.getState() == Player.CLOSED && currentTrack != null) {
				// A Player closed by its stop (MicroEmulator's) is opened again where it paused.
				openFile(currentTrack.tags[0]);
				player.setMediaTime(pausedAt);
			} else {
				player.start();
				playState = Player.STARTED;
			}
		} catch (Exception ex) {
			Logger.log(ex.getMessage(), false);
		}
		notifyViews();
	}

	public final void stop() {
		// The state is cleared before stop() for the same reason: an END_OF_MEDIA raised by this
		// stop starts no next track.
		playState = 0;
		try {
			if (player != null) {
				player.stop();
				player.setMediaTime(0);
			}
		} catch (Exception ex) {
		}
		notifyViews();
	}

	public final void release() {
		LyricScreen lyric = getLyricsView();
		if (lyric != null) {
			lyric.reset();
		}
		closePlayer();
	}

	public final void resumePlayback() {
		if (currentTrack != null) {
			play(getPlayingIndex());
		}
	}

	/** 0 stopped, 300 paused, 400 playing: the Player's state, or the last one set here where the Player does not tell. */
	public final int getPlayState() {
		// MMAPI states are CLOSED 0, UNREALIZED 100, REALIZED 200, PREFETCHED 300 and STARTED 400.
		// Below PREFETCHED, the state recorded here is reported instead.
		return player == null ? 0 : player.getState() >= Player.PREFETCHED ? player.getState() : playState;
	}

	public final long getMediaTime() {
		// Paused on a Player its stop closed (it tells 0), the position is the one kept at the pause.
		return player == null ? 0 : playState == Player.PREFETCHED && player.getState() == Player.CLOSED ? pausedAt : player.getMediaTime();
	}

	public final long getDuration() {
		// Track durations are seconds and Player times are microseconds: 215 s becomes 215000000.
		long length = player == null ? 0 : player.getDuration();
		// Where the Player tells no length (MicroEmulator's tells 0), the one read from the track's header.
		return length <= 0 && currentTrack != null ? currentTrack.duration * 1000000L : length;
	}

	public final void seek(int step) {
		seekStep = step;
	}

	public final void resumeSeek() {
		seekStep = 0;
	}

	public final void changeVolume(int delta) {
		volume = Math.max(0, Math.min(100, volume + delta));
		// A manual volume change ends any fade-in, so the fade does not overwrite the new level.
		fadeState = 0;
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
	}

	public final void playerUpdate(Player p, String event, Object data) {
		// Events from a Player that has been replaced are ignored.
		if (p != player) {
			return;
		}
		// MicroEmulator's Player reports END_OF_MEDIA when stop() stops it (stop, pause): no track ended, so nothing follows.
		if (PlayerListener.END_OF_MEDIA.equals(event) && playState != Player.STARTED) {
			return;
		}
		playState = PlayerListener.STARTED.equals(event) ? Player.STARTED : PlayerListener.STOPPED.equals(event) ? Player.PREFETCHED
				: PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event) ? 0 : playState;
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			// The next track is opened on a thread of its own, outside this Player's event
			// callback, since playNext replaces this Player.
			new Thread() {
				public void run() {
					playNext(false);
				}
			}.start();
		} else if (PlayerListener.STARTED.equals(event) || PlayerListener.STOPPED.equals(event)) {
			notifyViews();
		}
	}

	private void notifyViews() {
		Vector found = new Vector();
		collect(screen, PlaylistScreen.class, found);
		for (int i = 0; i < found.size(); i++) {
			((PlaylistScreen) found.elementAt(i)).resetPlayingIcon();
			((PlaylistScreen) found.elementAt(i)).updatePlayingRow(getPlayingIndex(), getPlayState());
		}
		if (screen != null) {
			screen.remove();
		}
	}

	static Player getPlayer(AppCore core) {
		return core.player;
	}

	static void setPlayer(AppCore core, Player player) {
		core.player = player;
	}

	static Player createPlayer(AppCore core) {
		core.player.addPlayerListener(core);
		core.volumeControl = (VolumeControl) core.player.getControl("VolumeControl");
		if (core.volumeControl != null) {
			core.volumeControl.setLevel(core.volume);
		}
		return core.player;
	}

	static boolean isPending(AppCore core) {
		return core.pending;
	}

	static void setPending(AppCore core, boolean pending) {
		core.pending = pending;
	}

	static void setState(AppCore core, int state) {
		core.fadeState = state;
		core.fadeLevel = 0;
	}

	static void applyVolume(AppCore core) {
		if (core.volumeControl != null) {
			core.volumeControl.setLevel(core.fadeState == 1 ? core.fadeLevel : core.volume);
		}
	}

	static VolumeControl getVolumeControl(AppCore core) {
		return core.volumeControl;
	}

	static void setFinished(AppCore core, boolean finished) {
		core.finished = finished;
	}

	static void setTempFileUtil(AppCore core, FileUtil fileUtil) {
		core.tempFileUtil = fileUtil;
	}

	/** Downloads url into the file path; returns the bytes written, or -1 on failure. */
	final int download(String url, String path, boolean overwrite) {
		HttpConnection hc = null;
		FileConnection fc = null;
		int total = 0;
		try {
			hc = (HttpConnection) Connector.open(url);
			InputStream in = hc.openInputStream();
			fc = (FileConnection) Connector.open(path);
			// An existing file is emptied only when overwrite is set. A missing one is created.
			if (fc.exists() && overwrite) {
				fc.truncate(0);
			} else if (!fc.exists()) {
				fc.create();
			}
			OutputStream out = fc.openOutputStream();
			byte[] buf = new byte[4096];
			// total counts the bytes copied until read returns 0 or -1.
			for (int n; (n = in.read(buf)) > 0; total += n) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception ex) {
			Logger.log("DOWNLOAD ERROR:" + ex.getMessage(), false);
			total = -1;
		} finally {
			try {
				hc.close();
				fc.close();
			} catch (Exception ex) {
			}
		}
		return total;
	}

	/** DownloadThread4: the online song, in its temp file, is the current track until another plays. */
	static void openFile(AppCore core, String path) throws Exception {
		core.currentTrack = FileUtil.trackOf(path);
		core.readCurrentTrack();
		core.openFile(path);
		core.notifyViews();
	}

	static Track getCurrentTrack(AppCore core) {
		return core.currentTrack;
	}

	static ItemList2 getPlaylist(AppCore core) {
		return core.playingList;
	}

	static CoverScreen getScreen(AppCore core) {
		return core.screen;
	}

	static ChoiceDialog getMessageDialog(AppCore core) {
		return core.messageDialog;
	}

	static ItemList2 getLibrary(AppCore core) {
		return core.library;
	}

	static void addRootEntry(AppCore core, String url, boolean keep) {
		new FileUtil().addFolder(core.library, url);
	}

	/** Adds a file, or every audio file under a folder, to the playing list (BatchLoadThread). */
	static void loadPlaylist(AppCore core, String url, boolean quiet) {
		if (url.endsWith("/")) {
			new FileUtil().addFolder(core.playingList, url);
		} else {
			// A file passes the audio-extension test of FileUtil.addFolder, once in the list.
			String ext = (url.substring(Math.max(0, url.lastIndexOf('.'))) + '|').toLowerCase();
			// The extension plus '|' is looked up in the '|'-separated lists: "a/Song.MP3" gives
			// ".mp3|". A path with no dot uses the whole path.
			if (Settings.audioExts.indexOf(ext) > 0 && Settings.excludedExts.indexOf(ext) < 0 && core.playingList.indexOfKey(url) < 0) {
				core.playingList.add(FileUtil.trackOf(url));
			}
		}
	}

	static boolean isCancelled(AppCore core) {
		return core.cancelled;
	}

	static void finishLoading(AppCore core) {
		core.library.setDirty(true);
		if (core.screen != null && core.messageDialog != null) {
			core.screen.hidePopup(core.messageDialog, Settings.animate);
		}
		core.notifyViews();
		core.readListTags();
	}

	/**
	 * Reads, on a thread of its own, the tags of tagList's tracks from Settings.itemIndex up to
	 * Settings.itemCount (a later pass takes over); then the list view shows them.
	 */
	private void readListTags() {
		final ItemList2 list = tagList;
		tagPass = new Thread() {
			public void run() {
				// itemIndex is shared, so a later pass goes on from where this one stopped. A pass
				// that is replaced stops and does not refresh the list.
				while (tagPass == this && Settings.itemIndex < Settings.itemCount) {
					Track t = list.getAt(Settings.itemIndex++);
					if (t != null && !t.loaded) {
						TagReader.readTags(t, Settings.metaFlags, true);
						list.setDirty(true);
					}
				}
				if (tagPass == this) {
					// The refresh runs on the display's serial queue.
					Display2.getInstance().callSerially(new Runnable() {
						public void run() {
							refreshList();
						}
					});
				}
			}
		};
		tagPass.start();
	}

	/** Shows the list view's library or now-playing list again, with its library groups made anew. */
	private void refreshList() {
		ScreenInfo info = panel(VIEW_NAMES[1]);
		for (int i = 0; info != null && i < info.getItems().size(); i++) {
			Object o = info.getItems().elementAt(i);
			String url = o instanceof PlaylistScreen ? ((PlaylistScreen) o).getCurrentUrl() : null;
			if (url != null && url.endsWith("/") && (url.startsWith("library:///") || url.startsWith("playlist:///"))) {
				PlaylistScreen list = (PlaylistScreen) o;
				int selected = list.getSelectedIndex();
				list.clearProperties(null);
				// The root URL is loaded before the group URL, so the groups are made anew. The
				// row selected before is then restored.
				list.loadUrl(url.substring(0, url.indexOf("///") + 3));
				list.loadUrl(url);
				list.setSelectedIndex(selected);
			}
		}
	}

	// ---- views

	public final Vector getScreens() {
		return screens;
	}

	public final void setScreens(Vector v) {
		screens = v;
	}

	public final CoverScreen getCurrentView() {
		return screen;
	}

	/** Builds the view from the skin's CommonBottom, the view's own panel and CommonTop. */
	public final void showView(int view, boolean animate) {
		if (screen != null && lastScreens != null) {
			// The old view's items are cleared using the panels it was built from, kept in
			// lastScreens, as screens may have been rebuilt since.
			ScreenInfo.clearFrom(screen, (ScreenInfo) lastScreens.elementAt(0));
			ScreenInfo.clearFrom(screen, (ScreenInfo) lastScreens.elementAt(1));
			ScreenInfo.clearFrom(screen, lastInfo);
		}
		if (screens == null) {
			new SkinLoader().loadViews(Display2.getInstance().getOrientation());
		}
		ScreenInfo info = panel(VIEW_NAMES[view]);
		// A view the skin does not define falls back to the main view.
		if (info == null) {
			view = 0;
			info = panel(VIEW_NAMES[0]);
		}
		lastScreens = screens;
		lastInfo = info;
		screen = new CoverScreen(VIEW_NAMES[view], screen);
		screen.addItems((ScreenInfo) screens.elementAt(0));
		screen.addItems(info);
		screen.addItems((ScreenInfo) screens.elementAt(1));
		ScreenInfo.applyTo(screen, (ScreenInfo) screens.elementAt(0));
		ScreenInfo.applyTo(screen, (ScreenInfo) screens.elementAt(1));
		ScreenInfo.applyTo(screen, info);
		screen.confirm();
		currentView = view;
		Display2.getInstance().setScreen(screen);
		notifyViews();
	}

	public final DownloadListScreen getDownloadQueue() {
		ScreenInfo info = panel(VIEW_NAMES[4]);
		for (int i = 0; info != null && i < info.getItems().size(); i++) {
			if (info.getItems().elementAt(i) instanceof DownloadListScreen) {
				return (DownloadListScreen) info.getItems().elementAt(i);
			}
		}
		return null;
	}

	public final void showPanel(String name) {
		ScreenInfo musicWin = panel(VIEW_NAMES[4]);
		for (int i = 0; musicWin != null && i < musicWin.getItems().size(); i++) {
			if (musicWin.getItems().elementAt(i) instanceof TabbedPanel) {
				((TabbedPanel) musicWin.getItems().elementAt(i)).setSelectedTab(name);
			}
		}
		for (int i = 0; i < VIEW_NAMES.length; i++) {
			if (VIEW_NAMES[i].equals(name) && i != currentView && panel(name) != null) {
				showView(i, Settings.animate);
			}
		}
		// The download manager lives in the MusicWin view, so that view is shown for it.
		if (VIEW_NAMES[5].equals(name) && currentView != 4) {
			showView(4, Settings.animate);
		}
		UiComponent tab = findControl(TabbedPanel.class);
		if (tab != null) {
			((TabbedPanel) tab).setSelectedTab(name);
			tab.remove();
		}
		UiComponent downloads = findControl(DownloadListScreen.class);
		if (downloads != null) {
			downloads.setEnabled(VIEW_NAMES[5].equals(name));
			findControl(PlaylistScreen.class).setEnabled(!downloads.isEnabled());
			screen.selectChild(downloads.isEnabled() ? downloads : findControl(PlaylistScreen.class));
		}
		PlaylistScreen online = (PlaylistScreen) findControl(PlaylistScreen.class);
		// The recommendation list is loaded only the first time its panel shows, while its URL is
		// still empty.
		if (online != null && "TTRecommment".equals(online.getDescription()) && "".equals(online.getCurrentUrl())) {
			online.loadUrl("recomment:///");
		}
		if (downloads != null && downloads.isEnabled()) {
			// The soft keys get the download list's menu, not the one the online list set up.
			((DownloadListScreen) downloads).onPointer(0, 0);
		}
	}

	private ScreenInfo panel(String name) {
		for (int i = 0; screens != null && i < screens.size(); i++) {
			ScreenInfo s = (ScreenInfo) screens.elementAt(i);
			if (s != null && name.equals(s.getName())) {
				return s;
			}
		}
		return null;
	}

	private UiComponent findControl(Class type) {
		Vector found = new Vector();
		collect(screen, type, found);
		return found.size() > 0 ? (UiComponent) found.elementAt(0) : null;
	}

	private static void collect(UiComponent parent, Class type, Vector found) {
		if (parent instanceof ViewGroup) {
			for (Enumeration e = ((ViewGroup) parent).getChildren(); e.hasMoreElements();) {
				UiComponent c = (UiComponent) e.nextElement();
				if (type.isInstance(c)) {
					found.addElement(c);
				}
				collect(c, type, found);
			}
		}
	}

	public final Image getCover() {
		return cover;
	}

	public final boolean isMenuShown() {
		return screen != null && !screen.isIdle();
	}

	public final CoverScreen getScreenManager() {
		return screen;
	}

	public final UiComponent getLoadingIndicator() {
		UiComponent c = screen == null ? null : (UiComponent) screen.getProperty("Loading");
		return c != null ? c : new UiComponent();
	}

	public final UiComponent getActivePopup() {
		return screen == null ? null : screen.getPopup();
	}

	public final void setSkin(SpriteData s) {
		skin = s;
	}

	public final SpriteData getSkin() {
		return skin;
	}

	public final void registerStyle(SpriteData s) {
		tabStyle = s;
	}

	public final void setSearchStyle(SpriteData s) {
		searchStyle = s;
	}

	// ---- messages and dialogs

	public final void showStatus(String text) {
		status = text;
		// The status text is cleared by the timer thread after 3 s.
		setStatusTimeout(3000);
		setText("Status", text);
	}

	public final void setStatusTimeout(int ms) {
		statusUntil = System.currentTimeMillis() + ms;
	}

	public final void showMessage(String text) {
		showDialog(null, null, text, null, 1, Settings.animate, this);
	}

	public final void showDialog(String id, String title, String text, String[] items, int mode, boolean animate, ResultListener l) {
		ChoiceDialog d = new ChoiceDialog(id, title, items, mode);
		if (items == null) {
			d.setMessage(text);
		}
		d.addListener(l);
		if (screen != null) {
			screen.showPopup(d, animate);
		}
	}

	public final void setBusy(boolean busy, boolean showIndicator) {
		ready = !busy;
		if (showIndicator) {
			getLoadingIndicator().setEnabled(busy);
		}
	}

	// ---- start, timers, keys

	public final void start() {
		if (ticker == null) {
			ticker = new Thread(this);
			ticker.start();
			// A pass the last exit cut short goes on over the library.
			tagList = library;
			readListTags();
		}
	}

	public final void scheduleTimers(long alarmMs, long timerMs) {
		if (timerMs > 0) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(timerMs));
			// The hour and minute of timerMs are taken as a time from now: 00:30 sets the timer
			// 1800000 ms ahead.
			timerAt = System.currentTimeMillis() + (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60000L;
		} else {
			timerAt = -1;
		}
	}

	public final void run() {
		while (true) {
			// Any Throwable is caught so one failing tick never ends the timer thread.
			try {
				Thread.sleep(200);
				long now = System.currentTimeMillis();
				if (fadeState == 1) {
					// Fade-in adds 5 per 200 ms tick. Reaching volume 80 takes 16 ticks, about 3.2
					// s.
					fadeLevel += 5;
					if (fadeLevel >= volume) {
						fadeState = 0;
					}
					applyVolume(this);
				}
				if (seekStep != 0 && player != null) {
					// While a key is held, each tick moves the position by seekStep seconds: 5 s
					// every 200 ms.
					player.setMediaTime(Math.max(0, player.getMediaTime() + seekStep * 1000000L));
				}
				if (timerAt > 0 && now >= timerAt) {
					timerAt = -1;
					Settings.timerEnabled = false;
					stop();
				}
				if (lockCanvas != null) {
					lockCanvas.tick();
					lockCanvas.repaint();
					if (lockCanvas.isFinished()) {
						lockCanvas = null;
						Settings.keyLockState = 0;
						Display2.getInstance().ensureDisplayCurrent();
					}
				}
				if (status != null && now > statusUntil) {
					status = null;
				}
				updateView();
				LyricScreen lyric = getLyricsView();
				if (lyric != null && lyric.getState() != 5) {
					// Lyrics take milliseconds: the media time in microseconds divided by 1000.
					lyric.updatePosition((int) (getMediaTime() / 1000));
				}
			} catch (Throwable t) {
			}
		}
	}

	/** Shows the playing track, its time and state in the skin's Title, Artist, Time, Progress and Play. */
	private void updateView() {
		Track t = currentTrack;
		int time = (int) (getMediaTime() / 1000000);
		int length = (int) (getDuration() / 1000000);
		// The title falls back to tags[1] when tags[2] is missing or empty.
		setText("Title", t == null ? null : t.tags[2] != null && t.tags[2].length() > 0 ? t.tags[2] : t.tags[1]);
		setText("Artist", t == null ? null : t.tags[3]);
		setText("Time", t == null ? null : TextUtils.formatMinutesSeconds(time) + " / " + TextUtils.formatMinutesSeconds(length < 0 ? 0 : length));
		setText("Status", status);
		Object o = screen == null ? null : screen.getProperty("Progress");
		// The maximum is at least 1, so a track with no known length still gives the slider a
		// range.
		int max = length > 0 ? length : 1;
		if (o instanceof SlideControl && (((SlideControl) o).getValue() != time || ((SlideControl) o).getMaxValue() != max)) {
			((SlideControl) o).setMaxValue(max);
			((SlideControl) o).setValue(time);
		}
		o = screen == null ? null : screen.getProperty("Play");
		if (o instanceof ButtonControl) {
			((ButtonControl) o).setState(getPlayState() == Player.STARTED ? 1 : 0);
		}
	}

	private void setText(String id, String text) {
		Object o = screen == null ? null : screen.getProperty(id);
		// Null and "" count as equal, so a control is updated only when its text really changes.
		if (o instanceof UiComponent && !(text == null ? "" : text).equals(((UiComponent) o).getText() == null ? "" : ((UiComponent) o).getText())) {
			((UiComponent) o).setText(text);
			((UiComponent) o).remove();
		}
	}

	/**
	 * Acts on a key bound in Settings.keyCodes: called with longPress false on release and true on
	 * repeat. Returns true when the key was used.
	 */
	public final boolean onKey(int keyCode, boolean longPress) {
		int entry = boundEntry(keyCode, longPress);
		// The release that ends a long press only ends the seek. It counts as used when the key is
		// bound either way.
		if (!longPress && longFired) {
			longFired = false;
			resumeSeek();
			return entry >= 0 || boundEntry(keyCode, true) >= 0;
		}
		if (entry < 0) {
			return false;
		}
		if (longPress) {
			// A long press acts once. Further repeats of the same hold are swallowed.
			if (longFired) {
				return true;
			}
			longFired = true;
		}
		return handleEntry(entry);
	}

	private static int boundEntry(int keyCode, boolean longPress) {
		for (int i = 0; i < KEY_ENTRIES.length; i++) {
			int bound = Settings.keyCodes[i];
			// The low 16 bits hold the key code. A value of 1 above them marks a long-press
			// binding, and 0 means unbound.
			if (bound != 0 && (bound & 0xFFFF) == (keyCode & 0xFFFF)) {
				if ((bound >> 16 == 1) == longPress) {
					return KEY_ENTRIES[i];
				} else if (longPress && (i == 2 || i == 3)) {
					// Holding a key bound to Previous (index 2, entry 20) gives entry 18, a seek
					// back. Holding one bound to Next (index 3, entry 19) gives entry 17, a seek
					// forward.
					return 20 - i;
				}
			}
		}
		return -1;
	}

	private void lockKeys() {
		Settings.keyLockState = 1;
		lockCanvas = new NotificationCanvas();
		Display2.getInstance().setDisplayable(lockCanvas);
	}

	// ---- menu handling

	public final void onResult(Selection e) {
		Object v = e.getValue();
		if (v instanceof ActionItem && "PLAYER".equals(((ActionItem) v).getKey())) {
			showView(0, Settings.animate);
			return;
		}
		if (v instanceof ActionItem && "ENTRYMUSICWINDOW".equals(((ActionItem) v).getKey())) {
			showPanel(VIEW_NAMES[4]);
			return;
		}
		if (v instanceof ChoiceDialog) {
			ChoiceDialog d = (ChoiceDialog) v;
			if ("ID_UPDATE".equals(d.getDescription()) && d.getResult() == 1) {
				TTPod.getInstance().openUpdateUrl();
			}
			return;
		}
		if (v instanceof ButtonControl) {
			String id = ((ButtonControl) v).getDescription();
			handleEntry("Play".equals(id) ? 15 : "Prev".equals(id) ? 20 : "Next".equals(id) ? 19 : "Stop".equals(id) ? 16 : -1);
			return;
		} else if (v instanceof SlideControl && "Progress".equals(((SlideControl) v).getDescription()) && player != null) {
			try {
				player.setMediaTime(((SlideControl) v).getValue() * 1000000L);
			} catch (Exception ex) {
			}
			return;
		}
		// The right soft key's Back (MenuRegistry "RETN") of the other views returns to the main view.
		if (v instanceof ActionItem && "RETN".equals(((ActionItem) v).getDescription())) {
			showView(0, Settings.animate);
			return;
		}
		if (!(v instanceof ButtonPanel)) {
			return;
		}
		ButtonPanel item = (ButtonPanel) v;
		// Main-menu entries are matched by identity. Their index in menuItems is the entry number
		// handleEntry takes.
		for (int i = 0; i < MenuRegistry.menuItems.length; i++) {
			if (MenuRegistry.menuItems[i] == item) {
				handleEntry(i);
				return;
			}
		}
		String value = item.getDescription();
		UiComponent parent = item.getParent();
		// The save and delete slots are matched by their position in the submenu, so they do not
		// need a description. The other submenus need one.
		if (parent == MenuRegistry.menuItems[83].getButton()) {
			saveCustomEq(((ViewGroup) parent).indexOfChild(item));
		} else if (parent == MenuRegistry.menuItems[84].getButton()) {
			deleteCustomEq(((ViewGroup) parent).indexOfChild(item));
		} else if (value == null) {
			return;
		} else if (parent == MenuRegistry.menuItems[82].getButton()) {
			// An EQ entry whose description starts with a digit is a custom slot number. Any other
			// is a preset name.
			if (value.length() > 0 && Character.isDigit(value.charAt(0))) {
				loadCustomEq(Integer.parseInt(value));
			} else {
				choosePreset(value);
			}
		} else if (parent == MenuRegistry.menuItems[6].getButton()) {
			if (StringTable.loadStrings(value)) {
				Settings.languagePath = value;
				MenuRegistry.reset();
				showView(currentView, false);
			}
		} else if (parent == MenuRegistry.menuItems[7].getButton() && SkinLoader.loadSkin(value)) {
			// A new skin drops the built views, so showView loads them again.
			MenuRegistry.reset();
			screens = null;
			showView(currentView, false);
		} else if (parent == MenuRegistry.menuItems[7].getButton()) {
			// The menu toggled the entry's check mark when it was chosen; a skin that did not load gets it back.
			item.setDirty(!item.isDirty());
		}
		saveSettings();
	}

	private boolean handleEntry(int entry) {
		switch (entry) {
		case 8:
			TTPod.getInstance().exit();
			break;
		case 9:
			showPanel(VIEW_NAMES[4]);
			break;
		case 10:
			showPanel(VIEW_NAMES[5]);
			break;
		case 42:
			// Entry 42 shows the same view as 13.
			entry = 13;
		case 11:
		case 12:
		case 13:
		case 14:
			// Entries 11 to 14 show views 0 to 3 of VIEW_NAMES.
			showView(entry - 11, Settings.animate);
			break;
		case 15:
			togglePause();
			break;
		case 16:
			stop();
			break;
		case 17:
		case 18:
			// A held key seeks until its release (onKey); chosen from the menu, one step of 5 s.
			if (longFired) {
				seek(entry == 17 ? 5 : -5);
			} else if (getPlayState() == Player.STARTED) {
				// Positioned while its line plays, MicroEmulator's Player flushes that line, and the track could end
				// there: the same track is opened again and positioned before it starts, as togglePause resumes.
				// A step to or past the end ends the track as its end does (a Player set there sends no END_OF_MEDIA).
				try {
					long at = Math.max(0, getMediaTime() + (entry == 17 ? 5 : -5) * 1000000L);
					if (getDuration() > 0 && at >= getDuration()) {
						playNext(false);
						break;
					}
					openFile(currentTrack.tags[0]);
					// openFile marked the lyrics for reset, but the track is the same one, so its
					// lyrics stay.
					lyricResetPending = false;
					player.setMediaTime(at);
				} catch (Exception ex) {
				}
			}
			break;
		case 19:
			playNext(true);
			break;
		case 20:
			playPrevious();
			break;
		case 21:
			changeVolume(10);
			break;
		case 22:
			changeVolume(-10);
			break;
		case 23:
		case 24:
		case 25:
		case 26:
			// Entries 23 to 26 set play modes 0 to 3 and check only the chosen one.
			Settings.playMode = entry - 23;
			for (int i = 23; i <= 26; i++) {
				MenuRegistry.menuItems[i].setDirty(i == entry);
			}
			break;
		case 35:
			Settings.backgroundPlay = !Settings.backgroundPlay;
			MenuRegistry.menuItems[35].setDirty(Settings.backgroundPlay);
			break;
		case 37:
			Settings.lowMemoryMode = !Settings.lowMemoryMode;
			MenuRegistry.menuItems[37].setDirty(Settings.lowMemoryMode);
			break;
		case 38:
			Settings.autoResume = !Settings.autoResume;
			MenuRegistry.menuItems[38].setDirty(Settings.autoResume);
			break;
		case 98:
			Settings.autoSave = !Settings.autoSave;
			MenuRegistry.menuItems[98].setDirty(Settings.autoSave);
			break;
		case 105:
			// The sign of coverSlotStored turns the cover on or off, and its size keeps the slot:
			// 2 becomes -2 and back. A 0 becomes slot 1, on.
			Settings.coverSlotStored = -Settings.coverSlotStored;
			if (Settings.coverSlotStored == 0) {
				Settings.coverSlotStored = 1;
			}
			MenuRegistry.menuItems[105].setDirty(Settings.coverSlotStored > 0);
			if (screen != null) {
				screen.applyCoverBg();
			}
			break;
		case 91:
		case 92:
		case 93:
			// Entries 91 to 93 choose slots 1 to 3 and leave the cover on.
			Settings.coverSlotStored = entry - 90;
			for (int i = 91; i <= 93; i++) {
				MenuRegistry.menuItems[i].setDirty(i == entry);
			}
			if (screen != null) {
				screen.applyCoverBg();
			}
			break;
		case 39:
			lockKeys();
			// The entries that return here do not save settings.
			return true;
		case 40:
			Display2.getInstance().setDisplayable(new SmsForm());
			return true;
		case 120:
			Display2.getInstance().setDisplayable(new FeedbackForm());
			return true;
		case 121:
			Settings.manualUpdateCheck = true;
			new UpdateChecker().start();
			return true;
		case 97:
			Display2.getInstance().setDisplayable(new CreditsCanvas());
			return true;
		case 109:
			// Help again closes the help shown over the view.
			if (findControl(HelpView.class) != null) {
				screen.removeChild(findControl(HelpView.class));
				screen.remove();
			} else if (screen != null) {
				HelpView help = new HelpView();
				// The screen paints only children with an id; the selected child gets the scroll keys.
				help.setDescription("Help");
				screen.addItem(help);
				screen.selectChild(help);
				help.loadHelpText();
				screen.remove();
			}
			return true;
		case 80:
			choosePreset(null);
			break;
		case 81:
			showView(3, Settings.animate);
			break;
		case 41:
		case 43:
		case 44:
		case 45:
		case 46:
		case 96:
			showForm(entry);
			return true;
		default:
			return false;
		}
		saveSettings();
		return true;
	}

	private static void saveSettings() {
		try {
			Settings.save();
		} catch (Exception ex) {
			Logger.log("RMS ERROR:" + ex.getMessage(), true);
		}
	}

	// ---- equalizer

	private void choosePreset(String name) {
		if (EqualizerControl2.equalizer == null) {
			return;
		}
		String[] names = MenuRegistry.eqPresetNames;
		// eqPreset is a preset's index + 1 when positive, a custom slot's -(slot + 1) when
		// negative, and 0 for flat bands.
		Settings.eqPreset = 0;
		for (int i = 0; name != null && names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				EqualizerControl2.equalizer.setPreset(name);
				Settings.eqPreset = i + 1;
			}
		}
		int bands = EqualizerControl2.equalizer.getNumberOfBands();
		Settings.eqBandLevels[0] = new int[bands];
		for (int i = 0; i < bands; i++) {
			if (Settings.eqPreset == 0) {
				// With no matching preset, or none named, every band is set to level 0.
				EqualizerControl2.equalizer.setBandLevel(0, i);
			}
			Settings.eqBandLevels[0][i] = EqualizerControl2.equalizer.getBandLevel(i);
		}
		MenuRegistry.reset();
		showView(currentView, false);
	}

	private void loadCustomEq(int slot) {
		int[] levels = Settings.eqBandLevels[slot + 1];
		if (EqualizerControl2.equalizer == null || levels == null) {
			return;
		}
		for (int i = 0; i < levels.length && i < EqualizerControl2.equalizer.getNumberOfBands(); i++) {
			EqualizerControl2.equalizer.setBandLevel(levels[i], i);
		}
		Settings.eqBandLevels[0] = copy(levels);
		// Slot 0 is stored as -1, slot 1 as -2.
		Settings.eqPreset = -slot - 1;
		MenuRegistry.reset();
		showView(currentView, false);
	}

	/** Saves the current bands into a custom slot, then asks for the slot's name. */
	private void saveCustomEq(int slot) {
		if (Settings.eqBandLevels[0] != null) {
			if (Settings.customEqNames[slot] == null) {
				Settings.customEqNames[slot] = StringTable.strings[20] + " " + (slot + 1);
			}
			// eqBandLevels[0] holds the current bands and slots are kept from index 1. A copy
			// keeps the slot apart from later changes to the current bands.
			Settings.eqBandLevels[slot + 1] = copy(Settings.eqBandLevels[0]);
			Settings.eqPreset = -slot - 1;
			MenuRegistry.reset();
			showView(currentView, false);
			eqSlot = slot;
			showForm(83);
		}
	}

	private void deleteCustomEq(int slot) {
		Settings.customEqNames[slot] = null;
		Settings.eqBandLevels[slot + 1] = null;
		if (Settings.eqPreset == -slot - 1) {
			Settings.eqPreset = 0;
		}
		MenuRegistry.reset();
		showView(currentView, false);
	}

	private static int[] copy(int[] levels) {
		int[] c = new int[levels.length];
		System.arraycopy(levels, 0, c, 0, c.length);
		return c;
	}

	// ---- settings forms: key bindings, backlight, sleep timer, alarm, network mode, orientation

	private void showForm(int entry) {
		formEntry = entry;
		form = new Form(MenuRegistry.menuItems[entry].getText());
		switch (entry) {
		case 41:
			// Seventeen key fields, index 4 skipped. commandAction reads them back in the same
			// order through j.
			for (int i = 0; i < 18; i++) {
				if (i != 4) {
					KeyItem k = new KeyItem(MenuRegistry.menuItems[KEY_ENTRIES[i]].getText());
					k.setValue(Settings.keyCodes[i]);
					form.append(k);
				}
			}
			break;
		case 43:
			// The gauge runs 0 to 10 and stands for backlight levels 0 to 100 in steps of 10.
			form.append(new Gauge(null, true, 10, Settings.backlightLevel / 10));
			break;
		case 44:
		case 45:
			ChoiceGroup on = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { form.getTitle() }, null);
			on.setSelectedIndex(0, entry == 44 ? Settings.timerEnabled : Settings.alarmEnabled);
			form.append(on);
			// The time as "hh:mm" text: MicroEmulator's DateField answers getDate() with the value set here, not the user's edit.
			Calendar time = Calendar.getInstance();
			time.setTime(new Date(entry == 44 ? Settings.timerTime : Settings.alarmTime));
			form.append(new TextField(null, TextUtils.formatMinutesSeconds(time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)), 5, TextField.ANY));
			break;
		case 83:
			form.append(new TextField(null, Settings.customEqNames[eqSlot], 32, TextField.ANY));
			break;
		case 46:
			ChoiceGroup mode = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[] { "Auto", "Direct", "Proxy" }, null);
			mode.setSelectedIndex(Settings.networkMode > 0 ? Settings.networkMode : 0, true);
			form.append(mode);
			break;
		default:
			ChoiceGroup orientation = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[] { "0", "90", "180", "270" }, null);
			for (int i = 0; i < ORIENTATIONS.length; i++) {
				if (ORIENTATIONS[i] == Settings.displayMode) {
					orientation.setSelectedIndex(i, true);
				}
			}
			form.append(orientation);
		}
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display2.getInstance().setDisplayable(form);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			Item item = form.get(0);
			switch (formEntry) {
			case 41:
				for (int i = 0, j = 0; i < 18; i++) {
					if (i != 4) {
						Settings.keyCodes[i] = ((KeyItem) form.get(j++)).getValue();
					}
				}
				MenuRegistry.reset();
				showView(currentView, false); // the view's soft keys take the menu built again
				break;
			case 43:
				Settings.backlightLevel = ((Gauge) item).getValue() * 10;
				Settings.lightSetting = Settings.backlightLevel > 0 ? 1 : 0;
				TTPod.applyLights();
				break;
			case 44:
			case 45:
				boolean on = ((ChoiceGroup) item).isSelected(0);
				String text = ((TextField) form.get(1)).getString();
				Calendar time = Calendar.getInstance();
				try {
					// "7:05" sets 7:05. Text without a colon is all minutes: "45" sets 0:45.
					time.set(Calendar.HOUR_OF_DAY, text.indexOf(':') > 0 ? Integer.parseInt(text.substring(0, text.indexOf(':'))) : 0);
					time.set(Calendar.MINUTE, Integer.parseInt(text.substring(text.indexOf(':') + 1)));
				} catch (NumberFormatException ex) {
					// The form field stays as it was: form is not cleared and the display is not
					// switched back.
					return; // not a time: the form stays
				}
				// The time falls on today's date with the current seconds. scheduleTimers reads
				// only its hour and minute.
				long ms = time.getTime().getTime();
				if (formEntry == 44) {
					Settings.timerEnabled = on;
					Settings.timerTime = ms;
				} else {
					Settings.alarmEnabled = on;
					Settings.alarmTime = ms;
				}
				scheduleTimers(Settings.alarmEnabled ? Settings.alarmTime : -1, Settings.timerEnabled ? Settings.timerTime : -1);
				break;
			case 46:
				Settings.networkMode = ((ChoiceGroup) item).getSelectedIndex();
				break;
			case 83:
				Settings.customEqNames[eqSlot] = ((TextField) item).getString();
				MenuRegistry.reset();
				showView(currentView, false);
				break;
			default:
				Settings.displayMode = ORIENTATIONS[((ChoiceGroup) item).getSelectedIndex()];
				Display2.getInstance().setOrientation(Settings.displayMode);
				screens = null;
				showView(currentView, false);
			}
			saveSettings();
		}
		// Back, and OK once its settings are stored, both drop the form and return to the display.
		form = null;
		Display2.getInstance().ensureDisplayCurrent();
	}
}
