/*
 * Sends up to two quality reports from a background thread: a lyric report when lrcLevel is
 * non-null, then a picture report when picLevel is non-null. Each report builds a query string of
 * key=value pairs from track tags, track numbers and constructor arguments, and adds the shared
 * user query. It then opens a connection through HttpUtil to a host decoded from an EncodedData
 * constant and parses the XML reply with kXML. The result attribute of the first report element is
 * passed to AppCore's showMessage. Both requests reuse the connection and stream fields, one after
 * the other, so each request's finally block closes and nulls them before the next request starts.
 */
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sends lyric and picture quality reports.
 * 
 */
public final class ReportThread extends Thread {
    
    /** report level */
    private String lrcLevel;
    /**
     * A non-null value enables the picture report and is sent as its level parameter.
     */
    private String picLevel;
    
    /**
     * The title and artist given to the constructor are sent as ti and ar, next to the tag-based
     * title and artist parameters.
     */
    private String title;
    private String artist;

    /** current track */
    private Track track;

    /** network accessor. */
    private HttpConnection connection = null;

    /** network accessor.  */
    private InputStream stream = null;
    
    /**
     * Either level may be null to skip that report; the level argument becomes lrcLevel.
     */
    public ReportThread(Track track, String level, String picLevel, String title, String artist) {
        this.lrcLevel = level;
        this.picLevel = picLevel;
        this.title = title;
        this.artist = artist;
        this.track = track;
    }

