/*
 * Runs online play as an HTTP client. Each send call encodes one binary request and queues it. A
 * background thread posts the queued requests one at a time, in order, and decodes each answer
 * into profile, list, challenge, game start, move and end messages applied to the MenuScreen. The
 * other player's moves are kept in moves, and flush replays them until it reaches a walk or
 * command, which it hands to the canvas. The queue then waits until canvas.selectedUnit is clear
 * again.
 */
package unnamed;

import Main.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Online play through the game server at resource entry 286, over HTTP: one POST per send, whose
 * answer carries the server's messages for this player. Requests run one at a time on the
 * session's own thread; answers are applied under MenuScreen.instance's lock.
 */
public final class NetworkSession implements Runnable {

    /** Request codes beside the menu and game codes 1 to 13. */
    public static final int OPEN = 0, CLOSE = 14;
    /** Answer message types. */
    public static final int PROFILE = 1, UNKNOWN = 2, RANKING = 3, GAMES = 4, MAPS = 5, CHALLENGE = 6, START = 7, MOVE = 8, END = 9;

    /** When the request now waiting for its answer went out, or a request first failed to reach the server; 0 once an answer arrives. */
    public long sentAt;

    private GameCanvas canvas;
    private String url;
    /**
     * Sent at the head of every request, and replaced by the id at the head of each answer; it is
     * 0 until the first answer arrives.
     */
    private int sessionId;
    /**
     * Only close clears this flag. After that, run exits once the queue is empty.
     */
    private boolean running = true;
    /** Requests not yet answered, oldest first: { body, expectAnswer }. */
    private Vector requests = new Vector();
    /** Game messages from the other player not yet replayed: { code, a, b, c, d, flag }. */
    private Vector moves = new Vector();

    public NetworkSession(GameCanvas canvas) {
        this.canvas = canvas;
        this.url = Main.loadString(286);
    }

    public final void open() throws IOException {
        // The thread picks up the OPEN request from the queue, so it makes no difference whether
        // the thread starts before or after the request is queued.
        new Thread(this).start();
        request(0, OPEN, 0, 0, 0, 0, null, false, true);
    }

    /** Leaves the server; the thread ends after that last request. */
    public final void close() {
        try {
            // CLOSE is queued before running is cleared. Because run exits only once the queue is
            // empty, this last request still goes out.
            request(0, CLOSE, 0, 0, 0, 0, null, false, false);
        } catch (IOException ignored) {
        }
        synchronized (requests) {
            running = false;
            requests.notify();
        }
    }

    /** A menu request. */
    public final void send(int code, int value, String text, boolean flag, boolean expectAnswer) throws IOException {
        request(0, code, value, 0, 0, 0, text, flag, expectAnswer);
        // Waiting for what only the server brings: a quick match, the start of an accepted one.
        if (code == 8 || code == 13) {
            // waitForServer sets the canvas's autoPlay flag and notes when the wait began.
            waitForServer();
        }
    }

    /** A game message to the other player: code 3 (upgrade), 4 (order), 5 (heal) or 1 (turn). */
    public final void send(int code, int unitId, int value, boolean flag) throws IOException {
        // Game messages use kind 1, with unitId and value in the first two ints and the last two
        // left at 0.
        request(1, code, unitId, value, 0, 0, null, flag, false);
        // Ending the turn hides the hint and starts the wait for the other player's moves.
        if (code == 1) {
            canvas.gameState.showHint = false;
            waitForServer();
        }
    }

    /** A walk (to the unit's own position) or a command of unit to point, as game message code 2. */
    public final void send(int code, Unit unit, Point point, int index) throws IOException {
        // The flag is a reference comparison: it is true only when point is the unit's own
        // position object. On the receiving side, flush sees this as move[5] == 1 and skips
        // faceTowards.
        request(1, code, unit.id, point.x, point.y, index, null, point == unit.position, false);
        // The command runs after this call returns; the end of the game is checked after it.
        Main.display.callSerially(new Runnable() {
            public void run() {
                synchronized (MenuScreen.instance) {
                    checkEnd();
                }
            }
        });
    }

