package unnamed;

// The equipment items: slots[slot][index] = {slot, index, 0, name text id}; the names are
// (12 << 16) | n, numbered through the slots in order.
public final class SlotTable {
    public static final int[][][] slots = new int[9][][];

    static {
        int[] counts = new int[] { 9, 8, 10, 10, 6, 14, 10, 5, 9 };
        int n = 0;
        for (int slot = 0; slot < counts.length; slot++) {
            slots[slot] = new int[counts[slot]][];
            for (int index = 0; index < counts[slot]; index++) {
                slots[slot][index] = new int[] { slot, index, 0, 12 << 16 | n++ };
            }
        }
    }
}
