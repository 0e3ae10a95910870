package unnamed;

public final class SlotTable {
    public static final int[][][] slots = new int[9][][];
}
