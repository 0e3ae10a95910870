// Stand-in for the game's cafe service, for local runs and tests: accounts, profiles, cafes,
// scores, leaderboards and trophies kept in memory, spoken in the MIDlet's own codec.
package cafe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import unnamed.NetworkRequest;

public class CafeService implements HttpHandler {
    static final String APP = "/1087";
    static final int FIRST_TROPHY = 100;
    static final String[] TROPHIES = {
        "Welcome=Made an account", "Regular=Came back to the cafe", "Host=Opened a cafe",
        "Guest=Joined a cafe", "Chatter=Posted a message", "Collector=Owns ten items",
        "Stylist=Changed clothes", "Pet friend=Has a pet", "Lucky=Won a game",
        "High roller=Earned a thousand chips", "Saver=Kept chips for a week", "Helper=Helped a friend",
        "Night owl=Played after midnight", "Early bird=Played before breakfast", "Star=Top ten player",
        "Champion=Top player", "Team player=Cafe reached level 2", "Crowd=Cafe has ten members",
        "Traveller=Visited five cafes", "Gift giver=Gave a gift", "Veteran=Played for a month",
        "Legend=Earned ten thousand chips"
    };
    static final String[] PROPS = { "gen", "cig", "sfg", "sc", "ss", "ps", "st", "hr", "ht", "scr" };

    static class Member {
        String name;
        String pin;
        String tok;
        Hashtable prof;
        int ucnt = 1;
        Cafe cafe;
    }

    static class Cafe {
        int id;
        int max = 30;
        int sc;
        String name;
        String passcode;
        Vector members = new Vector();
    }

    private final int port;
    private HttpServer server;
    private final Hashtable members = new Hashtable(); // name -> Member
    private final Hashtable tokens = new Hashtable(); // tok -> Member
    private final Vector cafes = new Vector();
    private final Random random = new Random();
    private int cups;

