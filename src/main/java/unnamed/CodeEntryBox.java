/*
 * Collects up to eight characters of text and, on the send command, checks them and passes them to
 * the parent canvas's session; the back command opens a menu on the parent instead. Both paths end
 * by making the parent canvas current again.
 */
package unnamed;

import Main.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class CodeEntryBox extends TextBox implements CommandListener {

    /**
     * Both commands are static, so every box shares the same instances, and commandAction tells
     * them apart by reference.
     */
    private static final Command sendCommand;
    private static final Command backCommand;
    private GameCanvas parent;

    static {
        sendCommand = new Command(Main.loadString(79), Command.OK, 1);
        backCommand = new Command(Main.loadString(80), Command.CANCEL, 1);
    }

    public CodeEntryBox(GameCanvas parent) {
        // The third argument caps the input at 8 characters.
        super(Main.loadString(81), "", 8, TextField.ANY);
        this.parent = parent;
        this.addCommand(sendCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String input = this.getString();
        // An empty string on send matches neither branch, so the box simply stays on screen.
        if (command == sendCommand && input.length() != 0) {
            boolean valid = true;

            // only characters between 'A'..'z' and digits are accepted
            for (int index = 0; index < input.length(); index++) {
                // The range 'A' to 'z' also admits the six punctuation characters between 'Z' and
                // 'a'.
                if ((input.charAt(index) < 'A' || input.charAt(index) > 'z')
                        && (input.charAt(index) < '0' || input.charAt(index) > '9')) {
                    valid = false;
                }
            }

            if (valid) {
                // Any failure from send is swallowed, and the screen still switches back to the
                // parent below.
                try {
                    this.parent.session.send(3, 0, input, false, true);
                } catch (Exception ignore) {
                }
            } else {
                this.parent.gameState.openMenu(31, null);
            }

            Main.display.setCurrent(this.parent);
        } else if (command == backCommand) {
            this.parent.gameState.openMenu(21, null);
            Main.display.setCurrent(this.parent);
        }

    }
}
