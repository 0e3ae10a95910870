package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// A cafe member: the service's profile {name, inv, props} plus the seat pose and animation.
public final class AvatarData {
    // The score each level asks for; its length is the top level.
    public static int[] traits = new int[] { 500, 2000, 5000, 10000 };
    // props: gen gender 0/1, bt body type 0/1, cig coins, sfg gems, lk locked, w0..w8 worn item
    // per equipment slot (-1 none; 0/1 face/hair for gender 0, 2/3 for gender 1), ss ps st hr ht bs
    // shirt pet shoe hair hat bag styles, lv level kept, rk rank, sc slot count, gs golden slots,
    // pt play time (s), gr status, ta up to three messages joined by '|', scr score.
    // setSlot(n, v) writes entry n of this list (resetToDefaults rolls entries 5..24).
    private static final String[] slotKeys = new String[] {
        "gen", "bt", "cig", "sfg", "lk", "w0", "w1", "w2", "w3", "w4", "w5", "w6", "w7", "w8",
        "ss", "ps", "st", "hr", "ht", "bs", "lv", "rk", "sc", "gs", "pt"
    };
    private static final String[] signatureKeys = new String[] {
        "gen", "cig", "sfg", "sc", "ss", "ps", "st", "hr", "ht", "scr"
    };
    public Hashtable properties;
    private String name = "";
    private Vector items = new Vector();
    private Vector pending = new Vector();
    private int mode;
    private int slotState;
    private int animFrame;
    private int frameTime;
    private int playTime;

    public AvatarData() {
        properties = defaults();
        put("sc", 3);
    }

    private static Hashtable defaults() {
        Hashtable props = new Hashtable();
        for (int i = 0; i < signatureKeys.length; i++) {
            props.put(signatureKeys[i], new Integer(0));
        }
        props.put("gr", "");
        props.put("ta", "");
        return props;
    }

    // kind: {gender, body type, worn items of slots 0..8, home seat};
    // variant: {name text id, status text id, rank} or null
    public static AvatarData create(int[] kind, int[] variant) {
        AvatarData avatar = new AvatarData();
        for (int i = 0; i < 11; i++) {
            avatar.setSlot(i < 2 ? i : i + 3, kind[i]);
        }
        if (variant != null) {
            avatar.name = StringTable.getString(variant[0]);
            avatar.properties.put("gr", StringTable.getString(variant[1]));
            avatar.put("rk", variant[2]);
        }
        return avatar;
    }

    // key: the first columns of a kind, one base-36 digit each ('-' or missing: -1)
    public static AvatarData create(String name, String key) {
        int[] kind = new int[11];
        for (int i = 0; i < kind.length; i++) {
            kind[i] = i < key.length() ? Character.digit(key.charAt(i), 36) : -1;
        }
        AvatarData avatar = create(kind, null);
        avatar.name = name;
        return avatar;
    }

