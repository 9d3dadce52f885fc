/*
 * Plays an online match end to end: before each test a GameServer is started on port 8765, and two
 * child JVMs each run PhoneDriver, so that each phone has its own static game state. The nested
 * Driven type writes one command per line to a child's standard input and reads its output until a
 * line starting with "mode=", which it keeps as the last state; field and unit parse only that
 * cached line. Tests log both phones in, drive menus with key codes, and poll with await until the
 * server's relayed results show on the other phone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/** Two phones (PhoneDriver processes) play online against the stand-in server, started here. */
public class OnlineTest {

    /**
     * Key codes as the canvas receives them: 53 is the '5' key, used here to confirm, and the
     * negative codes are the two soft keys.
     */
    private static final int FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Created fresh for each test by startServerAndPhones and released by stop, so no test
     * inherits another's server or processes.
     */
    private GameServer server;
    private Driven host;
    private Driven guest;

    /** A phone process and its last state line. */
    static final class Driven {
        final Process process;
        final PrintStream in;
        final BufferedReader out;
        /**
         * Holds the last "mode=" line that send read, so field and unit report the phone as of the
         * latest send, not live; empty until the first send.
         */
        String state = "";

        Driven() throws Exception {
            // Starts the same java binary with the same class path as the test run, headless, and
            // routes the child's stderr to this console so its stack traces land in the test log.
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), PhoneDriver.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            in = new PrintStream(process.getOutputStream(), true, "UTF-8");
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Skips any output printed before "ready", which PhoneDriver prints only after
            // reaching the main menu; a null line means the child ended first.
            for (String line; !"ready".equals(line = out.readLine());) {
                if (line == null) {
                    throw new AssertionError("the phone did not start");
                }
            }
        }

