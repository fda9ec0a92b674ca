/*
 * Parses timed lyrics into a table of (time, text index) pairs sorted by time and maps a playback
 * time to a line under an adjustable offset. It can also write the data back. Both load methods
 * hand a LineReader to parse, which fills tags, lines and texts and sets loaded only when at least
 * one time tag was found. getTime adds the current offset and findLineIndex subtracts it, so
 * changing the offset shifts every line at once. save writes the tags, the offset and every line,
 * then makes the saved offset the default.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class LyricsFile {
  private String path;
  /**
   * Slot 0 holds the artist, 1 the title, 2 the album and 3 the author, from the ar, ti, al and by
   * tags; a slot is null when its tag is absent.
   */
  private String[] tags;
  /**
   * Each entry is {time in ms, index into texts}; a line with several time tags gives several
   * entries that share one text.
   */
  private int[][] lines;
  private String[] texts;
  private int offset;
  private int defaultOffset;
  /**
   * Last result of findLineIndex; -1 means the time is before the first line.
   */
  private int currentIndex;
  private boolean loaded;
  
  public LyricsFile() {
    path = null;
    loaded = false;
  }
  
  public final void load(String resourcePath) {
    InputStream resourceStream = SkinLoader.openResource(resourcePath);
    parse(new LineReader(new BufferedInput(resourceStream)));
    // save opens this same path through Connector.
    path = resourcePath;
  }
  
  /**
   * Leaves path unchanged, so setPath must name a target before save.
   */
  public final void load(Reader reader) {
    LineReader lineReader;
    if ((reader instanceof LineReader)) {
      lineReader = (LineReader)reader;
    } else {
      lineReader = new LineReader(reader);
    }
    parse(lineReader);
  }
  
  /**
   * Resets loaded, tags and the offset; an offset tag in the new input sets offset and
   * defaultOffset.
   */
  private void parse(LineReader reader) {
    loaded = false;
    tags = new String[4];
    offset = defaultOffset = 0;
    Vector lyricsTimes = new Vector();
    Vector lyricsTexts = new Vector();
    
    String lyricsLine;
    while ((lyricsLine = reader.readLine()) != null) {
      lyricsLine = lyricsLine.trim();
      int leftBracketIndex;
      int rightBracketIndex;
      int colonIndex;
      if (lyricsLine.length() != 0)
      {
        boolean timeFound = false;
        StringBuffer lyricsTextBuffer = new StringBuffer();
        
        // Each pass removes one bracketed group from the front of the line and keeps any text
        // before it. Example: "[00:01.00][00:05.00]Hi" gives times 1000 and 5000, both pointing to
        // text "Hi".
        for (leftBracketIndex = lyricsLine.indexOf('['), rightBracketIndex = lyricsLine.indexOf(']'), colonIndex = lyricsLine.indexOf(':');
             (leftBracketIndex >= 0) && (rightBracketIndex > 0) && (colonIndex > 0);
             
             rightBracketIndex = lyricsLine.indexOf(']'), colonIndex = lyricsLine.indexOf(':'))
        {
          // When ']' or ':' lies outside the current '['...']' pair, the text before that ']' is
          // kept as lyrics and the ']' is dropped. Example: "a]b[1:2]x" keeps "a", then reads
          // [1:2] as 62000 ms, giving text "abx".
          if ((rightBracketIndex <= leftBracketIndex) || (colonIndex <= leftBracketIndex) || (colonIndex >= rightBracketIndex))
          {
            lyricsTextBuffer.append(lyricsLine.substring(0, rightBracketIndex));
          } else {
            lyricsTextBuffer.append(lyricsLine.substring(0, leftBracketIndex));
            // Lowercasing lets "[AR:...]" match the same as "[ar:...]".
            String tag = lyricsLine.substring(leftBracketIndex + 1, colonIndex).toLowerCase();
            String value = lyricsLine.substring(colonIndex + 1, rightBracketIndex);
            if (tag.equals("ar")) {
              tags[0] = value;
            } else if (tag.equals("ti")) {
              tags[1] = value;
            } else if (tag.equals("al")) {
              tags[2] = value;
            } else if (tag.equals("by")) {
              tags[3] = value;
            } else if (tag.equals("offset")) {
              try {
                // A non-numeric offset is ignored and leaves both values at 0.
                defaultOffset = Integer.parseInt(value);
                offset = defaultOffset;
              } catch (Exception e) {
              }
            } else {
              // Any other tag is tried as a minutes:seconds time.
              int minutes = -1;
              int seconds = -1;
              // Digits after the dot are a fraction of a second, so "01:02.5" gives 500 ms and
              // "01:02.05" gives 50 ms.
              int milliseconds = 0;
              try {
                minutes = Integer.parseInt(tag);
              } catch (Exception e) {
              }
              int dotIndex;
              if ((dotIndex = value.indexOf('.')) > 0)
              {
                try {
                  seconds = Integer.parseInt(value.substring(0, dotIndex));
                  milliseconds = Integer.parseInt(value.substring(dotIndex + 1));
                  // More than three fraction digits are kept as given, so "01:02.1234" adds 1234
                  // ms.
                  for (int k = value.length() - dotIndex - 1; k < 3; k++) {
                    milliseconds *= 10;
                  }
                } catch (Exception e) {
                }
              } else {
                try {
                  seconds = Integer.parseInt(value);
                } catch (Exception e) {
                }
              }
              // Example: [01:02.50] gives (1*60+2)*1000+500 = 62500 ms. A bad minute or second part
              // drops the time tag without error.
              if ((minutes >= 0) && (seconds >= 0) && (milliseconds >= 0)) {
                // The text index is the count before this line's text is added, which is the index
                // that text will get.
                lyricsTimes.addElement(new int[] { (minutes * 60 + seconds) * 1000 + milliseconds, lyricsTexts.size() });
                timeFound = true;
              }
            }
          }
          lyricsLine = lyricsLine.substring(rightBracketIndex + 1);
          leftBracketIndex = lyricsLine.indexOf('[');
        }
        // Lines with no valid time tag, such as [ar:...] lines, add no text.
        if (timeFound)
        {
          lyricsTextBuffer.append(lyricsLine);
          lyricsTexts.addElement(lyricsTextBuffer.toString());
        }
      }
      
    }
    // With no times found, loaded stays false and the lines and texts from any earlier parse stay
    // in place.
    if (lyricsTimes.size() > 0)
    {
      lines = new int[lyricsTimes.size()][];
      lyricsTimes.copyInto(lines);
      texts = new String[lyricsTexts.size()];
      lyricsTexts.copyInto(texts);
      sortLines();
      currentIndex = 0;
      loaded = true;
    }
    reader.close();
  }
  
  /**
   * Bubble sort by time, ascending; it swaps only on a strictly greater time, so entries with
   * equal times keep their input order.
   */
  private void sortLines()
  {
    int count = lines.length;
    
    for (int pass = 0; pass < count; pass++)
      for (int i = 0; i < count - pass - 1; i++)
        if (lines[i][0] > lines[(i + 1)][0])
        {
          int[] temp = lines[i];
          lines[i] = lines[(i + 1)];
          lines[(i + 1)] = temp;
        }
  }
  
  public final String getLine(int index)
  {
    // index is a position in sorted order, mapped through lines to the text it shares.
    return texts[lines[index][1]];
  }
  
  public final int getLineCount()
  {
    return lines.length;
  }
  
  public final int getTagCount()
  {
    return tags.length;
  }
  
  public final int getTime(int index) {
    // Gives -1 for an index out of range; otherwise the stored time shifted by the offset.
    if ((index < 0) || (index >= lines.length)) return -1;
    return lines[index][0] + offset;
  }
  
  /**
   * Scans for the first line that starts after the adjusted time and takes the line before it.
   * Example with starts 1000 and 5000 and offset 0: time 3000 gives 0, time 500 gives -1, and time
   * 9000 gives the last index, 1.
   */
  public final int findLineIndex(int time) {
    time -= offset;
    
    int totalLines = lines.length;
    
    currentIndex = (totalLines - 1);
    for (int i = 0; i < totalLines; i++) {
      if (time < lines[i][0]) {
        currentIndex = (i - 1);
        break;
      }
    }
    
    return currentIndex;
  }
  
  public final String getTag(int index)
  {
    return tags[index];
  }
  
  public final String getArtist()
  {
    return tags[0];
  }
  
  public final String getTitle()
  {
    return tags[1];
  }
  
  public final int getOffset()
  {
    return offset;
  }
  
  public final void setOffset(int val)
  {
    offset = val;
  }
  
  public final void resetOffset()
  {
    // Restores the value from the offset tag or from the last successful save.
    offset = defaultOffset;
  }
  
  public final int getDefaultOffset()
  {
    return defaultOffset;
  }
  
  public final void setPath(String val)
  {
    path = val;
  }
  
  public final boolean isLoaded()
  {
    return loaded;
  }
  
  /**
   * Rewrites the whole file as UTF-16LE with CRLF line ends. A write error is thrown, and the
   * offset written becomes the default.
   */
  public final void save() throws IOException
  {
    FileConnection fc = (FileConnection)Connector.open(path);
    OutputStream os = null;
    try {
      if (fc.exists()) {
        // Deleting and recreating means no old bytes remain past the end of shorter new content.
        fc.delete();
      }
      fc.create();
      os = fc.openOutputStream();
      // UTF-16LE byte order mark
      os.write(new byte[] { -1, -2 });
      if (tags[0] != null) {
        os.write(toUtf16(new StringBuffer().append("[ar:").append(tags[0]).append(']').append("\r\n").toString()));
      }
      if (tags[1] != null) {
        os.write(toUtf16(new StringBuffer().append("[ti:").append(tags[1]).append(']').append("\r\n").toString()));
      }
      if (tags[2] != null) {
        os.write(toUtf16(new StringBuffer().append("[al:").append(tags[2]).append(']').append("\r\n").toString()));
      }
      if (tags[3] != null) {
        os.write(toUtf16(new StringBuffer().append("[by:").append(tags[3]).append(']').append("\r\n").toString()));
      }
      // A zero offset writes no tag, and a reload then also gets 0.
      if (offset != 0) {
        os.write(toUtf16(new StringBuffer().append("[offset:").append(offset).append(']').append("\r\n").toString()));
      }
      for (int i = 0; i < lines.length; i++)
      {
        // Example: 62050 ms is written as [1:2.05]; minutes and seconds are not zero-padded.
        os.write(toUtf16(new StringBuffer().append("[").append(lines[i][0] / 60000).append(':').append(lines[i][0] / 1000 % 60).append(lines[i][0] % 1000 < 100 ? ".0" : ".").append(lines[i][0] % 1000 / 10).append(']').toString()));
        os.write(toUtf16(new StringBuffer().append(texts[lines[i][1]]).append("\r\n").toString()));
      }
      // Reached only when every write has succeeded.
      defaultOffset = offset;
    } finally {
      try {
        os.close();
      } catch (Exception e) {
      }
      fc.close();
    }
  }
  
  /**
   * Writes each char low byte first, matching the byte order mark in save; a character outside the
   * BMP is written as its two surrogate chars.
   */
  private static byte[] toUtf16(String text) {
    byte[] data = new byte[text.length() << 1];
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      data[(i << 1)] = ((byte)ch);
      data[((i << 1) + 1)] = ((byte)(ch >> 8));
    }
    return data;
  }
}
