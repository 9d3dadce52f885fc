/*
 * Stand-in for the game's online server (a game server is not rebuilt): a small HTTP server that
 * keeps players, open games, the quick-match queue and a message queue per session in memory,
 * answers each request of unnamed.NetworkSession and passes game messages to the other player.
 * Start: java -cp target/classes server.GameServer [port] (8765 by default, as resource entry 286).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer implements HttpHandler {

    static final int OPEN = 0, CLOSE = 14;
    static final int PROFILE = 1, UNKNOWN = 2, RANKING = 3, GAMES = 4, MAPS = 5, CHALLENGE = 6, START = 7, MOVE = 8, END = 9;

    static final class Player {
        int id;
        String name;
        String date;
        int score;
        int games;
        int wins;
    }

    /** One connected phone: its player once logged in, and the messages waiting for it. */
    static final class Session {
        int id;
        Player player;
        List<byte[]> queue = new ArrayList<byte[]>();
        /** The list the next "what is next" (12) answers with: MAPS after the profile, GAMES after the maps, else the profile. */
        int next;
        Game hosting;
        Game game;
        Match match;
    }

    static final class Game {
        int id;
        int map;
        Session host;
        Session guest;
    }

    static final class Match {
        int id;
        int map;
        Session first;
        Session second;
        int accepted;
    }

    private final List<String> mapNames = new ArrayList<String>();
    private final List<int[]> mapSizes = new ArrayList<int[]>();
    private final List<Player> players = new ArrayList<Player>();
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private final List<Game> openGames = new ArrayList<Game>();
    private final List<Session> waiting = new ArrayList<Session>();
    private final Random random = new Random();
    private int lastId;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public void start(int port) throws IOException {
        readMaps();
        // Binds only to the loopback address, so unlike the game's online server it answers
        // clients on the same machine only.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The maps are the game's level slots (resource entries 260-272): a name (the briefing's first line) and a size. */
    private void readMaps() throws IOException {
        for (int slot = 0; slot < 13; slot++) {
            DataInputStream level = new DataInputStream(GameServer.class.getResourceAsStream(new String(entry(260 + slot), "UTF-8")));
            int width = level.readByte();
            int height = level.readByte();
            for (int x = level.readByte(); x > 0; x--) {
                level.skipBytes(level.readShort() * 2);
            }
            DataInputStream briefing = new DataInputStream(new java.io.ByteArrayInputStream(entry(level.readInt())));
            briefing.readShort();
            byte[] name = new byte[briefing.readShort()];
            briefing.readFully(name);
            mapNames.add(new String(name, "UTF-8"));
            mapSizes.add(new int[] { width, height });
        }
    }

    /** Entry i of /resources.bin, laid out as Main.openEntry reads it. */
    private static byte[] entry(int i) throws IOException {
        DataInputStream in = new DataInputStream(GameServer.class.getResourceAsStream("/resources.bin"));
        int count = in.readInt();
        in.readInt();
        in.skipBytes(i * 4);
        int start = in.readInt();
        int end = in.readInt();
        in.skipBytes((count - i - 1) * 4 + start);
        byte[] data = new byte[end - start];
        in.readFully(data);
        return data;
    }

    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        byte[] answer;
        synchronized (this) {
            answer = answer(in);
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private byte[] answer(DataInputStream in) throws IOException {
        Session session = sessions.get(in.readInt());
        int kind = in.readByte();
        int code = in.readByte();
        int a = in.readInt();
        int b = in.readInt();
        int c = in.readInt();
        int d = in.readInt();
        String text = in.readUTF();
        boolean flag = in.readBoolean();
        boolean expectAnswer = in.readBoolean();
        int result = in.readByte();
        if (code == OPEN || session == null) {
            session = new Session();
            session.id = ++lastId;
            sessions.put(session.id, session);
        } else if (code == CLOSE) {
            leave(session);
            sessions.remove(session.id);
        } else if (kind == 1) {
            if (session.game != null) {
                Session other = session.game.host == session ? session.game.guest : session.game.host;
                other.queue.add(message(MOVE, code, a, b, c, d, flag));
            }
        } else {
            menu(session, code, a, text, expectAnswer, result);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(session.id);
        out.writeShort(session.queue.size());
        for (byte[] message : session.queue) {
            out.write(message);
        }
        session.queue.clear();
        return bytes.toByteArray();
    }

    private void menu(Session session, int code, int value, String text, boolean expectAnswer, int result) throws IOException {
        switch (code) {
        case 1:
            List<Player> ranked = new ArrayList<Player>(players);
            Collections.sort(ranked, new Comparator<Player>() {
                public int compare(Player p, Player q) {
                    return q.score - p.score;
                }
            });
            ranked = ranked.subList(0, Math.min(20, ranked.size()));
            List<Object[]> rows = new ArrayList<Object[]>();
            for (Player p : ranked) {
                rows.add(new Object[] { p.name, (short) p.score, (short) p.games });
            }
            session.queue.add(list(RANKING, rows));
            break;
        case 2:
        case 3:
            Player player = null;
            for (Player p : players) {
                if (code == 2 ? p.id == value : p.name.equals(text)) {
                    player = p;
                }
            }
            if (player == null && code == 3) {
                player = new Player();
                player.id = ++lastId;
                player.name = text;
                player.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                players.add(player);
            }
            if (player == null) {
                session.queue.add(message(UNKNOWN));
            } else {
                session.player = player;
                profile(session);
            }
            break;
        case 4:
            for (Game game : openGames) {
                if (game.id == value && game.host != session) {
                    openGames.remove(game);
                    game.host.hosting = null;
                    game.guest = session;
                    start(game);
                    return;
                }
            }
            games(session);
            break;
        case 5:
            games(session);
            break;
        case 6:
            Game game = new Game();
            game.id = ++lastId;
            game.map = value;
            game.host = session;
            session.hosting = game;
            openGames.add(game);
            profile(session);
            break;
        case 7:
            openGames.remove(session.hosting);
            session.hosting = null;
            break;
        case 8:
            if (waiting.isEmpty()) {
                waiting.add(session);
                break;
            }
            Match match = new Match();
            match.id = ++lastId;
            match.map = random.nextInt(mapNames.size());
            match.first = waiting.remove(0);
            match.second = session;
            match.first.match = match;
            session.match = match;
            challenge(match.first, session, match);
            challenge(session, match.first, match);
            break;
        case 9:
            waiting.remove(session);
            session.next = 0;
            break;
        case 10:
            if (session.match != null && session.match.id == value) {
                session.match.accepted++;
            }
            break;
        case 13:
            if (session.match != null && session.match.accepted == 2) {
                Game started = new Game();
                started.id = ++lastId;
                started.map = session.match.map;
                started.host = session.match.first;
                started.guest = session.match.second;
                started.host.match = null;
                started.guest.match = null;
                start(started);
            }
            break;
        case 11:
            if (session.match != null) {
                Session other = session.match.first == session ? session.match.second : session.match.first;
                other.match = null;
                session.match = null;
                profile(other);
            }
            break;
        case 12:
            if (session.game != null && result != 0) {
                // The game is over for this player: 1 won, 2 lost.
                session.player.games++;
                if (result == 1) {
                    session.player.wins++;
                    session.player.score += 10;
                }
                session.game = null;
                session.next = 0;
            }
            if (!expectAnswer || !session.queue.isEmpty()) {
                break;
            }
            if (session.next == 26) {
                List<Object[]> maps = new ArrayList<Object[]>();
                for (int i = 0; i < mapNames.size(); i++) {
                    maps.add(new Object[] { mapNames.get(i), (short) mapSizes.get(i)[0], (short) mapSizes.get(i)[1], i });
                }
                session.queue.add(list(MAPS, maps));
                session.next = 28;
            } else if (session.next == 28) {
                games(session);
            } else {
                profile(session);
            }
            break;
        default:
            break;
        }
    }

    /** Ends what the session takes part in; a game in play ends for the other player too. */
    private void leave(Session session) throws IOException {
        openGames.remove(session.hosting);
        waiting.remove(session);
        if (session.match != null) {
            Session other = session.match.first == session ? session.match.second : session.match.first;
            other.match = null;
            profile(other);
        }
        if (session.game != null) {
            Session other = session.game.host == session ? session.game.guest : session.game.host;
            if (other.game == session.game) {
                other.game = null;
                other.queue.add(message(END));
            }
        }
    }

    private void start(Game game) throws IOException {
        long seed = random.nextLong();
        game.host.game = game;
        game.guest.game = game;
        game.host.next = 0;
        game.guest.next = 0;
        game.host.queue.add(message(START, game.map, seed, true));
        game.guest.queue.add(message(START, game.map, seed, false));
    }

    private void profile(Session session) throws IOException {
        Player p = session.player;
        session.queue.add(message(PROFILE, p.id, p.name, p.score, p.date, p.games, p.wins, p.score, session.hosting != null));
        session.next = 26;
    }

    private void games(Session session) throws IOException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Game game : openGames) {
            rows.add(new Object[] { game.id, game.host.player.name, (short) game.host.player.score, mapNames.get(game.map) });
        }
        session.queue.add(list(GAMES, rows));
        session.next = 25;
    }

    private void challenge(Session to, Session opponent, Match match) throws IOException {
        waiting.remove(to);
        to.queue.add(message(CHALLENGE, opponent.player.name, opponent.player.score, match.id, match.map));
    }

    /** A message: its type byte, then each value as NetworkSession reads it. */
    private static byte[] message(int type, Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        write(out, values);
        return bytes.toByteArray();
    }

    private static byte[] list(int type, List<Object[]> rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeShort(rows.size());
        for (Object[] row : rows) {
            write(out, row);
        }
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, Object[] values) throws IOException {
        for (Object value : values) {
            if (value instanceof String) {
                out.writeUTF((String) value);
            } else if (value instanceof Short) {
                out.writeShort((Short) value);
            } else if (value instanceof Long) {
                out.writeLong((Long) value);
            } else if (value instanceof Boolean) {
                out.writeBoolean((Boolean) value);
            } else {
                out.writeInt((Integer) value);
            }
        }
    }
}
