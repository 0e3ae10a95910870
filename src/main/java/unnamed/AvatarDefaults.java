package unnamed;

public final class AvatarDefaults {
    // The offline cafe's members; a key is gender and body type (see AvatarData.create)
    public static final String[] names = { "Mara", "Tobin", "Ilse", "Quinn", "Oskar", "Pia" };
    public static final String[] keys = { "01", "00", "11", "10", "01", "10" };
    // Seat fillers: {gender, body type, worn items of slots 0..8 (-1 none), home seat}
    public static final int[][] defaultKinds = {
        { 0, 0, 2, 3, -1, -1, -1, 4, -1, 1, -1, 13 },
        { 1, 1, -1, -1, 3, 5, 2, -1, -1, -1, 0, 16 },
        { 0, 1, 5, 0, -1, -1, -1, -1, -1, 2, 3, 19 },
        { 1, 0, -1, -1, 6, 2, -1, 9, -1, -1, -1, 21 },
        { 0, 0, 0, 6, -1, -1, 1, -1, 4, -1, -1, 23 }
    };
    // Per filler: {name text id, status text id, rank}
    public static final int[][] defaultVariants = {
        { 589840, 589845, 0 },
        { 589841, 589846, 1 },
        { 589842, 589847, 0 },
        { 589843, 589848, 2 },
        { 589844, 589849, 0 }
    };
    // The intro's seat bubbles: {seat, text id}
    public static final int[][] npcDefaults = {
        { 16, 589834 }, { 8, 589835 }, { 13, 589836 }, { 6, 589837 }
    };
    // The intro's seated avatars, as the first eleven columns of defaultKinds
    public static final int[][] playerKinds = {
        { 0, 0, 1, 2, -1, -1, -1, 3, -1, -1, -1 },
        { 1, 0, -1, -1, 2, 4, 0, -1, 1, -1, -1 },
        { 0, 1, 4, 5, -1, -1, -1, -1, -1, 0, 2 }
    };
    // In 1/1024 degrees a second: 24 degrees a second, easing over 4 degrees after a break
    // point and 8 before the next
    public static final int introSpeed = 24576;
    // {position in degrees, wait ms, focus index, text id, event, cue}; every stop is a skip
    // target (event 0) and the last row starts the closing fade; about 37 s in all
    public static final int[][] introBreakPoints = {
        { 0, 0, -1, -1, -1, -1 },
        { 81, 3000, 2, 589857, 0, 5 },
        { 131, 2000, 0, 589825, 0, -1 },
        { 157, 2000, 5, 589826, 0, -1 },
        { 189, 2000, 3, 589827, 0, -1 },
        { 224, 2000, 1, 589828, 0, -1 },
        { 300, 2000, 4, 589829, 0, -1 },
        { 315, 0, -1, -1, 0, -1 }
    };
    public static final int fastDistance = 4;
    public static final int slowDistance = 8;
}
