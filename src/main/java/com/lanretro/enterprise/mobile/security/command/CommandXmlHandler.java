/*
 * Parses command XML with a SAX handler that turns each command element into a typed Command,
 * chosen by its cmd attribute, and collects them in a CommandList. Child elements such as
 * passcode, screentext, duration and count are buffered as text and attached as arguments when the
 * enclosing command element closes. The static helpers open, save and delete the local command
 * file used to resume an interrupted run. Handler state belongs to each instance, and
 * parseCommands creates a new handler for every parse.
 */
package com.lanretro.enterprise.mobile.security.command;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.command2.Command;
import com.lanretro.enterprise.mobile.security.command2.InventoryCommand;
import com.lanretro.enterprise.mobile.security.command2.LiveUpdateCommand;
import com.lanretro.enterprise.mobile.security.command2.LockCommand;
import com.lanretro.enterprise.mobile.security.command2.PolicyUpdateCommand;
import com.lanretro.enterprise.mobile.security.command2.ScanCommand;
import com.lanretro.enterprise.mobile.security.command2.ScreamCommand;
import com.lanretro.enterprise.mobile.security.command2.UnenrollCommand;
import com.lanretro.enterprise.mobile.security.command2.WipeCommand;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsCommand;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The parser of command xml
 * 
 */
public final class CommandXmlHandler extends DefaultHandler {

    /**
     * Created in startDocument, so it is null until parsing begins. parseCommands reads it only
     * after parse returns without throwing.
     */
    private CommandList commands = null;
    /**
     * True between a command start tag and its end tag; child values are captured only while it is
     * set.
     */
    private boolean inCommand = false;
    /**
     * Holds the character data since the latest start tag, built up across calls to characters.
     */
    private String text = "";
    private String passcode = "";
    private String screenText = "";
    private String duration = "";
    private String count = "";
    /**
     * Name of the command being built. It stays empty when the current command element had no
     * recognised cmd, so endElement then sets no arguments.
     */
    private String commandName = "";
    private Command currentCommand = null;

