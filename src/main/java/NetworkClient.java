/*
 * Exchanges tree-structured binary messages with an HTTP server and with bundled resources, and
 * maps them onto the game's records. Each session starts with beginSession, which resets the
 * static root. Callers then attach leaves with writeAt, newChild, addEntry and openWriter. The
 * first read through findChild, or else finishSession, sends the tree. sendRequest writes the tree
 * with writePayload, and readPayload replaces the root's children with the parsed reply. All state
 * is static, so only one session can be in progress at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// A node is an Object[4]: [0] int[]{id, search cursor}, [1] received bytes,
// [2] buffer being written, [3] child nodes.
public final class NetworkClient {
    /**
     * Tree of the session in progress; its id is -3, so list entries directly under it would carry
     * id -2.
     */
    private static Object root;
    private static String appId;
    private static String url;
    /**
     * True once the tree holds a parsed reply or a loaded resource; while false, any lookup first
     * sends the request.
     */
    private static boolean responseReady;
    /**
     * Sent as the X-R-type header; set only by beginSession.
     */
    private static String requestType;
    /**
     * HTTP outcome of the last request; 400 stands for every failure, otherwise it is the X-Status
     * header (default 400).
     */
    public static int status;
    public static boolean loaded;
    public static String userId = null;

    public static boolean load() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/adc"));

        try {
            beginSession(null);
            // Marking the response as ready stops the readAt calls below from trying to contact a
            // server whose URL is not known yet.
            responseReady = true;

            if (readPayload(stream)) {
                url = readAt(0).readUTF();
                appId = readAt(1).readUTF();
                loaded = true;
            }
        } catch (Exception e) {
        }

        // finishSession does not send anything here, because responseReady is still true; it only
        // drops the tree.
        finishSession();
        return loaded;
    }

    private static void beginSession(String type) {
        requestType = type;
        responseReady = false;
        root = newNode(null, -3);
    }

    private static boolean finishSession() {
        // A session that only wrote values sends them here; one that already read a reply is not
        // sent twice.
        boolean result = responseReady || sendRequest();
        responseReady = false;
        root = null;
        return result;
    }

    private static int nodeId(Object node) {
        return ((int[]) ((Object[]) node)[0])[0];
    }

    private static DataInputStream readAt(int nodeId) throws IOException {
        return readNodeStream(root, nodeId);
    }

    private static Object getNode(int nodeId) {
        return getChild(root, nodeId);
    }

    private static DataOutputStream writeAt(int nodeId) {
        return openWriter(root, nodeId);
    }

    private static Object newChild(int nodeId) {
        return newNode(root, nodeId);
    }

    private static DataInputStream readNodeStream(Object parent, int nodeId) throws IOException {
        return new DataInputStream(new ByteArrayInputStream((byte[]) ((Object[]) getChild(parent, nodeId))[1]));
    }

    private static Object getChild(Object parent, int nodeId) {
        return findChild(parent, nodeId, true);
    }

    // Sends the pending request first if no response has been read yet.
    // nodeId -1 matches any child, -2 continues after the last match with its id.
    private static Object findChild(Object parent, int nodeId, boolean reset) {
        if (!responseReady) {
            sendRequest();
        }

        Object[] node = (Object[]) parent;
        int[] cursor = (int[]) node[0];
        Vector children = (Vector) node[3];
        int size = children.size();

        if (size > 0) {
            int index = cursor[1];
            int currentId = nodeId(children.elementAt(index));

            if (nodeId == -2) {
                nodeId = currentId;
            }

            // With reset, or when the cursor's child has another id, the search starts over from
            // index 0; otherwise it resumes just after the cursor. For example, with child ids [5,
            // 7, 5], a cursor at 0 and nodeId -2, the id becomes 5 and the scan continues from
            // index 1, finding the 5 at index 2.
            if (reset || index >= size || nodeId != currentId) {
                index = -1;
            }

            while (++index < size) {
                Object child = children.elementAt(index);

                if (nodeId == -1 || nodeId(child) == nodeId) {
                    cursor[1] = index;
                    return child;
                }
            }
        }

        return null;
    }

    private static Object firstChild(Object parent) {
        int parentId = 0;

        if (parent != null) {
            parentId = nodeId(parent);
            parent = findChild(parent, -1, true);
        }

        // A null parent yields null, because wrapNode leaves null unchanged.
        return wrapNode(parent, parentId);
    }

    private static Object nextChild(Object parent) {
        int parentId = 0;

        if (parent != null) {
            parentId = nodeId(parent);
            parent = findChild(parent, -2, false);
        }

        return wrapNode(parent, parentId);
    }

    // A single entry that was sent without its list wrapper gets wrapped in one.
    private static Object wrapNode(Object child, int parentNodeId) {
        // Entries of a list with id p are expected to have id p+1. For example, under list 36864 a
        // child with id 19 gets a new 36865 node created around it, so callers always iterate
        // entries of the same shape.
        if (child != null && nodeId(child) != ++parentNodeId) {
            Vector children = new Vector();
            children.addElement(child);
            child = newNode(null, parentNodeId);
            ((Object[]) child)[3] = children;
        }

        return child;
    }

    /**
     * Appends an empty entry (id list+1) to the list, so that later openWriter calls on the list
     * land inside this entry.
     */
    private static void addEntry(Object list) {
        newNode(list, nodeId(list) + 1);
        int[] cursor = (int[]) ((Object[]) list)[0];
        ++cursor[1];
    }

    private static DataOutputStream openWriter(Object parent, int nodeId) {
        Vector children = (Vector) ((Object[]) parent)[3];
        int parentId = nodeId(parent);
        Object[] leaf;

        // When the parent's last child is an entry (id parent+1), the new leaf goes into that
        // entry instead of the parent itself.
        if (children.size() > 0 && nodeId(leaf = (Object[]) children.lastElement()) == parentId + 1) {
            children = (Vector) leaf[3];
        }

        // Leaves keep [3] null, and serializeNode relies on this to tell them apart from nodes
        // with children.
        leaf = new Object[4];
        leaf[0] = new int[2];
        ((int[]) leaf[0])[0] = nodeId;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        leaf[2] = buffer;
        children.addElement(leaf);

        return new DataOutputStream(buffer);
    }

    private static Object newNode(Object parent, int nodeId) {
        Object[] node = new Object[4];
        node[0] = new int[2];
        ((int[]) node[0])[0] = nodeId;
        node[3] = new Vector();

        if (parent != null) {
            ((Vector) ((Object[]) parent)[3]).addElement(node);
        }

        return node;
    }

    private static boolean sendRequest() {
        DataInputStream input = null;
        DataOutputStream output = null;
        responseReady = false;
        HttpConnection connection = null;

        try {
            // Any exception, including a null url before load succeeds, ends in status 400 and a
            // false result.
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("X-Ver", "1.0.3");
            connection.setRequestProperty("X-App-id", appId);

            if (userId != null) {
                connection.setRequestProperty("X-User-uid", userId);
            }

            connection.setRequestProperty("X-R-type", requestType);
            output = connection.openDataOutputStream();
            writePayload(output);
            output.close();
            output = null;

            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                input = connection.openDataInputStream();
                // A zero-length body counts as success without parsing and leaves the tree as it
                // was written. An unknown length (-1) is still parsed.
                responseReady = connection.getLength() == 0L || readPayload(input);
                status = connection.getHeaderFieldInt("X-Status", 400);
            } else {
                status = 400;
            }
        } catch (Exception e) {
            status = 400;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }

        return responseReady;
    }

    // Header: seed, multiplier and modulus (both masked), body length; body is xor-scrambled, followed by a checksum.
    private static boolean readPayload(DataInputStream input) throws IOException {
        try {
            int seed = input.readInt();
            // The reader rebuilds the writer's values from the seed: mask = seed*-seed and key =
            // mask*-mask. With writePayload's values, the multiplier unmasks to 125 and the
            // modulus to 2796203.
            int mask = seed * -seed;
            int multiplier = input.readInt() ^ mask;
            int key = mask * -mask;
            int modulus = input.readInt() ^ key;
            int length = input.readInt();

            // Rejects negative lengths and bodies over 2,097,152 bytes before allocating.
            if (length < 0 || length > 2097152) {
                throw new IOException();
            }

            byte[] raw = new byte[length];
            input.readFully(raw);

            // Bytes are unscrambled from last to first, matching the order in which writePayload
            // advances its key.
            while (--length >= 0) {
                key = key * multiplier % modulus;
                raw[length] ^= key;
            }

            // The checksum is computed over the unscrambled body; on a mismatch the old tree is
            // kept and false is returned.
            if (input.readInt() != PngEncoder.updateCrc(raw, 0)) {
                return false;
            }

            ((Object[]) root)[3] = new Vector();
            readNodes(new DataInputStream(new ByteArrayInputStream(raw)), (Vector) ((Object[]) root)[3], raw.length);
            return true;
        } finally {
            if (input != null) {
                input.close();
            }

        }
    }

    private static void readNodes(DataInputStream input, Vector nodes, int remaining) throws IOException {
        while (remaining > 0) {
            Object[] node = new Object[4];
            node[0] = new int[2];
            ((int[]) node[0])[0] = input.readUnsignedShort();
            int payloadLength = input.readUnsignedShort();
            // Each node uses a 4-byte header (id, length) plus its payload, so the loop stops once
            // the given byte count is used up.
            remaining = remaining - 4 - payloadLength;

            // High bit of the id marks a node that holds child nodes
            if ((((int[]) node[0])[0] & 0x8000) != 0) {
                Vector children = new Vector();
                readNodes(input, children, payloadLength);
                node[3] = children;
            } else {
                byte[] payload = new byte[payloadLength];
                input.readFully(payload);
                node[1] = payload;
            }

            nodes.addElement(node);
        }
    }

    private static void writePayload(DataOutputStream output) throws IOException {
        Vector parts = new Vector();
        // serializeNode adds the root's own 4-byte header last; that header is dropped here, so
        // only the root's children go on the wire.
        int bodyLength = serializeNode((Object[]) root, parts);
        bodyLength -= 4;
        parts.removeElementAt(parts.size() - 1);

        int mask;
        // Draws random values until one is odd.
        for (mask = PngEncoder.nextRandom(); (mask & 1) == 0; mask = PngEncoder.nextRandom()) {
        }

        int modulus = 2796203;
        int checksum = 0;

        try {
            output.writeInt(mask);
            int square = mask * -mask;
            output.writeInt(125 ^ square);
            int key = square * -square;
            output.writeInt(modulus ^ key);

            int i;
            byte[] chunk;

            // Parts are stored in reverse, so walking the indices downward covers them in wire
            // order; the checksum is chained over the plain bytes before they are scrambled.
            for (i = parts.size(); --i >= 0; checksum = PngEncoder.updateCrc((byte[]) parts.elementAt(i), checksum)) {
            }

            // parts[0] ends the body, and each chunk is scrambled from its last byte, so the key
            // sequence runs from the end of the body backward, exactly as readPayload undoes it.
            for (i = -1; ++i < parts.size(); ) {
                chunk = (byte[]) parts.elementAt(i);
                int j = chunk.length;

                while (--j >= 0) {
                    key = (key * 125) % modulus;
                    chunk[j] ^= key;
                }
            }

            output.writeInt(bodyLength);
            i = parts.size();

            // Writing from the highest index down turns the reversed part list back into
            // header-then-payload order.
            while (--i >= 0) {
                output.write((byte[]) parts.elementAt(i));
            }

            output.writeInt(checksum);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    // Appends the node's parts in reverse order; list entries holding a single child of the same id are flattened.
    private static int serializeNode(Object[] node, Vector parts) throws IOException {
        Vector children = (Vector) node[3];
        int payloadSize = 0;

        if (children != null) {
            int partsSize = parts.size();
            int size = children.size();
            int expectedId = -1;

            Object[] leaf;
            Vector grandChildren;

            // Walks the children from last to first while each is an entry (id node+1) with
            // exactly one grandchild and all grandchildren share one id. If every child passes,
            // size ends at -1 and the entries are serialized without their wrappers.
            while (--size >= 0 && nodeId(leaf = (Object[]) children.elementAt(size)) == ((int[]) node[0])[0] + 1 && (grandChildren = (Vector) leaf[3]) != null && grandChildren.size() == 1) {
                Object[] grandChild = (Object[]) grandChildren.elementAt(0);

                if (expectedId == -1) {
                    expectedId = nodeId(grandChild);
                } else if (expectedId != nodeId(grandChild)) {
                    break;
                }

                payloadSize += serializeNode(grandChild, parts);
            }

            // If any child failed, the partial output is discarded by truncating parts, and every
            // child is serialized in full.
            if (size >= 0) {
                parts.setSize(partsSize);
                payloadSize = 0;
                size = children.size();

                while (--size >= 0) {
                    payloadSize += serializeNode((Object[]) children.elementAt(size), parts);
                }
            }
        } else {
            // Leaves carry their written buffer; a node created by newNode with no children
            // instead falls into the branch above with payload 0.
            byte[] payload = ((ByteArrayOutputStream) node[2]).toByteArray();
            parts.addElement(payload);
            payloadSize = payload.length;
        }

        int nodeId = ((int[]) node[0])[0];
        byte[] header = new byte[4];
        // The id and length are stored as big-endian 16-bit values, so anything above 65535 is cut
        // to its low 16 bits.
        header[0] = (byte) (nodeId >> 8);
        header[1] = (byte) nodeId;
        header[2] = (byte) (payloadSize >> 8);
        header[3] = (byte) payloadSize;
        parts.addElement(header);

        return payloadSize + 4;
    }

    public static int login(String userId) {
        NetworkClient.userId = userId;

        try {
            beginSession("login");
            writeAt(13).writeUTF(userId);
            // This read sends the login request. If node 15 is absent, readNodeStream fails on
            // null, and the catch sets the error flag.
            readAt(15).readByte();
            // Sends nothing more, since the read above already marked the response ready.
            finishSession();
        } catch (Exception e) {
            App.networkError = 1;
        }

        if (status != 200) {
            App.networkError = 1;
        }

        return status;
    }

    public static String register(String version) {
        try {
            // Cleared so that the registration request carries no X-User-uid header.
            userId = null;
            beginSession("register");
            writeAt(12).writeUTF(version);
            writeAt(0).writeUTF(appId);
            writeAt(1).writeUTF("1.0.3");
            writeAt(2).writeUTF("Red Pyramid");
            writeAt(3).writeUTF("samsung");
            writeAt(4).writeUTF("${project/series}");
            String value = System.getProperty("microedition.platform");
            value = value != null ? value : "<null>";
            writeAt(5).writeUTF(value);
            value = System.getProperty("microedition.profiles");
            value = value != null ? value : "<null>";
            writeAt(6).writeUTF(value);
            value = System.getProperty("microedition.configuration");
            value = value != null ? value : "<null>";
            writeAt(7).writeUTF(value);
            value = System.getProperty("microedition.locale");
            value = value != null ? value : "<null>";
            writeAt(8).writeUTF(value);
            writeAt(9).writeUTF(appId);
            writeAt(11).writeUTF("int");

            // This lookup sends the registration. When status is 201 the user id is not read and
            // stays null.
            DataInputStream reply = readAt(13);
            if (status != 201) {
                userId = reply.readUTF();
            }

            finishSession();
        } catch (Exception e) {
            App.networkError = 1;
        }

        return userId;
    }

    private static boolean loadPayload(DataInputStream stream) throws Exception {
        root = newNode(null, -3);
        return readPayload(stream);
    }

    public static void loadDemo() throws Exception {
        // Set before loading so that lookups read the bundled data instead of sending a request.
        responseReady = true;
        // The current mode is saved because a playable episode below may overwrite Game.drawThree.
        Game.savedDrawThree = Game.drawThree;
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/demo"));
        loadPayload(stream);
        Object record = getNode(36866);

        for (Object episode = firstChild(record); episode != null; episode = nextChild(record)) {
            String id = readNodeStream(episode, 18).readUTF();

            // Only episodes whose node 18 equals Game.title are replayed; every match is handled,
            // not just the first.
            if (id.equals(Game.title)) {
                Game.loadReplay(readNodeStream(episode, 17));
                boolean playable = readNodeStream(episode, 19).readByte() == 0;

                if (playable) {
                    // The mode is taken from node 20 only when node 19 holds 0; a value above 1
                    // selects drawThree.
                    Game.drawThree = readNodeStream(episode, 20).readByte() > 1;
                }

                Game.replayStep = 2;
                Game.stepReplay();
            }
        }

        stream.close();
    }

    public static void postGameProgress() {
        try {
            beginSession("post_game_progress");
            writeAt(12).writeUTF(Game.playerName);
            Object records = newChild(36864);

            for (int game = -1; ++game < 5; ) {
                byte type;

                // Games 0 to 4 are sent with types 0, 1, 4, 3, 2; games 2 and 4 swap their codes.
                switch (game) {
                    case 2:
                        type = 4;
                        break;
                    case 4:
                        type = 2;
                        break;
                    default:
                        type = (byte) game;
                }

                // addEntry must come before the openWriter calls, so that the three leaves land in
                // this game's entry and not the previous one.
                addEntry(records);
                openWriter(records, 19).writeByte(type);
                openWriter(records, 21).writeInt(Game.stats[game * 2 + 0]);
                openWriter(records, 22).writeInt(Game.stats[game * 2 + 1]);
            }

            // No read happened in this session, so finishSession performs the send.
            finishSession();
        } catch (Exception e) {
            App.networkError = 1;
        }

    }

    public static int receiveStats() {
        int lvl;
        int tp;
        int data;

        for (lvl = -1; ++lvl < 5; ) {
            // Clears all 5 x 11 record slots and their names before the request, so a failed
            // request leaves empty tables.
            for (tp = -1; ++tp < 11; Game.recordNames[lvl][tp] = "") {
                for (data = -1; ++data < 4; Game.records[lvl][tp][data] = 0) {
                }

                Game.recordCounts[lvl] = 0;
            }
        }

        try {
            beginSession("receive_stats");
            writeAt(23).writeInt(11);
            // This lookup sends the request.
            Object records = getNode(36864);
            lvl = 0;

            for (Object record = firstChild(records); record != null; record = nextChild(records)) {
                lvl++;
                // mapType chooses the table row; type codes 0 to 4 become rows 1, 2, 4, 3, 0, and
                // any other code falls to row 0.
                tp = mapType(readNodeStream(record, 19).readByte());
                Object statsRoot = getChild(record, 36866);
                int index = -1;

                for (Object stat = firstChild(statsRoot); stat != null; stat = nextChild(statsRoot)) {
                    // Column 0 stores the received value plus one. More than 11 stats under one
                    // record run past the array, and the catch then sets the error flag.
                    Game.records[tp][++index][0] = readNodeStream(stat, 24).readInt() + 1;
                    Game.records[tp][index][1] = readNodeStream(stat, 21).readInt();
                    Game.records[tp][index][2] = readNodeStream(stat, 22).readInt();
                    // Column 3 is 1 only when the stat contains a node 25, whatever its content.
                    Game.records[tp][index][3] = getChild(stat, 25) == null ? 0 : 1;
                    Game.recordNames[tp][index] = readNodeStream(stat, 12).readUTF();
                    Game.recordCounts[tp] = index + 1;
                }
            }

            // The reply must contain exactly 5 records; any other count is treated as a failure.
            if (lvl != 5) {
                throw new IOException();
            }

            finishSession();
        } catch (Exception e) {
            App.networkError = 1;
        }

        return status;
    }

    private static int mapType(int type) {
        switch (type) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 3;
            case 4:
                return 0;
            default:
                return 0;
        }
    }
}