    public CafeService(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18087;
        new CafeService(port).start();
        System.out.println("Cafe service on http://localhost:" + port + APP);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out = null;
        String type = "application/octet-stream";
        if (path.equals(APP + "/hotChocolate")) {
            synchronized (this) {
                cups++;
            }
            out = "<html><body>Enjoy your hot chocolate.</body></html>".getBytes("UTF-8");
            type = "text/html";
        } else if (path.startsWith(APP + "/") && exchange.getRequestMethod().equals("POST")) {
            Hashtable params = NetworkRequest.decode(readAll(exchange.getRequestBody()));
            if (params != null) {
                synchronized (this) {
                    out = NetworkRequest.encode(answer(path.substring(APP.length()), params));
                }
            }
        }
        if (out == null) {
            exchange.sendResponseHeaders(path.startsWith(APP + "/") ? 400 : 404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, out.length);
            OutputStream body = exchange.getResponseBody();
            body.write(out);
            body.close();
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    // A chain runs its paths in order with the one parameter table and stops at a failure
    Hashtable answer(String path, Hashtable params) {
        Object chain = params.get("*chain*");
        if (!(chain instanceof String[])) {
            return call(path, params);
        }
        Hashtable reply = ok();
        String[] paths = (String[]) chain;
        for (int i = 0; i < paths.length; i++) {
            Hashtable one = call(paths[i], params);
            reply.put(paths[i], one);
            if (((Integer) one.get("retc")).intValue() != 0) {
                // The failed call's code and message stand at the top, so the client shows them
                reply.put("retc", one.get("retc"));
                reply.put("msg", one.get("msg"));
                break;
            }
        }
        return reply;
    }

    Hashtable call(String path, Hashtable params) {
        if (path.equals("/reg/newAccount")) {
            return newAccount(params);
        }
        if (path.equals("/account/login")) {
            return login(params);
        }
        String tok = text(params, "tok");
        if (tok.length() == 0) {
            return error(7, "Make an account or log in first");
        }
        Member m = (Member) tokens.get(tok);
        if (m == null) {
            return error(3, "Your session has ended, please log in again");
        }
        if (path.equals("/avatar/createAvatar")) {
            return createAvatar(m, (Hashtable) params.get("prof"));
        }
        if (path.equals("/avatar/updateAvatar")) {
            return updateAvatar(m, (Hashtable) params.get("prof"));
        }
        if (path.equals("/avatar/getAvatar")) {
            return profileReply(m);
        }
        if (path.equals("/cafe/createCafe")) {
            return createCafe(m, text(params, "name"), number(params, "max", 30));
        }
        if (path.equals("/cafe/joinCafe")) {
            return joinCafe(m, (String) params.get("passcode"), number(params, "max", 30));
        }
        if (path.equals("/cafe/getCafe")) {
            if (m.cafe == null) {
                return error(6, "You are not in a cafe yet");
            }
            return cafeReply(m, m.cafe, number(params, "max", 30));
        }
        if (path.equals("/cafe/getTrophyNames")) {
            return trophies();
        }
        if (path.equals("/stats/reportStats")) {
            return reportStats(m, params);
        }
        if (path.equals("/stats/getLeaderBoardList")) {
            return boardList();
        }
        if (path.equals("/stats/getLeaderBoard")) {
            return boards(m, params);
        }
        if (path.equals("/misc/getHotChocolate")) {
            return hotChocolate(ok());
        }
        return error(2, "Unknown request " + path);
    }

    private Hashtable newAccount(Hashtable params) {
        String pin = text(params, "pin");
        if (pin.length() == 0) {
            return error(1, "A pin is needed");
        }
        Member m = newMember(text(params, "accountName").trim());
        m.pin = pin;
        Hashtable reply = ok();
        reply.put("tok", newToken(m));
        reply.put("un", m.name);
        return reply;
    }

    private Hashtable login(Hashtable params) {
        Member m = (Member) members.get(text(params, "un"));
        if (m == null || m.pin == null || !m.pin.equals(text(params, "pin"))) {
            return error(1, "Wrong name or pin");
        }
        m.ucnt = 1;
        Hashtable reply = ok();
        reply.put("tok", newToken(m));
        return reply;
    }

    private Member newMember(String name) {
        if (name.length() == 0) {
            name = "player";
        }
        String unique = name;
        for (int i = 2; members.containsKey(unique); i++) {
            unique = name + i;
        }
        Member m = new Member();
        m.name = unique;
        m.prof = new Hashtable();
        m.prof.put("inv", new Vector());
        Hashtable props = new Hashtable();
        for (int i = 0; i < PROPS.length; i++) {
            props.put(PROPS[i], new Integer(0));
        }
        props.put("gr", "");
        props.put("ta", "");
        m.prof.put("props", props);
        members.put(unique, m);
        return m;
    }

    // One token per account: a new login ends the older session
    private String newToken(Member m) {
        if (m.tok != null) {
            tokens.remove(m.tok);
        }
        String tok;
        do {
            tok = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        } while (tokens.containsKey(tok));
        tokens.put(tok, m);
        m.tok = tok;
        return tok;
    }

    private Hashtable createAvatar(Member m, Hashtable prof) {
        if (prof == null) {
            return error(1, "No profile sent");
        }
        store(m, prof);
        Vector inv = (Vector) m.prof.get("inv");
        Hashtable trophy = new Hashtable();
        trophy.put("tag", new Integer(FIRST_TROPHY));
        // The Welcome trophy is given once
        if (!inv.contains(trophy)) {
            inv.addElement(trophy);
        }
        Hashtable reply = profileReply(m);
        reply.put("name", m.name);
        return reply;
    }

    private Hashtable updateAvatar(Member m, Hashtable prof) {
        if (prof == null || !(prof.get("change") instanceof Hashtable)) {
            return error(1, "No profile change sent");
        }
        store(m, (Hashtable) prof.get("change"));
        return ok();
    }

    // Takes the sent inv and props, keeps the score the service holds
    private void store(Member m, Hashtable sent) {
        Integer scr = (Integer) props(m).get("scr");
        Vector inv = sent.get("inv") instanceof Vector ? (Vector) sent.get("inv") : new Vector();
        Hashtable props = sent.get("props") instanceof Hashtable ? (Hashtable) sent.get("props") : new Hashtable();
        props = copy(props);
        props.put("scr", scr);
        m.prof.put("inv", copy(inv));
        m.prof.put("props", props);
    }

    private Hashtable profileReply(Member m) {
        Hashtable reply = ok();
        reply.put("prof", profile(m));
        return reply;
    }

    private Hashtable profile(Member m) {
        Hashtable prof = copy(m.prof);
        prof.put("name", m.name);
        return prof;
    }

    private static Hashtable props(Member m) {
        return (Hashtable) m.prof.get("props");
    }

    private static int score(Member m) {
        return ((Integer) props(m).get("scr")).intValue();
    }

    private Hashtable createCafe(Member m, String name, int max) {
        if (name.trim().length() == 0) {
            return error(1, "A cafe needs a name");
        }
        Cafe cafe = newCafe(name.trim(), max);
        move(m, cafe);
        return cafeReply(m, cafe, max);
    }

    private Cafe newCafe(String name, int max) {
        Cafe cafe = new Cafe();
        cafe.id = cafes.size() + 1;
        cafe.name = name;
        cafe.max = max > 0 ? max : 30;
        do {
            cafe.passcode = "" + (100000 + random.nextInt(900000));
        } while (find(cafe.passcode) != null);
        cafes.addElement(cafe);
        return cafe;
    }

    private Cafe find(String passcode) {
        for (int i = 0; i < cafes.size(); i++) {
            Cafe cafe = (Cafe) cafes.elementAt(i);
            if (cafe.passcode.equals(passcode)) {
                return cafe;
            }
        }
        return null;
    }

    private Hashtable joinCafe(Member m, String passcode, int max) {
        Cafe cafe = null;
        if (passcode != null) {
            cafe = find(passcode.trim());
            if (cafe == null) {
                return error(4, "No cafe has the passcode " + passcode);
            }
            if (cafe != m.cafe && cafe.members.size() >= cafe.max) {
                return error(5, "That cafe is full");
            }
        } else {
            for (int i = 0; i < cafes.size() && cafe == null; i++) {
                Cafe open = (Cafe) cafes.elementAt(i);
                if (open != m.cafe && open.members.size() > 0 && open.members.size() < open.max) {
                    cafe = open;
                }
            }
            if (cafe == null) {
                cafe = newCafe("Open cafe " + (cafes.size() + 1), 30);
            }
        }
        move(m, cafe);
        return cafeReply(m, cafe, max);
    }

    private static void move(Member m, Cafe cafe) {
        if (m.cafe != null) {
            m.cafe.members.removeElement(m);
        }
        if (!cafe.members.contains(m)) {
            cafe.members.addElement(m);
        }
        m.cafe = cafe;
    }

    // The cafe as the member m sees it: ava holds the other members
    private Hashtable cafeReply(Member m, Cafe cafe, int max) {
        Hashtable reply = ok();
        reply.put("cafeid", new Integer(cafe.id));
        reply.put("passcode", cafe.passcode);
        reply.put("name", cafe.name);
        Hashtable pr = new Hashtable();
        int le = 1;
        int nt = 1000;
        while (cafe.sc >= nt) {
            le++;
            nt += 1000 * le;
        }
        pr.put("sc", new Integer(cafe.sc));
        pr.put("le", new Integer(le));
        pr.put("nt", new Integer(nt));
        pr.put("ac", new Integer(cafe.members.size()));
        reply.put("pr", pr);
        Vector ava = new Vector();
        for (int i = 0; i < cafe.members.size() && ava.size() < max; i++) {
            Member other = (Member) cafe.members.elementAt(i);
            if (other != m) {
                ava.addElement(profile(other));
            }
        }
        reply.put("ava", ava);
        return reply;
    }

    private Hashtable reportStats(Member m, Hashtable params) {
        int ucnt = number(params, "ucnt", -1);
        if (ucnt != m.ucnt) {
            String msg = "Report " + ucnt + " is out of step, expected " + m.ucnt;
            m.ucnt = 1; // the client starts again at 1 too
            return error(11, msg);
        }
        int chips = number(params, "chips", 0);
        if (chips < 0) {
            return error(1, "Chips cannot be negative");
        }
        m.ucnt++;
        props(m).put("scr", new Integer(score(m) + chips));
        if (m.cafe != null) {
            m.cafe.sc += chips;
        }
        return ok();
    }

    private Hashtable boardList() {
        Vector lb = new Vector();
        lb.addElement(board("LT", "Top players", 1));
        lb.addElement(board("PT", "Top cafes", 2));
        Hashtable reply = ok();
        reply.put("lb", lb);
        return reply;
    }

    private static Hashtable board(String nm, String tl, int gid) {
        Hashtable board = new Hashtable();
        board.put("nm", nm);
        board.put("tl", tl);
        board.put("gid", new Integer(gid));
        return board;
    }

    private Hashtable boards(Member m, Hashtable params) {
        int top = number(params, "maxtop", 5);
        int adj = number(params, "maxadj", 3);
        Hashtable tables = new Hashtable();
        String[] names = text(params, "table").split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("LT")) {
                tables.put("LT", ranking(members.elements(), m, "LT-SC", top, adj));
            }
            if (names[i].equals("PT")) {
                tables.put("PT", ranking(cafes.elements(), m.cafe, "PT-SC", top, adj));
            }
        }
        Hashtable reply = hotChocolate(ok());
        reply.put("tables", tables);
        return reply;
    }

