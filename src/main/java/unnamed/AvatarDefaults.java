package unnamed;

public final class AvatarDefaults {
    public static final String[] names = {};
    public static final String[] keys = {};
    public static final int[][] defaultKinds = {};
    public static final int[][] defaultVariants = {};
    public static final int[][] npcDefaults = {};
    public static final int[] playerKinds = {};
    public static final int introSpeed = 4096;
    public static final int[][] introBreakPoints = {};
    public static final int fastDistance = 40;
    public static final int slowDistance = 40;
}
