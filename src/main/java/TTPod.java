/*
 * Boots a media player MIDlet. startApp measures the screen, probes optional equalizer and
 * backlight support, loads settings and prepares a splash screen, then hands the rest of startup
 * to run on a new thread. run may first block on a lock until the user answers a file-permission
 * notice through commandAction. It then loads the font, replays queued file renames, reads a
 * device identifier, builds a profile code, loads a skin and strings, and starts the player core.
 * saveState is reached from exit or destroyApp; it stops playback, persists settings, lists and
 * the identifier, and registers a wake-up alarm.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The same object is the Runnable for the startup thread and the listener for both the permission
 * notice and the error alert; startApp stores it in instance for getInstance.
 */
public class TTPod extends MIDlet implements Runnable, CommandListener {

	private static final Command exitCommand = new Command("Exit ", Command.EXIT, 1);

	private static final Command okCommand = new Command(" OK", Command.OK, 1);

	/**
	 * Set by the Exit command on the permission notice. When true, run ends the app, and
	 * destroyApp skips saveState because startup never finished.
	 */
	private boolean exitRequested = false;

	private static TTPod instance;

	/**
	 * Monitor shared by run, which waits on it, and commandAction, which notifies it when OK or
	 * Exit is chosen.
	 */
	private final Object lock = new Object();

	/**
	 * Becomes true only at the end of a run whose skin loaded.
	 */
	private boolean started = false;

	/**
	 * Built in run from the configuration and profile properties, e.g. "s122", and sent as the s
	 * parameter by both query builders.
	 */
	private static String profileCode;

	/**
	 * Holds the microedition.platform property, or an empty string when that property is missing.
	 */
	private static String platform;

	/**
	 * Taken first from a vendor property, then the generic IMEI property, then the stored user id
	 * file; it may stay null.
	 */
	public static String imei;

	public static long lastActivity;

	public static String appFlag;

	/**
	 * True after loadUserId found no non-blank id; saveState then writes imei to the user id file
	 * if imei is non-empty.
	 */
	private boolean userIdEmpty;

	/**
	 * Encoded integer arrays that TextUtils.intsToString turns into the v parameter of the query
	 * strings.
	 */
	public static final int[] versionMajor = { -50, -48, -58, -50, -53 };

	public final static int[] versionMinor = { -51, -50, -52, -53, -53, -58, -56, -60, -59, -58 };

	private static final int[] extraCodes = { -83, -69, -53 };

	public static final int[] defaultLangKeys = { -22826, -22827, -21163, -21552 };

	public static final int[] otherLangKeys = { -85, -86, -83, -115, -105 };

	/**
	 * startApp points this at defaultLangKeys when the language path is the bundled default file,
	 * otherwise at otherLangKeys.
	 */
	public static int[] activeLangKeys = defaultLangKeys;

	/**
	 * One of Tiny, Small, Big or Huge. Together with screenResolution ("WxH"), it selects the
	 * splash image and skin file names.
	 */
	public static String screenSize = "";

	public static String screenResolution = "";

	/**
	 * Built in startApp, shown by run, and dropped once the skin has loaded.
	 */
	private ContainerScreen splash = null;

	protected void destroyApp(boolean unconditional) {
		// exit has already called saveState before notifyDestroyed, so this path only saves when
		// the system destroys the app.
		if (!exitRequested) {
			saveState();

		}
	}

	protected void pauseApp() {

	}

