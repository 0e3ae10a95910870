package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// The client's request queues against the stand-in cafe service, as the canvas drives them
public class ServiceTest {
    @BeforeClass
    public static void up() throws Exception {
        Harness.startService();
    }

    // Updates until the queue is done (5), ended (4) or shows the error box (1)
    static int run(CafeController c) {
        long end = System.currentTimeMillis() + 8000;
        int s;
        while ((s = c.update(-1)) != 5 && s != 4 && s != 1 && System.currentTimeMillis() < end) {
        }
        return s;
    }

    static CafeController account(String name) {
        CafeController c = new CafeController(Harness.canvas());
        c.requestNewAccount(name);
        assertEquals(5, run(c));
        return c;
    }

    @Test
    public void codecRoundTrip() {
        Hashtable inner = new Hashtable();
        inner.put("b", Boolean.TRUE);
        inner.put("i", new Integer(-7));
        Vector v = new Vector();
        v.addElement("caf\u00e9");
        v.addElement(inner);
        Hashtable h = new Hashtable();
        h.put("v", v);
        h.put("n", new Integer[] { new Integer(1), new Integer(Integer.MAX_VALUE) });
        h.put("s", new String[] { "a", "" });
        Hashtable r = NetworkRequest.decode(NetworkRequest.encode(h));
        assertEquals(v, r.get("v"));
        assertArrayEquals((Object[]) h.get("n"), (Integer[]) r.get("n"));
        assertArrayEquals((Object[]) h.get("s"), (String[]) r.get("s"));
        assertNull(NetworkRequest.decode(new byte[] { 9 }));
    }

    @Test
    public void newAccount() {
        CafeController c = account("ann");
        assertTrue(c.getUserName().startsWith("ann"));
        assertEquals(4, c.getPin().length());
        assertTrue(c.hasParty());
        assertEquals(6, c.getPasscode().length());
        assertTrue(c.getAvatarCount() >= 3);
        assertEquals("Welcome", CafeController.getTrophyName(100));
        assertEquals(21, CafeController.getTrophyImageId(121));
        assertTrue(CafeController.hasHotChocolateLink());
    }

    @Test
    public void loginAndWrongPin() {
        CafeController a = account("bob");
        CafeController c = new CafeController(Harness.canvas());
        c.requestLogin(a.getUserName(), a.getPin());
        assertEquals(5, run(c));
        assertEquals(a.getPasscode(), c.getPasscode());
        a.requestFullSync(); // a's session ended: code 3, a logs in again and repeats the queue
        assertEquals(5, run(a));
        c.requestLogin(a.getUserName(), "0000");
        assertEquals(1, run(c));
    }

    @Test
    public void createCafe() {
        CafeController c = account("cy");
        c.requestCreateCafe("Blue Room");
        assertEquals(5, run(c));
        assertEquals("Blue Room", c.getPartyName());
        assertEquals(1, c.getPartyLevel());
    }

    @Test
    public void joinByPasscodeAndOpen() {
        CafeController owner = account("dee");
        owner.requestCreateCafe("Corner");
        assertEquals(5, run(owner));
        CafeController c = account("eve");
        c.requestJoinCafe(owner.getPasscode());
        assertEquals(5, run(c));
        assertEquals("Corner", c.getPartyName());
        assertEquals(2, c.getAvatarCount());
        c.requestJoinCafeOpen();
        assertEquals(5, run(c));
        assertFalse(owner.getPasscode().equals(c.getPasscode()));
        c.requestJoinCafe("000000");
        assertEquals(1, run(c));
    }

    @Test
    public void fullSync() {
        CafeController c = account("fay");
        int before = c.getPartyScore();
        c.addChips(250);
        c.requestFullSync();
        assertEquals(5, run(c));
        assertEquals(before + 250, c.getPartyScore());
        assertEquals(0, c.getTotalChips());
    }

    @Test
    public void leaderBoards() {
        CafeController c = account("gil");
        c.addChips(50000);
        c.requestFullSync();
        assertEquals(5, run(c));
        c.requestLeaderBoards();
        assertEquals(5, run(c));
        assertEquals(2, c.getLeaderBoardDescriptions().length);
        assertTrue(c.buildLeaderBoardText(0).startsWith("1 " + c.getUserName() + ": 50000"));
        c.requestLeaderBoards();
        assertEquals(5, c.update(-1));
    }
}
