/*
 * Runs the client side of an online café service: an account, a player avatar, a shared party
 * ("cafe") with other avatars, trophies, leader boards and a promotional "hot chocolate" link.
 * Public request methods fill actionQueue with numeric actions and set state 3. The caller then
 * keeps calling update, which runs processRequestQueue one step at a time, sends each action (or a
 * chained batch of actions) through a NetworkRequest, and routes the reply to handleResponse. Each
 * handler stores the reply in the fields and sets state back to 0, so the next update moves on to
 * the next queued action. render and handlePointer use the same state value to decide whether the
 * progress dialog or the popup is drawn and given input. save and load write and read these fields
 * in one fixed binary order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the session, party and leader-board data, and drives the request state machine. update,
 * render and handlePointer are the entry points the canvas calls each frame.
 */
public final class CafeController {
    /**
     * Time of the last successful leader-board list fetch, in ms; 0 forces the next
     * requestLeaderBoards to fetch again.
     */
    private long lastFetchTime;
    private int clientId;
    private int deviceId;
    private int appId;
    private String clientVersion;
    private String countryCode;
    private String locale;
    private String authToken;
    private String serverUrl;
    private String userName;
    private String pin;
    /**
     * The three hot-chocolate values are static, so every controller instance shares them; they
     * are filled from the "hotc", "hclabel" and "hclink" reply fields.
     */
    private static String hotChocolateCount;
    private static String hotChocolateLink = "";
    private static String hotChocolateLabel = "";
    private String partyName;
    /**
     * Name passed to the create-cafe request; it is only read when action 102 builds its
     * parameters.
     */
    private String pendingPartyName;
    private int cafeId;
    private String passcode;
    /**
     * Passcode for the next join request; null leaves the "passcode" parameter out of the request.
     */
    private String newPasscode;
    private Hashtable partyProperties;
    private Vector partyAvatars;
    /**
     * AvatarData built from partyAvatars on first use; it must be set to null whenever
     * partyAvatars is replaced, or getAvatars keeps returning the old party.
     */
    private AvatarData[] avatarCache;
    /**
     * Set when party data changes, and read and cleared by consumeNeedsRefresh.
     */
    private boolean needsRefresh;
    /**
     * Both trophy tables are keyed by the trophy tag as a decimal string; names hold
     * "name=description" text and image ids hold numeric strings.
     */
    private static Hashtable trophyNames;
    private static Hashtable trophyImageIds;
    /**
     * Party snapshot taken before a party reply replaces partyAvatars; the alert and status diffs
     * compare against it.
     */
    private Vector previousPartyAvatars;
    /**
     * Alternating entries: a formatted message String followed by the Integer avatar type it
     * belongs to.
     */
    private Vector avatarAlerts;
    private Vector statusMessages;
    private AvatarData playerAvatar;
    /**
     * Compact fingerprint of the player profile from buildProfileSignature; when it matches a
     * fetched profile, the fetched copy is not applied again.
     */
    private String profileSignature = "";
    /**
     * Coin and gem counts recorded when the profile was last uploaded; handleProfileUpdate
     * measures local gains against them.
     */
    private int lastCoinCount;
    private int lastGemCount;
    /**
     * Second snapshot of the previous party, used only by updateMessageLog.
     */
    private Vector lastPartyAvatars;
    /**
     * Sequence number sent as "ucnt" with each stats report; it is reset to 1 after login, account
     * creation and return code 11.
     */
    private int updateCount = 1;
    /**
     * Chips earned since the last stats report; the report moves them into savedChips until the
     * server confirms.
     */
    private int chipsEarned = 0;
    /**
     * Keys for StringTable, loaded into strings by position; code reads strings by index, so
     * entries must not be reordered.
     */
    private static final int[] stringKeys = new int[] {
        655364, 655365, 655367, 655368, 655370, 655372, 655373, 655374, 655375, 655376,
        655377, 655378, 655379, 655380, 655381, 655382, 655383, 655384, 655366, 655371,
        -1, 655505
    };
    private static String[] strings;
    private Hashtable leaderBoards;
    private Vector leaderBoardNames;
    /**
     * Row 0 is the current party and rows 1 to 15 are history; column 0 holds the party name and
     * column 1 the passcode. Every cell holds a String (at least ""), because equals is called on
     * the cells.
     */
    private String[][] visitedParties = new String[16][2];
    /**
     * Chat lines seen in party updates, oldest first and capped at 16; save writes its size as a
     * single byte.
     */
    private Vector messageLog;
    private String pendingMessage;
    /**
     * The request in flight; update polls its status while state is a request id.
     */
    private NetworkRequest httpRequest;
    /**
     * 0 advances the queue, 1 shows a popup, 3 starts processing a new queue, 5 means the queue is
     * finished or the cache is still fresh, and values from 100 are the request awaiting a reply.
     */
    private int state;
    private GameCanvas canvas;
    /**
     * Actions run in order: 6 opens a chained batch, 114 closes and sends it, and the others are
     * request ids.
     */
    private int[] actionQueue;
    private int actionIndex;
    /**
     * Parameter table for the request being built; while batchMode is on, every chained action
     * adds its keys to this one table.
     */
    private Hashtable requestParams;
    // Indexed by request state id minus 100
    private static String[] servicePaths = new String[] {
        "/reg/newAccount",
        "/account/login",
        "/cafe/createCafe",
        "/avatar/createAvatar",
        "/cafe/joinCafe",
        "/cafe/joinCafe",
        "/avatar/updateAvatar",
        "/cafe/getCafe",
        "/avatar/getAvatar",
        "/stats/reportStats",
        "/stats/getLeaderBoardList",
        "/stats/getLeaderBoard",
        "/cafe/getTrophyNames",
        "/misc/getHotChocolate",
        "/account/login"
    };
    /**
     * True between actions 6 and 114; while set, the header is not rebuilt and actions are
     * collected instead of sent.
     */
    private boolean batchMode;
    /**
     * Chips already reported but not yet confirmed, with the play time at the moment of reporting;
     * both are kept in the save so they can be reported again.
     */
    private int savedChips;
    private int savedPlayTime;
    private UiScreen mainScreen;
    private UiScreen popupScreen;
    private static ImageSource imageSource;
    /**
     * Set when a dialog or popup is rebuilt; render rebuilds the visible screen once and clears
     * it.
     */
    private boolean screenDirty;
    /**
     * Joins the inventory size and a fixed list of props values, with no separator, into one
     * string. Every listed prop must be present with the right type, or the cast or toString
     * throws.
     */
    private static String buildProfileSignature(Hashtable data) {
        String signature = "";
        Vector inv = (Vector) data.get("inv");
        signature += inv.size();
        Hashtable props = (Hashtable) data.get("props");
        signature += ((Integer) props.get("gen")).toString();
        signature += ((Integer) props.get("cig")).toString();
        signature += ((Integer) props.get("sfg")).toString();
        signature += ((Integer) props.get("sc")).toString();
        signature += ((Integer) props.get("ss")).toString();
        signature += ((Integer) props.get("ps")).toString();
        signature += ((Integer) props.get("st")).toString();
        signature += ((Integer) props.get("hr")).toString();
        signature += ((Integer) props.get("ht")).toString();
        signature += (String) props.get("gr");
        signature += (String) props.get("ta");
        signature += ((Integer) props.get("scr")).toString();
        return signature;
    }
    /**
     * Includes savedChips, so chips reported but not yet confirmed still count toward the total.
     */
    public final int getTotalChips() {
        return chipsEarned + savedChips;
    }
    public static String getHotChocolateCount() {
        return hotChocolateCount;
    }
    public static String getHotChocolateLabel() {
        return hotChocolateLabel;
    }
    public static String getHotChocolateLink() {
        return hotChocolateLink;
    }
    public static boolean isHotChocolateAvailable() {
        return hasHotChocolateLink();
    }
    /**
     * True only when both the label and the link are non-null and non-empty;
     * isHotChocolateAvailable simply calls this.
     */
    public static boolean hasHotChocolateLink() {
        if (hotChocolateLabel == null || hotChocolateLabel.equals(""))
            return false;
        if (hotChocolateLink == null || hotChocolateLink.equals(""))
            return false;
        return true;
    }
    /**
     * Checks rows 1 to 15 only; row 0 is the current party, so a player with only one party
     * reports false.
     */
    public final boolean hasVisitedParties() {
        for (int i = 1; i < visitedParties.length; i++) {
            if (!visitedParties[i][1].equals(""))
                return true;
        }
        return false;
    }
    /**
     * Returns a fresh 15-row array copied from rows 1 to 15, leaving out the current party in row
     * 0.
     */
    public final String[][] getVisitedParties() {
        String[][] result = new String[15][2];
        for (int i = 0; i < result.length; i++) {
            result[i][0] = visitedParties[i + 1][0];
            result[i][1] = visitedParties[i + 1][1];
        }
        return result;
    }
    public final void addChips(int amount) {
        chipsEarned += amount;
    }
    /**
     * The format written here must match load field for field: a party flag, four ints, a
     * length-prefixed encoded table, the party block, then the inventory tags.
     */
    public final void save(DataOutputStream stream) throws IOException {
        // While shutting down offline nothing at all is written, so the stream is left empty.
        if (GameCanvas.isShuttingDown && GameCanvas.isOffline)
            return;
        boolean party = hasParty();
        stream.writeBoolean(party);
        stream.writeInt(updateCount);
        stream.writeInt(chipsEarned);
        stream.writeInt(savedChips);
        stream.writeInt(savedPlayTime);
        Hashtable payload = new Hashtable();
        payload.put("playerAvatar", getPlayerAvatar().toHashtable());
        if (trophyNames != null)
            payload.put("mTrophyNames", trophyNames);
        if (trophyImageIds != null)
            payload.put("mTrophyImageIds", trophyImageIds);
        if (party) {
            payload.put("partyAvatars", partyAvatars);
            payload.put("partyProperties", partyProperties);
            if (leaderBoards != null)
                payload.put("leaderBoards", leaderBoards);
        }
        // The party tables go into the encoded payload only when there is a party, matching the
        // party flag written first.
        byte[] bytes = NetworkRequest.encode(payload);
        if (bytes != null) {
            stream.writeInt(bytes.length);
            stream.write(bytes, 0, bytes.length);
        }
        if (party) {
            stream.writeUTF(authToken);
            stream.writeUTF(userName == null ? "" : userName);
            stream.writeUTF(pin);
            stream.writeUTF(partyName);
            stream.writeInt(cafeId);
            stream.writeUTF(passcode);
            // The visited list and message log are written only when the extended save flag is
            // set; load checks the same flag, so the flag must be the same when reading and
            // writing.
            if (GameCanvas.hasExtendedSave) {
                for (int i = 0; i < visitedParties.length; i++) {
                    stream.writeUTF(visitedParties[i][0]);
                    stream.writeUTF(visitedParties[i][1]);
                }
                if (messageLog == null)
                    messageLog = new Vector(16);
                // The size fits in one byte because updateMessageLog trims the log to 16 entries.
                stream.writeByte(messageLog.size());
                Enumeration enumeration = messageLog.elements();
                while (enumeration.hasMoreElements()) {
                    stream.writeUTF((String) enumeration.nextElement());
                }
            }
            stream.writeUTF(profileSignature);
            stream.writeInt(lastCoinCount);
            stream.writeInt(lastGemCount);
        }
        // Only each item's "tag" Integer is stored; load rebuilds each item as an AvatarMessage
        // from that tag.
        Vector inventory = getPlayerAvatar().getInventory();
        inventory.trimToSize();
        int size = inventory.size();
        stream.writeInt(size);
        for (int i = 0; i < size; i++) {
            stream.writeInt(((Integer) ((Hashtable) inventory.elementAt(i)).get(
                "tag")).intValue());
        }
    }
    /**
     * Reads the fields back in the exact order save wrote them, and replaces the trophy tables,
     * plus the party tables when the flag is set.
     */
    public final void load(DataInputStream stream) throws IOException {
        boolean party = stream.readBoolean();
        updateCount = stream.readInt();
        chipsEarned = stream.readInt();
        savedChips = stream.readInt();
        savedPlayTime = stream.readInt();
        int length = stream.readInt();
        byte[] bytes = new byte[length];
        stream.read(bytes, 0, length);
        Hashtable response = NetworkRequest.decode(bytes);
        // getPlayerAvatar creates the avatar if it is null, which is why the item loop at the end
        // can use the playerAvatar field directly.
        getPlayerAvatar().fromHashtable((Hashtable) response.get(
            "playerAvatar"));
        trophyNames = (Hashtable) response.get("mTrophyNames");
        trophyImageIds = (Hashtable) response.get("mTrophyImageIds");
        if (party) {
            partyAvatars = (Vector) response.get("partyAvatars");
            partyProperties = (Hashtable) response.get("partyProperties");
            leaderBoards = (Hashtable) response.get("leaderBoards");
            authToken = stream.readUTF();
            userName = stream.readUTF();
            pin = stream.readUTF();
            partyName = stream.readUTF();
            cafeId = stream.readInt();
            passcode = stream.readUTF();
            // Must be the same flag value that save used, or every field after this point is read
            // at the wrong offset.
            if (GameCanvas.hasExtendedSave) {
                visitedParties = new String[16][2];
                for (int i = 0; i < visitedParties.length; i++) {
                    visitedParties[i][0] = stream.readUTF();
                    visitedParties[i][1] = stream.readUTF();
                }
                messageLog = new Vector(16);
                byte count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    messageLog.addElement(stream.readUTF());
                }
            }
            profileSignature = stream.readUTF();
            lastCoinCount = stream.readInt();
            lastGemCount = stream.readInt();
        }
        // Each stored tag becomes a new AvatarMessage added to the avatar, after the avatar was
        // already filled from the encoded profile.
        int itemCount = stream.readInt();
        for (int i = 0; i < itemCount; i++) {
            AvatarMessage item = new AvatarMessage(stream.readInt());
            playerAvatar.addItem(item);
        }
    }
    /**
     * A party counts as present only when the token, party properties, party avatars and player
     * avatar are all non-null.
     */
    public final boolean hasParty() {
        if (!(authToken != null && partyProperties != null && partyAvatars !=
                null && playerAvatar != null))
            return false;
        return true;
    }
    /**
     * Clears the session and party state so hasParty returns false, and blanks the visited list
     * with "" cells as the constructor does.
     */
    public final void reset() {
        profileSignature = "";
        lastFetchTime = 0;
        authToken = null;
        partyProperties = null;
        partyAvatars = null;
        playerAvatar = null;
        messageLog = null;
        pendingMessage = null;
        profileSignature = "";
        lastCoinCount = 0;
        lastGemCount = 0;
        visitedParties = new String[16][2];
        for (int i = 0; i < visitedParties.length; i++) {
            for (int j = 0; j < 2; j++) {
                visitedParties[i][j] = "";
            }
        }
    }
    /**
     * Also zeroes lastFetchTime, so the next requestLeaderBoards ignores the 10-minute cache and
     * fetches again.
     */
    public final void clearHotChocolate() {
        lastFetchTime = 0;
        hotChocolateCount = StringTable.getString(327730);
        hotChocolateLink = "";
        hotChocolateLabel = "";
    }
    public final void setPlayerAvatar(AvatarData avatar) {
        playerAvatar = avatar;
    }
    /**
     * Creates an empty AvatarData on first access, so callers never receive null.
     */
    public final AvatarData getPlayerAvatar() {
        if (playerAvatar == null) {
            playerAvatar = new AvatarData();
        }
        return playerAvatar;
    }
    public final int getAvatarCount() {
        return getAvatars().length;
    }
    /**
     * Built lazily from partyAvatars and kept until avatarCache is set to null; returns an empty
     * array when there is no party.
     */
    public final AvatarData[] getAvatars() {
        if (avatarCache == null)
            avatarCache = toAvatars(partyAvatars);
        return avatarCache;
    }
    /**
     * Converts each Hashtable in the vector into a new AvatarData, keeping the order; a null
     * vector gives an empty array.
     */
    private static AvatarData[] toAvatars(Vector vector) {
        if (vector == null)
            return new AvatarData[0];
        AvatarData[] avatars = new AvatarData[vector.size()];
        Enumeration enumeration = vector.elements();
        int i = 0;
        while (enumeration.hasMoreElements()) {
            avatars[i] = new AvatarData();
            avatars[i].fromHashtable((Hashtable) enumeration.nextElement());
            i++;
        }
        return avatars;
    }
    /**
     * These getters read from partyProperties and return a fallback (-1, or 0 for level) when
     * there is no party; a missing key throws.
     */
    public final int getPartyScore() {
        if (partyProperties != null)
            return ((Integer) partyProperties.get("sc")).intValue();
        return -1;
    }
    public final int getNextTarget() {
        if (partyProperties != null)
            return ((Integer) partyProperties.get("nt")).intValue();
        return -1;
    }
    public final int getPartyLevel() {
        if (partyProperties != null)
            return ((Integer) partyProperties.get("le")).intValue();
        return 0;
    }
    public final String getUserName() {
        return userName;
    }
    public final String getPin() {
        return pin;
    }
    public final String getPartyName() {
        return partyName;
    }
    public final String getPasscode() {
        return passcode;
    }
    /**
     * Maps a request state to its path by subtracting 100, so 107 gives "/cafe/getCafe"; ids
     * outside 100 to 114 give a marker string.
     */
    private static String getServicePath(int state) {
        int index = state - 100;
        if (index < 0 || index >= servicePaths.length)
            return "getServiceURL: INVALID_STATE_ID";
        return servicePaths[index];
    }
    /**
     * If the last list fetch was under 600000 ms (10 minutes) ago, state 5 is set and nothing is
     * queued.
     */
    public final void requestLeaderBoards() {
        if (System.currentTimeMillis() - lastFetchTime <
                600000) {
            this.state = 5;
            return;
        }
        // 110 and 111 are sent as separate requests, in this order, because the table request 111
        // lists the board names that reply 110 stores.
        actionQueue = new int[] { 110, 111 };
        this.state = 3;
        actionIndex = 0;
    }
    /**
     * Fetches the profile first, then sends 113, 106, 109, 107, 112 and 108 as one chained request
     * closed by 114.
     */
    public final void requestFullSync() {
        actionQueue = new int[] {
            108,
            6,
            113,
            106,
            109,
            107,
            112,
            108,
            114
        };
        this.state = 3;
        actionIndex = 0;
    }
    /**
     * Creates the account alone first, then sends avatar creation, cafe join and trophy names as
     * one chain.
     */
    public final void requestNewAccount(String userName) {
        lastFetchTime = 0;
        this.userName = userName;
        actionQueue = new int[] { 100, 6, 113, 103, 105, 112, 114 };
        this.state = 3;
        actionIndex = 0;
    }
    /**
     * Logs in alone, then fetches hot chocolate, profile, cafe and trophies in one chain.
     */
    public final void requestLogin(String userName, String pin) {
        lastFetchTime = 0;
        this.userName = userName;
        this.pin = pin;
        actionQueue = new int[] { 101, 6, 113, 108, 107, 112, 114 };
        this.state = 3;
        actionIndex = 0;
    }
    /**
     * lastFetchTime is zeroed so leader boards are fetched fresh after the party changes.
     */
    public final void requestCreateCafe(String pendingPartyName) {
        lastFetchTime = 0;
        this.pendingPartyName = pendingPartyName;
        actionQueue = new int[] { 6, 102, 114 };
        this.state = 3;
        actionIndex = 0;
    }
    /**
     * Joins in one chain, fetches the profile alone, then syncs in a second chain; each chain is
     * opened by 6 and closed by 114.
     */
    public final void requestJoinCafe(String passcode) {
        lastFetchTime = 0;
        this.newPasscode = passcode;
        actionQueue = new int[] { 6, 104, 114, 108, 6, 113, 106, 109, 107, 112, 114 };
        this.state = 3;
        actionIndex = 0;
    }
    /**
     * With a null passcode, the join request carries no "passcode" parameter.
     */
    public final void requestJoinCafeOpen() {
        requestJoinCafe(null);
    }
    /**
     * Takes one action per call. Outside a batch it rebuilds the header, fills the action's
     * parameters and sends it. Inside a batch it appends the action's path to "*chain*" and calls
     * itself for the next action, until 114 sends the whole chain.
     */
    private void processRequestQueue() {
        // Running off the end of the queue sets state 5, which update and handlePointer leave
        // alone.
        if (actionIndex >= actionQueue.length) {
            state = 5;
            return;
        }
        int action = actionQueue[actionIndex];
        actionIndex++;
        // Inside a batch the header from the first action is kept, so every chained action writes
        // into one table and a later action replaces an earlier one's value for the same key.
        if (!batchMode) {
            Hashtable header = new Hashtable();
            header.put("cid", new Integer(clientId));
            header.put("did", new Integer(deviceId));
            header.put("aid", new Integer(appId));
            if (clientVersion != null)
                header.put("ver", clientVersion);
            if (authToken != null)
                header.put("tok", authToken);
            requestParams = header;
        }
        switch (action) {
        case 6:
          // Following requests are collected into one chained call until 114
          batchMode = true;
          // Returns without sending; state stays as it was (0 or 3), so the next update call
          // continues with the following action.
          requestParams.put("*chain*", new Vector());
          return;
        case 100:
          state = 100;
          int seed = (int) System.currentTimeMillis();
          int mixed;
          // Four-digit pin scrambled from the clock
          int pinValue = 1000 + ((((((mixed = (seed + 1) * -1644122275) + 1)
              * -1644122275 ^ mixed >> 8) + 1) * -1644122275 + 1)
              * -1644122275 >> 16 & 0xffff) % 9000;
          // An empty or null name is replaced by "player" before it is sent.
          if (userName == null ||
                  userName.equals("")) {
              userName = "player";
          }
          // The mask keeps 0 to 65535 and "% 9000" maps that to 0 to 8999, so the pin is always
          // 1000 to 9999.
          pin = "" + pinValue;
          // The dialog is shown before the request goes out, so it stays visible while update
          // polls for the reply.
          showDialog(strings[1], strings[2]);
          requestParams.put("accountName", userName);
          requestParams.put("pin", pin);
          requestParams.put("c", countryCode);
          requestParams.put("var", new Boolean(true));
          break;
        case 101:
          state = 101;
          String message = StringTable.format(strings[0],
                  new String[] { userName });
          showDialog(strings[1], message);
          requestParams.put("un", userName);
          requestParams.put("pin", pin);
          requestParams.put("var", new Boolean(true));
          break;
        case 102:
          state = 102;
          showDialog(strings[1], strings[9]);
          requestParams.put("name", pendingPartyName);
          requestParams.put("ia", new Boolean(true));
          requestParams.put("max", new Integer(30));
          requestParams.put("sf", new Boolean(false));
          requestParams.put("inv", new Boolean(true));
          requestParams.put("inad", new Boolean(false));
          break;
        case 103:
          state = 103;
          showDialog(strings[1], strings[8]);
          // Sends a copy of the profile without "name" and with a props copy lacking "scr"; the
          // removals happen on copies, so the tables returned by toHashtable are left unchanged.
          requestParams.put("rp", new Boolean(true));
          Hashtable prof = copyHashtable(getPlayerAvatar().
                  toHashtable());
          Hashtable props = copyHashtable((Hashtable) getPlayerAvatar().
                  toHashtable().get("props"));
          props.remove("scr");
          prof.put("props", props);
          prof.remove("name");
          requestParams.put("prof", prof);
          break;
        case 104:
        case 105:
          // Actions 104 and 105 build the same parameters; state is set again from the action when
          // the request is sent, so 105 still goes to its own path entry.
          state = 104;
          showDialog(strings[1], strings[10]);
          if (newPasscode != null) {
              requestParams.put("passcode", newPasscode);
          }
          requestParams.put("max", new Integer(30));
          requestParams.put("ia", new Boolean(true));
          requestParams.put("inv", new Boolean(true));
          requestParams.put("inad", new Boolean(false));
          break;
        case 106:
          buildProfileChange();
          break;
        case 107:
          state = 107;
          showDialog(strings[1], strings[11]);
          requestParams.put("max", new Integer(30));
          requestParams.put("ia", new Boolean(true));
          requestParams.put("inv", new Boolean(true));
          requestParams.put("inad", new Boolean(false));
          break;
        case 108:
          state = 108;
          showDialog(strings[1], strings[6]);
          break;
        case 109:
          state = 109;
          showDialog(strings[1], strings[7]);
          // Saved chips are added back only if less play time has passed since the last report
          // than their count. For example, saved 5 at play time 100: at time 103, 103 < 105, so
          // the 5 are sent again.
          if (savedChips != 0 &&
                  getPlayerAvatar().getPlayTime() < savedPlayTime +
                  savedChips) {
              chipsEarned += savedChips;
          }
          // The amount being sent is kept in savedChips with the current play time until reply 109
          // confirms it; chipsEarned starts again from 0.
          savedChips = chipsEarned;
          savedPlayTime = getPlayerAvatar().getPlayTime();
          int earned = chipsEarned;
          chipsEarned = 0;
          requestParams.put("ucnt", new Integer(updateCount));
          updateCount++;
          requestParams.put("ngame", new Integer(1));
          requestParams.put("chips", new Integer(earned));
          // The score goes into both the "PT" and "LT" tables, each as data -> table -> row
          // {"PT-SC" or "LT-SC": [earned]}.
          Hashtable ptScore = new Hashtable();
          ptScore.put("PT-SC", new Integer[] { new Integer(earned) });
          Hashtable ltScore = new Hashtable();
          ltScore.put("LT-SC", new Integer[] { new Integer(earned) });
          Vector ptRows = new Vector();
          ptRows.addElement(ptScore);
          Vector ltRows = new Vector();
          ltRows.addElement(ltScore);
          Hashtable ptTable = new Hashtable();
          ptTable.put("table", ptRows);
          Hashtable ltTable = new Hashtable();
          ltTable.put("table", ltRows);
          Hashtable data = new Hashtable();
          data.put("PT", ptTable);
          data.put("LT", ltTable);
          requestParams.put("data", data);
          break;
        case 110:
          state = 110;
          showDialog(strings[1], strings[4]);
          break;
        case 111:
          state = 111;
          showDialog(strings[1], strings[3]);
          requestParams.put("maxtop", new Integer(5));
          requestParams.put("maxadj", new Integer(3));
          requestParams.put("md", new Boolean(true));
          // Asks for every board named in the last list reply, joined with commas.
          requestParams.put("table", joinLeaderBoardNames());
          break;
        case 112:
          state = 112;
          showDialog(strings[1], strings[19]);
          break;
        case 113:
          state = 113;
          showDialog(strings[1], "");
          break;
        case 114:
          // End of chain: the collected paths are sent as an array
          Vector chain = (Vector) requestParams.get("*chain*");
          String[] chainArray = new String[chain.size()];
          for (int index = 0; index < chain.size(); index++) {
              chainArray[index] = (String) chain.elementAt(index);
          }
          requestParams.put("*chain*", chainArray);
          // The chain is closed here, so 114's own path is not added to it; the batch is then sent
          // to 114's entry in servicePaths.
          batchMode = false;
          break;
        // An unknown action sends nothing; because state is unchanged, the next update takes the
        // following action.
        default:
          return;
        }
        // In a batch the path is added and recursion continues at once, so a whole chain is built
        // within one update call.
        if (batchMode) {
            Vector chain = (Vector) requestParams.get("*chain*");
            chain.addElement(getServicePath(action));
            processRequestQueue();
        } else {
            // state becomes the action id, which update's default branch then polls and
            // handleResponse receives as the action.
            state = action;
            detectLocale();
            String path = getServicePath(state);
            httpRequest = new NetworkRequest(locale);
            httpRequest.send(serverUrl, "/" + appId + path,
                requestParams);
        }
    }
    /**
     * Shallow copy: keys can be removed from or added to the copy, but nested tables and vectors
     * are still shared with the source.
     */
    private static Hashtable copyHashtable(Hashtable source) {
        Hashtable copy = new Hashtable();
        Enumeration keys = source.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            copy.put(key, source.get(key));
        }
        return copy;
    }
    /**
     * Reads the ids and server address from config, with a built-in fallback address. The country
     * comes from the app property, then the device locale, then "US".
     */
    public CafeController(GameCanvas canvas) {
        this.canvas = canvas;
        clientId = Integer.parseInt(StringTable.getConfig(2));
        deviceId = Integer.parseInt(StringTable.getConfig(1));
        appId = 1087;
        serverUrl = StringTable.getConfig(13);
        if (serverUrl == null)
            serverUrl = "http://cafe-service.example";
        clientVersion = MainMidlet.midlet.getAppProperty("MIDlet-Version");
        countryCode = MainMidlet.midlet.getAppProperty("MIDlet-CountryCode");
        if (countryCode == null) {
            countryCode = System.getProperty("microedition-locale");
            if (countryCode == null) {
                countryCode = "US";
            }
        }
        // Cells start as "" because the visited-party code calls equals on them without checking
        // for null.
        visitedParties = new String[16][2];
        for (int i = 0; i < visitedParties.length; i++) {
            for (int j = 0; j < 2; j++) {
                visitedParties[i][j] = "";
            }
        }
        hotChocolateCount = StringTable.getString(327730);
        needsRefresh = true;
        detectLocale();
    }
    /**
     * A locale of "xx" is sent as "en"; this runs before each request, so a language change takes
     * effect on the next send.
     */
    private void detectLocale() {
        locale = StringTable.getLocale();
        if (locale.equals("xx")) {
            locale = "en";
        }
    }
    /**
     * The value stored for the tag is parsed as an int; a missing tag or missing table gives -1.
     */
    public static int getTrophyImageId(int tag) {
        if (trophyImageIds != null) {
            String value = (String) trophyImageIds.get(
                Integer.toString(tag));
            if (value == null) {
                return -1;
            }
            return Integer.parseInt(value);
        }
        return -1;
    }
    /**
     * Keeps the text before the first "=", so "Gold=Top scorer" gives "Gold". Text without "=", or
     * with "=" at position 0, is returned whole; an unknown tag gives "".
     */
    public static String getTrophyName(int tag) {
        String value;
        if (trophyNames != null &&
              (value = (String) trophyNames.get(Integer.toString(
                tag))) != null) {
            int index;
            if ((index = value.indexOf("=")) > 0)
                value = value.substring(0, index);
        } else
            value = "";
        return value;
    }
    /**
     * Returns the names in the table's enumeration order, which is not sorted. Unlike
     * getTrophyName, an "=" at position 0 gives "" here.
     */
    public static String[] getTrophyNameList() {
        if (trophyNames == null)
            return null;
        Enumeration enumeration = trophyNames.elements();
        String[] names = new String[trophyNames.size()];
        for (int i = 0; enumeration.hasMoreElements(); i++) {
            String entry = (String) enumeration.nextElement();
            int index = entry.indexOf("=");
            if (index != -1) {
                names[i] = entry.substring(0, index);
            } else {
                names[i] = entry;
            }
        }
        return names;
    }
    /**
     * Keeps the text after the first "=", so "Gold=Top scorer" gives "Top scorer"; text without
     * "=" is returned whole.
     */
    public static String getTrophyDescription(int tag) {
        String value;
        if (trophyNames != null &&
              (value = (String) trophyNames.get(Integer.toString(
                tag))) != null) {
            int index;
            if ((index = value.indexOf("=")) > 0)
                value = value.substring(index + 1, value.length());
        } else
            value = "";
        return value;
    }
    /**
     * On return code 0, replaces both board structures: name maps to {description, groupId}, and
     * leaderBoardNames keeps the server's order. Any cast or null error ends in the catch and
     * shows the generic popup.
     */
    private void handleLeaderBoards(Hashtable response) {
        try {
            if (((Integer) response.get("retc")).intValue() != 0) {
                showPopup(strings[18], (String) response.get("msg"));
                return;
            }
            Vector boards = (Vector) response.get("lb");
            leaderBoards = new Hashtable();
            leaderBoardNames = new Vector();
            for (int i = 0; i < boards.size(); i++) {
                Hashtable board = (Hashtable) boards.elementAt(i);
                String name = (String) board.get("nm");
                Hashtable entry = new Hashtable();
                entry.put("description", board.get("tl"));
                entry.put("groupId", board.get("gid"));
                leaderBoards.put(name, entry);
                leaderBoardNames.addElement(name);
            }
            // Only a successful list starts the 10-minute cache; state 0 lets the queue move on to
            // the table request.
            lastFetchTime = System.currentTimeMillis();
            state = 0;
        } catch (Exception e) {
            showPopup(strings[18],
                    strings[12]);
            e.printStackTrace();
        }
    }
    /**
     * Joins the board names in order, for example ["A","B"] gives "A,B"; an empty list gives "".
     */
    private String joinLeaderBoardNames() {
        String result = "";
        for (int i = 0; i < leaderBoardNames.size(); i++) {
            String name = (String) leaderBoardNames.elementAt(i);
            result = result + name;
            if (i < leaderBoardNames.size() - 1) {
                result += ",";
            }
        }
        return result;
    }
    /**
     * Requires a completed list fetch; leaderBoardNames is null before the first one.
     */
    public final String[] getLeaderBoardDescriptions() {
        String[] descriptions = new String[leaderBoardNames.size()];
        for (int i = 0; i < leaderBoardNames.size(); i++) {
            String name = (String) leaderBoardNames.elementAt(i);
            Hashtable board = (Hashtable) leaderBoards.get(name);
            descriptions[i] = (String) board.get("description");
        }
        return descriptions;
    }
    private String[] getLeaderBoardNames() {
        String[] names = new String[leaderBoardNames.size()];
        for (int i = 0; i < leaderBoardNames.size(); i++) {
            names[i] = (String) leaderBoardNames.elementAt(i);
        }
        return names;
    }
    /**
     * Formats one board as text lines, one per grid row. A jump in the rank column adds an extra
     * line break, and a missing board or table returns strings[21].
     */
    public final String buildLeaderBoardText(int index) {
        String text = "";
        String[][] table = getTableAsStringArray(leaderBoards != null &&
                index < getLeaderBoardNames().length ? getLeaderBoardNames()[
                index] : null);
        if (table == null) {
            return strings[21];
        }
        int previousRank = 0;
        for (int j = 0; j < table.length; j++) {
            try {
                int parsedRank = Integer.parseInt(table[j][0]);
                // For ranks 1, 2, 3, 8, an extra break is added before 8; the first row never gets
                // one.
                if (j != 0 && parsedRank > previousRank + 1) {
                    text = text + "\\n";
                }
                previousRank = parsedRank;
            } catch (Exception e) {
                previousRank++;
            }
            for (int k = 0; k < table[j].length; k++) {
                if (table[j][k] != null) {
                    text = text + table[j][k];
                    // The second-to-last cell ends with ": " and every other cell with a space.
                    // For rank, user and score that gives "1 alice: 500 ".
                    if (k == table[j].length - 2) {
                        text = text + ": ";
                    } else {
                        text = text + " ";
                    }
                }
            }
            text += "\\n";
        }
        return text;
    }
    /**
     * Also refreshes the hot-chocolate values, then copies each returned table's rank, rows,
     * columns and cells into the board entry with the same name. A table name missing from
     * leaderBoards leaves board null, so the put throws and ends in the catch.
     */
    private void handleLeaderBoardTables(Hashtable response) {
        try {
            if (((Integer) response.get("retc")).intValue() != 0) {
                showPopup(strings[18], (String) response.get("msg"));
                return;
            }
            Hashtable tables = (Hashtable) response.get("tables");
            hotChocolateCount = (String) response.get("hotc");
            hotChocolateLabel = (String) response.get("hclabel");
            hotChocolateLink = (String) response.get("hclink");
            Enumeration names = tables.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                Hashtable board = (Hashtable) leaderBoards.get(name);
                Hashtable source = (Hashtable) tables.get(name);
                board.put("playerRank", source.get("userrank"));
                board.put("table", source.get("table"));
                board.put("rows", source.get("rows"));
                board.put("cols", source.get("cols"));
            }
            state = 0;
        } catch (Exception e) {
            showPopup(strings[18],
                    strings[12]);
            e.printStackTrace();
        }
    }
    /**
     * Builds the updateAvatar payload {"prof": {"change": ...}} without name, chips or props
     * "scr". It also records the coin and gem counts sent, as the baseline for
     * handleProfileUpdate.
     */
    private void buildProfileChange() {
        state = 106;
        showDialog(strings[1], strings[5]);
        Hashtable profile = new Hashtable();
        Hashtable change = copyHashtable(getPlayerAvatar().toHashtable());
        Vector inventory = playerAvatar.getInventory();
        inventory.trimToSize();
        // Because copyHashtable is shallow, the "inv" Vector in the copy is the one from
        // toHashtable, and each inventory item is appended to it.
        for (int i = 0; i < inventory.size(); i++) {
            ((Vector) change.get("inv")).addElement(inventory.elementAt(i));
        }
        // normalizeInventory runs after the inventory has been copied into the payload, and before
        // the coin and gem baseline is read.
        playerAvatar.normalizeInventory();
        lastCoinCount = playerAvatar.getCoins();
        lastGemCount = playerAvatar.getGems();
        Hashtable props = copyHashtable((Hashtable) getPlayerAvatar().
                toHashtable().get("props"));
        props.remove("scr");
        change.put("props", props);
        change.remove("name");
        change.remove("chips");
        profile.put("change", change);
        requestParams.put("prof", profile);
    }
    /**
     * Handles a getAvatar reply. If the signature is unchanged, local data is kept. Otherwise the
     * server profile is loaded over the local one, local gains since the last upload are replayed,
     * and unreported chips are added as coins.
     */
    private void handleProfileUpdate(Hashtable data) {
        Hashtable prof = (Hashtable) data.get("prof");
        String signature = buildProfileSignature(prof);
        // With a matching signature nothing is loaded, which keeps the local avatar as it is after
        // this client's own upload.
        if (profileSignature == null ||
                !profileSignature.equals(signature)) {
            profileSignature = signature;
            prof.put("name", userName);
            // These local values are captured before fromHashtable overwrites the avatar.
            int coins = getPlayerAvatar().getCoins();
            int gems = playerAvatar.getGems();
            int level = playerAvatar.getLevel();
            int hairStyle = playerAvatar.getHairStyle();
            int shirtStyle = playerAvatar.getShirtStyle();
            int hatStyle = playerAvatar.getHatStyle();
            int shoeStyle = playerAvatar.getShoeStyle();
            int petStyle = playerAvatar.getPetStyle();
            int bagStyle = playerAvatar.getBagStyle();
            int rank = playerAvatar.getRank();
            getPlayerAvatar().fromHashtable(prof);
            // Calls removeCoin once per coin the local count had above the upload baseline. For
            // example, local 12 and baseline 10 gives two calls; the gem loop does the same.
            while (coins - lastCoinCount > 0) {
                playerAvatar.removeCoin();
                coins--;
            }
            lastCoinCount = playerAvatar.getCoins();
            while (gems - lastGemCount > 0) {
                playerAvatar.removeGem();
                gems--;
            }
            lastGemCount = playerAvatar.getGems();
            // Each apply call runs only when the value read before the load was 1.
            if (level == 1)
                playerAvatar.applyLevel();
            if (hairStyle == 1)
                playerAvatar.applyHairStyle();
            if (shirtStyle == 1)
                playerAvatar.applyShirtStyle();
            if (hatStyle == 1)
                playerAvatar.applyHatStyle();
            if (shoeStyle == 1)
                playerAvatar.applyShoeStyle();
            if (petStyle == 1)
                playerAvatar.applyPetStyle();
            if (bagStyle == 1)
                playerAvatar.applyBagStyle();
            // If the rank before the load was higher than the loaded rank, the old rank is passed
            // to setInventoryLimit.
            if (rank > playerAvatar.getRank()) {
                playerAvatar.setInventoryLimit(rank);
            }
            // Chips not yet reported are added to the loaded coin count.
            getPlayerAvatar().addCoins(chipsEarned);
        }
        state = 0;
    }
    /**
     * Loads only for mode 1 and only when nothing is loaded yet; update and handlePointer call
     * this each time, so strings are reloaded after clearStrings.
     */
    public static void loadStrings(int mode) {
        if (mode == 1 && strings == null) {
            strings = new String[stringKeys.length];
            for (int index = 0; index < stringKeys.length; index++) {
                strings[index] = StringTable.getString(stringKeys[index]);
            }
        }
    }
    /**
     * Drops the cached strings; the next update or handlePointer call loads them again.
     */
    public static void clearStrings() {
        strings = null;
    }
    /**
     * Routes one reply by action id. A non-zero "retc" shows the server's "msg" in a popup, except
     * for code 3. Each success branch stores its fields and usually sets state 0 so the queue
     * advances. Any cast or null error falls to the outer catch and shows the generic popup.
     */
    private void handleResponse(int action, Hashtable response) {
        try {
            int retc = ((Integer) response.get("retc")).intValue();
            if (retc != 0) {
                // Code 3 retries the whole queue after a fresh login
                if (retc == 3 && actionQueue[0] != 101) {
                    int[] actions = new int[actionQueue.length + 1];
                    actions[0] = 101;
                    for (int index = 0; index < actionQueue.length; index++) {
                        actions[index + 1] = actionQueue[index];
                    }
                    actionQueue = actions;
                    state = 3;
                    actionIndex = 0;
                } else {
                    showPopup(strings[18], (String) response.get(
                        "msg"));
                }
                // Code 11 also resets the report counter, in addition to the retry or popup chosen
                // above.
                if (retc == 11) {
                    updateCount = 1;
                }
                return;
            }
            switch (action) {
            // Stores the token from account creation and adopts the server's user name when one is
            // returned.
            case 100:
                authToken = (String) response.get("tok");
                updateCount = 1;
                if (response.get("un") != null) {
                    userName = (String) response.get("un");
                }
                state = 0;
                return;
            case 101:
                try {
                    if (((Integer) response.get("retc")).intValue() != 0) {
                        showPopup(strings[18],
                                (String) response.get("msg"));
                    } else {
                        authToken = (String) response.get("tok");
                        updateCount = 1;
                        state = 0;
                        return;
                    }
                } catch (Exception e) {
                    showPopup(strings[18],
                            strings[12]);
                    e.printStackTrace();
                    return;
                }
                return;
            case 102:
            case 104:
            case 107:
                // Create, join and get-cafe replies all replace the party. The old avatar vector
                // is kept first so the diffs below can compare it with the new one.
                previousPartyAvatars = partyAvatars;
                lastPartyAvatars = partyAvatars;
                cafeId = ((Integer) response.get("cafeid")).
                    intValue();
                passcode = (String) response.get("passcode");
                partyName = (String) response.get("name");
                partyProperties = (Hashtable) response.get("pr");
                partyAvatars = (Vector) response.get("ava");
                state = 0;
                // Runs only when the passcode changed. If the previous current party is not
                // already in history rows 1 to 15, all rows move down one and row 15 drops out.
                // Either way row 0 becomes the new party; if the previous party was already in
                // history, row 0 is overwritten without a shift.
                String lastPass = visitedParties[0][1];
                if (!lastPass.equals(passcode)) {
                    boolean isNew = true;
                    for (int row = 1; row < visitedParties.length;
                         row++) {
                        if (visitedParties[row][1].equals(
                            lastPass)) {
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        for (int row = visitedParties.length - 1;
                             row > 0; row--) {
                            visitedParties[row][0] =
                                    visitedParties[row - 1][0];
                            visitedParties[row][1] =
                                    visitedParties[row - 1][1];
                        }
                    }
                    visitedParties[0][0] = partyName;
                    visitedParties[0][1] = passcode;
                }
                computeAvatarAlerts();
                computeStatusChanges();
                if (GameCanvas.hasExtendedSave) {
                    updateMessageLog();
                }
                // Clearing the cache makes getAvatars rebuild from the new partyAvatars.
                avatarCache = null;
                needsRefresh = true;
                canvas.refreshScreen();
                return;
            case 103:
                // The reply's name is put into the profile before loading, and the signature is
                // recorded so the following getAvatar does not apply the same profile again.
                Hashtable prof = (Hashtable) response.get(
                    "prof");
                prof.put("name", response.get("name"));
                getPlayerAvatar().fromHashtable(prof);
                profileSignature = buildProfileSignature(
                    prof);
                state = 0;
                return;
            case 106:
                if (((Integer) response.get("retc")).intValue() != 0) {
                    showPopup(strings[18],
                            (String) response.get("msg"));
                    return;
                }
                // The signature is taken from the local avatar, so a later fetch that returns
                // exactly what was uploaded is skipped.
                profileSignature = buildProfileSignature(
                    getPlayerAvatar().toHashtable());
                state = 0;
                return;
            case 108:
                handleProfileUpdate(response);
                return;
            case 109:
                try {
                    if (((Integer) response.get("retc")).intValue() != 0) {
                        showPopup(strings[18],
                                (String) response.get("msg"));
                    } else {
                        // The server confirmed the report, so the pending and saved chip counts
                        // are all cleared.
                        chipsEarned = 0;
                        savedChips = 0;
                        savedPlayTime = 0;
                        canvas.refreshScreen();
                        state = 0;
                        return;
                    }
                } catch (Exception e) {
                    showPopup(strings[18],
                            strings[12]);
                    e.printStackTrace();
                    return;
                }
                return;
            case 110:
                handleLeaderBoards(response);
                return;
            case 111:
                handleLeaderBoardTables(response);
                return;
            case 112:
                try {
                    if (((Integer) response.get("retc")).intValue() != 0) {
                        showPopup(strings[18],
                                (String) response.get("msg"));
                    } else {
                        // Rebuilds both trophy tables keyed by tag: the name table gets "name" and
                        // the image-id table gets "desc".
                        Vector tro = (Vector) response.get("tro");
                        trophyNames = new Hashtable();
                        trophyImageIds = new Hashtable();
                        for (int index = 0; index < tro.size();
                             index++) {
                            Hashtable trophy = (Hashtable) tro.elementAt(index);
                            Integer tag = (Integer) trophy.get(
                                "tag");
                            String name = (String) trophy.get(
                                "name");
                            String desc = (String) trophy.get(
                                "desc");
                            trophyNames.put("" + tag.intValue(),
                                            name);
                            trophyImageIds.put("" + tag.
                                                intValue(), desc);
                        }
                        state = 0;
                        return;
                    }
                } catch (Exception e) {
                    showPopup(strings[18],
                            strings[12]);
                    e.printStackTrace();
                    return;
                }
                return;
            case 113:
                state = 0;
                // These values are stored as returned, including null when a field is absent.
                hotChocolateCount = (String) response.get("hotc");
                hotChocolateLabel = (String) response.get("hclabel");
                hotChocolateLink = (String) response.get("hclink");
                return;
            case 114:
                dispatchResponses(response);
                return;
            }
        } catch (Exception e) {
            showPopup(strings[18], strings[12]);
            e.printStackTrace();
        }
    }
    /**
     * Splits a chained reply, whose keys are service paths, and passes each sub-reply to
     * handleResponse with the action of the first matching path.
     */
    private void dispatchResponses(Hashtable response) {
        // "retc" is removed first, so every remaining key is treated as a path whose value is a
        // Hashtable.
        response.remove("retc");
        Enumeration keys = response.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Hashtable value = (Hashtable) response.get(key);
            int action = 0;
            // Only the first match counts, so "/cafe/joinCafe" goes to 104 and "/account/login" to
            // 101; an unknown path gives action 0, which no case handles.
            for (int i = 0; i < servicePaths.length; i++) {
                if (servicePaths[i].equals(key)) {
                    action = i + 100;
                    break;
                }
            }
            handleResponse(action, value);
        }
    }
    /**
     * Called once per frame with the pressed key; advances the state machine by one step and
     * returns the new state.
     */
    public final int update(int key) {
        loadStrings(1);
        switch (state) {
        default:
          try {
              // Status 2 hands the reply to handleResponse, using the state as the action id.
              // Offline or status 3 shows the generic popup. Otherwise the call just waits 100 ms.
              if (!GameCanvas.isOffline && httpRequest.getStatus() == 2) {
                  handleResponse(state,
                                 httpRequest.getResponse());
              } else if (GameCanvas.isOffline || httpRequest.getStatus() == 3) {
                  showPopup(strings[18], strings[12]);
                  Thread.sleep(100);
              } else {
                  Thread.sleep(100);
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
          mainScreen.handleKey(key);
          break;
        case 1:
          if (popupScreen != null) {
              popupScreen.handleKey(key);
          }
          break;
        // States 3 and 0 both take the next queued action; 3 is set when a queue is started or
        // restarted.
        case 3:
          processRequestQueue();
          break;
        // State 2 moves to 4 on the next call, and 4 and 5 stay as they are until the caller
        // changes them.
        case 2:
          state = 4;
          break;
        case 4:
        case 5:
          break;
        case 0:
          processRequestQueue();
          break;
        }
        return state;
    }
    /**
     * Ticks and flushes StringTable each frame, then draws the popup in states 1, 2 and 4 and the
     * main screen otherwise.
     */
    public final void render(Graphics graphics) {
        StringTable.tick();
        StringTable.flush();
        switch (state) {
        default:
          if (mainScreen != null) {
              // The one screenDirty flag covers both screens, so whichever screen is drawn first
              // after a change is rebuilt.
              if (screenDirty) {
                  mainScreen.rebuild();
                  screenDirty = false;
              }
              mainScreen.paint(graphics, 0, 0);
          }
          break;
        case 1:
        case 2:
        case 4:
          if (popupScreen != null) {
              if (screenDirty) {
                  popupScreen.rebuild();
                  screenDirty = false;
              }
              popupScreen.paint(graphics, 0, 0);
          }
          break;
        }
    }
    /**
     * Sends the event to the main screen or the popup depending on state. The checks below then
     * add the extra popup and the closing of the popup.
     */
    public final void handlePointer(int keyCode, int eventType) {
        loadStrings(1);
        int mapped = StringTable.getKeyAction(keyCode);
        switch (state) {
        default:
          if (mainScreen != null) {
              mainScreen.handlePointer(keyCode, eventType);
          }
          break;
        case 1:
          if (popupScreen != null) {
              popupScreen.handlePointer(keyCode, eventType);
          }
          break;
        case 2:
        case 4:
        case 5:
        case 0:
          break;
        }
        // Event type 3 with code 11 opens a popup with strings[13] in any state.
        if (eventType == 3 && keyCode == 11)
            showPopup(strings[18],
                      strings[13]);
        // In popup state, event type 3 with code 1, or event type 0 whose mapped key is NUM5, sets
        // state 4.
        if (state == 1 && (eventType == 3 && keyCode == 1 ||
                eventType == 0 && mapped == Canvas.KEY_NUM5)) {
            state = 4;
        }
    }
    public static void setImageSource(ImageSource source) {
        imageSource = source;
    }
    /**
     * Replaces the main screen with a new one showing an optional title, the optional shared image
     * and the text, and shows it. The title test compares by reference, not by equals.
     */
    private void showDialog(String title, String text) {
        screenDirty = true;
        mainScreen = new UiScreen();
        mainScreen.init(1, 2, 3);
        mainScreen.setStyle(2);
        mainScreen.layout[1] = 11;
        if (title != null && title != "") {
            mainScreen.addTitle(title, null, 1);
        }
        if (imageSource != null) {
            mainScreen.addItem(0, 1, null, imageSource, 0);
        }
        mainScreen.addItem(1, 1, text, (ImageSource) null, 0);
        canvas.show(-1, mainScreen);
    }
    /**
     * Sets state 1, so input goes to the popup and the request queue stops until handlePointer
     * moves the state on.
     */
    private void showPopup(String title, String text) {
        state = 1;
        screenDirty = true;
        popupScreen = new UiScreen();
        popupScreen.init(1, 2, 0);
        popupScreen.setStyle(2);
        canvas.show(-1, popupScreen, 1,
                      2, 0);
        canvas.configureBackdrop(popupScreen, 1, 0);
        if (title != null && title != "") {
          canvas.show(-1, popupScreen, title, null, 1);
        }
        canvas.show(-1, popupScreen, 0, 1,
                      text, null, null, 0);
        canvas.show(-1, popupScreen);
    }
    /**
     * Compares the previous and current party by avatar name. It adds a message for each new
     * member, for each rank increase, for each item added to the end of an avatar's item list, and
     * for each newly owned slot entry.
     */
    private void computeAvatarAlerts() {
        AvatarData[] previous = toAvatars(previousPartyAvatars);
        AvatarData[] current = toAvatars(partyAvatars);
        // Number of entries checked for each of the nine slot groups 0 to 8.
        int[] slotCounts = new int[] {
            9, 8, 10, 10, 6, 14, 10, 5,
            9
        };
        if (avatarAlerts == null) {
            avatarAlerts = new Vector();
        } else {
            avatarAlerts.removeAllElements();
        }
        for (int i = 0; i < current.length; i++) {
            String name = current[i].getName();
            int match = -1;
            for (int j = 0; j < previous.length; j++) {
                if (name.equals(previous[j].getName())) {
                    match = j;
                    break;
                }
            }
            // With no avatar of the same name before, the avatar is new; only the join message is
            // added, and no diff is run.
            if (match < 0) {
                String text = StringTable.format(strings[
                    14], new String[] { name });
                avatarAlerts.addElement(text);
                avatarAlerts.addElement(new Integer(
                    current[i].getType()));
            } else {
                int rank;
                // Only an increase in rank creates an alert; a decrease is ignored.
                if ((rank = current[i].getRank()) > previous[match].
                        getRank()) {
                    String text = StringTable.format(strings[
                        15], new String[] {
                                          name, name, "" + rank });
                    avatarAlerts.addElement(text);
                    avatarAlerts.addElement(new Integer(
                        current[i].getType()));
                }
                Vector currentItems = current[i].getItems();
                Vector previousItems = previous[match].getItems();
                // Only items after the previous count are reported, so the lists are assumed to
                // grow at the end.
                if (currentItems.size() > previousItems.size()) {
                    for (int size = previousItems.size();
                         size < currentItems.size(); size++) {
                        AvatarMessage item = (AvatarMessage) currentItems.
                            elementAt(size);
                        String text = StringTable.format(strings[
                            16], new String[] {
                                          name, item.getText() });
                        avatarAlerts.addElement(text);
                        avatarAlerts.addElement(new Integer(
                            current[i].getType()));
                    }
                }
                int type = current[i].getType();
                for (int slot = 0; slot <= 8; slot++) {
                    // Type 0 skips slot groups 2 and 3, and type 1 skips groups 0 and 1.
                    if (type != 0 || slot != 2 && slot != 3)
                        if (type != 1 || slot != 0 && slot != 1)
                            for (int index = 0; index < slotCounts[slot];
                                 index++) {
                                if (!previous[match].hasSlot(slot,
                                          index) && current[i].
                                    hasSlot(slot, index)) {
                                    String text = StringTable.format(strings[
                                        17],
                                            new String[] {
                                            name,
                                            StringTable.getString(SlotTable.
                                            slots[slot][index] [3]) });
                                    avatarAlerts.addElement(text);
                                    avatarAlerts.
                                            addElement(new Integer(
                                        current[i].getType()));
                                }
                            }
                }
            }
        }
    }
    /**
     * Builds pairs of "name : status" text and avatar type: new members always get one, and
     * existing members only when the status changed and is not empty.
     */
    private void computeStatusChanges() {
        AvatarData[] previous = toAvatars(previousPartyAvatars);
        AvatarData[] current = toAvatars(partyAvatars);
        if (statusMessages == null) {
            statusMessages = new Vector();
        } else {
            statusMessages.removeAllElements();
        }
        for (int i = 0; i < current.length; i++) {
            String name = current[i].getName();
            int match = -1;
            for (int j = 0; j < previous.length; j++) {
                if (name.equals(previous[j].getName())) {
                    match = j;
                    break;
                }
            }
            // New members get no trailing line-break sequence, unlike changed statuses below.
            if (match < 0) {
            	statusMessages.addElement(name + " : " + current[i].getStatusText());
                statusMessages.addElement(new Integer(current[i].getType()));
            } else {
                String status;
                if (!(status = current[i].getStatusText()).equals(
                        previous[match].getStatusText()) &&
                        !status.equals("")) {
                	statusMessages.addElement(name + " : " + status + "\\n");
                    statusMessages.addElement(new Integer(
                        current[i].getType()));
                }
            }
        }
    }
    public final Vector getAvatarAlerts() {
        return avatarAlerts;
    }
    public final Vector getStatusChanges() {
        return statusMessages;
    }
    /**
     * Stored until the next party reply, when updateMessageLog appends it under the player's name
     * and clears it.
     */
    public final void setPendingMessage(String message) {
        pendingMessage = message;
    }
    /**
     * Adds the new chat lines from the party reply to messageLog, then the player's pending
     * message, then drops the oldest entries beyond 16.
     */
    private void updateMessageLog() {
        AvatarData[] lastParty = toAvatars(lastPartyAvatars);
        AvatarData[] current = toAvatars(partyAvatars);
        if (messageLog == null) {
            messageLog = new Vector(16);
        }
        Vector pending = new Vector(16);
        for (int i = 0; i < current.length; i++) {
            String name = current[i].getName();
            boolean isNew = true;
            // Only avatars that report a message are checked.
            if (current[i].hasMessage()) {
                int j;
                for (j = 0; j < lastParty.length; j++) {
                    AvatarData other = lastParty[j];
                    if (current[i].getName().equals(other.getName())) {
                        isNew = false;
                        String[] messages = current[i].getMessages();
                        String[] otherMessages = other.getMessages();
                        // Each of the first three messages is compared with the previous
                        // snapshot's first message, and the loop stops at the first one that is
                        // not new.
                        for (int k = 0; k < 3; k++) {
                            boolean changed = false;
                            // Same length with an 'x' counts as the same message when every
                            // difference falls on an 'x'. For example, "hxllo" against "hello" is
                            // unchanged, but "hxlla" is new.
                            if (messages[k] != null &&
                                    !messages[k].equals("") &&
                                    !messages[k].equals(otherMessages[0])) {
                                changed = true;
                                // Same length with 'x' masking counts as the same message
                                if (otherMessages[0] != null &&
                                        (messages[k].length() ==
                                         otherMessages[0].length
                                         ()) &&
                                        messages[k].indexOf('x') != -1) {
                                    changed = false;
                                    for (int c = 0; c <
                                         messages[k].length(); c++) {
                                        if (messages[k].charAt(
                                                c) != otherMessages[0].charAt(
                                                c) &&
                                            messages[k].charAt(c) != 'x') {
                                            changed = true;
                                            break;
                                        }
                                    }
                                }
                                if (changed) {
                                    pending.addElement(
                                        name + ": " +
                                            messages[k]);
                                }
                            }
                            if (!changed)
                                break;
                        }
                    }
                }
                // An avatar not in the previous party adds all of its non-empty messages.
                if (isNew) {
                    String[] messages = current[i].getMessages();
                    for (j = 0; j < messages.length; j++) {
                        if (messages[j] != null &&
                                !messages[j].equals("")) {
                            pending.addElement(
                                name + ": " +
                                    messages[j]);
                        }
                    }
                }
            }
        }
        // Taking from the end adds the collected lines to the log in reverse order.
        while (pending.size() > 0) {
            int last = pending.size() - 1;
            messageLog.addElement(pending.elementAt(last));
            pending.removeElementAt(last);
        }
        if (pendingMessage != null) {
            messageLog.addElement(playerAvatar.getName() +
                                       ": " + pendingMessage);
            pendingMessage = null;
        }
        // Removing from index 0 drops the oldest entries and keeps the newest 16.
        while (messageLog.size() > 16) {
            messageLog.removeElementAt(0);
        }
    }
    public final Vector getMessageLog() {
        return messageLog;
    }
    /**
     * A null log is recreated empty by save or by the next updateMessageLog.
     */
    public final void clearMessageLog() {
        messageLog = null;
    }
    /**
     * Builds a local party from AvatarDefaults without contacting the server: 10000 coins, score
     * 1000 and random slot values 5 to 24 per avatar, with party score, level, target and "ac" all
     * set to 1.
     */
    public final void resetToDefaults(boolean guest) {
        authToken = null;
        // Guest mode sets a placeholder token, one of the non-null fields that hasParty requires.
        if (guest) {
          authToken = "-";
          passcode = "-";
        }
        pin = "-";
        partyName = StringTable.getString(327731);
        cafeId = 1234;
        updateCount = 1;
        chipsEarned = 0;
        lastCoinCount = 0;
        lastGemCount = 0;
        partyAvatars = new Vector();
        for (int i = 0; i < AvatarDefaults.names.length; i++) {
            AvatarData avatar = AvatarData.create(AvatarDefaults.
                    names[i], AvatarDefaults.keys[i]);
            avatar.setCoins(10000);
            avatar.properties.put("scr", new Integer(1000));
            for (int slot = 5; slot < 25; slot++) {
                avatar.setSlot(slot, RandomUtil.nextInt(3));
            }
            Hashtable entry = avatar.toHashtable();
            partyAvatars.addElement(entry);
        }
        partyProperties = new Hashtable();
        partyProperties.put("sc", new Integer(1));
        partyProperties.put("le", new Integer(1));
        partyProperties.put("nt", new Integer(1));
        partyProperties.put("ac", new Integer(1));
        // The old boards and trophies are dropped and the avatar cache cleared, so the screens
        // show only the local party.
        leaderBoards = null;
        trophyNames = null;
        trophyImageIds = null;
        avatarCache = null;
        needsRefresh = true;
    }
    /**
     * Returns the flag and clears it, so each change is reported once.
     */
    public final boolean consumeNeedsRefresh() {
        boolean needs = needsRefresh;
        needsRefresh = false;
        return needs;
    }
    /**
     * Turns a board's column list into a rows-by-columns String grid. Each column's Hashtable
     * holds arrays under "rank", "user" and "LT-SC" or "PT-SC", and a missing board, table or
     * "cols" key gives null.
     */
    private String[][] getTableAsStringArray(String boardName) {
        if (leaderBoards == null || boardName == null) {
            return null;
        }
        Hashtable board = (Hashtable) leaderBoards.get(boardName);
        if (board == null) {
            return null;
        } else if (!board.containsKey("cols")) {
            return null;
        } else {
            int cols = ((Integer) board.get("cols")).intValue();
            int rows = ((Integer) board.get("rows")).intValue();
            Vector rowsData = (Vector) board.get("table");
            if (rowsData == null || rows < 0 || cols < 0) {
                return null;
            } else {
                // The grid is clipped to the column entries present and to the longest array. For
                // example, cols 3 and rows 10, with 2 columns of 5 values, gives a 5 by 2 grid.
                cols = Math.min(cols, rowsData.size());
                rows = Math.min(rows, longestColumn(rowsData));
                String[][] grid = new String[rows][cols];
                for (int j = 0; j < cols; j++) {
                    // The rank, user and score arrays write into the same column j, so when more
                    // than one is present the later one overwrites it, with the score written
                    // last.
                    Hashtable cell = (Hashtable) rowsData.elementAt(j);
                    Integer[] ranks = (Integer[]) cell.get("rank");
                    if (ranks != null) {
                        for (int k = 0; k < ranks.length && k < rows; k++) {
                            int value = ranks[k].intValue();
                            grid[k][j] = "" + value;
                        }
                    }
                    String[] users = (String[]) cell.get("user");
                    if (users != null) {
                        for (int k = 0; k < users.length && k < rows; k++) {
                            grid[k][j] = "" + users[k];
                        }
                    }
                    // Lifetime scores ("LT-SC") are used first, and period scores ("PT-SC") only
                    // when there are none.
                    Integer[] scores = (Integer[]) cell.get("LT-SC");
                    if (scores == null) {
                        scores = (Integer[]) cell.get("PT-SC");
                    }
                    if (scores != null) {
                        for (int k = 0; k < scores.length && k < rows; k++) {
                            int value = scores[k].intValue();
                            grid[k][j] = "" + value;
                        }
                    }
                }
                return grid;
            }
        }
    }
    /**
     * Returns the length of the longest array value among all the columns' values; Integer[] and
     * String[] both count, and non-array values are skipped.
     */
    private static int longestColumn(Vector columns) {
        int longest = 0;
        for (int j = 0; j < columns.size(); j++) {
            Hashtable cell = (Hashtable) columns.elementAt(j);
            Enumeration values = cell.elements();
            while (values.hasMoreElements()) {
                Object value = values.nextElement();
                if (value instanceof Object[]) {
                    longest = Math.max(longest, ((Object[]) value).length);
                }
            }
        }
        return longest;
    }
}
