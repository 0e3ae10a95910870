/*
 * Runs CafeController request queues against the CafeService that Harness starts on port 18087,
 * stepping each queue by calling update until it reports an end state. account() makes a new
 * account per call and requires its queue to finish with 5. The tests cover the codec round trip,
 * a second login ending the first session, a report counter out of step, and leaderboard text.
 */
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
        // The empty loop busy-polls update(-1); at the 8-second deadline the last state seen is
        // returned, so the assert shows it instead of the test hanging.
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
        // encode then decode must give back equal values, with Integer and String arrays coming
        // back typed so the casts succeed, including Integer.MAX_VALUE and the empty string.
        Hashtable r = NetworkRequest.decode(NetworkRequest.encode(h));
        assertEquals(v, r.get("v"));
        assertArrayEquals((Object[]) h.get("n"), (Integer[]) r.get("n"));
        assertArrayEquals((Object[]) h.get("s"), (String[]) r.get("s"));
        // A one-byte input is expected to decode to null rather than throw.
        assertNull(NetworkRequest.decode(new byte[] { 9 }));
    }

    @Test
    public void expiredSessionLogsInAgainAndRepeatsTheQueue() {
        CafeController a = account("bob");
        CafeController c = new CafeController(Harness.canvas());
        // The service keeps one token per account, so this login gives c a new token and drops
        // a's, and a's next request gets code 3.
        c.requestLogin(a.getUserName(), a.getPin());
        assertEquals(5, run(c));
        assertEquals(a.getPasscode(), c.getPasscode());
        a.addChips(7);
        a.requestFullSync(); // a's session ended: code 3, a logs in again and repeats the queue
        assertEquals(5, run(a));
        // The 7 chips are expected to be reported by the repeated queue, leaving the client's
        // total at 0.
        assertEquals(0, a.getTotalChips());
    }

    @Test
    public void reportOutOfStepStartsTheCountAgain() throws Exception {
        CafeController c = account("cy");
        java.lang.reflect.Field count = CafeController.class.getDeclaredField("updateCount");
        count.setAccessible(true);
        // The counter is forced to 9 while the service expects 1, so the report fails with code
        // 11; the service resets its count to 1, and the assert checks that the client did too.
        count.setInt(c, 9);
        c.requestFullSync();
        run(c);
        assertEquals(1, count.getInt(c));
        int score = c.getPartyScore();
        c.addChips(5);
        c.requestFullSync();
        assertEquals(5, run(c));
        // The second report is in step, so its 5 chips add to the party score.
        assertEquals(score + 5, c.getPartyScore());
    }

    @Test
    public void leaderBoardTextRanksThePlayers() {
        account("fay");
        CafeController c = account("gil");
        // 50000 chips put gil above the small amounts the other tests report, so gil's row comes
        // first.
        c.addChips(50000);
        c.requestFullSync();
        assertEquals(5, run(c));
        c.requestLeaderBoards();
        assertEquals(5, run(c));
        // Rows are split on a literal backslash followed by n, not a newline; each row reads rank,
        // name, a colon, the score and a trailing space.
        String[] rows = c.buildLeaderBoardText(0).split("\\\\n");
        assertEquals("1 " + c.getUserName() + ": 50000 ", rows[0]);
        assertTrue(rows.length > 1);
    }
}
