import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML 解析器: KXmlParser 加上程序使用的方法名
 */
public class XmlParser extends KXmlParser {

    public void expect(int type, String namespace, String name) throws XmlPullParserException, IOException {
        require(type, namespace, name);
    }

    public String getAttribute(String namespace, String name) {
        return getAttributeValue(namespace, name);
    }

    public int eventType() throws XmlPullParserException, IOException {
        return next();
    }

    public void skip() throws XmlPullParserException, IOException {
        if (getEventType() == START_TAG) {
            skipSubTree();
        }
    }
}
