/*
 * Sends one HTTP POST per instance on a thread of its own, so the caller polls getStatus and reads
 * getResponse once the status leaves 1. send builds the body with encode, and run decodes a 200
 * reply with decode. Any failure ends in status 3 with a null response. encode and decode also
 * stand alone as a recursive tagged binary format.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// One POST to the cafe service on its own thread. Body and reply use the typed
// binary format of encode/decode, which is also the save format.
public final class NetworkRequest implements Runnable {
    /**
     * Each value is written as one of these tag bytes and then its payload, and read's switch must
     * use the same numbers.
     */
    private static final int NULL = 0;
    private static final int STRING = 1;
    private static final int INTEGER = 2;
    private static final int BOOLEAN = 3;
    private static final int TABLE = 4;
    private static final int VECTOR = 5;
    private static final int INTEGERS = 6;
    private static final int STRINGS = 7;
    private String locale;
    private String address;
    private byte[] body;
    private Hashtable response;
    /**
     * 0 before send, 1 while in flight, 2 once a reply decoded, 3 on any failure.
     */
    private int status;

    public NetworkRequest(String locale) {
        this.locale = locale;
    }

    /**
     * address and body are set before the thread starts, so run sees them. If encode returned
     * null, body.length fails in run and the request ends with status 3.
     */
    public final void send(String url, String path, Hashtable params) {
        address = url + path;
        body = encode(params);
        status = 1;
        new Thread(this).start();
    }

    public final synchronized int getStatus() {
        return status;
    }

    public final synchronized Hashtable getResponse() {
        return response;
    }

    /**
     * Synchronized with the getters, so a poller never sees status 2 paired with an old response.
     */
    private synchronized void finish(Hashtable reply) {
        response = reply;
        status = reply == null ? 3 : 2;
    }

    public final void run() {
        HttpConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        Hashtable reply = null;
        try {
            connection = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", "" + body.length);
            if (locale != null) {
                connection.setRequestProperty("Content-Language", locale);
                connection.setRequestProperty("Accept-Language", locale);
            }
            out = connection.openOutputStream();
            out.write(body);
            out.flush();
            // Any other response code leaves reply null, which finish turns into status 3.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // The reply is buffered whole before decoding, since decode needs the complete
                // byte array.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                // A reply that is not one encoded Hashtable decodes to null and also counts as a
                // failure.
                reply = decode(bytes.toByteArray());
            }
        } catch (Exception e) {
            reply = null;
        }
        // Close errors are ignored because the outcome is already settled in reply.
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        // Status changes only after the streams are closed, so a poller that sees 2 or 3 can start
        // the next request.
        finish(reply);
    }

    /**
     * Returns null when write throws IOException, for example for a value of an unsupported class.
     */
    public static byte[] encode(Hashtable table) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            write(out, table);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // null when the bytes are not one encoded Hashtable
    public static Hashtable decode(byte[] bytes) {
        try {
            // Catches every Exception, so truncated input, a negative length, or a top-level value
            // that is not a table all come back as null.
            return (Hashtable) read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recurses into tables and vectors. Strings use writeUTF, with a two-byte length, so each must
     * fit in 65535 encoded bytes.
     */
    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) value);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Hashtable) {
            Hashtable table = (Hashtable) value;
            out.writeByte(TABLE);
            // The count comes before the entries. For example {"a": 1} becomes 4, 0 0 0 1, 0 1
            // 'a', 2, 0 0 0 1, which is 13 bytes.
            out.writeInt(table.size());
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                // Table keys must be Strings, or this cast throws.
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                write(out, table.get(key));
            }
        } else if (value instanceof Vector) {
            Vector vector = (Vector) value;
            out.writeByte(VECTOR);
            out.writeInt(vector.size());
            for (int i = 0; i < vector.size(); i++) {
                write(out, vector.elementAt(i));
            }
        } else if (value instanceof Integer[]) {
            Integer[] values = (Integer[]) value;
            out.writeByte(INTEGERS);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                // Null elements are written as 0 and "", so they read back as Integer 0 and an
                // empty string rather than null.
                out.writeInt(values[i] == null ? 0 : values[i].intValue());
            }
        } else if (value instanceof String[]) {
            String[] values = (String[]) value;
            out.writeByte(STRINGS);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeUTF(values[i] == null ? "" : values[i]);
            }
        } else if (value == null) {
            // Tested after the instanceof checks because instanceof is false for null.
            out.writeByte(NULL);
        } else {
            throw new IOException("cannot encode " + value.getClass().getName());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
        case NULL:
            return null;
        case STRING:
            return in.readUTF();
        case INTEGER:
            return new Integer(in.readInt());
        case BOOLEAN:
            return new Boolean(in.readBoolean());
        case TABLE: {
            int n = in.readInt();
            Hashtable table = new Hashtable();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                Object value = read(in);
                // A Hashtable cannot hold null, so entries written as NULL are dropped and the
                // decoded table can be smaller than the encoded count.
                if (value != null) {
                    table.put(key, value);
                }
            }
            return table;
        }
        case VECTOR: {
            int n = in.readInt();
            Vector vector = new Vector(n);
            for (int i = 0; i < n; i++) {
                // Unlike tables, vectors keep null elements.
                vector.addElement(read(in));
            }
            return vector;
        }
        case INTEGERS: {
            Integer[] values = new Integer[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = new Integer(in.readInt());
            }
            return values;
        }
        case STRINGS: {
            String[] values = new String[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readUTF();
            }
            return values;
        }
        default:
            throw new IOException("unknown type " + type);
        }
    }
}
