// A stand-in for the game's online score server, for local runs and tests: `java stubs/ScoreServer.java [port]`
// (default 8765, the port the data pack's /adc names). It speaks NetworkClient's wire format (HTTP POST, request type
// in X-R-type, user id in X-User-uid, a scrambled node tree both ways, X-Status 200) and keeps users, nicknames and
// posted progress in memory only. receive_stats ranks the posted progress of all users per game (most won first).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class ScoreServer {

    // node ids, as NetworkClient uses them; ids with 0x8000 set hold child nodes
    static final int NAME = 12, USER = 13, LOGGED_IN = 15, TYPE = 19, PLAYED = 21, WON = 22, ROWS = 23, RANK = 24,
            MINE = 25, RECORDS = 0x9000, RECORD = 0x9001, STATS = 0x9002, STAT = 0x9003;

    record Node(int id, byte[] data, List<Node> children) {
        Node(int id) {
            this(id, null, new ArrayList<>());
        }

        Node find(int id) {
            for (Node child : children) {
                if (child.id == id) {
                    return child;
                }
            }
            return null;
        }

        DataInputStream read(int id) {
            return new DataInputStream(new ByteArrayInputStream(find(id).data));
        }

        Node add(int id, IOWriter writer) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writer.write(new DataOutputStream(bytes));
            children.add(new Node(id, bytes.toByteArray(), null));
            return this;
        }
    }

    interface IOWriter {
        void write(DataOutputStream out) throws IOException;
    }

    static class User {
        String name = "";
        int[] progress = new int[10]; // played, won per game type 0..4
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static int lastId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("score server stand-in on http://localhost:" + port + "/");
    }

    static synchronized void answer(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("X-R-type");
        String uid = exchange.getRequestHeaders().getFirst("X-User-uid");
        Node request = decode(new DataInputStream(exchange.getRequestBody()));
        Node reply = new Node(-1);
        int status = 200;
        System.out.println(type + " uid=" + uid);

        if ("register".equals(type)) {
            String id = "u" + (++lastId);
            users.put(id, new User());
            reply.add(USER, out -> out.writeUTF(id));
        } else if ("login".equals(type)) {
            // the stand-in forgets its users when it stops: an id it does not know is taken on as a new user
            users.putIfAbsent(request.read(USER).readUTF(), new User());
            reply.add(LOGGED_IN, out -> out.writeByte(1));
        } else if ("post_game_progress".equals(type) && users.containsKey(uid)) {
            User user = users.get(uid);
            user.name = request.read(NAME).readUTF();
            for (Node entry : request.find(RECORDS).children) {
                Node record = entry.id == RECORD ? entry : new Node(RECORD, null, List.of(entry));
                int game = record.read(TYPE).readByte();
                user.progress[game * 2] = record.read(PLAYED).readInt();
                user.progress[game * 2 + 1] = record.read(WON).readInt();
            }
        } else if ("receive_stats".equals(type)) {
            int rows = request.read(ROWS).readInt();
            Node records = new Node(RECORDS);
            reply.children.add(records);
            for (int game = 0; game < 5; game++) {
                int g = game;
                List<Map.Entry<String, User>> ranked = new ArrayList<>();
                for (Map.Entry<String, User> entry : users.entrySet()) {
                    if (entry.getValue().progress[g * 2] > 0) {
                        ranked.add(entry);
                    }
                }
                ranked.sort((a, b) -> a.getValue().progress[g * 2 + 1] != b.getValue().progress[g * 2 + 1]
                        ? b.getValue().progress[g * 2 + 1] - a.getValue().progress[g * 2 + 1]
                        : a.getValue().progress[g * 2] - b.getValue().progress[g * 2]);
                Node record = new Node(RECORD).add(TYPE, out -> out.writeByte(g));
                Node stats = new Node(STATS);
                record.children.add(stats);
                records.children.add(record);
                for (int i = 0; i < ranked.size() && i < rows; i++) {
                    int rank = i;
                    User user = ranked.get(i).getValue();
                    Node stat = new Node(STAT).add(RANK, out -> out.writeInt(rank))
                            .add(PLAYED, out -> out.writeInt(user.progress[g * 2]))
                            .add(WON, out -> out.writeInt(user.progress[g * 2 + 1]))
                            .add(NAME, out -> out.writeUTF(user.name));
                    if (ranked.get(i).getKey().equals(uid)) {
                        stat.add(MINE, out -> out.writeByte(1));
                    }
                    stats.children.add(stat);
                }
            }
        } else {
            status = 400;
        }

        byte[] body = encode(reply);
        exchange.getResponseHeaders().set("X-Status", String.valueOf(status));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    // header: seed, multiplier ^ m, modulus ^ (m * -m) with m = seed * -seed; the body is xor-scrambled from its last
    // byte back with key = key * multiplier % modulus (starting from m * -m); then the CRC-32 of the plain body
    static Node decode(DataInputStream in) throws IOException {
        int seed = in.readInt();
        int mask = seed * -seed;
        int multiplier = in.readInt() ^ mask;
        int key = mask * -mask;
        int modulus = in.readInt() ^ key;
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        for (int i = body.length; --i >= 0; ) {
            key = key * multiplier % modulus;
            body[i] ^= key;
        }
        CRC32 crc = new CRC32();
        crc.update(body);
        if (in.readInt() != (int) crc.getValue()) {
            throw new IOException("bad checksum");
        }
        return new Node(-1, null, readNodes(new DataInputStream(new ByteArrayInputStream(body)), body.length));
    }

    // a node: u16 id, u16 payload length, payload (child nodes when the id has 0x8000 set)
    static List<Node> readNodes(DataInputStream in, int remaining) throws IOException {
        List<Node> nodes = new ArrayList<>();
        while (remaining > 0) {
            int id = in.readUnsignedShort();
            int length = in.readUnsignedShort();
            remaining -= 4 + length;
            if ((id & 0x8000) != 0) {
                nodes.add(new Node(id, null, readNodes(in, length)));
            } else {
                byte[] data = new byte[length];
                in.readFully(data);
                nodes.add(new Node(id, data, null));
            }
        }
        return nodes;
    }

    static byte[] encode(Node root) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Node child : root.children) {
            writeNode(new DataOutputStream(body), child);
        }
        byte[] raw = body.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(raw);

        int seed = new java.util.Random().nextInt() | 1;
        int mask = seed * -seed;
        int key = mask * -mask;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(seed);
        out.writeInt(125 ^ mask);
        out.writeInt(2796203 ^ key);
        out.writeInt(raw.length);
        for (int i = raw.length; --i >= 0; ) {
            key = key * 125 % 2796203;
            raw[i] ^= key;
        }
        out.write(raw);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    static void writeNode(DataOutputStream out, Node node) throws IOException {
        byte[] payload = node.data;
        if (node.children != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (Node child : node.children) {
                writeNode(new DataOutputStream(bytes), child);
            }
            payload = bytes.toByteArray();
        }
        out.writeShort(node.id);
        out.writeShort(payload.length);
        out.write(payload);
    }
}
