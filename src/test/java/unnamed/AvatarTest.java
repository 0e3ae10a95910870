/*
 * Tests AvatarData as CafeController stores and merges it. A player avatar is saved and loaded
 * back into a fresh controller. A profile response is applied over local progress. Two cafe
 * responses in a row are compared to see the alerts they produce. respond reaches the private
 * handleResponse by reflection, and member builds the hashtable form of a test avatar.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

// Profiles through the save, the profile fetch (108) and the cafe fetch's news (107)
public class AvatarTest {
    static CafeController flow() {
        // Strings are loaded before each controller is built.
        CafeController.loadStrings(1);
        return new CafeController(Harness.canvas());
    }

    static void respond(CafeController c, int action, Hashtable response) throws Exception {
        Method m = CafeController.class.getDeclaredMethod("handleResponse", int.class, Hashtable.class);
        m.setAccessible(true);
        // Alters the caller's hashtable, so every response enters with a retc of 0.
        response.put("retc", new Integer(0));
        m.invoke(c, new Object[] { new Integer(action), response });
    }

    // A gender 0 member with the rank, the hat (-1 none) and the items given
    static Hashtable member(String name, int rank, int hat, int[] tags) {
        AvatarData a = AvatarData.create(name, "00");
        a.setSlot(21, rank);
        a.setSlot(10, hat);
        for (int i = 0; i < tags.length; i++) {
            a.addItem(new AvatarMessage(tags[i]));
        }
        // The items are normalized before the avatar is turned into a hashtable.
        a.normalizeInventory();
        return a.toHashtable();
    }

    @Test
    public void saveAndLoad() throws Exception {
        CafeController c = flow();
        c.resetToDefaults(true);
        AvatarData a = c.getPlayerAvatar();
        a.fromHashtable(member("zoe", 2, 3, new int[] { 101 }));
        // The two parts of the value separated by '|' come back as messages; index 1 is "there".
        a.properties.put("ta", "hi|there");
        // Added after normalizing, so after loading this item sits in the inventory rather than in
        // the items.
        a.addItem(new AvatarMessage(105));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        c.save(new DataOutputStream(bytes));

        CafeController d = flow();
        d.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        AvatarData b = d.getPlayerAvatar();
        assertEquals("zoe", b.getName());
        assertEquals(2, b.getRank());
        assertEquals(3, b.getSlotItem(5));
        assertEquals(-1, b.getSlotItem(6));
        assertEquals("there", b.getMessages()[1]);
        assertEquals(1, b.getItems().size());
        assertEquals(new Integer(105), ((Hashtable) b.getInventory().elementAt(0)).get("tag"));
        assertEquals(2, b.getCharacterList().size());
        // Normalizing moves item 105 out of the inventory, leaving two items and an empty
        // inventory.
        b.normalizeInventory();
        assertEquals(2, b.getItems().size());
        assertEquals(0, b.getInventory().size());
        assertEquals(AvatarDefaults.names.length, d.getAvatarCount());
        assertEquals(10000, d.getAvatars()[0].getCoins());
    }

    @Test
    public void profileUpdateKeepsLocalProgress() throws Exception {
        CafeController c = flow();
        c.requestLogin("zoe", "1234");
        AvatarData a = c.getPlayerAvatar();
        a.setCoins(12);
        a.setSlot(3, 4);
        a.setSlot(17, 1);
        a.setSlot(21, 3);
        c.addChips(5);
        AvatarData server = new AvatarData();
        server.setCoins(50);
        server.setSlot(3, 10);
        server.setSlot(21, 1);
        Hashtable response = new Hashtable();
        response.put("prof", server.toHashtable());
        respond(c, 108, response);
        assertEquals("zoe", a.getName());
        // 50 - 12 + 5 = 43: the server's coins less the local coins plus the 5 chips.
        assertEquals(50 - 12 + 5, a.getCoins());
        // 10 - 4 = 6 gems, from slot 3 on the server and on the device.
        assertEquals(10 - 4, a.getGems());
        assertEquals(1, a.getHairStyle());
        assertEquals(0, a.getHatStyle());
        // The local rank 3 is kept over the server's 1.
        assertEquals(3, a.getRank());
    }

    static Hashtable cafe(Hashtable[] members) {
        Hashtable response = new Hashtable();
        response.put("cafeid", new Integer(1));
        response.put("passcode", "abc123");
        response.put("name", "Corner");
        response.put("pr", new Hashtable());
        Vector ava = new Vector();
        for (int i = 0; i < members.length; i++) {
            ava.addElement(members[i]);
        }
        response.put("ava", ava);
        return response;
    }

    @Test
    public void alerts() throws Exception {
        CafeController c = flow();
        int[] none = new int[0];
        respond(c, 107, cafe(new Hashtable[] { member("Al", 1, -1, none), member("Bo", 0, -1, none) }));
        // The first fetch reports both members as joined, and the alerts vector holds an Integer 0
        // at index 1.
        assertEquals("Al joined the cafe.", c.getAvatarAlerts().elementAt(0));
        assertEquals(new Integer(0), c.getAvatarAlerts().elementAt(1));
        respond(c, 107, cafe(new Hashtable[] { member("Al", 2, -1, none), member("Bo", 0, 3, new int[] { 100 }),
            member("Cy", 0, -1, none) }));
        Vector alerts = c.getAvatarAlerts();
        // The second fetch compares each member with the first one: a higher rank, a new item, a
        // new hat and a new name each add an alert.
        assertEquals(8, alerts.size());
        assertTrue(alerts.contains("Al rose in rank: Al is now rank 2."));
        assertTrue(alerts.contains("Bo earned " + new AvatarMessage(100).getText() + "."));
        // The hat set as 3 appears in the text as 4.
        assertTrue(alerts.contains("Bo got a new hat 4."));
        assertTrue(alerts.contains("Cy joined the cafe."));
    }
}
