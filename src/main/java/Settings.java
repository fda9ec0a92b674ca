/*
 * Holds the user settings as static fields and keeps them in the first record of one record store.
 * load reads the record once per run, save writes every stored field in the same order, and check,
 * run after each load, fills in missing values and clamps ranges. Each string or int array is
 * written with a flag or count first, so null values are kept. Any field added must be read and
 * written at the same place in both load and save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The user settings, kept in one record of a record store. The field order is shared by load
 * and save and must match exactly.
 */
public final class Settings {
   private static final String STORE = "Settings";
   /**
    * Marks a record in this layout. A record that starts with any other int is ignored and the
    * defaults stay.
    */
   private static final int MAGIC = 0x53455401;
   /**
    * Set before reading, so a failed load is not tried again in the same run.
    */
   private static boolean loaded;

   public static String rootPath;
   public static String languagePath;
   public static String skinPath;
   public static int[] keyCodes = new int[20];
   public static int playMode;
   public static boolean animate = true;
   public static int networkMode;
   public static int eqPreset;
   /**
    * Names of the custom equalizer presets. eqBandLevels has one more slot than this array, and
    * slot 0 holds the applied levels.
    */
   public static String[] customEqNames = new String[5];
   public static int[][] eqBandLevels = new int[customEqNames.length + 1][];
   public static int lyricAlign = Graphics.HCENTER;
   public static boolean scrollLines;
   public static boolean karaokeHighlight;
   public static boolean fadeColors;
   public static boolean extendedSearch;
   public static int lyricOptions;
   public static int lyricFont;
   public static int menuFont;
   public static int listFont;
   public static int coverSlotStored;
   public static String coverPath;
   public static String lyricDir;
   public static String userId;
   public static String recommendVersion;
   public static String lastListName;
   public static int lastListIndex;
   public static int flags;
   public static int shownNotices;
   public static int startView;
   public static int displayMode;
   public static boolean autoResume;
   public static boolean lowMemoryMode;
   public static boolean backgroundPlay = true;
   public static boolean autoSave = true;
   public static boolean saveDownloaded = true;
   public static boolean firstMatchOnly;
   public static boolean checkUpdate = true;
   public static boolean muteVolume;
   public static int lightSetting;
   public static int backlightLevel = 100;
   public static boolean alarmEnabled;
   public static long alarmTime;
   public static boolean timerEnabled;
   public static long timerTime;
   /**
    * Extensions are separated by bars, with a bar at each end.
    */
   public static String audioExts = "|.mp3|.aac|.m4a|.wma|.amr|.wav|.mid|";
   public static String excludedExts = "|";
   public static int metaFlags;
   public static boolean showLyrics = true;

   /**
    * Of the fields from here on, only itemCount and itemIndex are written by save. The rest keep
    * their default values for each run.
    */
   public static boolean manualUpdateCheck;
   public static boolean recommendPending = true;
   public static int coverMode;
   public static int itemCount;
   public static int itemIndex;
   public static int mediaMode;
   public static int keyLockState;
   public static int pageSize = 5;

   public Settings() {
   }

