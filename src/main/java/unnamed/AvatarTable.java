package unnamed;

import java.util.Vector;

public final class AvatarTable {
    public Vector idIndex = new Vector();
}
