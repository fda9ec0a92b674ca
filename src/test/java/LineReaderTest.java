import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

public class LineReaderTest {

    @Test
    public void readsLinesEndedByEachLineBreak() {
        LineReader reader = new LineReader(new StringReader("[ti:A]\r\n[00:01.00]one\ntwo\rlast"));
        Assert.assertEquals("[ti:A]", reader.readLine());
        Assert.assertEquals("[00:01.00]one", reader.readLine());
        Assert.assertEquals("two", reader.readLine());
        Assert.assertEquals("last", reader.readLine());
        Assert.assertNull(reader.readLine());
    }
}
