/*
 * Turns the readable resource list and level descriptions into the binary files the MIDlet reads
 * at run time. main walks resources.txt once. It encodes each line into one slot of a fixed-size
 * entry array, and for image and level lines it also writes a side file under the output
 * directory. It then packs all slots behind one offset table. LevelBuilder keeps its output stream
 * in fields and returns those bytes from build, so each instance serves a single level.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the MIDlet's /resources.bin, its level files and its placeholder images from the
 * readable sources in src/main/data. Run by Maven at generate-resources:
 * java src/build/ResourceBuilder.java src/main/data target/classes
 *
 * resources.txt lines: "id = text" (a string), "id [] = a | b" (a string array),
 * "id @ = /path.png WxH AARRGGBB" (the path, and a flat-colour PNG written there),
 * "id # = /path.bin name" (the path, and the level built there from levels/name.txt).
 */
public class ResourceBuilder {

    /**
     * The number of slots in resources.bin. Every id in resources.txt must be below it, or the
     * array store throws and the build stops.
     */
    static final int COUNT = 293;

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        // Each slot starts as an empty array, so an id never listed still gets an offset pair with
        // both offsets equal. A later line with the same id replaces the earlier bytes.
        byte[][] entries = new byte[COUNT][0];
        for (String line : Files.readAllLines(new File(data, "resources.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splitting at the first '=' lets the value itself contain '='. A line with no '='
            // gives eq -1, and substring then throws.
            int eq = line.indexOf('=');
            // The key splits on whitespace into the numeric id and an optional type marker.
            // Example: "12 []" gives id 12 and type "[]", and "12" alone gives type "".
            String[] key = line.substring(0, eq).trim().split("\\s+");
            String value = line.substring(eq + 1).trim();
            int id = Integer.parseInt(key[0]);
            String type = key.length > 1 ? key[1] : "";
            if (type.equals("[]")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream array = new DataOutputStream(bytes);
                // The bar is escaped because split takes a regex. Items are trimmed, so "a | b"
                // yields "a" and "b". The count and each length are written as shorts, the layout
                // Main.readStrings reads back.
                String[] items = value.split("\\|");
                array.writeShort(items.length);
                for (String item : items) {
                    byte[] text = item.trim().getBytes(StandardCharsets.UTF_8);
                    array.writeShort(text.length);
                    array.write(text);
                }
                entries[id] = bytes.toByteArray();
            } else if (type.equals("@")) {
                // parts holds the path, the WxH size and the hex colour. Example: "/img/x.png 16x8
                // FF00FF00" gives a 16 by 8 image.
                String[] parts = value.split("\\s+");
                String[] size = parts[1].split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_ARGB);
                // Parsed as a long because eight hex digits with the top bit set do not fit a
                // positive int. The cast keeps the low 32 bits, which is the ARGB value setRGB
                // takes.
                int colour = (int) Long.parseLong(parts[2], 16);
                for (int x = 0; x < image.getWidth(); x++) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        image.setRGB(x, y, colour);
                    }
                }
                // File(parent, child) joins a child path that starts with '/' under out, so the
                // PNG lands inside the output tree at the same path the entry stores.
                File file = new File(out, parts[0]);
                file.getParentFile().mkdirs();
                ImageIO.write(image, "png", file);
                // Only the path text goes into the entry. Main.loadImage passes it to
                // Image.createImage.
                entries[id] = parts[0].getBytes(StandardCharsets.UTF_8);
            } else if (type.equals("#")) {
                String[] parts = value.split("\\s+");
                File file = new File(out, parts[0]);
                file.getParentFile().mkdirs();
                // A new LevelBuilder each time, because the builder's stream lives in fields and
                // would otherwise keep the previous level's bytes.
                Files.write(file.toPath(), new LevelBuilder().build(new File(data, "levels/" + parts[1] + ".txt")));
                entries[id] = parts[0].getBytes(StandardCharsets.UTF_8);
            } else {
                // Plain strings are raw UTF-8 with no length prefix. The reader takes the length
                // from the difference of two offsets.
                entries[id] = value.getBytes(StandardCharsets.UTF_8);
            }
        }
        // An int count, an int data length, then count + 1 offsets (relative to the end of the
        // offset table) and the entries.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(body);
        int offset = 0;
        // The loop runs COUNT + 1 times, so the final offset is the total entry size and the last
        // entry's length can be found by subtraction. Example: entry lengths 3, 0 and 5 give
        // offsets 0, 3, 3 and 8.
        for (int i = 0; i <= COUNT; i++) {
            table.writeInt(offset);
            if (i < COUNT) {
                offset += entries[i].length;
            }
        }
        for (byte[] entry : entries) {
            table.write(entry);
        }
        out.mkdirs();
        // The count and body size go outside body. loadResourceIndex reads these two ints and then
        // exactly body.size() bytes into memory.
        try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(out, "resources.bin")))) {
            file.writeInt(COUNT);
            file.writeInt(body.size());
            file.write(body.toByteArray());
        }
    }

    /**
     * A level file as Level.load reads it: width and height bytes, the tiles (a byte column count,
     * then each column as a short count and shorts), the briefing entry id, the triggers, the
     * units with their commands and routes, and the items on the ground.
     */
    static class LevelBuilder {
        /**
         * Fields rather than locals, so cell and point can append to the same stream that build
         * returns.
         */
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        byte[] build(File source) throws IOException {
            // legend maps a row character to its packed tile value. commands runs parallel to
            // units, with one list per unit line.
            Map<Character, Integer> legend = new HashMap<>();
            List<String> rows = new ArrayList<>();
            List<Map<String, String>> triggers = new ArrayList<>();
            List<Map<String, String>> units = new ArrayList<>();
            List<List<Map<String, String>>> commands = new ArrayList<>();
            List<Map<String, String>> items = new ArrayList<>();
            int briefing = 0;
            // One pass over the lines: a line's first word picks its meaning, and every later word
            // containing '=' becomes a field. A command line attaches to the most recent unit, so
            // it must follow one, or the lookup at index -1 throws.
            for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] words = line.split("\\s+");
                Map<String, String> fields = new HashMap<>();
                for (String word : words) {
                    if (word.contains("=")) {
                        // Only the first '=' in a word splits it. Words without '=' are ignored
                        // here but stay reachable through words, as tile and briefing use them.
                        fields.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
                    }
                }
                switch (words[0]) {
                    case "tile": // tile <char> type=t layer=l state=s value=v
                        // Packs four fields into one value: type in bits 0 to 1, layer in bits 2
                        // to 3, state in bit 4, and value from bit 5 up. Example: type 1, layer 2,
                        // state 1 and value 3 give 1 | 8 | 16 | 96 = 121. Type and layer must stay
                        // below 4 and state below 2 to keep the bit ranges apart.
                        legend.put(words[1].charAt(0), num(fields, "type", 0) | num(fields, "layer", 0) << 2 | num(fields, "state", 0) << 4 | num(fields, "value", 0) << 5);
                        break;
                    case "row":
                        // substring(3) drops the word "row", and all spaces are removed, so "row a
                        // b c" becomes "abc", one character per column.
                        rows.add(line.substring(3).replace(" ", ""));
                        break;
                    case "briefing":
                        briefing = Integer.parseInt(words[1]);
                        break;
                    case "trigger":
                        triggers.add(fields);
                        break;
                    case "unit":
                        units.add(fields);
                        commands.add(new ArrayList<>());
                        break;
                    case "command":
                        commands.get(commands.size() - 1).add(fields);
                        break;
                    case "item":
                        items.add(fields);
                        break;
                    default:
                        throw new IOException(source + ": " + line);
                }
            }
            // Width comes from the first row. Shorter later rows make charAt throw, and a
            // character missing from the legend makes the unboxing of null throw.
            int width = rows.get(0).length();
            // The width byte appears twice: first as the map width, then, after the height, as the
            // column count that opens the tile block.
            out.writeByte(width);
            out.writeByte(rows.size());
            out.writeByte(width);
            // Tiles go out column by column, each column repeating the row count, so the stored
            // grid is the text rows transposed.
            for (int x = 0; x < width; x++) {
                out.writeShort(rows.size());
                for (String row : rows) {
                    out.writeShort(legend.get(row.charAt(x)));
                }
            }
            out.writeInt(briefing);
            out.writeShort(triggers.size());
            for (Map<String, String> t : triggers) {
                int type = num(t, "type", 0);
                // Any one of the three extra keys switches on the extra block, and keys missing
                // from it default to -1. The block is written in the order X, Z, Y.
                int kind = t.containsKey("extraX") || t.containsKey("extraY") || t.containsKey("extraZ") ? 1 : 0;
                out.writeShort(num(t, "id", 0));
                out.writeByte(kind);
                // A missing duration is written as -1.
                out.writeInt(num(t, "duration", -1));
                out.writeByte(type);
                if (kind == 1) {
                    out.writeShort(num(t, "extraX", -1));
                    out.writeByte(num(t, "extraZ", -1));
                    out.writeShort(num(t, "extraY", -1));
                }
                // The optional parts that follow depend on type, and the checks run in a fixed
                // order, so one type can get several. Example: type 11 writes pos, then params,
                // then amount, and type 9 writes params, value and extraByte.
                if (type == 1 || type == 3 || type == 5 || type == 11) {
                    point(t.get("pos"));
                }
                if (type == 2 || type == 6) {
                    out.writeBoolean(Boolean.parseBoolean(t.get("invert")));
                }
                if (type == 3 || type == 5 || type == 2 || type == 6 || type == 11 || type == 9 || type == 10) {
                    // These types need a params field of comma-separated numbers. Without it, get
                    // returns null and split throws.
                    String[] params = t.get("params").split(",");
                    out.writeShort(params.length);
                    for (String p : params) {
                        out.writeShort(Integer.parseInt(p));
                    }
                }
                if (type == 4 || type == 11) {
                    out.writeShort(num(t, "amount", 0));
                }
                if (type >= 7 && type <= 10) {
                    out.writeShort(num(t, "value", 0));
                }
                if (type == 9 || type == 10) {
                    out.writeByte(num(t, "extraByte", 0));
                }
            }
            out.writeShort(units.size());
            for (int i = 0; i < units.size(); i++) {
                Map<String, String> u = units.get(i);
                // Units always carry kind 1 whatever the source line says, because cell reads kind
                // from this map.
                u.put("kind", "1");
                cell(u);
                // After the shared cell fields, units add rank, range and vision, each defaulting
                // to 1, then the remaining unit bytes and the command count.
                out.writeByte(num(u, "rank", 1));
                out.writeByte(num(u, "range", 1));
                out.writeByte(num(u, "vision", 1));
                out.writeBoolean(Boolean.parseBoolean(u.get("attacked")));
                out.writeByte(num(u, "type", 0));
                out.writeByte(num(u, "power", 0));
                out.writeShort(commands.get(i).size());
                for (Map<String, String> c : commands.get(i)) {
                    // Commands use the plain cell layout, so their kind is 0 unless the line gives
                    // one.
                    cell(c);
                }
                // route=kind:payload, as Route.read reads it, then the int timeout.
                String[] route = u.getOrDefault("route", "0:").split(":", 2);
                // A unit without a route writes kind 0 and no payload. The split limit of 2 keeps
                // any later colons in the payload.
                int routeKind = Integer.parseInt(route[0]);
                out.writeByte(routeKind);
                // Kind 1 is a byte-counted list of points separated by ';', kind 2 is one point,
                // kinds 3 and 4 are a byte, and kind 5 is a short. Any other kind writes nothing
                // more before the timeout.
                if (routeKind == 1) {
                    String[] points = route[1].split(";");
                    out.writeByte(points.length);
                    for (String p : points) {
                        point(p);
                    }
                } else if (routeKind == 2) {
                    point(route[1]);
                } else if (routeKind == 3 || routeKind == 4) {
                    out.writeByte(Integer.parseInt(route[1]));
                } else if (routeKind == 5) {
                    out.writeShort(Integer.parseInt(route[1]));
                }
                out.writeInt(num(u, "timeout", 0));
            }
            out.writeShort(items.size());
            for (Map<String, String> item : items) {
                // Items use the cell layout directly, with kind taken from their own fields.
                cell(item);
            }
            return bytes.toByteArray();
        }

        /** The fields of unnamed.Cell, in the order Cell.writeTo writes them. */
        void cell(Map<String, String> c) throws IOException {
            // Missing fields take the defaults shown, so a cell without pos is written at -1,-1
            // and one without id as -1.
            out.writeShort(num(c, "id", -1));
            out.writeByte(num(c, "kind", 0));
            point(c.getOrDefault("pos", "-1,-1"));
            out.writeByte(num(c, "category", 0));
            out.writeByte(num(c, "value", 0));
            out.writeShort(num(c, "amount", 0));
            out.writeByte(num(c, "rangeLimit", 0));
            out.writeByte(num(c, "cost", 0));
            out.writeByte(num(c, "scope", 0));
            out.writeBoolean(Boolean.parseBoolean(c.get("pending")));
            out.writeShort(num(c, "ticks", 0));
            out.writeBoolean(Boolean.parseBoolean(c.get("active")));
            out.writeBoolean(Boolean.parseBoolean(c.get("blocksMove")));
            out.writeBoolean(Boolean.parseBoolean(c.get("blocksPath")));
        }

        void point(String xy) throws IOException {
            // Each coordinate is written with writeByte, which keeps only the low 8 bits of the
            // value.
            String[] p = xy.split(",");
            out.writeByte(Integer.parseInt(p[0]));
            out.writeByte(Integer.parseInt(p[1]));
        }

        /**
         * A missing key falls back to otherwise. A present but non-numeric value throws
         * NumberFormatException and aborts the build.
         */
        static int num(Map<String, String> fields, String key, int otherwise) {
            return fields.containsKey(key) ? Integer.parseInt(fields.get(key)) : otherwise;
        }
    }
}