        /**
         * Output lines that don't start with "mode=" are skipped, and the first state line is
         * taken as the reply to this command; if the child's output ends first, the loop falls
         * through to the AssertionError.
         */
        String send(String command) throws Exception {
            in.println(command);
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("mode=")) {
                    return state = line;
                }
            }
            throw new AssertionError("the phone stopped");
        }

        /**
         * Builds a line such as "key 50 50 53", which PhoneDriver presses in order before
         * answering once after the last key.
         */
        String keys(int... keys) throws Exception {
            StringBuilder command = new StringBuilder("key");
            for (int key : keys) {
                command.append(' ').append(key);
            }
            return send(command.toString());
        }

        /** Polls the state until it holds, as the phone gets the server's answers. */
        String await(String what, Predicate<String> condition, long millis) throws Exception {
            // Each poll is a full "state" round trip, and the deadline is checked only after a
            // failed poll, so a condition already true returns at once, and the worst wait is
            // about millis plus one poll and 200 ms.
            long end = System.currentTimeMillis() + millis;
            while (!condition.test(send("state"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + ": " + state);
                }
                Thread.sleep(200);
            }
            return state;
        }

        /**
         * Matches a space-separated part that starts with name and '=', so on "mode=1 menu=26
         * name=alice" field("name") returns "alice"; it returns null when no part matches.
         */
        String field(String name) {
            for (String part : state.split(" ")) {
                if (part.startsWith(name + "=")) {
                    return part.substring(name.length() + 1);
                }
            }
            return null;
        }

        /** health:x,y:attacked of unit id, from the last state. */
        String unit(int id) {
            // Entries are "id:health:x,y:attacked" separated by ';'; matching on id plus ':' keeps
            // id 2 from matching "20:…", and "20:100:8,5:true" yields "100:8,5:true".
            for (String unit : field("units").split(";")) {
                if (unit.startsWith(id + ":")) {
                    return unit.substring(unit.indexOf(':') + 1);
                }
            }
            return null;
        }
    }

    @Before
    public void startServerAndPhones() throws Exception {
        // The server is listening before either phone starts, because login waits until the phone
        // shows it reachable.
        server = new GameServer();
        server.start(8765);
        host = new Driven();
        guest = new Driven();
    }

    @After
    public void stop() {
        // Kills both children before the server stops; the phones' streams are not closed first.
        host.process.destroy();
        guest.process.destroy();
        server.stop();
    }

    /** Main menu, new game, online play, then log in with a code: the profile shows. */
    private static void login(Driven phone, String code) throws Exception {
        // '2' (50) moves up: seven presses are enough to reach the main menu's first row, since
        // choose shows that up stops at the top; fire then opens it.
        phone.keys(50, 50, 50, 50, 50, 50, 50, FIRE);
        // '8' (56) moves down one row; the phone must then show menu 21 with locked=false, which
        // the test takes as the server having answered.
        phone.keys(56, FIRE);
        // Ten seconds covers the connection to the local server.
        phone.await("the server", s -> s.contains("menu=21") && s.contains("locked=false"), 10000);
        // Two downs reach the row that opens the code entry text box, so the current displayable
        // is no longer the canvas.
        phone.keys(56, 56, FIRE);
        assertEquals("CodeEntryBox", phone.field("screen"));
        // PhoneDriver's "code" command fills the box and fires its send command on the event
        // thread.
        phone.send("code " + code);
        phone.await("the profile", s -> s.contains("menu=26"), 10000);
        assertEquals(code, phone.field("name"));
        // The text box paused the canvas; a key resumes it.
        phone.keys(FIRE);
    }

    @Test
    public void hostedGameRelaysTheAttackAndTheTurnAndEndsForBoth() throws Exception {
        // Both phones log in under different codes before either of them hosts.
        login(host, "alice");
        login(guest, "bob");
        // The host picks a map and hosts; the guest finds the game in the list and joins.
        host.keys(RIGHT_SOFT);
        // The map list is menu 28; here it has 13 rows, and fire on the first row hosts that map
        // and returns to the profile to wait.
        host.await("the map list", s -> s.contains("menu=28"), 10000);
        assertEquals("13", host.field("rows"));
        host.keys(FIRE);
        host.await("hosting", s -> s.contains("menu=26"), 10000);
        // On the guest, a second right soft moves on from the map list to the list of open games,
        // which must hold only the host's game.
        guest.keys(RIGHT_SOFT);
        guest.await("the map list", s -> s.contains("menu=28"), 10000);
        guest.keys(RIGHT_SOFT);
        guest.await("the open games", s -> s.contains("menu=25") && s.contains("rows=1"), 10000);
        guest.keys(FIRE);
        // Joining brings both phones to the level 1 briefing; the host gets the longer timeout
        // because it learns of the join only through the server.
        guest.await("the briefing", s -> s.contains("menu=15") && s.contains("level=1"), 10000);
        host.await("the briefing", s -> s.contains("menu=15") && s.contains("level=1"), 15000);
        host.keys(FIRE);
        guest.keys(FIRE);
        // After both phones dismiss the briefing, the host has the turn (mode 1) while the guest
        // waits in mode 6; the guest's unit 20 starts with its attacked flag set.
        assertTrue(host.send("state").contains("mode=1"));
        assertTrue(guest.send("state").contains("mode=6"));
        assertTrue(guest.unit(20).endsWith(":true"));
        // The same set-up on both phones, then the host's unit 0 casts its area command, whose
        // index is the unit's walk slot, at the guest's unit 20: spent on both, not walked.
        for (Driven phone : new Driven[] { host, guest }) {
            // Placement changes only the local map, so it is done on both phones to keep the two
            // maps equal before the relayed command.
            phone.send("place 0 6 5");
            phone.send("place 20 8 5");
        }
        // '#' (35), then '6' (54), then fire opens the unit panel, moves to the area command and
        // confirms it, as in the single-player area test.
        host.keys(35, 54, FIRE);
        host.send("cursor 8 5");
        host.keys(FIRE);
        // Cuts off the attacked flag after the last ':', leaving "health:x,y"; the health must
        // have dropped from 100.
        String hit = host.unit(20).substring(0, host.unit(20).lastIndexOf(':'));
        assertTrue(hit, !hit.startsWith("100:"));
        // The guest's unit 20 must reach exactly the health and cell the host computed.
        guest.await("the relayed area command of " + hit, s -> guest.unit(20).startsWith(hit + ":"), 20000);
        // Unit 0 on the guest must match the host's unit 0 too, again without the attacked flag.
        assertTrue(guest.state, guest.unit(0).startsWith(host.unit(0).substring(0, host.unit(0).lastIndexOf(':'))));
        // A walk and a heal show on the other phone too.
        host.send("cursor 3 1");
        // Selects unit 1 on cell 3,1, marks a path to 3,3 and confirms with the second fire, as in
        // the single-player walk test; the guest must then see unit 1 at 3,3 with health 300.
        host.keys(FIRE);
        host.send("cursor 3 3");
        host.keys(FIRE, FIRE);
        guest.await("the relayed walk", s -> guest.unit(1) != null && guest.unit(1).startsWith("300:3,3:"), 20000);
        for (Driven phone : new Driven[] { host, guest }) {
            // Health is set to 100 on both phones, so the heal gives 150 on each and the relayed
            // value can be compared.
            phone.send("health 0 100");
        }
        // After the right soft and a 700 ms pause, the heal is cast from the unit panel and the
        // two right softs return to the map; the host's unit 0 must show 150 at once.
        host.keys(RIGHT_SOFT);
        Thread.sleep(700);
        host.keys(35, 54, FIRE, RIGHT_SOFT, RIGHT_SOFT);
        assertTrue(host.unit(0), host.unit(0).startsWith("150:"));
        guest.await("the relayed heal", s -> guest.unit(0).startsWith("150:"), 20000);
        // The turn passes both ways.
        host.keys(48);
        // '0' (48) ends the turn: the host switches to mode 6 at once, and the guest reaches mode
        // 1 only through the server.
        assertTrue(host.send("state").contains("mode=6"));
        guest.await("the guest's turn", s -> s.contains("mode=1"), 20000);
        // A one-time message on the guest's turn leaves the turn with the guest.
        for (Driven phone : new Driven[] { host, guest }) {
            // Unit 0 standing on 5,5 brings up the one-time message (menu 15) on each phone;
            // dismissing it must leave the turn where it was.
            phone.send("place 0 5 5");
            phone.await("the message", s -> s.contains("menu=15"), 5000);
            phone.keys(FIRE);
        }
        assertTrue(host.send("state").contains("mode=6"));
        assertTrue(guest.send("state").contains("mode=1"));
        // The guest fires its unit 20's weapon at the host's unit 0.
        guest.send("cursor 5 5");
        // With the cursor on the host's unit 0, fire makes the guest attack; the result, without
        // the attacked flag, must show on the host.
        guest.keys(FIRE);
        String shot = guest.unit(0).substring(0, guest.unit(0).lastIndexOf(':'));
        assertTrue(shot, !shot.startsWith("150:"));
        host.await("the guest's relayed attack of " + shot, s -> host.unit(0).startsWith(shot + ":"), 20000);
        guest.keys(48);
        host.await("the host's turn", s -> s.contains("mode=1"), 20000);
        // The guest's side falls: the game ends for both.
        for (Driven phone : new Driven[] { host, guest }) {
            // On both phones the guest's units 22 and 24 drop to 0 health and unit 20 to 1, and
            // unit 1 moves to 6,6, so one hit on unit 20 ends the game.
            phone.send("health 22 0");
            phone.send("health 24 0");
            phone.send("health 20 1");
            phone.send("place 1 6 6");
        }
        // Selects unit 1 on 6,6, then fires at unit 20 on 8,5; outcome 1 on the host and 2 on the
        // guest are the two sides of the same ending.
        host.send("cursor 6 6");
        host.keys(FIRE);
        host.send("cursor 8 5");
        host.keys(FIRE);
        host.await("the won game", s -> s.contains("mode=8") && s.contains("outcome=1"), 5000);
        guest.await("the lost game", s -> s.contains("mode=8") && s.contains("outcome=2"), 20000);
        host.keys(FIRE);
        // Fire on the host's end screen returns it to the profile, with the static level back at
        // 0.
        host.await("the profile", s -> s.contains("menu=26") && s.contains("level=0"), 10000);
    }

    @Test
    public void savedIdLogsInAgainAndASilentServerEndsInMenu32() throws Exception {
        // Three right softs step back from the profile, through the map list and the open games
        // list, to the main menu (menu -1).
        login(host, "carol");
        host.keys(RIGHT_SOFT);
        host.await("the map list", s -> s.contains("menu=28"), 10000);
        host.keys(RIGHT_SOFT);
        host.await("the open games", s -> s.contains("menu=25"), 10000);
        host.keys(RIGHT_SOFT);
        host.await("the main menu", s -> s.contains("menu=-1"), 5000);
        // A second login takes the saved id and skips the code box.
        host.keys(50, 50, 50, 50, 50, 50, 50, FIRE);
        // The same path as login up to the server check; one down instead of two then reaches the
        // profile without the code box, and the name must still be carol.
        host.keys(56, FIRE);
        host.await("the server", s -> s.contains("menu=21") && s.contains("locked=false"), 10000);
        host.keys(56, FIRE);
        host.await("the profile", s -> s.contains("menu=26"), 10000);
        assertEquals("carol", host.field("name"));
        // A hosted game waits for a guest; the server stops, and the waiting phone gives up.
        host.keys(RIGHT_SOFT);
        // Hosting leaves the phone on the profile waiting for a guest.
        host.await("the map list", s -> s.contains("menu=28"), 10000);
        host.keys(FIRE);
        host.await("hosting", s -> s.contains("menu=26"), 10000);
        // The server stops while the host waits, and the host is given 45 s to give up and show
        // menu 32.
        server.stop();
        host.await("menu 32", s -> s.contains("menu=32"), 45000);
        // send throws if the idle guest's process has ended, so the guest must still answer.
        guest.send("state");
    }
}
