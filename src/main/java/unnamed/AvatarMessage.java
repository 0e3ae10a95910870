package unnamed;

// An item of an avatar's inventory: a trophy, by its tag
public final class AvatarMessage {
    private int tag;

    public AvatarMessage(int tag) {
        this.tag = tag;
    }

    public final String getText() {
        String name = CafeController.getTrophyName(tag);
        return name.equals("") ? StringTable.getString(589854) : name;
    }

    public final int getAvatarId() {
        return tag;
    }
}