    public final void run() {
        // This if guards the whole try block, so a null lrcLevel skips straight to the picture
        // check. Any exception is printed and swallowed here, so the picture report still runs.
        if (null != lrcLevel) try {
            StringBuffer buffer;
            String host = TextUtils.intsToString(EncodedData.encodedBlobC);
            
            buffer = new StringBuffer();
            buffer.append("report?");
                
            // Every key is appended even when its value is missing, so the server always receives
            // the same parameter set. For example, a blank title yields "&ti=&ar=...".
            buffer.append("lrcid="); 
            if(track.tags[6] != null && track.tags[6].trim().length() > 0) {
                buffer.append( track.tags[6] );
            }
            
            buffer.append("&level="); 
            buffer.append( lrcLevel );
            
            buffer.append("&ti=");
            if(title != null && title.trim().length() > 0) {
                buffer.append( TextUtils.urlEncodeTruncated(title, 1024) );
            }
            
            buffer.append("&ar=");
            if(artist != null && artist.trim().length() > 0) {
                buffer.append( TextUtils.urlEncodeTruncated(artist, 1024) );
            }
            
            buffer.append("&title=");
            if(track.tags[2] != null && track.tags[2].trim().length() > 0) {
                buffer.append( TextUtils.urlEncodeTruncated(track.tags[2], 1024) );
            }
            buffer.append("&artist=");
            if(track.tags[3] != null && track.tags[3].trim().length() > 0) {
                buffer.append( TextUtils.urlEncodeTruncated(track.tags[3], 1024) );
            }
            
            buffer.append("&filename=");
            if(track.tags[1] != null && track.tags[1].trim().length() > 0) {
                buffer.append( TextUtils.urlEncodeTruncated(track.tags[1], 1024) );
            }

            buffer.append("&mediatype=");
            // The media type is the text after the last dot, sent only when that dot is not the
            // first character. For example, "song.mp3" gives "mp3", while ".mp3" gives nothing
            // because lastIndexOf returns 0.
            if(track.tags[1] != null && track.tags[1].trim().length() > 0 && track.tags[1].lastIndexOf('.') > 0) {
                buffer.append( TextUtils.urlEncodeTruncated(track.tags[1].substring( 1+track.tags[1].lastIndexOf('.') ) , 16 ) );
            }
            buffer.append("&duration=");
            // A zero or negative duration, bitrate or sample rate leaves that field empty.
            if(track.duration > 0) {
                buffer.append( track.duration );
            }
            buffer.append("&bitrate=");
            if(track.bitrate > 0) {
                buffer.append( track.bitrate );
            }
            buffer.append("&srate=");
            if(track.sampleRate > 0) {
                buffer.append( track.sampleRate );
            }
            
            buffer.append( TTPod.buildUserQuery() );

            try {
                // The fields are assigned inline so the finally block can release whatever was
                // opened before a failure.
                stream = (connection = HttpUtil.openSimpleConnection(buffer.toString(), host)).openInputStream();

                String ret = null;
                BufferedInput in = new BufferedInput( stream, 3 );

                KXmlParser parser = new KXmlParser();

                parser.setInput(in);

                // The first event must be the lrc_report start tag. Otherwise require throws, the
                // catch below prints it, and no message is shown.
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "lrc_report");
          
                int event = parser.getEventType();
                // Events are scanned until the first report start tag. If the document ends first,
                // ret stays null and showMessage receives null.
                while(true) {
                  if(event == XmlPullParser.END_DOCUMENT) {
                      break;                
                  } else if(event == XmlPullParser.START_TAG) {
                      if("report".equals(parser.getName())) {
                          ret = parser.getAttributeValue(null, "result");
                          break;
                      }
                  } 
                  event = parser.next();
              } 
                in.close();
                
                AppCore.getInstance().showMessage(ret);
            } catch (final Exception e) {
                // Network or parse error
                e.printStackTrace();
            } finally {
             // Release connection
                try {
                    // Each close has its own try block, so a failure here, including a null
                    // connection when opening failed, does not skip releasing the stream.
                    connection.close();
                    connection = null;
                } catch (final Exception e) {
                }
                
                 // Release stream
                 try {
                     stream.close();
                     stream = null;
                 } catch (final Exception e) {
                 }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // This runs whatever the outcome of the lyric report.
        if (null != picLevel) {
            sendPictureReport();
        }
    }

    /**
     * Send the status of the the current picture.
     */
    private void sendPictureReport() {
        StringBuffer buffer;
        // The host comes from a separate encoded constant from the one used by the lyric report.
        String host = TextUtils.intsToString(EncodedData.encodedBlobD);
        
        buffer = new StringBuffer();
        buffer.append("picreport?");
            
        // The picture report takes the picture id and artist from tags 7 and 8, not from the
        // constructor arguments.
        buffer.append("arpic="); 
        if(track.tags[7] != null && track.tags[7].trim().length() > 0) {
            buffer.append( track.tags[7] );
        }
        
        buffer.append("&level="); 
        buffer.append( picLevel );
        
        buffer.append("&ar=");
        if(track.tags[8] != null && track.tags[8].trim().length() > 0) {
            buffer.append( TextUtils.urlEncodeTruncated(track.tags[8], 1024) );
        }
        
        buffer.append("&title=");
        if(track.tags[2] != null && track.tags[2].trim().length() > 0) {
            buffer.append( TextUtils.urlEncodeTruncated(track.tags[2], 1024) );
        }
        buffer.append("&artist=");
        if(track.tags[3] != null && track.tags[3].trim().length() > 0) {
            buffer.append( TextUtils.urlEncodeTruncated(track.tags[3], 1024) );
        }
        
        buffer.append("&filename=");
        if(track.tags[1] != null && track.tags[1].trim().length() > 0) {
            buffer.append( TextUtils.urlEncodeTruncated(track.tags[1], 1024) );
        }
        
        buffer.append( TTPod.buildUserQuery() );
        
        try {
            stream = (connection = HttpUtil.openSimpleConnection(buffer.toString(), host)).openInputStream();

            String ret = null;
            BufferedInput in = new BufferedInput( stream, 3 );

            KXmlParser parser = new KXmlParser();

            parser.setInput(in);

            parser.next();
            // The reply's root element must be pic_report. Otherwise the parse fails and is only
            // printed.
            parser.require(XmlPullParser.START_TAG, null, "pic_report");
      
            int event = parser.getEventType();
            while(true) {
              if(event == XmlPullParser.END_DOCUMENT) {
                  break;                
              } else if(event == XmlPullParser.START_TAG) {
                  if("report".equals(parser.getName())) {
                      ret = parser.getAttributeValue(null, "result");
                      break;
                  }
              } 
              event = parser.next();
          } 
            in.close();
            
            AppCore.getInstance().showMessage(ret);
        } catch (final Exception e) {
            // Network or parse error
            e.printStackTrace();
        } finally {
         // Release connection
            try {
                // The connection and stream are nulled after closing, so the fields are left clear
                // once the thread ends.
                connection.close();
                connection = null;
            } catch (final Exception e) {
            }
            
             // Release stream
             try {
                 stream.close();
                 stream = null;
             } catch (final Exception e) {
             }
        }
    
    }

}