   /**
    * The static method used to parse the xml command data
    *
    * @return a <code>CommandList</code> object of
    *           the <code>command</code> xml data
    */
    public static CommandList parseCommands(Context context, InputStream stream,
            boolean saveToFile) {
        // Stays null if any step throws, so callers get null rather than a partial list.
        CommandList commands = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(stream,
                    "UTF-8");
            InputSource in = new InputSource(inputStreamReader);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill in localName, which is the name every
            // handler callback matches against.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            CommandXmlHandler handler = new CommandXmlHandler();
            xr.setContentHandler(handler);
            xr.parse(in);
            // Saving follows a successful parse only, because a parse exception jumps to the catch
            // block. A malformed document is therefore never written to the command file.
            if (saveToFile) {
                saveCommandFile(context, stream);
            }
            commands = handler.commands;
        } catch (Exception e) {
            PolicyLog.logDebug(e.getMessage());
        } finally {
            // The stream is closed here whether or not parsing worked, including after
            // saveCommandFile has already closed it.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    PolicyLog.logDebug(e.getMessage());
                }
            }
        }

        return commands;
    }

    /**
     * Returns null when no saved file exists and then clears the processing flag, since nothing is
     * left to resume.
     */
    public static InputStream openCommandStream(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.openFileInput("command.xml");
        } catch (FileNotFoundException e) {
            // If the command file does not exist, it means that the command
            // parse has finished
            e.printStackTrace();
            SmsCommand reportSettings = SettingsManager.getInstance().getSmsCommand();
            reportSettings.setIsProcessing(false);
        }
        return inputStream;
    }

    /**
     * Rewinds the stream to read again the bytes the parser consumed, which relies on reset being
     * supported, as it is for the in-memory stream built from the server reply. For that stream,
     * available() then gives the whole length: 512 bytes of XML give a 512-byte buffer.
     */
    private static void saveCommandFile(Context context, InputStream stream) {
        byte[] buffer = null;
        try {

            stream.reset();
            buffer = new byte[stream.available()];
            while (stream.read(buffer) != -1)
                ;
            // MODE_PRIVATE replaces any existing command file with this reply and keeps it private
            // to the app.
            FileOutputStream out = context.openFileOutput("command.xml", Context.MODE_PRIVATE);
            out.write(buffer);
        } catch (IOException ioe) {
            PolicyLog.logDebug(ioe.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    PolicyLog.logDebug(e.getMessage());
                }
            }
        }
    }

    /**
     * The static method used to delete the xml command file in local system
     * 
     * @param context
     *            the context of the application.
     */
    public static void deleteCommandFile(Context context) {
        context.deleteFile("command.xml");
    }

    /**
     * SAX may split one text node across several calls, so the chunks are joined.
     */
    public void characters(char[] ch, int start, int length) {
        text += new String(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {

        // Child values are kept only inside a command element; the same tags anywhere else are
        // ignored.
        if (inCommand && localName.equalsIgnoreCase("passcode")) {
            passcode = text;
        } else if (inCommand && localName.equalsIgnoreCase("screentext")) {
            screenText = text;
        } else if (inCommand && localName.equalsIgnoreCase("duration")) {
            duration = text;
        } else if (inCommand && localName.equalsIgnoreCase("count")) {
            count = text;
        } else if (inCommand && localName.equalsIgnoreCase("command")) {
            // Only Lock, Wipe and Alarm receive arguments, and the other command types are built
            // without any. Lock and Wipe take passcode then screen text; Alarm takes duration then
            // count.
            if (!commandName.equals("")) {
                if (commandName.equalsIgnoreCase("Lock")) {
                    String[] args = new String[2];
                    args[0] = passcode;
                    args[1] = screenText;
                    currentCommand.setArguments(args);
                } else if (commandName.equalsIgnoreCase("Wipe")) {
                    String[] args = new String[2];
                    args[0] = passcode;
                    args[1] = screenText;
                    currentCommand.setArguments(args);
                } else if (commandName.equalsIgnoreCase("Alarm")) {
                    String[] args = new String[2];
                    args[0] = duration;
                    args[1] = count;
                    currentCommand.setArguments(args);
                }
            }
            // Reset on every command end, including unrecognised ones, so the next command element
            // starts without a current command.
            inCommand = false;
            currentCommand = null;
            commandName = "";
        }
    }

    @Override
    public void startDocument() {
        // A fresh list for each document, so a second parse with the same handler would not keep
        // earlier commands.
        this.commands = new CommandList();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Clearing here means text holds only the content since this tag. For <count>3</count>,
        // text is 3 at the matching end tag.
        text = "";
        if (localName.equalsIgnoreCase("command")) {
            inCommand = true;
            if (atts.getLength() > 0) {
                String cmdId = "";
                String cmdName = "";
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).equalsIgnoreCase("cmdid")) {
                        cmdId = atts.getValue(i);
                    }
                    if (atts.getLocalName(i).equalsIgnoreCase("cmd")) {
                        cmdName = atts.getValue(i);
                    }
                }

                // Both the cmdid and cmd attributes, matched by local name without regard to case,
                // must be non-empty; otherwise no command is added.
                if (!(cmdId.equals("") || cmdName.equals(""))) {
                    Command cmd = null;
                    // Names map to command classes without regard to case, e.g. cmd="Alarm" builds
                    // a ScreamCommand. An unknown name leaves cmd null, so the element is skipped
                    // and no arguments are collected for it.
                    if (cmdName.equalsIgnoreCase("Lock")) {
                        cmd = new LockCommand(cmdId);
                    } else if (cmdName.equalsIgnoreCase("Wipe")) {
                        cmd = new WipeCommand(cmdId);
                    } else if (cmdName.equalsIgnoreCase("Alarm")) {
                        cmd = new ScreamCommand(cmdId);
                    } else if (cmdName.equalsIgnoreCase("Scan")) {
                        cmd = new ScanCommand(cmdId);
                    } else if (cmdName.equalsIgnoreCase("LiveUpdate")) {
                        cmd = new LiveUpdateCommand(cmdId);
                    } else if (cmdName.equalsIgnoreCase("GetPolicy")) {
                        cmd = new PolicyUpdateCommand(cmdId);
                    } else if (cmdName.equalsIgnoreCase("SendInfo")) {
                        cmd = new InventoryCommand(cmdId);
                    } else if (cmdName.equalsIgnoreCase("UnEnroll")) {
                        cmd = new UnenrollCommand(cmdId);
                    } 

                    if (cmd != null) {
                        this.commands.addCommand(cmd);
                        commandName = cmdName;
                        currentCommand = cmd;
                    }
                }
            }
        }
    }

}