    // Rows: the top entries and those next to the asker's own entry
    private static Hashtable ranking(Enumeration entries, Object own, String column, int top, int adj) {
        Vector sorted = new Vector();
        Vector scores = new Vector();
        while (entries.hasMoreElements()) {
            Object entry = entries.nextElement();
            int score = entry instanceof Cafe ? ((Cafe) entry).sc : score((Member) entry);
            int at = 0;
            while (at < scores.size() && ((Integer) scores.elementAt(at)).intValue() >= score) {
                at++;
            }
            sorted.insertElementAt(entry, at);
            scores.insertElementAt(new Integer(score), at);
        }
        int mine = sorted.indexOf(own);
        Vector rows = new Vector();
        for (int i = 0; i < sorted.size(); i++) {
            if (i < top || (mine >= 0 && Math.abs(i - mine) <= adj)) {
                rows.addElement(new Integer(i));
            }
        }
        Integer[] rank = new Integer[rows.size()];
        Integer[] score = new Integer[rows.size()];
        String[] user = new String[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            int i = ((Integer) rows.elementAt(r)).intValue();
            Object entry = sorted.elementAt(i);
            rank[r] = new Integer(i + 1);
            user[r] = entry instanceof Cafe ? ((Cafe) entry).name : ((Member) entry).name;
            score[r] = (Integer) scores.elementAt(i);
        }
        Vector table = new Vector();
        table.addElement(column("rank", rank));
        table.addElement(column("user", user));
        table.addElement(column(column, score));
        Hashtable board = new Hashtable();
        board.put("table", table);
        board.put("rows", new Integer(rows.size()));
        board.put("cols", new Integer(3));
        board.put("userrank", new Integer(mine + 1));
        return board;
    }

