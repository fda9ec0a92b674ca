import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class FeedbackForm extends Form implements Runnable, CommandListener, ItemStateListener
{
	/** Form field for message. */
	private TextField messageField = null;
	
	/** Form field for the QQ number. */
	private TextField qqField = null;
	
	/** Form field for the phone number. */
	private TextField phoneField = null;
	
	/** Submit command to submit the form. */
	private Command submitCommand = null;
	
	/** Cancel command. */
	private Command exitCommand = null;
	
	/**
	 * Constructor creating the fields and commands of the form.
	 */
	public FeedbackForm()
	{
		// The form starts with only the cancel command; submit is added once the message is long
		// enough.
		super(StringTable.strings[309]);
				
		this.messageField = new TextField("Enter your message (Not less than 5 words):", null, 1000, TextField.ANY);
		this.qqField = new TextField("QQ Number:", "", 15, TextField.NUMERIC);
		this.phoneField = new TextField("Phone:", "", 15, TextField.PHONENUMBER);
		this.submitCommand = new Command("Submit", Command.OK, 0);
		this.exitCommand = new Command(StringTable.strings[4], Command.CANCEL, 1);
		
		this.append(this.messageField);
		this.append(this.qqField);
		this.append(this.phoneField);
		
		// The submit command is only added once the message is long enough.
		this.addCommand(this.exitCommand);
		
		this.setCommandListener(this);
		this.setItemStateListener(this);
	}
	
	/**
	 * Command listener implementation. For the submit command a separate thread
	 * sends the feedback to the server. In every case the display goes back to
	 * the previous screen.
	 * @param aCommand The command causing the action.
	 * @param aDisplayable A reference to the Displayable to which this command is associated.
	 */
	public final void commandAction(Command aCommand, Displayable aDisplayable)
	{
		// The input is read in the run method so that the network communication
		// does not block the user interface.
		if(aCommand.getCommandType() == Command.OK)
		{
			(new Thread(this)).start();
		}
		else if(aCommand.getCommandType() == Command.CANCEL)
		{	
		}	
		// The form closes straight away for both commands, so the send thread runs after this
		// screen has gone.
		Display2.getInstance().ensureDisplayCurrent();
	}

	/**
	 * Adds the submit command when the message has at least 5 characters and
	 * removes it otherwise.
	 * @param aItem The Item which changed state.
	 */
	public final void itemStateChanged(Item aItem)
	{
		if(aItem == this.messageField)
		{
			// The check counts characters, not words, so five characters are enough to enable
			// submit.
			if(this.messageField.getString().length() >= 5)
			{
				this.addCommand(this.submitCommand);
			}
			else
			{
				this.removeCommand(this.submitCommand);
			}
		}
	}
	
	/**
	 * Posts the feedback to the server and shows a confirmation message once
	 * the connection has been made.
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		// Buffer for the request path.
		StringBuffer requestPath = new StringBuffer();
		
		// Buffer to write the values of the various property pairs to be
		// sent to the server in the POST content.
		StringBuffer requestContent = new StringBuffer();
		
		String serverHost = TextUtils.intsToString(EncodedData.encodedBlobG);
		
		requestPath.append("m.do?");
		// The first character of the user query is dropped so that the path reads m.do? followed
		// directly by the parameters.
		requestPath.append(TTPod.buildUserQuery().substring(1));
		requestContent.append("&proposalContent=");
		String aValue = this.messageField.getString();
		// An empty or whitespace-only field still sends its key, with an empty value.
		if(aValue != null && aValue.trim().length() > 0)
		{
			requestContent.append(escapeFormValue(aValue.trim()));
		}
		requestContent.append("&qqNum=");
		aValue = this.qqField.getString();
		if(aValue != null && aValue.trim().length() > 0)
		{
			requestContent.append(escapeFormValue(aValue.trim()));
		}
		requestContent.append("&phoneNum=");
		aValue = this.phoneField.getString();
		if(aValue != null && aValue.trim().length() > 0)
		{
			requestContent.append(escapeFormValue(aValue.trim()));
		}
		
		Connection connection = null;
		try
		{
			connection = HttpUtil.openConnection(
					requestPath.toString(), 
					serverHost, 
					"POST", 
					requestContent.toString(), 
					"application/x-www-form-urlencoded", 
					String.valueOf(requestContent.toString().getBytes().length)
					);
		
			// The confirmation is shown only if opening the connection did not throw.
			AppCore.getInstance().showMessage(StringTable.strings[312]);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{	
			try
			{
				// If openConnection threw, the connection is still null here; the resulting
				// exception is caught and printed.
				connection.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Escapes the characters that would otherwise split or alter the
	 * form-encoded request content.
	 * @param aValue The user input.
	 * @return The input with those characters percent-encoded.
	 */
	private static String escapeFormValue(String aValue)
	{
		StringBuffer escaped = new StringBuffer();
		for(int i = 0; i < aValue.length(); i++)
		{
			char ch = aValue.charAt(i);
			if(ch == '%')
			{
				// Percent must be escaped first in meaning; otherwise the escapes added for the
				// other characters would be decoded twice. Ampersand and equals would split the
				// pairs, and plus would decode as a space.
				escaped.append("%25");
			}
			else if(ch == '&')
			{
				escaped.append("%26");
			}
			else if(ch == '=')
			{
				escaped.append("%3D");
			}
			else if(ch == '+')
			{
				escaped.append("%2B");
			}
			else
			{
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}
}
