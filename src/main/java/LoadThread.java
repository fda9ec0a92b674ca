/*
 * Finds lyrics for one track on a background thread. It first tries .lrc files in three local
 * folders, then goes online when nothing loaded and extended search is on or a refresh was asked
 * for. The online search returns an XML list of candidates by title, artist and id. A single
 * candidate is downloaded directly; several are offered in a List screen while the thread blocks
 * on lock until commandAction or interrupt notifies it. Results go into lyricStore, status tells
 * other code which stage the run is in, and found lyrics may be saved to the lyric folder.
 * interrupt sets cancelled and closes the current stream and connection, and the localSearched and
 * onlineSearched flags make a second run skip stages already done.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class LoadThread extends Thread implements CommandListener {
    // 0 idle, 1 searching locally, 2 searching online, 3 loaded, -1 not found
    public int status = 0;
    /**
     * Matches from the last online search, each a String[3] of title, artist and lyric id. It is
     * null outside a search and after each search ends, which is how commandAction knows no list
     * is pending.
     */
    private Vector searchResults = null;
    public LyricsFile lyricStore = new LyricsFile();
    /**
     * localSearched and onlineSearched mark stages already done so a repeated run skips them;
     * onlineAttempted is set whenever the online stage is entered.
     */
    private boolean localSearched = false;
    private boolean onlineSearched = false;
    private boolean onlineAttempted = false;
    private boolean cancelled = false;
    /**
     * Set by other code to force the online stage even when extendedSearch is off; each run clears
     * it.
     */
    public boolean refreshRequested = false;
    public Track songInfo = null;
    private boolean onlineEnabled = true;
    private boolean delayBeforeRun = false;
    /**
     * The connection and stream in use are kept in fields so interrupt, called from another
     * thread, can close them and end a blocked read.
     */
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    /**
     * Monitor for the selection wait: searchOnline waits on it, and commandAction and interrupt
     * notify it.
     */
    private Object lock = new Object();
    /**
     * Row chosen in the selection list, or -1 when none; commandAction sets it and searchOnline
     * reads it once the wait ends.
     */
    private int selectedIndex = -1;
    /**
     * When set, lyrics found in a local folder are also written into the lyric folder under the
     * track's file name.
     */
    private boolean saveLyric = false;

    /**
     * delayBeforeRun adds a 500 ms pause before the online stage starts.
     */
    public LoadThread(Track lyricSource, boolean delayBeforeRun, boolean saveLyric) {
        this.songInfo = lyricSource;
        this.status = 0;
        this.delayBeforeRun = delayBeforeRun;
        this.saveLyric = saveLyric;
    }

    /**
     * Runs the local stage, then the online stage when nothing was loaded. It ends with status 3
     * when lyricStore holds lyrics and -1 otherwise, and that final value overwrites the 0 that
     * interrupt sets.
     */
    public final void run() {
        boolean setBusy = false;
        this.status = 0;
        if (!this.cancelled && !this.localSearched) {
            this.status = 1;
            Track lyricSource = this.songInfo;
            LyricsFile lyricsFile = this.lyricStore;
            if (lyricSource != null) {
                String[] pathList = new String[]{Settings.lyricDir, new StringBuffer().append(Settings.rootPath).append("lyric/").toString(), lyricSource.tags[0].substring(0, lyricSource.tags[0].lastIndexOf('/') + 1)};
                // The loop stops at the first folder where a load succeeded.
                for (int i = 0; i < pathList.length && !lyricsFile.isLoaded(); i++) {
                    loadLocal(pathList[i], lyricSource, lyricsFile);
                }
                if (this.saveLyric && lyricsFile.isLoaded()) {
                    saveToDisk(lyricsFile, lyricSource.tags[1]);
                }
            }
            this.localSearched = true;
        }
        if (!this.lyricStore.isLoaded() && (Settings.extendedSearch || this.refreshRequested)) {
            if (this.delayBeforeRun) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            AppCore.getInstance().showStatus(StringTable.strings[285]);
            AppCore appCore = AppCore.getInstance();
            // setBusy records that this run turned the busy state on, and it is passed to the
            // final setBusy(false, ...) call.
            setBusy = true;
            appCore.setBusy(true, true);
            this.status = 2;
            if (this.onlineEnabled && !this.cancelled && !this.onlineSearched) {
                Track onlineTrack = this.songInfo;
                LyricsFile onlineLyrics = this.lyricStore;
                if (onlineTrack != null) {
                    String rawTitle;
                    String songName;
                    // The search title is tags[2] trimmed, when it is not blank; otherwise it is
                    // the file name from tags[1] without its extension. When tags[1] is null it
                    // becomes the default name, or the last segment of tags[0] if that has a
                    // slash, and is stored back into tags[1]. For "/music/song.mp3" this gives
                    // tags[1] "song.mp3" and the title "song".
                    if ((rawTitle = onlineTrack.tags[2]) != null && rawTitle.trim().length() != 0) {
                        songName = rawTitle.trim();
                    } else {
                        if ((songName = onlineTrack.tags[1]) == null) {
                            songName = StringTable.strings[111];
                            int k;
                            if (onlineTrack.tags[0] != null && (k = this.songInfo.tags[0].lastIndexOf('/')) > 0) {
                                songName = this.songInfo.tags[0].substring(k + 1);
                            }
                            onlineTrack.tags[1] = songName;
                        }
                        int dotIndex;
                        // dotIndex must be above zero, so a name such as ".mp3" keeps its leading
                        // dot.
                        if ((dotIndex = songName.lastIndexOf('.')) > 0) {
                            songName = songName.substring(0, dotIndex);
                        }
                    }
                    String artist;
                    if ((artist = onlineTrack.tags[3]) != null) {
                        artist = artist.trim();
                    }
                    String fullName = onlineTrack.tags[1];
                    String fileName = onlineTrack.tags[1];
                    int dotIndex;
                    String mediaType;
                    // tags[1] also gives the media type and the bare file name: "song.mp3" gives
                    // "mp3" and "song". A name with no dot past its first character gives a null
                    // type and the full name.
                    if (fullName != null && (dotIndex = fullName.lastIndexOf('.')) > 0) {
                        mediaType = fullName.substring(dotIndex + 1);
                        fileName = fileName.substring(0, dotIndex);
                    } else {
                        mediaType = null;
                    }
                    searchOnline(onlineTrack, songName, artist, fileName, onlineLyrics, mediaType, onlineTrack.duration, onlineTrack.bitrate, onlineTrack.sampleRate);
                    // saveToDisk checks isLoaded, so nothing is written when the search found or
                    // downloaded nothing.
                    if (Settings.saveDownloaded) {
                        saveToDisk(onlineLyrics, onlineTrack.tags[1]);
                    }
                }
                this.onlineSearched = true;
            }
            // With onlineAttempted now true, the recommendation loader starts on the first such
            // run that is not cancelled while recommendPending is set, along with the update
            // checker when enabled. Clearing the flag keeps them to one start.
            this.onlineAttempted = true;
            if ((this.onlineSearched || this.onlineAttempted) && this.onlineEnabled && !this.cancelled && Settings.recommendPending) {
                Settings.recommendPending = false;
                new RecommendLoader().start();
                if (Settings.checkUpdate) {
                    new UpdateChecker().start();
                }
            }
            // Status texts: 287 when nothing loaded and no match list is pending, else 286; 284
            // when online search is off and the run was not cancelled. A cancelled run shows none
            // of them.
            if (this.onlineEnabled && !this.cancelled) {
                if (!this.lyricStore.isLoaded() && this.searchResults == null) {
                    AppCore.getInstance().showStatus(StringTable.strings[287]);
                } else if (this.onlineSearched || this.onlineAttempted) {
                    AppCore.getInstance().showStatus(StringTable.strings[286]);
                }
            } else if (!this.cancelled) {
                AppCore.getInstance().showStatus(StringTable.strings[284]);
            }
        }
        if (this.lyricStore.isLoaded()) {
            this.status = 3;
        } else {
            this.status = -1;
        }
        // refreshRequested applies to one run only.
        this.refreshRequested = false;
        AppCore.getInstance().setBusy(false, setBusy);
    }

    /**
     * Replaces Thread's interrupt. It sets cancelled and closes the current stream and connection,
     * so a blocked read in searchOnline or download fails into its catch, then wakes a wait on
     * lock. A null field makes its close throw, and that throw is ignored.
     */
    public final void interrupt() {
        this.cancelled = true;
        this.status = 0;
        try {
            this.inputStream.close();
        } catch (Exception e) {
        }
        try {
            this.connection.close();
        } catch (Exception e2) {
        }
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    // Tries "artist-title.lrc", "title-artist.lrc", "title.lrc" and then the song's file name in the given folder.
    private static void loadLocal(String path, Track lyricSource, LyricsFile lyricsFile) {
        // Each load that throws moves on to the next name, and the first success returns. Title
        // and artist pass through TextUtils.replaceNonText; a title left blank by that counts as
        // missing and goes straight to the file-name try. The two artist forms need a non-blank
        // artist. For path "lyric/", artist "A", title "B" and file "b.mp3" the tries are
        // "lyric/A-B.lrc", "lyric/B-A.lrc", "lyric/B.lrc" and "lyric/b.lrc".
        String songName = lyricSource.tags[2];
        String artist = lyricSource.tags[3];
        String fileName;
        int dotIndex;
        if ((fileName = lyricSource.tags[1]) != null && (dotIndex = fileName.lastIndexOf('.')) > 0) {
            fileName = fileName.substring(0, dotIndex);
        }
        if (songName != null && (songName = TextUtils.replaceNonText(songName).trim()).length() <= 0) {
            songName = null;
        }
        if (songName != null) {
            String artistFixed;
            if (artist != null && (artistFixed = TextUtils.replaceNonText(artist).trim()).length() > 0) {
                try {
                    lyricsFile.load(new StringBuffer().append(path).append(artistFixed).append('-').append(songName).append(".lrc").toString());
                    return;
                } catch (Exception e) {
                    try {
                        lyricsFile.load(new StringBuffer().append(path).append(songName).append('-').append(artistFixed).append(".lrc").toString());
                        return;
                    } catch (Exception e2) {
                    }
                }
            }
            try {
                lyricsFile.load(new StringBuffer().append(path).append(songName).append(".lrc").toString());
                return;
            } catch (Exception e3) {
            }
        }
        try {
            lyricsFile.load(new StringBuffer().append(path).append(fileName).append(".lrc").toString());
        } catch (Exception e4) {
        }
    }

    /**
     * Asks the lyric server for matches to the track, then downloads one into lyricsFile: the only
     * match directly, or, when there are several, the one the user picks from a list. Every
     * network or parse failure is logged rather than thrown, and the finally block closes whatever
     * is open.
     */
    private void searchOnline(Track lyricSource, String songName, String artist, String fileName, LyricsFile lyricsFile, String mediaType, int duration, int bitrate, int sampleRate) {
        StringBuffer query = new StringBuffer();
        // With no user id yet, a uid request comes first. The uuid attribute of its uid_list root
        // is stored as both Settings.userId and TTPod.imei, so later searches skip this step; if
        // the request fails the search still goes ahead.
        if (TTPod.imei == null || TTPod.imei.trim().length() == 0) {
            StringBuffer uidQuery = new StringBuffer();
            // The host name is rebuilt from a stored int array by TextUtils.intsToString.
            String uidHost = TextUtils.intsToString(EncodedData.encodedBlobF);
            uidQuery.append("uid?");
            uidQuery.append(TTPod.buildMidQuery());
            try {
                this.connection = HttpUtil.openSimpleConnection(uidQuery.toString(), uidHost);
                try {
                    this.inputStream = this.connection.openInputStream();
                    BufferedInput input = new BufferedInput(this.inputStream, 3);
                    KXmlParser parser = new KXmlParser();
                    parser.setInput(input);
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "uid_list");
                    String uid = parser.getAttributeValue(null, "uuid");
                    if (uid != null && uid.trim().length() > 0) {
                        Settings.userId = uid;
                        TTPod.imei = uid;
                    }
                    input.close();
                } catch (Exception e2) {
                    Logger.log(new StringBuffer().append("UID KXmlParser Error:").append(e2.getMessage()).toString(), false);
                }
            } catch (Exception e3) {
                Logger.log(new StringBuffer().append("UID Get Error:").append(e3.getMessage()).toString(), false);
            } finally {
                // Closing and nulling here leaves the fields free for the search connection that
                // follows.
                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                        this.inputStream = null;
                    } catch (Exception e4) {
                    }
                }
                if (this.connection != null) {
                    try {
                        this.connection.close();
                        this.connection = null;
                    } catch (Exception e5) {
                    }
                }
            }
        }
        String host = TextUtils.intsToString(EncodedData.encodedBlobE);
        query.append("search?");
        // Every key is always sent, left empty when its value is missing. Text values are
        // URL-encoded within the given limit, and numbers are added only when positive. Title "B",
        // no artist, file "b", type "mp3" and all numbers zero give
        // "search?title=B&artist=&filename=b&raw=2&mediatype=mp3&duration=&bitrate=&srate=",
        // followed by the user query.
        if (songName == null || songName.trim().length() == 0) {
            songName = "";
        }
        query.append("title=").append(TextUtils.urlEncodeTruncated(songName, 1024));
        query.append("&artist=");
        if (artist != null && artist.trim().length() > 0) {
            query.append(TextUtils.urlEncodeTruncated(artist, 1024));
        }
        query.append("&filename=");
        if (fileName != null && fileName.trim().length() > 0) {
            query.append(TextUtils.urlEncodeTruncated(fileName, 1024));
        }
        query.append("&raw=2");
        query.append("&mediatype=");
        if (mediaType != null) {
            query.append(TextUtils.urlEncodeTruncated(mediaType, 16));
        }
        query.append("&duration=");
        if (duration > 0) {
            query.append(duration);
        }
        query.append("&bitrate=");
        if (bitrate > 0) {
            query.append(bitrate);
        }
        query.append("&srate=");
        if (sampleRate > 0) {
            query.append(sampleRate);
        }
        query.append(TTPod.buildUserQuery());
        try {
            this.connection = HttpUtil.openSimpleConnection(query.toString(), host);
            try {
                this.inputStream = this.connection.openInputStream();
                BufferedInput input = new BufferedInput(this.inputStream, 3);
                KXmlParser parser = new KXmlParser();
                parser.setInput(input);
                parser.nextTag();
                // A root other than lrc_list makes require throw, so the catch logs it and no
                // match list is made. The reply may also carry a uuid, which is stored as at the
                // uid step.
                parser.require(XmlPullParser.START_TAG, null, "lrc_list");
                String uid = parser.getAttributeValue(null, "uuid");
                if (uid != null && uid.trim().length() > 0) {
                    Settings.userId = uid;
                    TTPod.imei = uid;
                }
                int eventType = parser.getEventType();
                this.searchResults = new Vector();
                // A fresh array follows each added match so stored entries are not overwritten,
                // and with firstMatchOnly the loop stops after the first match. Missing attributes
                // leave null values.
                String[] entry = new String[3];
                // Event 1 ends the document, event 2 opens a tag
                while (!this.cancelled && eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && "lrc".equals(parser.getName())) {
                        entry[0] = parser.getAttributeValue(null, "title");
                        entry[1] = parser.getAttributeValue(null, "artist");
                        entry[2] = parser.getAttributeValue(null, "lrcID");
                        this.searchResults.addElement(entry);
                        if (Settings.firstMatchOnly) {
                            break;
                        }
                        entry = new String[3];
                    }
                    eventType = parser.next();
                }
                input.close();
                // The stream and connection are closed before any selection wait so nothing stays
                // open while the user chooses; download opens its own.
                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                        this.inputStream = null;
                    } catch (Exception e6) {
                    }
                }
                if (this.connection != null) {
                    try {
                        this.connection.close();
                        this.connection = null;
                    } catch (Exception e7) {
                    }
                }
                if (!this.cancelled) {
                    // A single match is downloaded without asking. Its id goes into tags[6], and
                    // the playing list, if any, is marked dirty because a track it holds changed.
                    if (this.searchResults.size() == 1) {
                        String[] chosen = (String[]) this.searchResults.elementAt(0);
                        lyricSource.tags[6] = chosen[2];
                        if (AppCore.getInstance().getPlayingList() != null) {
                            AppCore.getInstance().getPlayingList().setDirty(true);
                        }
                        download(chosen[2], chosen[0], chosen[1], lyricsFile);
                        this.searchResults = null;
                    } else if (this.searchResults.size() > 1) {
                        showSelectionList();
                        // Wait for the user's choice in commandAction or for interrupt
                        synchronized (this.lock) {
                            // Not in a loop: any notify resumes, whether from a command or
                            // interrupt. A search cancelled before this point does not wait, as its
                            // notify has already gone.
                            if (!this.cancelled) {
                                this.lock.wait();
                            }
                        }
                        if (!this.cancelled) {
                            String[] chosen;
                            // A valid row picks that match, and selectedIndex is reset for the
                            // next search. Otherwise the first match is downloaded, for example
                            // after the Cancel command, which leaves the index at -1.
                            if (this.selectedIndex != -1 && this.selectedIndex < this.searchResults.size()) {
                                if ((chosen = (String[]) this.searchResults.elementAt(this.selectedIndex)) != null) {
                                    lyricSource.tags[6] = chosen[2];
                                    if (AppCore.getInstance().getPlayingList() != null) {
                                        AppCore.getInstance().getPlayingList().setDirty(true);
                                    }
                                    download(chosen[2], chosen[0], chosen[1], lyricsFile);
                                }
                                this.selectedIndex = -1;
                            } else {
                                if ((chosen = (String[]) this.searchResults.elementAt(0)) != null) {
                                    lyricSource.tags[6] = chosen[2];
                                    if (AppCore.getInstance().getPlayingList() != null) {
                                        AppCore.getInstance().getPlayingList().setDirty(true);
                                    }
                                    download(chosen[2], chosen[0], chosen[1], lyricsFile);
                                }
                            }
                        }
                        // Clearing the list makes commandAction ignore any later selection.
                        this.searchResults = null;
                    } else {
                        this.searchResults = null;
                    }
                } else {
                    this.searchResults = null;
                }
            } catch (Exception e8) {
                Logger.log(new StringBuffer().append("LrcSearch Error:").append(e8.getMessage()).toString(), false);
            }
        } catch (Exception e9) {
            Logger.log(new StringBuffer().append("Lrc Search Connector Error:").append(e9.getMessage()).toString(), false);
        } finally {
            // After the normal path has nulled the fields, these closes throw on null and the
            // throws are ignored.
            try {
                this.inputStream.close();
                this.inputStream = null;
            } catch (Exception e10) {
            }
            try {
                this.connection.close();
                this.connection = null;
            } catch (Exception e11) {
            }
        }
    }

    /**
     * Requests "down?lrcid=<id>&code=<16 hex digits>" plus the user query and loads the reply into
     * lyricsFile. A lrcId that is null or not a number makes parseInt throw, and the outer catch
     * logs it before any request is made. A null title or artist fails the same way at length().
     */
    private void download(String lrcId, String songName, String artist, LyricsFile lyricsFile) {
        try {
            int numericId = Integer.parseInt(lrcId);
            StringBuffer query = new StringBuffer();
            String host = TextUtils.intsToString(EncodedData.encodedBlobE);
            query.append("down?");
            query.append("lrcid=");
            query.append(numericId);
            query.append("&code=");
            // Request code derived from the lyric id, title and artist
            long[] key = new long[4];
            TextUtils.computeKey(songName, artist, numericId, key);
            int[] code = new int[2];
            int[] block = new int[2];
            block[0] = numericId;
            // The code is the two ints that TextUtils.teaDecrypt writes into code from the block
            // {id, 0}, the computed key and the summed title and artist lengths. Each int is
            // printed in hex and padded with '0' to eight characters.
            TextUtils.teaDecrypt(code, block, key, songName.length() + artist.length());
            query.append(new StringBuffer().append(TextUtils.padToEight(Integer.toHexString(code[0]), '0', 8)).append(TextUtils.padToEight(Integer.toHexString(code[1]), '0', 8)).toString());
            query.append(TTPod.buildUserQuery());
            this.connection = HttpUtil.openSimpleConnection(query.toString(), host);
            try {
                // A search cancelled after the connection opened does not read it.
                if (!this.cancelled) {
                    this.inputStream = this.connection.openInputStream();
                    lyricsFile.load(new BufferedInput(this.inputStream, 3));
                }
            } catch (Exception e2) {
                Logger.log(new StringBuffer().append("LRC Download Error:").append(e2.getMessage()).toString(), false);
                // A failed download also drops the match list.
                this.searchResults = null;
            }
        } catch (Exception e5) {
            Logger.log(new StringBuffer().append("LRC Down Connection Error:").append(e5.getMessage()).toString(), false);
        } finally {
            try {
                this.inputStream.close();
                this.inputStream = null;
            } catch (Exception e6) {
            }
            try {
                this.connection.close();
                this.connection = null;
            } catch (Exception e7) {
            }
        }
    }

    /**
     * Saves into Settings.lyricDir when it exists, else into rootPath plus "lyric/", else not at
     * all. The track file name loses its extension and gains ".lrc", so "song.mp3" becomes folder
     * plus "song.lrc". setPath moves the lyrics object to that path before save, and a save error
     * is only logged.
     */
    private static void saveToDisk(LyricsFile lyricsFile, String fileName) {
        if (lyricsFile != null && lyricsFile.isLoaded()) {
            String folder;
            if (FileUtil.exists(Settings.lyricDir)) {
                folder = Settings.lyricDir;
            } else if (FileUtil.exists(new StringBuffer().append(Settings.rootPath).append("lyric/").toString())) {
                folder = new StringBuffer().append(Settings.rootPath).append("lyric/").toString();
            } else {
                folder = null;
            }
            if (folder != null && fileName != null) {
                int dotIndex;
                if ((dotIndex = fileName.lastIndexOf('.')) > 0) {
                    fileName = fileName.substring(0, dotIndex);
                }
                String path = new StringBuffer().append(folder).append(fileName).toString();
                lyricsFile.setPath(new StringBuffer().append(path).append(".lrc").toString());
                try {
                    lyricsFile.save();
                } catch (Exception e) {
                    Logger.log(e.getMessage(), false);
                }
            }
        }
    }

    /**
     * Shows the matches as an implicit list with OK and Cancel. This object is the list's
     * listener, so a pick or either command reaches commandAction, which wakes searchOnline.
     */
    private void showSelectionList() {
        if (!this.cancelled && this.searchResults != null && this.searchResults.size() > 1) {
            // Each row shows "title-artist".
            List list = new List(StringTable.strings[288], List.IMPLICIT);
            for (int i = 0; i < this.searchResults.size(); i++) {
                String[] entry = (String[]) this.searchResults.elementAt(i);
                list.append(new StringBuffer().append(entry[0]).append("-").append(entry[1]).toString(), null);
            }
            list.addCommand(new Command(StringTable.strings[1], Command.OK, 0));
            list.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 0));
            Display2.getInstance().setDisplayable(list);
            list.setCommandListener(this);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only OK or the implicit select records the highlighted row, and any other command leaves
        // selectedIndex unchanged. Every command restores the display and wakes the waiting
        // search.
        if ((command.getCommandType() == Command.OK || command == List.SELECT_COMMAND) && this.lyricStore != null && this.searchResults != null) {
            this.selectedIndex = ((List) displayable).getSelectedIndex();
        }
        Display2.getInstance().ensureDisplayCurrent();
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
}