    public final Hashtable toHashtable() {
        Hashtable h = new Hashtable();
        h.put("name", name);
        Vector inv = new Vector();
        for (int i = 0; i < items.size(); i++) {
            inv.addElement(tagTable((AvatarMessage) items.elementAt(i)));
        }
        h.put("inv", inv);
        Hashtable props = new Hashtable();
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            props.put(key, properties.get(key));
        }
        h.put("props", props);
        return h;
    }

    // Pending items stay: they are not on the service yet.
    public final void fromHashtable(Hashtable h) {
        String value = (String) h.get("name");
        name = value == null ? "" : value;
        items.removeAllElements();
        Vector inv = (Vector) h.get("inv");
        for (int i = 0; inv != null && i < inv.size(); i++) {
            Object tag = ((Hashtable) inv.elementAt(i)).get("tag");
            if (tag instanceof Integer) {
                items.addElement(new AvatarMessage(((Integer) tag).intValue()));
            }
        }
        properties = defaults();
        Hashtable props = (Hashtable) h.get("props");
        if (props != null) {
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                properties.put(key, props.get(key));
            }
        }
    }

    private static Hashtable tagTable(AvatarMessage item) {
        Hashtable h = new Hashtable();
        h.put("tag", new Integer(item.getAvatarId()));
        return h;
    }

    private int get(String key, int missing) {
        Object value = properties.get(key);
        return value instanceof Integer ? ((Integer) value).intValue() : missing;
    }

    private int get(String key) {
        return get(key, 0);
    }

    private void put(String key, int value) {
        properties.put(key, new Integer(value));
    }

    private String getText(String key) {
        Object value = properties.get(key);
        return value instanceof String ? (String) value : "";
    }

    public final void setSlot(int slot, int value) {
        put(slotKeys[slot], value);
    }

    // Slots 0 and 1 give the face and hair of the avatar's gender; the other gender's are empty.
    public final int getSlotItem(int slot) {
        if (slot < 4 && getGender() == 1) {
            slot |= 2;
        } else if (slot == 2 || slot == 3) {
            return -1;
        }
        return get("w" + slot, -1);
    }

    // An item counts as the member's while it is worn.
    public final boolean hasSlot(int slot, int index) {
        return get("w" + slot, -1) == index;
    }

    public final int getGender() {
        return get("gen") == 1 ? 1 : 0;
    }

    public final int getBodyType() {
        return get("bt") == 1 ? 1 : 0;
    }

    // Seats posed with mode 3 show the head turned: the second frame sets.
    public final int getHeadStyle() {
        return mode == 3 ? 1 : 0;
    }

    // Body frame: 0 alone, 2 talking, 4 listening (seat states 0, 2, 4)
    public final int getVariant() {
        return slotState == 2 || slotState == 4 ? slotState : 0;
    }

    public final void setMode(int v) {
        mode = v;
    }

    public final void setSlotState(int v) {
        slotState = v;
    }

    public final int getAnimFrame() {
        return animFrame;
    }

    public final void setAnimFrame(int v) {
        animFrame = v;
        frameTime = 0;
    }

    // Ten frames a second; the play time counts whole seconds.
    public final void update(int dt) {
        frameTime += dt;
        animFrame += frameTime / 100;
        frameTime %= 100;
        playTime += dt;
        if (playTime >= 1000) {
            put("pt", get("pt") + playTime / 1000);
            playTime %= 1000;
        }
    }

    public final int getPlayTime() {
        return get("pt");
    }

    public final String getName() {
        return name;
    }

    public final String getStatusText() {
        return getText("gr");
    }

    public final String getLabel() {
        String status = getStatusText();
        return status.equals("") ? name : name + ": " + status;
    }

    public final String[] getMessages() {
        String[] messages = new String[3];
        String text = getText("ta");
        for (int i = 0; i < 3 && text.length() > 0; i++) {
            int end = text.indexOf('|');
            if (end < 0) {
                end = text.length();
            }
            messages[i] = text.substring(0, end);
            text = end < text.length() ? text.substring(end + 1) : "";
        }
        return messages;
    }

    public final boolean hasMessage() {
        String[] messages = getMessages();
        for (int i = 0; i < 3; i++) {
            if (messages[i] != null && !messages[i].equals("")) {
                return true;
            }
        }
        return false;
    }

    // The news list's icon: the gender, which also picks the face and hair slots
    public final int getType() {
        return getGender();
    }

    public final int getCoins() {
        return get("cig");
    }

    public final void setCoins(int v) {
        put("cig", v);
    }

    public final void addCoins(int v) {
        put("cig", get("cig") + v);
    }

    public final void removeCoin() {
        if (get("cig") > 0) {
            put("cig", get("cig") - 1);
        }
    }

    public final int getGems() {
        return get("sfg");
    }

    public final void removeGem() {
        if (get("sfg") > 0) {
            put("sfg", get("sfg") - 1);
        }
    }

    public final int getScore() {
        return get("scr");
    }

    // The higher of the level kept and the level the score reaches
    public final int getLevel() {
        int level = 0;
        while (level < traits.length && getScore() >= traits[level]) {
            level++;
        }
        return Math.min(traits.length, Math.max(level, get("lv")));
    }

    public final int getRank() {
        return get("rk");
    }

    public final int getSlotCount() {
        return get("sc");
    }

    public final boolean isGolden(int i) {
        return i < get("gs");
    }

    public final boolean isLocked() {
        return get("lk") != 0;
    }

    public final int getHairStyle() {
        return get("hr");
    }

    public final int getShirtStyle() {
        return get("ss");
    }

    public final int getHatStyle() {
        return get("ht");
    }

    public final int getShoeStyle() {
        return get("st");
    }

    public final int getPetStyle() {
        return get("ps");
    }

    public final int getBagStyle() {
        return get("bs");
    }

    // The service's copy is fetched before this phone's changes are sent, so it can lag behind.
    // Level and styles 1 are the first step unlocked here: apply* puts it back on a copy still
    // at 0, and setInventoryLimit puts back a rank the copy lost.
    private void raise(String key, int value) {
        if (get(key) < value) {
            put(key, value);
        }
    }

    public final void applyLevel() {
        raise("lv", 1);
    }

    public final void applyHairStyle() {
        raise("hr", 1);
    }

    public final void applyShirtStyle() {
        raise("ss", 1);
    }

    public final void applyHatStyle() {
        raise("ht", 1);
    }

    public final void applyShoeStyle() {
        raise("st", 1);
    }

    public final void applyPetStyle() {
        raise("ps", 1);
    }

    public final void applyBagStyle() {
        raise("bs", 1);
    }

    public final void setInventoryLimit(int rank) {
        raise("rk", rank);
    }

    // Items from the profile, each an AvatarMessage
    public final Vector getItems() {
        return items;
    }

    // The card's icons: the items and those not yet sent
    public final Vector getCharacterList() {
        Vector list = new Vector();
        for (int i = 0; i < items.size(); i++) {
            list.addElement(items.elementAt(i));
        }
        for (int i = 0; i < pending.size(); i++) {
            list.addElement(pending.elementAt(i));
        }
        return list;
    }

    // An item earned here, sent with the next profile change
    public final void addItem(AvatarMessage item) {
        pending.addElement(item);
    }

    // The pending items as {"tag"} tables
    public final Vector getInventory() {
        Vector inv = new Vector();
        for (int i = 0; i < pending.size(); i++) {
            inv.addElement(tagTable((AvatarMessage) pending.elementAt(i)));
        }
        return inv;
    }

    public final void normalizeInventory() {
        for (int i = 0; i < pending.size(); i++) {
            items.addElement(pending.elementAt(i));
        }
        pending.removeAllElements();
    }
}
