package unnamed;

import java.util.Hashtable;

public final class NetworkRequest {
    public NetworkRequest(String locale) {}
    public void send(String url, String path, Hashtable params) {}
    public int getStatus() { return 3; }
    public Hashtable getResponse() { return null; }
    public static byte[] encode(Hashtable table) { return null; }
    public static Hashtable decode(byte[] bytes) { return null; }
}