    private static Hashtable column(String key, Object values) {
        Hashtable column = new Hashtable();
        column.put(key, values);
        return column;
    }

    private Hashtable trophies() {
        Vector tro = new Vector();
        for (int i = 0; i < TROPHIES.length; i++) {
            Hashtable trophy = new Hashtable();
            trophy.put("tag", new Integer(FIRST_TROPHY + i));
            trophy.put("name", TROPHIES[i]);
            trophy.put("desc", "" + i);
            tro.addElement(trophy);
        }
        Hashtable reply = ok();
        reply.put("tro", tro);
        return reply;
    }

    private Hashtable hotChocolate(Hashtable reply) {
        reply.put("hotc", "" + cups);
        reply.put("hclabel", "Hot chocolate");
        reply.put("hclink", "http://localhost:" + port + APP + "/hotChocolate");
        return reply;
    }

    private static Hashtable ok() {
        Hashtable reply = new Hashtable();
        reply.put("retc", new Integer(0));
        return reply;
    }

    private static Hashtable error(int retc, String msg) {
        Hashtable reply = new Hashtable();
        reply.put("retc", new Integer(retc));
        reply.put("msg", msg);
        return reply;
    }

    private static String text(Hashtable params, String key) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static int number(Hashtable params, String key, int otherwise) {
        Object value = params.get(key);
        return value instanceof Integer ? ((Integer) value).intValue() : otherwise;
    }

    private static Hashtable copy(Hashtable table) {
        return NetworkRequest.decode(NetworkRequest.encode(table));
    }

    private static Vector copy(Vector vector) {
        Hashtable box = new Hashtable();
        box.put("v", vector);
        return (Vector) copy(box).get("v");
    }
}