	protected void startApp() {

		if (!started) {

			instance = this;

			Display2.init(this);

			// The screen is classed by pixel area. For example, 176x208 gives 36608, which is
			// above 160*128=20480 but not above 176*220=38720, so it is "Small".
			int area = Display2.getInstance().getWidth() * Display2.getInstance().getHeight();

			// A wider-than-tall screen swaps the two orientation ids used by SkinLoader.
			if (Display2.getInstance().getWidth() > Display2.getInstance().getHeight()) {
				SkinLoader.portraitId = "Landscape";
				SkinLoader.landscapeId = "Portait";
			}
			if (area <= 160 * 128) {
				screenSize = "Tiny";
			} else if (area <= 176 * 220) {
				screenSize = "Small";
			} else if (area <= 240 * 320) {
				screenSize = "Big";
			} else {
				screenSize = "Huge";
			}
			screenResolution = new StringBuffer().append(Display2.getInstance().getWidth()).append("x").append(Display2.getInstance().getHeight()).toString();

			// The equalizer counts as supported only if the AMMS version property exists, the
			// media capabilities mention "music", and the EqualizerControl class can be loaded.
			String amms = System.getProperty("microedition.amms.version");
			if (amms != null) {
				String mediaCapabilities = System.getProperty("supports.mediacapabilities");
				if (mediaCapabilities != null && mediaCapabilities.indexOf("music") >= 0) {
					try {
						Class.forName("javax.microedition.amms.control.audioeffect.EqualizerControl");
						AppCore.equalizerSupported = true;
					} catch (Throwable t) {
					}
				}
			}

			// Load settings
			Settings setting = new Settings();
			// The language keys are chosen in both the success and the failure path, so a load
			// that fails part way still uses whatever languagePath it set.
			try {
				setting.load();
				if (Settings.languagePath != null) {
					if (Settings.languagePath.equals("resource://lang/default.lng")) {
						activeLangKeys = defaultLangKeys;
					} else {
						activeLangKeys = otherLangKeys;
					}
				}
			} catch (Exception ex) {
				if (Settings.languagePath != null) {
					if (Settings.languagePath.equals("resource://lang/default.lng")) {
						activeLangKeys = defaultLangKeys;
					} else {
						activeLangKeys = otherLangKeys;
					}
				}
				Logger.log("LOAD SET ERROR", false);
			}

			// Nokia and Sony Ericsson call DeviceControl directly. Others first probe for the class, so a
			// missing class cannot fail startup.
			if (Display2.getPlatform() == Display2.NOKIA_SERIES_60 || Display2.getPlatform() == Display2.SONYERICSSON_COMMON) {
				AppCore.lightsSupported = true;
				AppCore.lightSetting = Settings.lightSetting;
				// These platforms set the backlight at once; other platforms only mark lights as
				// supported when the class is found.
				DeviceControl.setLights(0, Settings.backlightLevel);
			} else {
				try {
					Class.forName("com.nokia.mid.ui.DeviceControl");
					AppCore.lightsSupported = true;
					AppCore.lightSetting = Settings.lightSetting;
				} catch (Throwable t) {
				}
			}

			splash = new ContainerScreen();

			try {
				// The fallback order is the skin folder's splash, then /img/splash plus the size
				// class, then /img/splash. Any failure leaves the splash without an image.
				Image imgSplash = ImageCache.loadImage(Settings.rootPath + "splash/splash", false);
				if (imgSplash == null) {
					try {
						imgSplash = Image.createImage("/img/splash" + screenSize);
					} catch (Exception ex) {
						imgSplash = Image.createImage("/img/splash");
					}
				}
				splash.setImage(imgSplash);
				splash.setBackgroundColor(86294);
				splash.setImageMode(1);
			} catch (Exception ex) {
			}

			// The rest of startup runs on its own thread, because run may block waiting for the
			// user and does file and skin loading.
			new Thread(this).start();
		}
	}

	public final void exit() {
		saveState();
		notifyDestroyed();
	}

	/**
	 * Returns the id stored in the user id file, or defaultId when that file does not exist. Any
	 * error gives null, and a null or blank result also sets userIdEmpty.
	 */
	private String loadUserId(String defaultId) {
		FileConnection fc = null;
		userIdEmpty = false;
		try {
			fc = (FileConnection) Connector.open(Settings.rootPath + "data/" + "userid.dat");
			if (fc.exists()) {
				DataInputStream dis = fc.openDataInputStream();
				defaultId = dis.readUTF();
				dis.close();
			}
		} catch (Exception ex) {
			defaultId = null;
			Logger.log(ex.getMessage(), false);
		} finally {
			try {
				fc.close();
			} catch (Exception fcex) {
			}
		}
		if (defaultId == null || defaultId.trim().length() == 0) {
			defaultId = null;
			userIdEmpty = true;
		}
		return defaultId;
	}