   /**
    * Reads the record once; later calls keep the values in memory. Missing or foreign data leaves
    * the defaults. The home folder is set on the first file system root when none is stored.
    */
   public static void load() throws Exception {
      if (loaded) {
         return;
      }
      loaded = true;
      RecordStore rs = null;
      try {
         // With false, opening fails when the store doesn't exist yet, and the catch leaves the
         // defaults.
         rs = RecordStore.openRecordStore(STORE, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
         // If the data ends early, readInt throws. Fields read before that keep their new values,
         // and the rest keep their earlier ones.
         if (in.readInt() == MAGIC) {
            rootPath = readString(in);
            languagePath = readString(in);
            skinPath = readString(in);
            keyCodes = readInts(in);
            playMode = in.readInt();
            animate = in.readBoolean();
            networkMode = in.readInt();
            eqPreset = in.readInt();
            // The array sizes come from the record, so a stored count other than 5 is accepted
            // here and reconciled by check.
            customEqNames = new String[in.readInt()];
            for (int i = 0; i < customEqNames.length; ++i) {
               customEqNames[i] = readString(in);
            }
            eqBandLevels = new int[in.readInt()][];
            for (int i = 0; i < eqBandLevels.length; ++i) {
               eqBandLevels[i] = readInts(in);
            }
            lyricAlign = in.readInt();
            scrollLines = in.readBoolean();
            karaokeHighlight = in.readBoolean();
            fadeColors = in.readBoolean();
            extendedSearch = in.readBoolean();
            lyricOptions = in.readInt();
            lyricFont = in.readInt();
            menuFont = in.readInt();
            listFont = in.readInt();
            coverSlotStored = in.readInt();
            coverPath = readString(in);
            lyricDir = readString(in);
            userId = readString(in);
            recommendVersion = readString(in);
            lastListName = readString(in);
            lastListIndex = in.readInt();
            flags = in.readInt();
            shownNotices = in.readInt();
            startView = in.readInt();
            displayMode = in.readInt();
            autoResume = in.readBoolean();
            lowMemoryMode = in.readBoolean();
            backgroundPlay = in.readBoolean();
            autoSave = in.readBoolean();
            saveDownloaded = in.readBoolean();
            firstMatchOnly = in.readBoolean();
            checkUpdate = in.readBoolean();
            muteVolume = in.readBoolean();
            lightSetting = in.readInt();
            backlightLevel = in.readInt();
            alarmEnabled = in.readBoolean();
            alarmTime = in.readLong();
            timerEnabled = in.readBoolean();
            timerTime = in.readLong();
            audioExts = readString(in);
            excludedExts = readString(in);
            metaFlags = in.readInt();
            showLyrics = in.readBoolean();
            itemCount = in.readInt();
            itemIndex = in.readInt();
         }
      } catch (Exception e) {
      } finally {
         if (rs != null) {
            rs.closeRecordStore();
         }
         // check runs even when the store is missing or unreadable, so defaults are always
         // completed.
         check();
      }
   }

   public static void save() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The order below must match load field by field. Any shift makes later fields read the
      // wrong bytes.
      out.writeInt(MAGIC);
      writeString(out, rootPath);
      writeString(out, languagePath);
      writeString(out, skinPath);
      writeInts(out, keyCodes);
      out.writeInt(playMode);
      out.writeBoolean(animate);
      out.writeInt(networkMode);
      out.writeInt(eqPreset);
      out.writeInt(customEqNames.length);
      for (int i = 0; i < customEqNames.length; ++i) {
         writeString(out, customEqNames[i]);
      }
      out.writeInt(eqBandLevels.length);
      for (int i = 0; i < eqBandLevels.length; ++i) {
         writeInts(out, eqBandLevels[i]);
      }
      out.writeInt(lyricAlign);
      out.writeBoolean(scrollLines);
      out.writeBoolean(karaokeHighlight);
      out.writeBoolean(fadeColors);
      out.writeBoolean(extendedSearch);
      out.writeInt(lyricOptions);
      out.writeInt(lyricFont);
      out.writeInt(menuFont);
      out.writeInt(listFont);
      out.writeInt(coverSlotStored);
      writeString(out, coverPath);
      writeString(out, lyricDir);
      writeString(out, userId);
      writeString(out, recommendVersion);
      writeString(out, lastListName);
      out.writeInt(lastListIndex);
      out.writeInt(flags);
      out.writeInt(shownNotices);
      out.writeInt(startView);
      out.writeInt(displayMode);
      out.writeBoolean(autoResume);
      out.writeBoolean(lowMemoryMode);
      out.writeBoolean(backgroundPlay);
      out.writeBoolean(autoSave);
      out.writeBoolean(saveDownloaded);
      out.writeBoolean(firstMatchOnly);
      out.writeBoolean(checkUpdate);
      out.writeBoolean(muteVolume);
      out.writeInt(lightSetting);
      out.writeInt(backlightLevel);
      out.writeBoolean(alarmEnabled);
      out.writeLong(alarmTime);
      out.writeBoolean(timerEnabled);
      out.writeLong(timerTime);
      writeString(out, audioExts);
      writeString(out, excludedExts);
      out.writeInt(metaFlags);
      out.writeBoolean(showLyrics);
      out.writeInt(itemCount);
      out.writeInt(itemIndex);
      out.close();
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      try {
         // In a new store the first added record gets ID 1, which matches the ID that load and
         // setRecord use.
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
      } finally {
         rs.closeRecordStore();
      }
   }