    /**
     * Encodes one request as the session id, kind, code, four ints, a UTF text, the flag,
     * expectAnswer and an outcome byte, then queues it for run.
     */
    private void request(int kind, int code, int a, int b, int c, int d, String text, boolean flag, boolean expectAnswer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(bytes);
        out.writeInt(sessionId);
        out.writeByte(kind);
        out.writeByte(code);
        out.writeInt(a);
        out.writeInt(b);
        out.writeInt(c);
        out.writeInt(d);
        // A null text is written as an empty string because writeUTF needs a string.
        out.writeUTF(text == null ? "" : text);
        out.writeBoolean(flag);
        out.writeBoolean(expectAnswer);
        // A finished online game tells the server how it ended (outcome 1 won, 2 lost).
        out.writeByte(MenuScreen.level == 1 && canvas.gameState.mode == 8 ? canvas.gameState.outcome : 0);
        synchronized (requests) {
            // A poll while a request is out is dropped.
            if (code == 12 && !expectAnswer && requests.size() > 0) {
                return;
            }
            requests.addElement(new Object[] { bytes.toByteArray(), new Boolean(expectAnswer) });
            // Wakes run if it is waiting on an empty queue.
            requests.notify();
        }
    }

    public final void run() {
        while (true) {
            Object[] request;
            synchronized (requests) {
                // Waits while the queue is empty; the notify in close ends this wait once running
                // is false.
                while (requests.size() == 0 && running) {
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // An empty queue at this point means close was called, so the thread ends. If
                // requests remain, they are all sent first.
                if (requests.size() == 0) {
                    return;
                }
                // The request is only read here, not removed, so other calls still see it as
                // outstanding while it is posted.
                request = (Object[]) requests.firstElement();
            }
            boolean expectAnswer = ((Boolean) request[1]).booleanValue();
            // The clock starts only for a request that expects an answer and only when it is not
            // already running, so a chain of unanswered requests is timed from the first one.
            if (expectAnswer && sentAt == 0L) {
                sentAt = System.currentTimeMillis();
            }
            try {
                byte[] answer = post((byte[]) request[0]);
                // Answers are applied while holding the same lock that checkEnd takes when send
                // schedules it, so the two never run at the same time.
                synchronized (MenuScreen.instance) {
                    sentAt = 0L;
                    apply(new DataReader(new ByteArrayInputStream(answer)));
                }
            } catch (Exception e) {
                // No answer: the clock runs, and GameCanvas.run gives up after 30 s.
                if (sentAt == 0L) {
                    sentAt = System.currentTimeMillis();
                }
            }
            synchronized (requests) {
                // The head of the queue is removed whether or not the post succeeded, so a failed
                // request is never retried.
                requests.removeElementAt(0);
            }
        }
    }

    private byte[] post(byte[] body) throws IOException {
        // Opens a new connection for each request; the finally block always closes it.
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 is handled like a network error.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // Reads until the end of the stream in 512-byte chunks, because the answer's length is
            // not known in advance.
            for (int n; (n = in.read(buffer)) != -1;) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            connection.close();
        }
    }

