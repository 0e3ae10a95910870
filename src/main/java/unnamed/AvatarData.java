package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class AvatarData {
    public static int[] traits = new int[5];
    public Hashtable properties = new Hashtable();
    public static AvatarData create(String name, String key) { return new AvatarData(); }
    public static AvatarData create(int[] kind, int[] variant) { return new AvatarData(); }
    public static AvatarData create(int kind, Object unused) { return new AvatarData(); }
    public Hashtable toHashtable() { return null; }
    public void fromHashtable(Hashtable h) {}
    public int getAnimFrame() { return 0; }
    public int getBagStyle() { return 0; }
    public int getBodyType() { return 0; }
    public int getCoins() { return 0; }
    public int getGems() { return 0; }
    public int getGender() { return 0; }
    public int getHairStyle() { return 0; }
    public int getHatStyle() { return 0; }
    public int getLevel() { return 0; }
    public int getPetStyle() { return 0; }
    public int getPlayTime() { return 0; }
    public int getRank() { return 0; }
    public int getScore() { return 0; }
    public int getShirtStyle() { return 0; }
    public int getShoeStyle() { return 0; }
    public int getSlotCount() { return 0; }
    public int getType() { return 0; }
    public int getVariant() { return 0; }
    public int getHeadStyle() { return 0; }
    public void applyBagStyle() {}
    public void applyHairStyle() {}
    public void applyHatStyle() {}
    public void applyLevel() {}
    public void applyPetStyle() {}
    public void applyShirtStyle() {}
    public void applyShoeStyle() {}
    public void normalizeInventory() {}
    public void removeCoin() {}
    public void removeGem() {}
    public void addCoins(int v) {}
    public void setAnimFrame(int v) {}
    public void setCoins(int v) {}
    public void setInventoryLimit(int v) {}
    public void setSlotState(int v) {}
    public void update(int v) {}
    public void setMode(int v) {}
    public void addItem(AvatarMessage item) {}
    public Vector getCharacterList() { return new Vector(); }
    public Vector getInventory() { return new Vector(); }
    public Vector getItems() { return new Vector(); }
    public String getLabel() { return ""; }
    public String getName() { return ""; }
    public String getStatusText() { return ""; }
    public String[] getMessages() { return new String[3]; }
    public int getSlotItem(int slot) { return -1; }
    public boolean hasMessage() { return false; }
    public boolean hasSlot(int slot, int index) { return false; }
    public boolean isGolden(int i) { return false; }
    public boolean isLocked() { return false; }
    public void setSlot(int slot, int value) {}
}
