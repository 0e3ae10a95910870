package unnamed;

import java.util.Vector;

// The trophy tags the client has icons for: tag 100 + n is icon n (0..21)
public final class AvatarTable {
    public Vector idIndex = new Vector();

    public AvatarTable() {
        for (int i = 0; i < 22; i++) {
            idIndex.addElement(new Integer(100 + i));
        }
    }
}