    /**
     * An answer is the session id, a short message count, then each message as a type byte
     * followed by its fields. Every field must be read in order, or every message after it is
     * misread.
     */
    private void apply(DataReader in) throws IOException {
        MenuScreen menu = canvas.gameState;
        sessionId = in.readInt();
        // Any answer unlocks the menu.
        menu.locked = false;
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            int type = in.readByte();
            if (type == PROFILE) {
                // The last selected entry is saved immediately; the remaining profile fields
                // follow in a fixed order.
                MenuScreen.lastSelected = in.readInt();
                Main.saveUserInfo();
                menu.playerName = in.readUTF();
                menu.score = in.readInt();
                menu.dateText = in.readUTF();
                menu.lives = in.readInt();
                menu.bestScore = in.readInt();
                menu.hitCount = in.readInt();
                menu.showHint = in.readBoolean();
                // Setting level back to 0 makes checkEnd and flush do nothing until a START
                // message sets level 1 again.
                MenuScreen.level = 0;
                menu.screen.changed = false;
                canvas.waitingResponse = false;
                canvas.quitRequested = false;
                // A hosted game waits for a guest.
                canvas.autoPlay = false;
                if (menu.showHint) {
                    waitForServer();
                }
                menu.openMenu(26, null);
            } else if (type == UNKNOWN) {
                menu.openMenu(31, null);
            } else if (type == RANKING || type == GAMES || type == MAPS) {
                // readRows fills the row arrays and returns the count; the list is reset to that
                // count after its menu is opened.
                int rows = readRows(in, type, menu);
                canvas.waitingResponse = false;
                canvas.autoPlay = false;
                // RANKING opens menu 22, GAMES opens 25 and MAPS opens 28.
                menu.openMenu(type == RANKING ? 22 : type == GAMES ? 25 : 28, null);
                menu.resetList(rows);
            } else if (type == CHALLENGE) {
                menu.errorText = in.readUTF();
                menu.errorCode = in.readInt();
                menu.bonus = in.readInt();
                menu.coinCount = in.readInt();
                canvas.autoPlay = false;
                menu.openMenu(29, null);
            } else if (type == START) {
                // Java evaluates the arguments left to right, so the map int, the seed long and
                // the host boolean are read in that order.
                startGame(in.readInt(), in.readLong(), in.readBoolean());
            } else if (type == MOVE) {
                // The five ints and the flag are stored as move[0] to move[5] in the order they
                // are read; flush reads move[0] as the code and move[1] as the unit id.
                moves.addElement(new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readBoolean() ? 1 : 0 });
                // Replay starts immediately only when no replayed walk or command is still
                // running; otherwise the message stays queued.
                if (canvas.selectedUnit == null) {
                    flush();
                }
            } else if (type == END && MenuScreen.level == 1 && menu.mode != 8) {
                // The other player left: the game ends as won.
                endGame(1);
            }
        }
    }

    /**
     * RANKING rows carry a name, a flag and a width; GAMES rows carry an id, a name, a flag and a
     * text; all other types carry a text, x, y and a value.
     */
    private int readRows(DataReader in, int type, MenuScreen menu) throws IOException {
        int rows = in.readShort();
        for (int row = 0; row < rows; row++) {
            if (type == RANKING) {
                menu.itemNames[row] = in.readUTF();
                menu.itemFlags[row] = in.readShort();
                menu.itemWidths[row] = in.readShort();
            } else if (type == GAMES) {
                menu.itemIds[row] = in.readInt();
                menu.itemNames[row] = in.readUTF();
                menu.itemFlags[row] = in.readShort();
                menu.itemTexts[row] = in.readUTF();
            } else {
                menu.itemTexts[row] = in.readUTF();
                menu.itemX[row] = in.readShort();
                menu.itemY[row] = in.readShort();
                menu.itemValues[row] = in.readInt();
            }
        }
        return rows;
    }

    /** Both players load the map with the same seed; the guest takes the other side. */
    private void startGame(int map, long seed, boolean host) {
        MenuScreen menu = canvas.gameState;
        Level screen = menu.screen;
        MenuScreen.level = 1;
        // The shared seed is set before load, so both devices start loading from the same random
        // state.
        Main.setSeed(seed);
        screen.load(screen.openLevelStream(map), false, null);
        if (!host) {
            // On the guest, every unit's attacked flag is flipped and unitType 0 becomes 1 while
            // any other type becomes 0. The guest thereby plays the side that load set up as the
            // host's.
            for (int i = 0; i < screen.units.length; i++) {
                screen.units[i].attacked = !screen.units[i].attacked;
                screen.units[i].unitType = screen.units[i].unitType == 0 ? 1 : 0;
            }
            // The fog is lifted around the guest's own units, as load does for unitType 0.
            Point pos = new Point(0, 0);
            // Fogging every cell first removes what load had cleared around the host's units, so
            // that revealFog clears only around the guest's units.
            for (pos.x = 0; pos.x < screen.levelWidth; pos.x++) {
                for (pos.y = 0; pos.y < screen.levelHeight; pos.y++) {
                    screen.setFogged(pos, true);
                }
            }
            screen.revealFog(true);
            screen.refreshSelection();
        }
        // With no selected units, menu.selectedItem takes whatever screen.selectedUnit already
        // holds.
        if (screen.selectedUnits.size() > 0) {
            Unit first = (Unit) screen.selectedUnits.firstElement();
            screen.setSelectedUnit(first);
            screen.centerView(first.position, true);
        }
        menu.selectedItem = screen.selectedUnit;
        // Only the host gets the hint. The guest waits for the server, since the host moves first.
        menu.showHint = host;
        // Moves left over from an earlier game are dropped.
        moves.removeAllElements();
        canvas.selectedUnit = null;
        canvas.autoPlay = false;
        GameCanvas.busy = false;
        if (!host) {
            waitForServer();
        }
        menu.openMenu(15, null);
    }

    /** Replays the other player's next queued messages, up to and including the next move. */
    public final void flush() {
        Level screen = canvas.gameState.screen;
        canvas.selectedUnit = null;
        // Each message is removed before it is applied, so no message is replayed twice. The loop
        // stops if the level leaves 1.
        while (moves.size() > 0 && MenuScreen.level == 1) {
            int[] move = (int[]) moves.firstElement();
            moves.removeElementAt(0);
            Unit unit = screen.unitById(move[1]);
            // The turn message (code 1) names no unit, so it is handled before the null check. Any
            // other message whose unit id is unknown is skipped.
            if (move[0] == 1) {
                canvas.gameState.showHint = true;
                canvas.tickTurn();
                screen.resetSpawnCounts();
                canvas.restoreOrigin();
                canvas.gameState.setMode(1);
                canvas.autoPlay = false;
            } else if (unit == null) {
                continue;
            } else if (move[0] == 2) {
                // A walk or command is handed to the canvas with moveState 5, or moveState 2 after
                // turning to face the target when the flag is 0. The method then returns, leaving
                // the rest queued and skipping checkEnd.
                canvas.cursorPoint = new Point(move[2], move[3]);
                canvas.selectedIndex = move[4];
                canvas.moveState = 5;
                if (move[5] == 0) {
                    unit.faceTowards(canvas.cursorPoint);
                    canvas.moveState = 2;
                }
                canvas.moveTime = System.currentTimeMillis();
                canvas.selectedUnit = unit;
                return;
            } else if (move[0] == 3) {
                // The flag chooses between the two upgrades: 1 calls levelUp and 0 calls
                // upgradeRange.
                if (move[5] == 1) {
                    unit.levelUp();
                } else {
                    unit.upgradeRange();
                }
            } else if (move[0] == 4) {
                // With flag 1, the command at index move[2] is completed; with flag 0, the item
                // whose id is move[2] is queued as an order.
                if (move[5] == 1) {
                    unit.currentIndex = move[2];
                    unit.completeOrder(screen);
                } else {
                    unit.queueOrder(screen, screen.itemById(move[2]));
                }
            } else if (move[0] == 5) {
                // Selects the unit's first kind 1 command whose amount equals move[2]. If none
                // matches, currentIndex keeps its previous value for heal.
                for (int i = 0; i < unit.commands.size(); i++) {
                    Cell command = (Cell) unit.commands.elementAt(i);
                    if (command.kind == 1 && command.amount == move[2]) {
                        unit.currentIndex = i;
                        break;
                    }
                }
                unit.heal(move[2]);
            }
        }
        // Reached only when the queue is empty or the level has changed.
        checkEnd();
    }

    /** The game ends for both when one side has no living unit. */
    private void checkEnd() {
        MenuScreen menu = canvas.gameState;
        if (MenuScreen.level != 1 || menu.mode == 0 || menu.mode == 8) {
            return;
        }
        // The attacked flag marks the local player's units here; it is the same flag startGame
        // flips for the guest.
        int mine = 0;
        int theirs = 0;
        for (int i = 0; i < menu.screen.units.length; i++) {
            Unit unit = menu.screen.units[i];
            if (unit.health > 0) {
                if (unit.attacked) {
                    mine++;
                } else {
                    theirs++;
                }
            }
        }
        // Example: 2 living units of one's own and 0 of the other side's gives result 1; 0 of
        // one's own gives 2, even when the other side also has none.
        if (mine == 0 || theirs == 0) {
            endGame(mine > 0 ? 1 : 2);
        }
    }

    private void endGame(int result) {
        // Clears the queued moves and any unit in progress, so flush has nothing left to replay.
        moves.removeAllElements();
        canvas.selectedUnit = null;
        canvas.autoPlay = false;
        // outcome is set before mode 8 because, from mode 8 on, request sends it to the server.
        canvas.gameState.outcome = result;
        canvas.gameState.setMode(8);
    }

    private void waitForServer() {
        // autoPlay together with its start time marks the canvas as waiting for the server.
        canvas.autoPlay = true;
        canvas.autoPlayStart = System.currentTimeMillis();
    }
}
