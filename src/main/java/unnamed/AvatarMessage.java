package unnamed;

public final class AvatarMessage {
    public AvatarMessage(int tag) {}
    public String getText() { return ""; }
    public int getAvatarId() { return 0; }
}
