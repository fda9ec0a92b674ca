/*
 * Lets the user type a phone number and a message, then either sends the message as an SMS or
 * starts a call to that number. Commands reach commandAction, which sends through sendSms and
 * reports a failure, or asks the platform to dial, and then always restores the display.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsForm extends Form implements CommandListener {
    /**
     * The number field takes up to 64 characters. The message field takes any text, up
     * to 100 characters.
     */
    private TextField numberField = new TextField(StringTable.strings[212], null, 64, TextField.PHONENUMBER);
    private TextField messageField = new TextField(StringTable.strings[213], StringTable.strings[277], 100, TextField.ANY);

    public SmsForm() {
        super(StringTable.strings[50]);
        super.append(this.numberField);
        super.append(this.messageField);
        // CANCEL only restores the display.
        addCommand(new Command(StringTable.strings[214], Command.OK, 0));
        addCommand(new Command(StringTable.strings[215], Command.HELP, 0));
        addCommand(new Command(StringTable.strings[3], Command.CANCEL, 1));
        setCommandListener(this);
    }

    /**
     * The message field starts with a preset text, so OK sends that text unless the user edits it;
     * HELP dials the number rather than showing help.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // A message that could not be sent is reported, not taken as sent.
            if (!sendSms(this.numberField.getString(), this.messageField.getString())) {
                AppCore.getInstance().showMessage("SMS sending failed");
            }
        } else if (command.getCommandType() == Command.HELP) {
            try {
                // The number is used as typed, and any platformRequest error is ignored, so a call
                // that cannot start gives no message.
                TTPod.getInstance().platformRequest("tel:" + this.numberField.getString());
            } catch (Exception e) {
            }
        }
        Display2.getInstance().ensureDisplayCurrent();
    }

    public static boolean sendSms(String destAddress, String payload) {
        MessageConnection connection = null;
        destAddress = new StringBuffer().append("sms://").append(destAddress).toString();
        try {
            TextMessage message = (TextMessage) (connection = (MessageConnection) Connector.open(destAddress)).newMessage("text");
            message.setPayloadText(payload);
            connection.send(message);
        } catch (Exception e) {
            try {
                connection.close();
                return false;
            } catch (Exception e2) {
                return false;
            }
        } catch (Throwable e) {
            try {
                connection.close();
            } catch (Exception e2) {
            }
            throw e;
        }
        // A close error after a successful send does not change the result.
        try {
            connection.close();
        } catch (Exception e) {
        }
        return true;
    }

}