	/**
	 * Playback is stopped before the playing list is read, and the player core is released only
	 * after settings, lists, billing data, downloads and the identifier have been written.
	 */
	private void saveState() {
		AppCore.getInstance().stop();

		ItemList2 list = AppCore.getInstance().getPlayingList();
		if (list != null) {
			Settings.lastListName = list.getName();
			// The stored index is one-based, so 0 means no list; run restores a list when this is
			// non-zero or a list name is set.
			Settings.lastListIndex = list.getSelectedIndex() + 1;
		} else {
			Settings.lastListIndex = 0;
		}

		Settings setting = new Settings();
		try {
			setting.save();
		} catch (Exception ex) {
			Logger.log("RMS ERROR:" + ex.getMessage(), true);
		}

		AppCore.getInstance().saveLists();
		BillingCanvas.getInstance().saveToFile();
		DownloadListScreen.startSync(true, true, true);

		// Persists the identifier only when no usable id was stored before.
		if (userIdEmpty && imei != null && imei.length() > 0) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(Settings.rootPath + "data/" + "userid.dat");
				if (!fc.exists()) {
					fc.create();
				}
				DataOutputStream dos = fc.openDataOutputStream();
				dos.writeUTF(imei);
				dos.close();
			} catch (Exception ex) {
				Logger.log(ex.getMessage(), false);
			} finally {
				try {
					fc.close();
				} catch (Exception fcex) {
				}
			}
		}

		AppCore.getInstance().release();

		if (Settings.alarmEnabled) { // Schedule the wake-up alarm
			try {
				Calendar c = Calendar.getInstance(TimeZone.getDefault());
				// Both times are reduced to milliseconds since midnight, ignoring date and
				// seconds. For example, now 23:00 gives 82800000 and an alarm at 07:30 gives
				// 27000000; the difference is -55800000, and adding a day gives 30600000, so the
				// alarm fires in 8.5 hours.
				long currentTime = ((c.get(Calendar.HOUR_OF_DAY) * 3600) + (c.get(Calendar.MINUTE) * 60)) * 1000;

				c = Calendar.getInstance();
				c.setTime(new Date(Settings.alarmTime));
				long alarmTime = ((c.get(Calendar.HOUR_OF_DAY) * 3600) + (c.get(Calendar.MINUTE) * 60)) * 1000;
				long tillAlarmTime = alarmTime - currentTime;
				if (tillAlarmTime < 0) {
					tillAlarmTime = (1000 * 60 * 60 * 24) + tillAlarmTime;
				}

				// Reached only when the alarm minute equals the current minute; no alarm is
				// registered then.
				if (tillAlarmTime <= 0) {
					return;
				}

				// PushRegistry relaunches this MIDlet class at the computed absolute time.
				PushRegistry.registerAlarm(this.getClass().getName(), System.currentTimeMillis() + tillAlarmTime);
			} catch (Exception ex) {
				Logger.log(ex.getMessage(), false);
			}
		}
	}

	/**
	 * Records the time of the latest user activity and reapplies the configured backlight.
	 */
	public static void notifyActivity() {
		lastActivity = System.currentTimeMillis();
		if (AppCore.lightsSupported) {
			applyLights();
		}
	}

	public static TTPod getInstance() {
		return instance;
	}

	/**
	 * Replays file renames recorded in two files under the data folder. _TTPOD_TEMP_OUTPUT holds
	 * one "old|new" line, and Rename.dat holds many such lines. Each file is deleted after it is
	 * read.
	 */
	private static void applyPendingRenames() {
		String pendingRenames = "";
		FileUtil fileUtil = new FileUtil();
		// Load File Rename
		String fileRenameName = Settings.rootPath + "data/" + "_TTPOD_TEMP_OUTPUT";
		InputStream is = SkinLoader.openResource(fileRenameName);
		if (is != null) {
			try {
				LineReader textFile = new LineReader(new BufferedInput(is));
				String line = textFile.readLine();
				textFile.close();
				// idx > 0 needs a non-empty old name before the separator.
				int idx = line.indexOf('|');
				if (idx > 0) {
					String oldName = line.substring(0, idx);
					String newName = line.substring(idx + 1);
					if (oldName.equals(newName) == false) {
						String newPath[] = fileUtil.rename(oldName, newName);
						// When rename's second result differs from the requested name and the old
						// file still exists, the pair is queued to be retried.
						if ((newName.equals(newPath[1]) == false) && (FileUtil.exists(oldName) == true)) {
							pendingRenames += newPath[1] + '|' + newName + "\r\n";
						}
					}
				}
			} catch (Exception ex) {
				// do nothing
			}
			FileUtil.delete(fileRenameName);
		}
		// Load File Rename
		fileRenameName = Settings.rootPath + "data/" + "Rename.dat";
		is = SkinLoader.openResource(fileRenameName);
		if (is != null) {
			Vector fileList = new Vector();
			try {
				LineReader textFile = new LineReader(new BufferedInput(is));
				String line;
				while ((line = textFile.readLine()) != null) {
					fileList.addElement(line);
				}
				textFile.close();
			} catch (Exception ex) {
				// do nothing
			}
			int size = fileList.size();
			// Rename.dat entries are applied from the last line to the first.
			for (int i = fileList.size() - 1; i >= 0; --i) {
				String info = (String) fileList.elementAt(i);
				int idx = info.indexOf('|');
				if (idx > 0) {
					String oldName = info.substring(0, idx);
					String newName = info.substring(idx + 1);
					if (oldName.equals(newName) == false && FileUtil.exists(oldName) == true) {
						String newPath[] = fileUtil.rename(oldName, newName);
						if (newName.equals(newPath[1]) == false) {
							pendingRenames += newPath[1] + '|' + newName + "\r\n";
						}
					}
				}
			}
			FileUtil.delete(fileRenameName);
		}
		if (pendingRenames.length() > 0) {
			// fileRenameName now names Rename.dat, so the queued pairs from both files are written
			// there for the next start.
			FileUtil.write(fileRenameName, pendingRenames, false);
		}
	}

	public void run() {
		try {
			// Without permanent file access, show a hint and wait for the user's choice
			if (checkPermission("javax.microedition.io.Connector.file.read") != 1
					|| checkPermission("javax.microedition.io.Connector.file.write") != 1) {
				Form tipsForm = new Form("~TIPS~");
				String s = "   If the frequent \"Allow to read, add and edit data\", Prompt, please exit the player, select the TTPod icon, press the left menu [Operations] - [Applications access] "
						+ "Were set [Read user data] and [Add and edit data] set as [Always allowed].\n\n   \u5982\u679c\u9891\u7e41\u51fa\u73b0\u201c\u5141\u8bb8\u8bfb\u53d6\u3001\u7f16\u8f91\u548c\u589e\u52a0\u6570\u636e\u201d\u7684\u63d0\u793a\uff0c\u8bf7\u9000\u51fa\u64ad\u653e\u5668\uff0c\u9009\u4e2d\u5929\u5929\u52a8\u542c\u56fe\u6807\u540e\uff0c\u6309\u5de6\u83dc\u5355\u3010\u64cd\u4f5c\u3011-\u3010\u5e94\u7528\u8f6f\u4ef6\u63a5\u5165\u3011-\u3010\u6570\u636e\u63a5\u5165\u3011\uff0c\u5206\u522b\u8bbe\u7f6e\u3010\u8bfb\u53d6\u7528\u6237\u6570\u636e\u3011\u548c\u3010\u589e\u52a0\u548c\u7f16\u8f91\u6570\u636e\u3011\u4e3a\u3010\u603b\u662f\u5141\u8bb8\u3011\u3002\n\n   Jika sering muncul pertanyaan \"Izinkan aplikasi membaca dan menulis data pengguna\", silahkan keluar dan tutup player. Set pengaturan perizinan aplikasi [Baca data pengguna] dan [Edit dan tambah data pengguna] dan tetapkan \"Selalu Izinkan\" atau \"Jangan Tanya\" atau \"Tanya pertama kali saja\".\n\n   Catatan:\nMungkin untuk pilihan \"Selalu Izinkan\" atau \"Jangan Tanya\" tidak tersedia untuk semua merk dan type ponsel. Untuk menghindari akses yang rumit, silahkan gunakan aplikasi yang bersertifikat atau signed.\n\n     ~Tinker~\n\n";
				tipsForm.append(s);
				tipsForm.addCommand(exitCommand);
				tipsForm.addCommand(okCommand);
				tipsForm.setCommandListener(this);
				Display.getDisplay(this).setCurrent(tipsForm);
				// Blocks the startup thread until commandAction notifies the lock from OK or Exit.
				synchronized (lock) {
					try {
						lock.wait();
					} catch (Exception ex) {
					}
				}
				if (exitRequested) {
					destroyApp(true);
					notifyDestroyed();
					return;
				}
			}
		} catch (Throwable t) {
			// do nothing
		}

		Display2.getInstance().setScreen(splash);
		{
			try {
				int size = 0;
				InputStream is = SkinLoader.openResource(Settings.rootPath + "font/" + "myfont.bin");
				FileConnection fc = null;
				// When the stream reports no bytes available, the font is reopened as a file so
				// its length comes from fileSize.
				if ((size = is.available()) <= 0) {
					is.close();
					is = null;
					fc = (FileConnection) Connector.open(Settings.rootPath + "font/" + "myfont.bin");
					size = (int) fc.fileSize();
					is = fc.openInputStream();
				}
				// A zero result from the first load triggers loading uc2gb.map with a fixed length
				// of 0x6000 (24576) bytes.
				if (Font2.load(new DataInputStream(is), size) == 0) {
					Font2.load(SkinLoader.openResource(Settings.rootPath + "font/" + "uc2gb.map"), 0x6000);
				}
				if (fc != null) {
					fc.close();
				}
				is.close();
			} catch (Exception ex) {

			}
		}
		{
			applyPendingRenames();
		}

		Logger.log(platform = System.getProperty("microedition.platform"), false);
		if (platform == null) {
			platform = "";
		}

		// Each platform constant reads its own vendor property. Two of them try a second property
		// name when the first one is blank.
		switch (Display2.getPlatform()) {
		case Display2.SIEMENS_M55:
			imei = System.getProperty("com.siemens.IMEI");
			break;
		case Display2.MOTOROLA_YES:
			imei = System.getProperty("com.motorola.IMEI");
			if (imei == null || imei.trim().length() == 0) {
				imei = System.getProperty("phone.IMEI");
			}
			break;
		case Display2.NOKIA_SERIES_60:
			imei = System.getProperty("com.nokia.mid.imei");
			break;
		case Display2.SONYERICSSON_COMMON:
			imei = System.getProperty("com.sonyericsson.imei");
			if (imei == null || imei.trim().length() == 0) {
				imei = System.getProperty("com.sonyericsson.IMEI");
			}
			break;
		case Display2.SAMSUNG:
			imei = System.getProperty("com.samsung.imei");
			break;

		default:
			imei = null;
		}

		if (imei == null || imei.trim().length() == 0) {
			imei = System.getProperty("IMEI");
		}

		// As a last resort, the stored user id is used, with Settings.userId as the default when
		// the file is absent.
		if (imei == null || imei.trim().length() == 0) {
			imei = loadUserId(Settings.userId);
		}

		Logger.log(imei, false);

		// Each property adds one digit. For example, "CLDC-1.1" appends 2 and "MIDP-2.0" appends
		// 2, giving "s122"; an unmatched ending appends 0.
		String profileString = System.getProperty("microedition.configuration");
		String profile = "s1";

		if (profileString.endsWith("1.0")) {
			profile += "1";
		} else if (profileString.endsWith("1.1")) {
			profile += "2";
		} else {
			profile += "0";
		}

		profileString = System.getProperty("microedition.profiles");
		if (profileString.endsWith("1.0")) {
			profile += "1";
		} else if (profileString.endsWith("2.0")) {
			profile += "2";
		} else if (profileString.endsWith("2.1")) {
			profile += "3";
		} else {
			profile += "0";
		}

		TTPod.profileCode = profile;

		appFlag = getAppProperty("F");
		if (appFlag == null) {
			appFlag = "0";
		}

		if (AppCore.equalizerSupported) {
			initEqualizer();
		}

		// Skins are tried in order (the configured path, then by resolution, by size class,
		// default.tsk, and the default skin.xml), and the first load that succeeds wins.
		if (SkinLoader.loadSkin(Settings.skinPath) || SkinLoader.loadSkin("resource://skin/default/skin" + screenResolution + ".xml")
				|| SkinLoader.loadSkin("resource://skin/default/skin" + screenSize + ".xml")
				|| SkinLoader.loadSkin("resource://skin/default.tsk") || SkinLoader.loadSkin("resource://skin/default/skin.xml")) {
			if (!StringTable.loadStrings(Settings.languagePath)) {
				StringTable.loadStrings("resource://lang/default.lng");
			}
			// Menus are reset after the strings load and before the lists load.
			MenuRegistry.reset();
			AppCore.getInstance().loadLists();

			if (Settings.lastListIndex != 0 || (Settings.lastListName != null && Settings.lastListName.trim().length() != 0)) {
				AppCore.getInstance().restoreLastList();
			} else {
				// With no saved list, every flag is cleared, which also makes the first-run setup
				// below happen again.
				Settings.flags = 0;
			}

			Display2.getInstance().setOrientation(Settings.displayMode);

			if (splash != null) {
				splash.setImage((Image) null);
				splash = null;
			}

			// The start view is shown before the player core starts.
			AppCore.getInstance().showView(Settings.startView, false);
			{
				AppCore.getInstance().start();
				// Flag bit 1 marks first-run setup as done. Until then, folders are created, the
				// bundled Recomm.dat is copied, and the media list is built if it is empty. Once
				// set, later starts resume playback when autoResume is on.
				if ((Settings.flags & 1) == 0) {
					FileUtil fileUtil = new FileUtil();
					String fullpath = Settings.rootPath + "data/";
					FileUtil.makeDirs(fullpath);
					FileUtil.makeDirs(Settings.rootPath + "lyric/");
					boolean recommFileExists = FileUtil.exists(fullpath + "Recomm.dat");
					if (!recommFileExists) {
						fileUtil.copy("resource:///Recomm.dat", Settings.rootPath + "data/" + "Recomm.dat", false);
					}
					if (AppCore.getInstance().getMediaList() == null || AppCore.getInstance().getMediaList().size() <= 0) {
						AppCore.getInstance().buildMediaList();
					}
					Settings.flags |= 1;
				} else if (Settings.autoResume) {
					AppCore.getInstance().resumePlayback();
				}
			}

			// Passes -1 for a disabled alarm or timer.
			AppCore.getInstance().scheduleTimers(Settings.alarmEnabled ? Settings.alarmTime : -1, Settings.timerEnabled ? Settings.timerTime : -1);

			started = true;

			return;
		}

		// Reached only when every skin failed to load. The alert stays for 0x1388 (5000) ms, and
		// dismissing it exits through commandAction.
		Alert errorAlert = new Alert(StringTable.strings[260], StringTable.strings[261], null, AlertType.ERROR);
		errorAlert.setTimeout(0x1388);
		errorAlert.setCommandListener(this);
		Display2.getInstance().setDisplayable(errorAlert);

	}

	/**
	 * Turns on the global AMMS equalizer, publishes it to EqualizerControl2, and applies the saved
	 * preset or band levels.
	 */
	private void initEqualizer() {
		EffectControl effect = (EffectControl) GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
		EqualizerControl e = (EqualizerControl) effect;
		if (effect != null) effect.setEnabled(true);
		EqualizerControl2.equalizer = e;
		// The pro edition and extra screen flags follow whether an EqualizerControl was obtained.
		AppCore.proEdition = AppCore.extraScreenEnabled = e != null;
		if (e != null) {
			MenuRegistry.eqPresetNames = effect.getPresetNames();
			effect.setEnforced(true);

			int bands = e.getNumberOfBands();

			// Prefetch a sample player before applying the band levels
			Player player = null;
			try {
				// A bundled MIDI clip is realized and prefetched before presets and band levels
				// are applied, and closed afterwards.
				InputStream is = this.getClass().getResourceAsStream("/sample.mid");
				player = Manager.createPlayer(is, "audio/midi");
				player.realize();
				player.prefetch();
			} catch (Exception ex) {
				Logger.log("CAN NOT CREATE:" + ex.getMessage(), false);
			}

			// A positive eqPreset is a one-based built-in preset index; for example, 2 selects
			// eqPresetNames[1]. A negative value selects a user slot; for example, -3 uses
			// eqBandLevels[3], which requires 3 < eqBandLevels.length. Missing bands are set to 0.
			if (Settings.eqPreset != 0) {
				int userSlot = -Settings.eqPreset;
				if (Settings.eqPreset > 0 && MenuRegistry.eqPresetNames != null && Settings.eqPreset <= MenuRegistry.eqPresetNames.length) {
					effect.setPreset(MenuRegistry.eqPresetNames[Settings.eqPreset - 1]);
				} else if (userSlot > 0 && Settings.eqBandLevels != null && userSlot < Settings.eqBandLevels.length) {
					if (Settings.eqBandLevels[userSlot] != null) {
						for (int i = 0; i < bands; i++) {
							e.setBandLevel(i < Settings.eqBandLevels[userSlot].length ? Settings.eqBandLevels[userSlot][i] : 0, i);
						}
					} else {
						// An empty user slot gets a zeroed array sized to the device's band count.
						Settings.eqBandLevels[userSlot] = new int[bands];
					}
				}
				// Whatever the preset produced is then read back from the device into slot 0.
				Settings.eqBandLevels[0] = new int[bands];
				for (int i = 0; i < bands; i++) {
					Settings.eqBandLevels[0][i] = e.getBandLevel(i);
				}
			} else {
				// With eqPreset 0, slot 0 itself is applied, and bands beyond its length get level
				// 0.
				if (Settings.eqBandLevels[0] == null) {
					Settings.eqBandLevels[0] = new int[bands];
				}
				for (int i = 0; i < bands; i++) {
					e.setBandLevel(i < Settings.eqBandLevels[0].length ? Settings.eqBandLevels[0][i] : 0, i);
				}
			}

			effect.setEnabled(true);
			try {
				player.close();
			} catch (Exception ex) {
				Logger.log(ex.getMessage(), true);
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		// A dismissed alert and any unknown command end the app. Exit and OK only wake run, and
		// Exit also marks the exit for run to act on.
		if (c == Alert.DISMISS_COMMAND) {
			exit();
		} else if (c == exitCommand) {
			synchronized (lock) {
				try {
					exitRequested = true;
					lock.notifyAll();
				} catch (Exception ex) {
				}
			}
		} else if (c == okCommand) {
			synchronized (lock) {
				try {
					lock.notify();
				} catch (Exception ex) {
				}
			}
		} else {
			exit();
		}
	}

	public static String buildUserQuery() {
		// The device id is cut to 50 characters, the platform to 16 and the version text to 20.
		// imsi is always sent empty, and active is 1 while flag bit 8 is clear.
		String query = "&uid=" + TextUtils.urlEncodeTruncated(TextUtils.emptyIfBlank(imei), 50) + "&mid="
				+ TextUtils.urlEncodeTruncated(platform, 16) + "&v=v"
				+ TextUtils.urlEncodeTruncated(TextUtils.intsToString(versionMajor) + "." + TextUtils.intsToString(versionMinor), 20)
				+ "&f=f" + TextUtils.urlEncode(appFlag) + "&s=" + TextUtils.urlEncode(profileCode) + "&imsi=" + "&active="
				+ (((Settings.flags & 8) == 0) ? 1 : 0);
		return query;
	}

	public static String buildMidQuery() {
		// The same fields as buildUserQuery minus uid, imsi and active, with no leading ampersand.
		return "mid=" + TextUtils.urlEncodeTruncated(platform, 16) + "&v=v"
				+ TextUtils.urlEncodeTruncated(TextUtils.intsToString(versionMajor) + "." + TextUtils.intsToString(versionMinor), 20)
				+ "&f=f" + TextUtils.urlEncode(appFlag) + "&s=" + TextUtils.urlEncode(profileCode);
	}

	public static void applyLights() {
		if (AppCore.lightsSupported) {
			AppCore.lightSetting = Settings.lightSetting;
			// DeviceControl light 0 is set to the saved backlight level.
			DeviceControl.setLights(0, Settings.backlightLevel);
		}
	}

	public final void openUpdateUrl() {
		try {
			// Asks the device to open the update URL. A missing handler is only logged.
			platformRequest(UpdateChecker.updateUrl);
		} catch (ConnectionNotFoundException cnfe) {
			String msg = "Update Failed ";
			Logger.log(msg, false);
			cnfe.printStackTrace();
		}
	}
}