   /**
    * Fills in what is missing and brings values back into their ranges.
    */
   public static void check() {
      if (rootPath == null) {
         rootPath = "file:///root1/player/";
         try {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
               rootPath = "file:///" + roots.nextElement() + "player/";
            }
         } catch (Exception e) {
         }
      }
      // A slash is added so file names can be joined to the path directly.
      if (!rootPath.endsWith("/")) {
         rootPath += "/";
      }
      // A short or missing key table is padded to 20 entries, and the codes already stored are
      // kept.
      if (keyCodes == null || keyCodes.length < 20) {
         int[] codes = new int[20];
         if (keyCodes != null) {
            System.arraycopy(keyCodes, 0, codes, 0, keyCodes.length);
         }
         keyCodes = codes;
      }
      // Only play modes 0 to 3 are kept.
      if (playMode < 0 || playMode > 3) {
         playMode = 0;
      }
      // Only values from -3 to 3 are kept.
      if (coverSlotStored > 3 || coverSlotStored < -3) {
         coverSlotStored = 0;
      }
      if (customEqNames == null) {
         customEqNames = new String[5];
      }
      // The level table must have one slot more than there are preset names. Leading entries are
      // kept. For example, 3 stored names need 4 slots.
      if (eqBandLevels == null || eqBandLevels.length != customEqNames.length + 1) {
         int[][] levels = new int[customEqNames.length + 1][];
         if (eqBandLevels != null) {
            System.arraycopy(eqBandLevels, 0, levels, 0, Math.min(eqBandLevels.length, levels.length));
         }
         eqBandLevels = levels;
      }
      // A negative preset -k stands for customEqNames index k - 1 and is reset when that index
      // doesn't exist. For example, -6 with 5 names gives 5, so the preset becomes 0. Positive
      // values are not checked.
      if (-eqPreset - 1 >= customEqNames.length) {
         eqPreset = 0;
      }
      if (audioExts == null) {
         audioExts = "|.mp3|.aac|.m4a|.wma|.amr|.wav|.mid|";
      }
      if (excludedExts == null) {
         excludedExts = "|";
      }
      // The backlight level must be a percentage from 0 to 100.
      if (backlightLevel < 0 || backlightLevel > 100) {
         backlightLevel = 100;
      }
   }

   public static void apply() {
      TTPod.applyLights();
   }

   private static String readString(DataInputStream in) throws Exception {
      // A leading boolean tells a stored string from null.
      return in.readBoolean() ? in.readUTF() : null;
   }

   private static void writeString(DataOutputStream out, String s) throws Exception {
      out.writeBoolean(s != null);
      if (s != null) {
         // writeUTF throws when the encoded string is longer than 65535 bytes, which fails the
         // whole save.
         out.writeUTF(s);
      }
   }

   private static int[] readInts(DataInputStream in) throws Exception {
      int n = in.readInt();
      // A negative count stands for a null array, as written by writeInts.
      if (n < 0) {
         return null;
      }
      int[] values = new int[n];
      for (int i = 0; i < n; ++i) {
         values[i] = in.readInt();
      }
      return values;
   }

   private static void writeInts(DataOutputStream out, int[] values) throws Exception {
      // A null array is written as count -1 with no elements.
      out.writeInt(values == null ? -1 : values.length);
      if (values != null) {
         for (int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }
      }
   }
}
