/*
 * Stand-in for the handset's SMS service (JSR-120 "sms://"). MicroEmulator's Connector opens the
 * class org.microemu.cldc.<scheme>.Connection, and this one stands before the JSR-120 jar's empty
 * class on the class path. Every message sent is recorded, one line "number<TAB>text", in the file
 * the sms.record setting names (default: sms.txt in the MicroEmulator home folder).
 *
 * It is also where the operator's premium-SMS billing answers: a message to one of the fee numbers
 * (the fee.numbers setting, shared with the server stand-in) is refused as unpaid with an
 * IOException, unless a test itself calls setPaid(true).
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

import server.MusicServer;

public class Connection implements MessageConnection, ClosedConnection {

    private static boolean paid = false;

    private String address;

    /** For a test only: lets the premium numbers answer as paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static File record() {
        return new File(System.getProperty("sms.record",
                System.getProperty("user.home") + "/.microemulator/sms.txt"));
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are sent here");
        }
        return new Text(to);
    }

    /**
     * Always 1, unlike WMA, which counts the segments the text needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages here");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://")) {
            throw new IllegalArgumentException("no address");
        }
        String number = to.substring(6);
        if (number.indexOf(':') >= 0) {
            number = number.substring(0, number.indexOf(':'));
        }
        if (!paid && Arrays.asList(MusicServer.feeNumbers().split("[ ;]")).contains(number)) {
            throw new IOException("premium message refused: not paid");
        }
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
        record().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(record(), true);
        try {
            out.write((number + "\t" + text + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The listener is dropped, so no callback ever comes, unlike WMA.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {

        private String address;

        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
