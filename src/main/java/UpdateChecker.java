/*
 * Checks for a newer version on its own thread: it builds a query string, sends it to a host built
 * from an int array, and parses the XML reply. The root element's needupdate attribute becomes
 * needUpdate, and a positive number parsed from it opens the update dialog. An updateurl element's
 * url attribute is stored in the static updateUrl. When Settings.manualUpdateCheck is set,
 * progress, a no-update result and failure are also shown as status text; the flag is cleared in
 * finally, so each manual request reports once.
 */
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class UpdateChecker extends Thread {

    private HttpConnection connection = null;
    private InputStream stream = null;
    private String needUpdate = null;
    private int latestVersion = 0;
    public static String updateUrl = null;

    /**
     * 线程运行
     */
    public final void run() {
        try {
            // substring(1) drops the first character of the built query before it follows "u?".
            String args = TTPod.buildUserQuery().substring(1);
            String host = TextUtils.intsToString( EncodedData.encodedBlobH );

            if (Settings.manualUpdateCheck)
            {
                AppCore.getInstance().showStatus( StringTable.strings[313] );
                AppCore.getInstance().setStatusTimeout( 60000 );
            }

            connection = HttpUtil.openSimpleConnection( "u?" + args, host );

            if ( connection != null )
            {
                stream = connection.openInputStream();
                parseResponse( stream );

                if ( null != needUpdate && needUpdate.trim().length() > 0 )
                {
                    try
                    {
                        // A value that is not a number leaves latestVersion at 0, which takes the
                        // no-update path.
                        latestVersion = Integer.parseInt( needUpdate );
                    }
                    catch ( Exception e ) {  }

                    // Any open popup is disabled before the result is shown.
                    if ( AppCore.getInstance().getActivePopup() != null )
                    {
                        AppCore.getInstance().getActivePopup().setEnabled( false );
                    }

                    if ( latestVersion > 0 )
                    {
                        AppCore.getInstance().showDialog("ID_UPDATE", "The latest version has been found",
                                "Wheter to upgrade to the latest version?",
                                null,
                                3, true, AppCore.getInstance());
                    }
                    else if( Settings.manualUpdateCheck )
                    {
                        AppCore.getInstance().showStatus( StringTable.strings[314] );
                    }
                }
            }
            else if (Settings.manualUpdateCheck)
			{
				AppCore.getInstance().showStatus( StringTable.strings[315] );
			}
		} catch ( Exception e ) {
			if ( Settings.manualUpdateCheck )
			{
				AppCore.getInstance().showStatus( StringTable.strings[315] );
			}
			e.printStackTrace();
		} finally {
			// Clearing the flag here makes later automatic checks silent, whatever the outcome of
			// this one.
			Settings.manualUpdateCheck = false;
			try {
				stream.close();
			} catch ( Exception e ) {
				e.printStackTrace();
			}

			try {
				connection.close();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
        }
    }

    private void parseResponse(InputStream is) {
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(is, "utf-8");
            // The reply must start with the expected root element, or require() throws and
            // needUpdate stays null.
            parser.nextTag();
            // 2 为开始标签，1 为文档结束
            parser.require(XmlPullParser.START_TAG, null, "ttpod_update");
            this.needUpdate = parser.getAttributeValue(null, "needupdate");

            parser.nextTag();
            int eventType = parser.getEventType();
            // Walks every remaining event to the end of the document; only start tags are
            // examined.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("ttupdateinfo")) {
                        parser.getAttributeValue(null, "ver");
                        parser.skipSubTree();
                    } else if (tag.equals("updateurl")) {
                        updateUrl = parser.getAttributeValue(null, "url");
                    }
                }

                eventType = parser.next();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
