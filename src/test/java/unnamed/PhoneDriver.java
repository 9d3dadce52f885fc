/*
 * Runs one phone as a child process for OnlineTest: it brings the MIDlet to the main menu, turns
 * help texts off, prints "ready", then handles one command per input line and prints one state
 * line after each. Every game access goes through Phone's run or its helpers, so it happens on the
 * event thread. When the input closes, System.exit ends the whole JVM, emulator threads included.
 */
package unnamed;

import static unnamed.Phone.canvas;
import static unnamed.Phone.run;

import Main.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

/**
 * Test helper: one phone in its own process (the game keeps static state, so two phones need two
 * processes). It reads commands on standard input and answers each with one line of state:
 * "key CODE...", "code TEXT" (the code box's send), "place ID X Y", "health ID N", "cursor X Y",
 * "state".
 */
public final class PhoneDriver {

    public static void main(String[] args) throws Exception {
        Phone.mainMenu();
        Main.options[Main.state] = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Printed only after mainMenu has returned; the parent's Driven constructor blocks until
        // it sees this line.
        System.out.println("ready");
        for (String line; (line = in.readLine()) != null;) {
            // Words are split on single spaces; an unknown first word changes nothing but still
            // gets a state line.
            String[] words = line.split(" ");
            if (words[0].equals("key")) {
                for (int i = 1; i < words.length; i++) {
                    Phone.press(Integer.parseInt(words[i]));
                }
            } else if (words[0].equals("code")) {
                run(() -> {
                    CodeEntryBox box = (CodeEntryBox) Main.display.getCurrent();
                    box.setString(words[1]);
                    // The box's send command is read from its private static field, so the box
                    // gets the same Command object it compares against.
                    box.commandAction(sendCommand(), box);
                });
            } else if (words[0].equals("place")) {
                Phone.place(canvas.gameState.screen.unitById(Integer.parseInt(words[1])), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            } else if (words[0].equals("health")) {
                run(() -> canvas.gameState.screen.unitById(Integer.parseInt(words[1])).health = Integer.parseInt(words[2]));
            } else if (words[0].equals("cursor")) {
                Phone.cursorTo(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            }
            // One state line after every command, which is the reply Driven.send waits for.
            System.out.println(state());
        }
        System.exit(0);
    }

    private static Command sendCommand() {
        try {
            Field field = CodeEntryBox.class.getDeclaredField("sendCommand");
            field.setAccessible(true);
            return (Command) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String state() {
        StringBuilder line = new StringBuilder();
        run(() -> {
            MenuScreen menu = canvas.gameState;
            // Writes key=value pairs separated by spaces; OnlineTest.field depends on this format
            // and on values holding no space.
            line.append("mode=").append(menu.mode).append(" menu=").append(menu.menuId).append(" level=").append(MenuScreen.level)
                .append(" locked=").append(menu.locked).append(" outcome=").append(menu.outcome).append(" name=").append(menu.playerName)
                .append(" rows=").append(menu.itemCount).append(" screen=").append(Main.display.getCurrent().getClass().getSimpleName())
                .append(" units=");
            Unit[] units = menu.screen.units;
            // units is null until a map is loaded, which leaves "units=" empty.
            for (int i = 0; units != null && i < units.length; i++) {
                line.append(units[i].id).append(':').append(units[i].health).append(':').append(units[i].position.x).append(',')
                    .append(units[i].position.y).append(':').append(units[i].attacked).append(';');
            }
        });
        return line.toString();
    }
}
