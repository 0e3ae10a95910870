/*
 * Runs a scene built from a tile map, fixed object slots and a row of avatar seats, including a
 * scripted intro that orbits the camera around the map. loadLevel parses a level stream into
 * packed object, fixed-slot and seat arrays and hands the tile grid to Camera. loadStateResources
 * and loadAvatarFrames fill the sprite tables, and changeState picks a mode and seats the avatars.
 * Each tick, update advances animations, input, the camera glide, dialogs and the intro, and
 * returns an event code; paintWorld then draws tiles, objects, avatars, labels, HUD and dialogs.
 * loadLevel has to run before loadStateResources(4, 1), which sizes slotPlayers from the seat
 * count, and changeState for any state but 4 needs the stage 3 buttons.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   /**
    * Direction and action bits set by onKey: 1 and 2 move the cursor left and right, 4 and 8 move
    * it up and down, 16 selects, 32 is the pound action. Only the 0x30 bits survive a later key
    * event.
    */
   private int keyState;
   /**
    * Key code queued by onKey for event type 3; -1 means nothing is queued.
    */
   private int pendingKey = -1;

   /**
    * One packed int per fixed slot: the type in the top byte, the tile column in bits 16 to 23 and
    * the tile row plus one in bits 8 to 15, as written by loadLevel.
    */
   private int[] fixedSlots;
   /**
    * One packed int per avatar seat: the column in bits 16 to 23 and the row plus one in bits 8 to
    * 15, an x offset in hundredths of a tile in the top byte and a y offset in hundredths of a
    * tile in the low byte.
    */
   private int[] npcSlots;
   /**
    * Scene objects, packed like fixedSlots; the top byte indexes sceneItemIds, except type 7,
    * which draws the avatar sprite.
    */
   private int[] objectData;

   /**
    * Event codes returned by processInput when a focused slot is selected, indexed by frame type
    * modulo 100. A seat's type 106 or 107 therefore maps to entries 6 and 7.
    */
   private static final int[] cueIds = new int[]{73, 74, 75, 76, 78, 79, 77, 72};
   /**
    * Maps the argument of setPendingState to a focusIndex. update redirects the results 106, 107,
    * 108 and 6 to the selected seat once the dialog text has been chosen.
    */
   private static final int[] eventStateMap
         = new int[]{0, 107, 108, 3, 1, 2, 4, 106, 5, 6};

   /**
    * Image ids for scene objects by type. Entries of -1 get no sprite, so paintWorld and update
    * skip those types.
    */
   private static final int[] sceneItemIds = new int[]{3538946, 3538947, 3538948, 3538949, 3538950, 3538951,
         3538952, 3538953, 3538954, -1, 3538955, 3538956, -1, -1, -1, -1, -1, 3538957, 3538958, 3538959, 3538960,
         3538961, 3538962, -1};
   /**
    * Avatar-sprite images: getAvatarSprite picks one by the main player's level, clamped to the
    * last entry, and uses the last entry during the intro.
    */
   private static final int[] characterIds = new int[]{3538953, 3538963, 3538964, 3538965, 3604480};
   /**
    * One sprite per fixed slot index; paintWorld draws sprite i at fixed slot i, and the hit tests
    * use its first collision box.
    */
   private static final int[] npcIds = new int[]{3604481, 3604482, 3604483, 3604484, 3604485, 3604486};
   /**
    * Icon images indexed in step with textIds; getCharacterSprite uses the same index for both
    * tables.
    */
   private static final int[] avatarIds = new int[]{3670019, 3670020, 3670021, 3670022, 3670023, 3670024, 3670025,
         3670026, 3670027, 3670028, 3670029, 3670030, 3670031, 3670032, 3670033, 3670034, 3670035, 3670036, 3670037,
         3670038, 3670039, 3670040};
   private static final int[] textIds = new int[]{3473457, 3473445, 3473461, 3473465, 3473449, 3473459, 3473452,
         3473454, 3473463, 3473455, 3473466, 3473448, 3473446, 3473462, 3473460, 3473451, 3473447, 3473464, 3473456,
         3473453, 3473458, 3473450};
   /**
    * Per-level images; the HUD draws the one for the player's level, clamped to the last entry,
    * and the rank row draws the first entries.
    */
   private static final int[] extraIds = new int[]{3670041, 3670042, 3670043, 3670044, 3670045};
   /**
    * Avatar frame sets mirrored by frameSprites. Sets 0 to 7 are body layers, chosen by gender,
    * body type and head style. Set 8 holds the seat markers and the HUD frame, and the two sets
    * from 9 and from 13 hold faces for gender 0 and gender 1. Hair uses the two sets from 11 and
    * from 15, with three images per item, and accessories use sets 17 to 26. Entries of -1 are
    * never loaded.
    */
   private static final int[][] resourceIds
         = new int[][]{{3670046, 3670047, 3670048, 3670049, 3670050, 3670051, 3670052}, {3670053, 3670054, 3735552
         , 3735553, 3735554, 3735555, 3735556}, {3735557, 3735558, 3735559, 3735560, 3735561, 3735562, 3735563},
         {3801088, 3801089, 3801090, 3801091, 3801092, 3801093, 3801094}, {3801095, 3801096, 3801097, 3801098,
         3801099, 3801100, 3866624}, {3866625, 3866626, 3866627, 3866628, 3866629, 3866630, 3866631}, {3866632,
         3866633, 3866634, 3866635, 3866636, 3866637, 3866638}, {3932160, 3932161, 3932162, 3932163, 3932164,
         3932165, 3932166}, {3932167, 3932168, 3932169, 3932170, 3932171, 3932172}, {3932174, 3932175, 3932176,
         3932177, 3932178, 3932179, 3932180, 3932181}, {3932183, 3932184, 3932185, 3932186, 3932187, 3932188,
         3932189, 3932190}, {3932191, 3932192, 3932193, 3932194, -1, -1, 3932195, 3932196, 3932197, 3932198,
         3932199, 3932200, 3932201, 3932202, 3932203, 3932204, -1, -1, 3932205, 3932206, 3932207, 3932208
               , 3997696, 3997697}, {3997698, 3997699, 3997700, 3997701, -1, -1, 3997702, 3997703, 3997704, 3997705
         , 3997706, 3997707, 3997708, 3997709, 3997710, 3997711, -1, -1, 3997712, 3997713, 3997714, 3997715,
         3997716, 3997717}, {3997719, 3997720, 3997721, 3997722, 3997723, 3997724, 3997725, 3997726, 3997727},
         {3997729, 3997730, 3997731, 3997732, 3997733, 3997734, 3997735, 3997736, 3997737}, {3997739, -1, -1,
         3997740, -1, -1, 3997741, -1, -1, 3997742, -1, -1, 3997743, 3997744, 3997745, 3997746, -1, -1, 3997747,
         3997748, 3997749, 3997750, -1, -1, 3997751, -1, -1}, {3997753, -1, -1, 3997754, -1, -1, 3997755, -1, -1,
         3997756, -1, -1, 3997757, 3997758, 3997759, 3997760, -1, -1, 3997761, 3997762, 3997763, 3997764, -1, -1,
         3997765, -1, -1}, {3997766, 3997767, 3997768, 3997769, 3997770, 3997771}, {3997772, 3997773, 3997774,
         3997775, 3997776, 3997777}, {3997778, 3997779, 3997780, 3997781, 3997782, 3997783, 3997784, 3997785,
         3997786, 3997787, 3997788, 3997789, 3997790, 3997791}, {3997792, 3997793, 3997794, 3997795, 3997796,
         3997797, 3997798, 3997799, 3997800, 3997801, 3997802, 3997803, 3997804, 3997805}, {3997806, 3997807,
         3997808, 3997809, 3997810, 3997811, 3997812, 3997813, 3997814, 3997815}, {3997816, 3997817, 3997818,
         3997819, 3997820, 3997821, 3997822, 3997823, 3997824, 3997825}, {3997826, 3997827, 3997828, 3997829,
         3997830}, {3997831, 3997832, 3997833, 3997834, 3997835}, {3997836, 3997837, 3997838, 3997839, 3997840,
         3997841, 3997842, 3997843, 4063232}, {4063233, 4063234, 4063235, 4063236, 4063237, 4063238, 4063239,
         4063240, 4063241}};

   /**
    * Body variant that paintAvatar uses instead of the avatar's own variant when its flag argument
    * is set; assigned 6 in the static block.
    */
   private static final int defaultFrame;
   /**
    * Scene mode. The code tests for 0 (cursor browsing), 6 (button cycling), 4 (intro), 1, 2 and
    * 3, and each branch in update, updateDialog and paintWorld depends on it.
    */
   private int state;
   private CafeController flow;
   private AvatarData[] players;
   private AvatarData[] slotPlayers;
   private AvatarData mainPlayer;
   /**
    * Seat index reserved for the main player; 10 is the default layout, and toggleSlotLayout moves
    * it to 0 or 5.
    */
   private int selectedSlot = 10;
   private Camera camera;
   private ImageSource[] itemSprites;
   private ImageSource[] avatarSprites;
   private ImageSource[] npcSprites;
   private ImageSource[] iconSprites;
   private ImageSource[] textSprites;
   private ImageSource[] stateSprites;
   private ImageSource[][] frameSprites;
   private ImageSource[] hudSprites;
   private ImageSource cursorSprite;
   private int focusIndex;
   private String[] hints;
   private TextFont[] fonts;
   /**
    * Cursor position in map pixels scaled by 256 (8.8 fixed point); processInput clamps it to the
    * map.
    */
   private int scrollX;
   private int scrollY;
   /**
    * Vertical offset of the world drawing below the HUD strip: 22 in states 0, 6, 2 and 3,
    * otherwise 0.
    */
   private int offsetY;
   /**
    * Current camera position during a glide; targetX and targetY hold the position the glide
    * starts from, and animTime counts its remaining milliseconds out of 1000.
    */
   private int animX;
   private int animY;
   private int targetX;
   private int targetY;
   private int animTime;
   private UiScreen dialog;
   /**
    * Milliseconds left before a text bubble closes; Integer.MIN_VALUE marks a dialog that never
    * times out.
    */
   private int bubbleTimer;
   private boolean dialogDone = false;
   private AvatarData focusPlayer;
   /**
    * Set by a select or key 14 during the intro; update then jumps to the next break point that
    * carries an event.
    */
   private boolean skipRequested = false;
   /**
    * Index of the next intro break point in AvatarDefaults.introBreakPoints; entry introPart - 1
    * is the one last passed.
    */
   private int introPart;
   /**
    * Milliseconds to hold at a break point. Integer.MIN_VALUE holds the intro until a select or
    * key 1 sets it to zero.
    */
   private int waitTime;
   /**
    * Orbit speed, in introPos units per second.
    */
   private int scrollSpeed;
   /**
    * Orbit angle scaled by 1024; introPos >> 10 is compared with break points and passed to the
    * sine and cosine lookups.
    */
   private int introPos;
   private AvatarData[] introPlayers;
   /**
    * Event still to be returned from the intro after the current wait; -1 means none, and 0 is
    * consumed without producing an event.
    */
   private int pendingEvent;
   private int[] cameraPos;
   /**
    * Height of the first body frame; used to lift the camera and the intro bubbles above a seat.
    */
   private int headerHeight;
   /**
    * Zero until computeHudOffset has run; afterwards the y at which paintAvatar draws in mode 3.
    */
   private int hudOffset = 0;
   private ImageSource titleSprite;
   private ScoreBar scoreBar;
   private UiScreen[] introDialogs;
   /**
    * String id of a hint chosen in stage 5, shown instead of the main player's label on about half
    * the dialogs; -1 when no hint applies.
    */
   private int pendingAction = -1;
   private int cycleIndex;
   private ImageSource leftButton;
   private ImageSource rightButton;
   private int buttonWidth;
   /**
    * One-shot flag consumed by updateDialog for fixed slot 2; it is saved and restored with
    * selectedSlot.
    */
   private boolean pendingIntroHint;
   /**
    * Index into eventStateMap applied on the next update; -1 means nothing is pending.
    */
   private int pendingState;
   /**
    * Milliseconds left in the intro fade, which is 2000 ms long; it fades in while introRunning
    * and out after the last break point.
    */
   private int introTimer;
   private boolean introRunning;
   /**
    * Pose code for each of the 24 seats, used by applySlotFrames.
    */
   private static final int[] slotLayout;
   /**
    * Seat groups whose avatars are reposed and restarted together by applySlotFrames and update.
    */
   private static final int[][] slotGroups;

   /**
    * Stores the collaborators that most other methods dereference, so it has to be called first.
    */
   public final void setup(CafeController flow, Camera camera,
         TextFont[] fonts) {
      this.flow = flow;
      this.camera = camera;
      this.fonts = fonts;
   }

   /**
    * Appends one default avatar for each entry of AvatarDefaults.defaultKinds after the real
    * players, so the last defaultKinds.length entries are always defaults; assignSlots relies on
    * that split. For example, 3 players and 2 default kinds give 5 entries, with the defaults at 3
    * and 4.
    */
   private void extendPlayers() {
      AvatarData[] extended = new AvatarData[this.players.length
            + AvatarDefaults.defaultKinds.length];
      int avatarIndex = 0;

      for (int i = 0; i < extended.length; i++) {
         if (i < this.players.length) {
            extended[i] = this.players[i];
         } else {
            extended[i] = AvatarData.create(
                  AvatarDefaults.defaultKinds[avatarIndex],
                  AvatarDefaults.defaultVariants[avatarIndex]);
            avatarIndex++;
         }
      }

      this.players = extended;
   }

   /**
    * Switches mode. State 4 builds the intro once; every other state reloads the avatars from
    * flow, seats them and rebuilds the dialog. stateId 25 drops the focused player and any pending
    * state, then starts a one-second glide from the current camera position.
    */
   public final void changeState(int newState, int stateId) {
      if (stateId == 25) {
         this.focusPlayer = null;
         this.pendingState = -1;
      }

      this.state = newState;
      // States 0, 6, 2 and 3 draw the world 22 pixels down to leave room for the HUD strip.
      if (this.state != 0 && this.state != 6 && this.state != 2 && this.state
            != 3) {
         this.offsetY = 0;
      } else {
         this.offsetY = 22;
      }

      int w = StringTable.getScreenWidth();
      int h = StringTable.getScreenHeight();
      if (newState == 4) {
         // The intro is kept until clearIntro nulls it, so re-entering state 4 resumes the
         // existing one.
         if (this.introPlayers != null) {
            return;
         }

         this.introPlayers = this.createIntroPlayers();

         for (int i = 0; i < this.introPlayers.length; i++) {
            // A random starting frame keeps the avatars from animating in lockstep.
            this.introPlayers[i].setAnimFrame(RandomUtil.nextInt(10000));
         }

         this.introDialogs = new UiScreen[AvatarDefaults.npcDefaults.length];

         for (int i = 0; i < this.introDialogs.length; i++) {
            // Slot indexes put the fixed slots first and the seats after them, so
            // npcDefaults[i][0] names a seat.
            int idx = this.fixedSlots.length
                  + AvatarDefaults.npcDefaults[i][0];
            int textId = AvatarDefaults.npcDefaults[i][1];
            UiScreen bubble = new UiScreen();
            bubble.setStyle(1, 1, 3);
            bubble.setButtons(15);
            bubble.addItem(0, 1, StringTable.getString(textId),
                  (Image[]) null, -1);
            int bubbleWidth = bubble.measureWidth(w);
            int bubbleHeight = bubble.measureHeight(bubbleWidth, h);
            // Centres the bubble over the seat and keeps it inside the map width (tiles times 32).
            // A 100-pixel bubble over a seat at x 20 starts at -30 and is moved to 1.
            int bubbleX = this.getSlotX(idx) - (bubbleWidth >> 1);
            int mapWidth = this.camera.tilesW << 5;
            if (bubbleX < 0) {
               bubbleX = 1;
            } else if (bubbleX + bubbleWidth >= mapWidth) {
               bubbleX = mapWidth - bubbleWidth - 1;
            }

            // Puts the bubble above the seat: headerHeight plus its own height plus a sixteenth of
            // the screen height higher than the seat's y.
            bubble.setBounds(bubbleX, this.getSlotY(idx) - this.headerHeight - bubbleHeight - (h >> 4),
                  bubbleWidth, bubbleHeight);
            this.introDialogs[i] = bubble;
         }

         // A pendingEvent of 0 lets the first pass through the intro clear the dialog without
         // returning an event. introPart starts at 1 because the slowdown code also reads entry
         // introPart - 1.
         this.pendingEvent = 0;
         this.introPart = 1;
         this.scrollSpeed = AvatarDefaults.introSpeed;
         this.introPos = 0;
         this.introTimer = 2000;
         this.introRunning = true;
         this.cameraPos = new int[2];
         return;
      }

      // Avatars are fetched again on every non-intro change, so the seats follow the controller's
      // current list.
      this.mainPlayer = this.flow.getPlayerAvatar();
      this.players = this.flow.getAvatars();
      this.extendPlayers();
      this.assignSlots();
      // Poses and random frames are reapplied only when the controller reports a refresh, which
      // keeps running animations undisturbed otherwise.
      if (this.flow.consumeNeedsRefresh()) {
         this.applySlotFrames();

         for (int i = 0; i < this.players.length; i++) {
            this.players[i].setAnimFrame(RandomUtil.nextInt(10000));
         }
      }

      // Cursor sequence 0 is used while something is focused and 1 otherwise; update makes the
      // same choice when the focus changes.
      if (newState == 0) {
         if (this.focusIndex >= 0) {
            this.cursorSprite.play(0, -1, true);
         } else {
            this.cursorSprite.play(1, -1, true);
         }

         this.animTime = 0;
      } else if (stateId == 25) {
         this.targetX = this.camera.posX;
         this.targetY = this.camera.posY;
         this.animTime = 1000;
      }

      this.updateDialog();
      this.leftButton.play(0, 1, true);
      this.rightButton.play(0, 1, true);
      // The left button's width is also used to place the right button.
      this.buttonWidth = this.leftButton.getWidth();
   }

   /**
    * Creates one intro avatar per seat, cycling through AvatarDefaults.playerKinds; with 24 seats
    * and 5 kinds, seat 7 gets kind 2.
    */
   private AvatarData[] createIntroPlayers() {
      AvatarData[] created = new AvatarData[this.npcSlots.length];

      for (int i = 0; i < created.length; i++) {
         created[i] = AvatarData.create(AvatarDefaults.playerKinds[i
               % AvatarDefaults.playerKinds.length], null);
      }

      return created;
   }

   /**
    * After this, the next changeState(4) rebuilds the intro players and bubbles from scratch.
    */
   public final void clearIntro() {
      this.introPlayers = null;
      this.introDialogs = null;
      this.cameraPos = null;
   }

   /**
    * Frees every loaded sprite and drops the level data. The cursor, score bar, title and button
    * sprites, and the frameSprites array, are dereferenced directly, so the stages that create
    * them must have run; the other arrays go through releaseSprites, which tolerates nulls.
    */
   public final void release() {
      this.clearIntro();
      this.hints = null;
      this.cursorSprite.release();
      this.cursorSprite = null;
      this.slotPlayers = null;
      this.scoreBar.icon.release();
      this.scoreBar.icon = null;
      this.scoreBar.digitValues = null;
      this.scoreBar = null;
      this.objectData = null;
      this.fixedSlots = null;
      this.npcSlots = null;
      releaseSprites(this.itemSprites);
      this.itemSprites = null;
      releaseSprites(this.avatarSprites);
      this.avatarSprites = null;
      releaseSprites(this.npcSprites);
      this.npcSprites = null;
      this.titleSprite.release();
      this.titleSprite = null;
      this.leftButton.release();
      this.leftButton = null;
      this.rightButton.release();
      this.rightButton = null;
      releaseSprites(this.iconSprites);
      this.iconSprites = null;
      releaseSprites(this.textSprites);
      this.textSprites = null;
      releaseSprites(this.stateSprites);
      this.stateSprites = null;

      for (int i = 0; i < this.frameSprites.length; i++) {
         releaseSprites(this.frameSprites[i]);
      }

      this.frameSprites = null;
      releaseSprites(this.hudSprites);
      this.hudSprites = null;
      // A zero viewport stays in place until centerCamera or loadLevel sets it again.
      this.camera.viewWidth = 0;
      this.camera.viewHeight = 0;
   }

   /**
    * Skips a null array and null entries, since sparse tables such as itemSprites leave holes.
    */
   private static void releaseSprites(ImageSource[] sprites) {
      if (sprites != null) {
         for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
               sprites[i].release();
            }
         }
      }
   }

   /**
    * Restores the full-screen viewport, for example after release zeroed it.
    */
   public final void centerCamera() {
      this.camera.setViewport(StringTable.getScreenWidth(), StringTable.getScreenHeight());
   }

   /**
    * Loads only the frames needed to draw one avatar, as opposed to stage 5, which loads every
    * set. It loads the item in the given equipment slot, the gender's default face and hair when
    * that slot is not the one being loaded, the HUD frame 8[5], a gender-dependent entry of set
    * 19, and both body layers for the avatar's variant. It then computes hudOffset once.
    */
   public final void loadAvatarFrames(AvatarData avatar, int slot) {
      if (this.frameSprites == null) {
         this.frameSprites = new ImageSource[resourceIds.length][];
      }

      int item = avatar.getSlotItem(slot);
      int set;
      // Equipment slot s maps to frame set 9 + 2*s; slot must be 0 to 8.
      switch (slot) {
         case 0:
            set = 9;
            break;
         case 1:
            set = 11;
            break;
         case 2:
            set = 13;
            break;
         case 3:
            set = 15;
            break;
         case 4:
            set = 17;
            break;
         case 5:
            set = 19;
            break;
         case 6:
            set = 21;
            break;
         case 7:
            set = 23;
            break;
         case 8:
            set = 25;
            break;
         default:
            set = -1;
            break;
      }

      // Sets are allocated lazily at their full length so that paintAvatar can index them by item.
      if (this.frameSprites[set] == null) {
         this.frameSprites[set] = new ImageSource[resourceIds[set].length];
      }

      // Hair items occupy three entries, item * 3 to item * 3 + 2, which paintAvatar draws as
      // three layers at different depths.
      if (slot == 1) {
         this.frameSprites[set][item * 3] = new ImageSource(
               ImageLoader.loadImage(resourceIds[set][item * 3], true), true);
         this.frameSprites[set][item * 3 + 1] = new ImageSource(
               ImageLoader.loadImage(resourceIds[set][item * 3 + 1], true),
               true);
         this.frameSprites[set][item * 3 + 2] = new ImageSource(
               ImageLoader.loadImage(resourceIds[set][item * 3 + 2], true),
               true);
      } else {
         this.frameSprites[set][item] = new ImageSource(
               ImageLoader.loadImage(resourceIds[set][item], true), true);
      }

      if (this.frameSprites[19] == null) {
         this.frameSprites[19] = new ImageSource[resourceIds[19].length];
      }

      if (avatar.getGender() == 0) {
         this.frameSprites[19][4] = new ImageSource(
               ImageLoader.loadImage(resourceIds[19][4], true), true);
      } else {
         this.frameSprites[19][1] = new ImageSource(
               ImageLoader.loadImage(resourceIds[19][1], true), true);
      }

      if (this.frameSprites[8] == null) {
         this.frameSprites[8] = new ImageSource[resourceIds[8].length];
      }

      // Needed by computeHudOffset and by paintAvatar in mode 3.
      this.frameSprites[8][5] = new ImageSource(
            ImageLoader.loadImage(resourceIds[8][5], true), true);
      int variant = avatar.getVariant();
      if (avatar.getGender() == 0) {
         // These are the defaults paintAvatar falls back to when no face or hair is worn: gender 0
         // uses face 1 from set 9 and hair 1 (entries 3 to 5) from set 11, and gender 1 uses face
         // 0 from set 13 and hair 0 (entries 0 to 2) from set 15.
         if (slot != 0) {
            if (this.frameSprites[9] == null) {
               this.frameSprites[9] = new ImageSource[resourceIds[9].length];
            }

            this.frameSprites[9][1] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[9][1], true), true);
         }

         if (slot != 1) {
            if (this.frameSprites[11] == null) {
               this.frameSprites[11] = new ImageSource[resourceIds[11].length];
            }

            this.frameSprites[11][3] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[11][3], true), true);
            this.frameSprites[11][4] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[11][4], true), true);
            this.frameSprites[11][5] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[11][5], true), true);
         }

         // Body type 0 maps to set 0 and any other body type to set 2 here, and to sets 4 and 6
         // for gender 1, matching paintAvatar's baseSet plus bodyType * 2 when headStyle is 0.
         if (avatar.getBodyType() == 0) {
            if (this.frameSprites[0] == null) {
               this.frameSprites[0] = new ImageSource[resourceIds[0].length];
            }

            this.frameSprites[0][variant] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[0][variant], true), true);
            this.frameSprites[0][variant + 1] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[0][variant + 1], true),
                  true);
         } else {
            if (this.frameSprites[2] == null) {
               this.frameSprites[2] = new ImageSource[resourceIds[2].length];
            }

            this.frameSprites[2][variant] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[2][variant], true), true);
            this.frameSprites[2][variant + 1] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[2][variant + 1], true),
                  true);
         }
      } else {
         if (slot != 0) {
            if (this.frameSprites[13] == null) {
               this.frameSprites[13] = new ImageSource[resourceIds[13].length];
            }

            this.frameSprites[13][0] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[13][0], true), true);
         }

         if (slot != 1) {
            if (this.frameSprites[15] == null) {
               this.frameSprites[15] = new ImageSource[resourceIds[15].length];
            }

            this.frameSprites[15][0] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[15][0], true), true);
            this.frameSprites[15][1] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[15][1], true), true);
            this.frameSprites[15][2] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[15][2], true), true);
         }

         if (avatar.getBodyType() == 0) {
            if (this.frameSprites[4] == null) {
               this.frameSprites[4] = new ImageSource[resourceIds[4].length];
            }

            this.frameSprites[4][variant] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[4][variant], true), true);
            this.frameSprites[4][variant + 1] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[4][variant + 1], true),
                  true);
         } else {
            if (this.frameSprites[6] == null) {
               this.frameSprites[6] = new ImageSource[resourceIds[6].length];
            }

            this.frameSprites[6][variant] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[6][variant], true), true);
            this.frameSprites[6][variant + 1] = new ImageSource(
                  ImageLoader.loadImage(resourceIds[6][variant + 1], true),
                  true);
         }
      }

      if (this.hudOffset == 0) {
         this.computeHudOffset();
      }
   }

   /**
    * Staged loader: for stateId 4 each resourceId from 1 to 6 loads one group, so loading can be
    * spread over several calls; stages 8 and 23 only load the text sprites in stage 1.
    */
   public final void loadStateResources(int stateId, int resourceId) {
      if (stateId == 4) {
         switch (resourceId) {
            case 0:
               return;
            case 1:
               // Hint texts are indexed by fixed-slot type; paintWorld shows one under a focused
               // fixed slot when the type is below 6.
               this.hints = new String[6];
               this.hints[0] = StringTable.getString(393228);
               this.hints[1] = StringTable.getString(393229);
               this.hints[2] = StringTable.getString(393231);
               this.hints[3] = StringTable.getString(393230);
               this.hints[4] = StringTable.getString(393235);
               this.hints[5] = StringTable.getString(393286);
               this.cursorSprite = new ImageSource(
                     ImageLoader.loadImage(
                     new int[]{3473488, 3473489},
                     false), true);
               CafeController.setImageSource(new ImageSource(
                     ImageLoader.loadImage(
                     3473490, false), true));
               // Sized from the seat count, so loadLevel must already have filled npcSlots.
               this.slotPlayers = new AvatarData[this.npcSlots.length];
               return;
            case 2:
               this.itemSprites = new ImageSource[sceneItemIds.length];

               for (int i = 0; i < sceneItemIds.length; i++) {
                  if (sceneItemIds[i] != -1) {
                     this.itemSprites[i] = new ImageSource(
                           ImageLoader.loadImage(sceneItemIds[i],
                                 false), true);
                  }
               }

               this.avatarSprites = new ImageSource[characterIds.length];

               for (int i = 0; i < characterIds.length; i++) {
                  this.avatarSprites[i] = new ImageSource(
                        ImageLoader.loadImage(characterIds[i],
                              false), true);
               }

               // NPC sprites are reused when already loaded; release nulls them, so a later
               // session reloads.
               if (this.npcSprites == null) {
                  this.npcSprites = new ImageSource[npcIds.length];

                  for (int i = 0; i < npcIds.length; i++) {
                     this.npcSprites[i] = new ImageSource(
                           ImageLoader.loadImage(npcIds[i], false),
                           true);
                  }
               }
               break;
            case 3:
               this.titleSprite = new ImageSource(
                     ImageLoader.loadImage(3604489, false), true);
               this.scoreBar = new ScoreBar(new ImageSource(
                     ImageLoader.loadImage(3604490, false), true));
               this.leftButton = new ImageSource(
                     ImageLoader.loadImage(
                     new int[]{3604491, 3670016}, false),
                     true);
               this.rightButton = new ImageSource(
                     ImageLoader.loadImage(
                     new int[]{3670017, 3670018}, false),
                     true);
               return;
            case 4:
               this.iconSprites = new ImageSource[avatarIds.length];

               for (int i = 0; i < avatarIds.length; i++) {
                  this.iconSprites[i] = new ImageSource(
                        ImageLoader.loadImage(avatarIds[i],
                              false), true);
               }

               this.stateSprites = new ImageSource[extraIds.length];

               for (int i = 0; i < extraIds.length; i++) {
                  this.stateSprites[i] = new ImageSource(
                        ImageLoader.loadImage(extraIds[i], false),
                        true);
               }
               break;
            case 5: {
               if (this.frameSprites == null) {
                  this.frameSprites = new ImageSource[resourceIds.length][];
               }

               // Fills every frame that is not loaded yet, so frames that loadAvatarFrames loaded
               // earlier are kept, not replaced.
               for (int set = 0; set < resourceIds.length; set++) {
                  if (this.frameSprites[set] == null) {
                     this.frameSprites[set]
                           = new ImageSource[resourceIds[set].length];
                  }

                  for (int frame = 0; frame < resourceIds[set].length; frame++) {
                     if (resourceIds[set][frame] != -1
                           && this.frameSprites[set][frame] == null) {
                        this.frameSprites[set][frame] = new ImageSource(
                              ImageLoader.loadImage(resourceIds[set][frame], false), true);
                     }
                  }
               }

               if (this.hudOffset == 0) {
                  this.computeHudOffset();
               }

               // Frame 0 of body set 0 must exist here; headerHeight lifts the camera glide and
               // the intro bubbles.
               this.headerHeight = this.frameSprites[0][0].getHeight();
               // pick one of the hints that still apply to the player
               Vector choices = new Vector(3);
               AvatarData player = this.flow.getPlayerAvatar();
               // Each test adds the code of one hint that still applies: 1 while the controller
               // holds fewer than 30 avatars, 2 while the player's level is below the trait count,
               // and 0 while the player is not locked.
               if (this.flow.getAvatarCount() < 30) {
                  choices.addElement(new Integer(1));
               }

               if (player.getLevel() < AvatarData.traits.length) {
                  choices.addElement(new Integer(2));
               }

               if (!player.isLocked()) {
                  choices.addElement(new Integer(0));
               }

               // With no applicable hint, updateDialog always shows the main player's own label.
               if (choices.size() == 0) {
                  this.pendingAction = -1;
                  return;
               }

               switch ((Integer) choices.elementAt(RandomUtil.nextInt(choices.size()))) {
                  case 0:
                     this.pendingAction = 458780;
                     return;
                  case 1:
                     this.pendingAction = 458781;
                     return;
                  case 2:
                     this.pendingAction = 458782;
                     break;
                  default:
                     break;
               }
               return;
            }
            case 6:
               // HUD parts as paintWorld uses them: 0 is tiled across the top strip, 1 is drawn at
               // the right edge, 2 and 3 are plain and golden slot markers, and 4 is drawn before
               // the score.
               this.hudSprites = new ImageSource[5];
               this.hudSprites[0] = new ImageSource(
                     ImageLoader.loadImage(4063242, true), true);
               this.hudSprites[1] = new ImageSource(
                     ImageLoader.loadImage(4063243, true), true);
               this.hudSprites[2] = new ImageSource(
                     ImageLoader.loadImage(4063244, true), true);
               this.hudSprites[3] = new ImageSource(
                     ImageLoader.loadImage(4063245, true), true);
               this.hudSprites[4] = new ImageSource(
                     ImageLoader.loadImage(3604489, true), true);
               break;
            default:
               break;
         }
         return;
      }

      // States 8 and 23 only need the text sprites that getCharacterSprite returns when asText is
      // set.
      if (stateId == 8 || stateId == 23) {
         switch (resourceId) {
            case 1:
               this.textSprites = new ImageSource[textIds.length];

               for (int i = 0; i < textIds.length; i++) {
                  this.textSprites[i] = new ImageSource(
                        ImageLoader.loadImage(textIds[i],
                              false), true);
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Reads the first collision box of frame 0 of the HUD frame 8[5]; its second value is the box
    * top relative to the anchor. The negation means drawing at hudOffset puts that top at y 0: a
    * top of -40 gives hudOffset 40.
    */
   private void computeHudOffset() {
      ImageSource hud = this.frameSprites[8][5];
      this.hudOffset = -hud.getCollisionBoxes()[
            hud.getBoxIndex(0) + 1];
   }

   /**
    * Returns the fourth value of the HUD frame's first box, the one getHitHeight treats as a
    * height.
    */
   public final int getHudTop() {
      ImageSource hud = this.frameSprites[8][5];
      return hud.getCollisionBoxes()[
            hud.getBoxIndex(0) + 3];
   }

   /**
    * In the intro, key events also go to the open dialog. A press (type 0) keeps only the select
    * and pound bits and sets at most one direction bit, so a new press replaces the old direction.
    * A release (type 1) clears the direction bits.
    */
   public final void onKey(int keyCode, int eventType) {
      if (this.state == 4 && this.dialog != null) {
         this.dialog.onKey(keyCode, eventType);
      }

      if (eventType == 0) {
         this.keyState &= 0x30;
         int bit = 0;
         switch (StringTable.getKeyAction(keyCode)) {
            case Canvas.KEY_POUND:
               bit = 32;
               break;
            case Canvas.KEY_NUM2:
               bit = 4;
               break;
            case Canvas.KEY_NUM4:
               bit = 1;
               break;
            case Canvas.KEY_NUM5:
               bit = 16;
               break;
            case Canvas.KEY_NUM6:
               bit = 2;
               break;
            case Canvas.KEY_NUM8:
               bit = 8;
               break;
            default:
               break;
         }
         this.keyState |= bit;
         return;
      }

      if (eventType == 1) {
         this.keyState &= 0x30;
         return;
      }

      if (eventType == 3) {
         // eventType 3 queues one key code. processInput handles it once, then clears it with the
         // rest of the input.
         this.pendingKey = keyCode;
      }
   }

   /**
    * Handles one tick of input and returns an event code, or 0. The step is dt * 64 in 8.8 units,
    * a quarter pixel per millisecond, so a 40 ms tick moves the cursor 10 pixels. halfWidth and
    * halfHeight are half the cursor size in 8.8 units and keep the whole cursor on the map.
    */
   private int processInput(int dt) {
      int step = dt << 5 << 1;
      int halfWidth = this.cursorSprite.getWidth() << 7;
      int halfHeight = this.cursorSprite.getHeight() << 7;
      // Queued keys are read once and cleared with all other input, so the same press is not
      // handled on the next tick.
      if (this.pendingKey != -1) {
         int key = this.pendingKey;
         this.clearInput();
         // Key 5 returns event 80 in any state; key 0 returns the focused slot's cue, key 14 skips
         // in the intro, and key 1 ends an intro wait.
         if (key == 5) {
            return 80;
         }

         if (key == 0) {
            if (this.focusIndex >= 0) {
               int type = this.getFrameType(this.focusIndex);
               return cueIds[type % 100];
            }
         } else if (key == 14) {
            if (this.state == 4) {
               this.skipRequested = true;
            }
         } else if (key == 1 && this.state == 4) {
            this.waitTime = 0;
         }
      }

      if (this.keyState != 0) {
         // The select bit clears all input. In the intro it releases a hold (waitTime of
         // Integer.MIN_VALUE) or else asks for a skip; otherwise it returns the focused slot's
         // cue.
         if ((this.keyState & 0x10) != 0) {
            this.clearInput();
            if (this.state == 4) {
               if (this.waitTime == Integer.MIN_VALUE) {
                  this.waitTime = 0;
               } else {
                  this.skipRequested = true;
               }
            } else if (this.focusIndex >= 0) {
               int type = this.getFrameType(this.focusIndex);
               return cueIds[type % 100];
            }
         } else if (this.state == 0) {
            // Only one direction moves per tick, checked in the order up, down, left, right.
            if ((this.keyState & 4) != 0) {
               this.scrollY -= step;
            } else if ((this.keyState & 8) != 0) {
               this.scrollY += step;
            } else if ((this.keyState & 1) != 0) {
               this.scrollX -= step;
            } else if ((this.keyState & 2) != 0) {
               this.scrollX += step;
            }
         } else if (this.state == 6) {
            // Left cycles backwards (direction 2) and right forwards (direction 1); input is
            // cleared afterwards so each press moves one seat.
            if ((this.keyState & 1) != 0) {
               this.cycleWithButton(2, this.leftButton);
            } else if ((this.keyState & 2) != 0) {
               this.cycleWithButton(1, this.rightButton);
            }

            this.clearInput();
         }
      }

      if (this.scrollY < halfHeight) {
         this.scrollY = halfHeight;
      }

      // Subtraction binds before the shift, so the bottom limit is (tilesH * 32 - offsetY) pixels
      // less half the cursor. With 20 tiles, offsetY 22 and a 16-pixel cursor, that is 640 - 22 -
      // 8 = 610 pixels.
      int maxY = ((this.camera.tilesH << 5) - this.offsetY << 8) - halfHeight;
      if (this.scrollY > maxY) {
         this.scrollY = maxY;
      }

      if (this.scrollX < halfWidth) {
         this.scrollX = halfWidth;
      }

      int mapWidth = this.camera.tilesW << 5;
      // The right limit is the map width, tilesW * 32, less half the cursor width, in 8.8 units.
      if (this.scrollX > (mapWidth << 8) - halfWidth) {
         this.scrollX = (mapWidth << 8) - halfWidth;
      }

      return 0;
   }

   /**
    * Plays the button's pressed sequence once; update switches it back to sequence 0 when it
    * finishes.
    */
   private void cycleWithButton(int direction, ImageSource button) {
      this.cycleFocusPlayer(direction);
      button.play(1, 1, true);
   }

   /**
    * Drops both the queued key and all held bits, including select and pound.
    */
   private void clearInput() {
      this.pendingKey = -1;
      this.keyState = 0;
   }

   /**
    * Advances one tick of dt milliseconds and returns an event code: the value from processInput
    * in states 0 and 6, or in the intro a break point's event or 33 when the intro ends. Other
    * states return 0.
    */
   public final int update(int dt) {
      int result = 0;
      if (this.state != 4) {
         if (this.animTime > 0 && this.focusIndex >= 0) {
            // glide the camera from the saved position towards the focused slot
            int lift = -(this.headerHeight >> 1);
            int cameraX = this.getSlotX(this.focusIndex) - (StringTable.getScreenWidth() >> 1);
            int cameraY = this.getSlotY(this.focusIndex) - (StringTable.getScreenHeight() >> 1) + lift;
            this.camera.setPosition(cameraX, cameraY);
            int endX = this.camera.posX;
            int endY = this.camera.posY;
            this.animX = endX;
            this.animY = endY;
            // Interpolates from the end back toward the start by the remaining fraction. With
            // start 0, end 400 and 750 ms left, x is 400 + (0 - 400) * 750 / 1000 = 100, so the
            // camera moves away from the start as animTime falls.
            this.animTime -= dt;
            this.animX += (this.targetX - endX) * this.animTime / 1000;
            this.animY += (this.targetY - endY) * this.animTime / 1000;
            this.camera.setPosition(this.animX, this.animY);
            // Keeps the cursor at the screen centre during the glide, so browsing resumes from
            // where the camera stops.
            this.scrollX = this.camera.posX + (StringTable.getScreenWidth() >> 1) << 8;
            this.scrollY = this.camera.posY + (StringTable.getScreenHeight() - this.offsetY >> 1) << 8;
         }
      }

      AvatarData[] active;
      if (this.state == 4) {
         active = this.introPlayers;
      } else {
         active = this.players;
      }

      if (active != null) {
         // Only the first npcSlots.length avatars are advanced, since the extended list can be
         // longer than the seat count.
         for (int i = 0; i < active.length && i < this.npcSlots.length; i++) {
            active[i].update(dt);
         }
      }

      if (this.mainPlayer != null) {
         this.mainPlayer.update(dt);
      }

      // For each seat group, an avatar with a non-zero variant whose frame has passed the length
      // of body frame 2 (variant 2) or frame 4 gets state 4 and restarts at frame 0. If no member
      // has variant 2 and more than one is animating, the first member at frame 0 is switched to
      // state 2.
      for (int group = 0; group < slotGroups.length; group++) {
         int[] slots = slotGroups[group];
         int animating = 0;
         boolean canRestart = true;

         for (int k = 0; k < slots.length; k++) {
            AvatarData avatar = this.slotPlayers[slots[k]];
            if (avatar != null
                  && avatar.getVariant() != 0) {
               int set = avatar.getGender() == 0 ? 0 : 4;
               animating++;
               int frames;
               if (avatar.getVariant() == 2) {
                  canRestart = false;
                  frames = this.frameSprites[set][2].getFrameCount();
               } else {
                  frames = this.frameSprites[set][4].getFrameCount();
               }

               if (avatar.getAnimFrame() >= frames) {
                  avatar.setSlotState(4);
                  avatar.setAnimFrame(0);
               }
            }
         }

         if (canRestart && animating > 1) {
            for (int k = 0; k < slots.length; k++) {
               AvatarData avatar = this.slotPlayers[slots[k]];
               if (avatar != null
                     && avatar.getAnimFrame() == 0) {
                  avatar.setSlotState(2);
                  break;
               }
            }
         }
      }

      if (this.itemSprites != null) {
         for (int i = 0; i < this.itemSprites.length; i++) {
            // Object type 7 is drawn with the avatar sprite instead of its own entry, so that
            // sprite is advanced here.
            if (i == 7) {
               this.getAvatarSprite().update(dt);
            } else if (this.itemSprites[i] != null) {
               this.itemSprites[i].update(dt);
            }
         }
      }

      if (this.npcSprites != null) {
         // NPC sprite 5 always animates; sprite 0 animates only while fixed slot 0 is focused and
         // otherwise rests on sequence 0.
         this.npcSprites[5].update(dt);
         if (this.focusIndex == 0) {
            this.npcSprites[0].update(dt);
         } else {
            this.npcSprites[0].setSequence(0);
         }
      }

      if (this.frameSprites != null) {
         for (int i = 0; i < this.frameSprites[8].length; i++) {
            this.frameSprites[8][i].update(dt);
         }
      }

      if (this.pendingState != -1) {
         // When the target differs from the current focus, a one-second glide starts from the
         // current camera position.
         int target = eventStateMap[this.pendingState];
         if (target != this.focusIndex) {
            this.focusIndex = target;
            this.targetX = this.camera.posX;
            this.targetY = this.camera.posY;
            this.animTime = 1000;
            this.focusPlayer = null;
         }

         // The dialog is built while focusIndex still holds 106, 107 or 108, so their texts are
         // chosen; only then is focus moved to the selected seat, and 106 also focuses the main
         // player. For example, pendingState 1 maps to 107, which selects text 458766 and then
         // focuses the selected seat.
         this.updateDialog();
         if (this.focusIndex == 106 || this.focusIndex == 107 || this.focusIndex == 108 || this.focusIndex == 6) {
            if (this.focusIndex == 106) {
               this.focusPlayer = this.mainPlayer;
            }

            this.focusIndex = this.fixedSlots.length + this.selectedSlot;
         }

         this.pendingState = -1;
      }

      if (this.dialog != null) {
         int[] response = this.dialog.update(dt);
         // A dismissable dialog whose update reports response code 2 is marked done.
         if (this.dialog.isDismissable() && response != null && response[0] == 2) {
            this.dialogDone = true;
         }

         // In states 0, 6, 3 and 1, a timed bubble closes when its timer runs out, and a
         // dismissable one closes once it is done; a timer of Integer.MIN_VALUE never expires.
         if ((this.state == 0 || this.state == 6 || this.state == 3 || this.state == 1)
               && this.bubbleTimer != Integer.MIN_VALUE) {
            if (this.bubbleTimer > 0) {
               this.bubbleTimer -= dt;
            }

            if (!this.dialog.isDismissable() && this.bubbleTimer <= 0 || this.dialog.isDismissable() && this.dialogDone) {
               this.dialog = null;
            }
         }
      }

      if (this.state == 0) {
         result = this.processInput(dt);
         this.cursorSprite.update(dt);
         int previous = this.focusIndex;
         // Focus is recomputed from scratch each tick from the cursor position.
         this.focusIndex = -1;
         this.focusPlayer = null;
         int cursorX = this.scrollX >> 8;
         int cursorY = this.scrollY >> 8;
         int hit = -1;

         // Fixed slots are tested before seats, and the first hit wins. The comparisons are
         // strict, so a cursor exactly on an edge misses.
         for (int i = 0; i < this.fixedSlots.length + this.npcSlots.length; i++) {
            int width = this.getHitWidth(i);
            int height = this.getHitHeight(i);
            int left = this.getHitLeft(i);
            int top = this.getHitTop(i);
            if (cursorX < left + width && cursorX > left && cursorY < top + height && cursorY > top) {
               hit = i;
               break;
            }
         }

         if (hit != -1) {
            // A seat is focusable only when occupied. Fixed slot 3 needs GameCanvas.isOnline and
            // fixed slot 4 needs GameCanvas.isTouch.
            if (hit >= this.fixedSlots.length) {
               if (this.slotPlayers[hit - this.fixedSlots.length] != null) {
                  this.focusIndex = hit;
                  this.focusPlayer = this.slotPlayers[hit - this.fixedSlots.length];
               }
            } else if ((GameCanvas.isOnline || hit != 3) && (GameCanvas.isTouch || hit != 4)) {
               this.focusIndex = hit;
            }
         }

         // The cursor sequence, dialog and music change only when the focus actually changes.
         if (previous != this.focusIndex) {
            if (this.focusIndex >= 0) {
               this.cursorSprite.play(0, -1, true);
            } else {
               this.cursorSprite.play(1, -1, true);
            }

            this.updateDialog();
            this.playMusic();
         }

         // The camera follows the cursor only after any glide has finished, so the two never fight
         // over the position.
         if (this.animTime <= 0) {
            this.camera.setPosition((this.scrollX >> 8) - (StringTable.getScreenWidth() >> 1),
                  (this.scrollY >> 8) - (StringTable.getScreenHeight() - this.offsetY >> 1));
         }

         return result;
      }

      if (this.state == 6) {
         result = this.processInput(dt);
         this.leftButton.update(dt);
         this.rightButton.update(dt);
         // Returns a button to its idle sequence after its single pressed playback.
         if (this.leftButton.getState() == 1 && this.leftButton.isFinished()) {
            this.leftButton.play(0, 1, true);
         }

         if (this.rightButton.getState() == 1 && this.rightButton.isFinished()) {
            this.rightButton.play(0, 1, true);
         }
      } else if (this.state == 4) {
         this.processInput(dt);
         int event;
         // Each path out of this block sets event: 33 ends the intro, a break point's event is
         // returned once, and otherwise 0.
         intro: {
            if (this.introTimer > 0) {
               this.introTimer -= dt;
               // After the last break point, the fade-out runs for 2000 ms and then ends the
               // intro.
               if (!this.introRunning && this.introTimer <= 0) {
                  event = 33;
                  break intro;
               }
            }

            if (this.waitTime != Integer.MIN_VALUE) {
               // A wait counts down unless a skip is requested; once it ends, the orbit continues
               // only while running or after the fade has finished.
               if (this.waitTime > 0 && !this.skipRequested) {
                  this.waitTime -= dt;
               } else if (this.introRunning || this.introTimer <= 0) {
                  // A break point's event is returned once, on the first tick after its wait; an
                  // event of 0 is consumed silently.
                  if (this.pendingEvent != -1) {
                     int pending = this.pendingEvent;
                     this.pendingEvent = -1;
                     if (pending != 0) {
                        event = pending;
                        break intro;
                     }
                  }

                  this.dialog = null;
                  // A skip advances to the first break point from introPart whose fifth column is
                  // not -1 and jumps the angle there; if none is left, the intro ends with event
                  // 33.
                  if (this.skipRequested) {
                     boolean found = false;
                     while (this.introPart < AvatarDefaults.introBreakPoints.length) {
                        if (AvatarDefaults.introBreakPoints[this.introPart][4] != -1) {
                           found = true;
                           break;
                        }

                        this.introPart++;
                     }

                     this.skipRequested = false;
                     if (!found) {
                        event = 33;
                        break intro;
                     }

                     this.introPos = AvatarDefaults.introBreakPoints[this.introPart][0] << 10;
                  }

                  // When the angle reaches the next break point, the last one starts the fade-out,
                  // and any other sets the wait, event and focus from its row, rebuilds the dialog
                  // and advances introPart.
                  if (this.introPos >> 10 >= AvatarDefaults.introBreakPoints[this.introPart][0]) {
                     if (this.introPart == AvatarDefaults.introBreakPoints.length - 1) {
                        this.introTimer = 2000;
                        this.introRunning = false;
                     } else {
                        this.waitTime = AvatarDefaults.introBreakPoints[this.introPart][1];
                        this.pendingEvent = AvatarDefaults.introBreakPoints[this.introPart][4];
                        this.focusIndex = AvatarDefaults.introBreakPoints[this.introPart][2];
                        this.updateDialog();
                        this.introPart++;
                     }

                     this.playMusic();
                  } else {
                     // slow down near the previous and the next break point
                     int distPrevious = Math.abs((this.introPos >> 10) - AvatarDefaults.introBreakPoints[this.introPart - 1][0]);
                     int distNext = Math.abs((this.introPos >> 10) - AvatarDefaults.introBreakPoints[this.introPart][0]);
                     int distance;
                     int range;
                     // Uses the nearer break point: fastDistance applies near the previous one and
                     // slowDistance near the next. Speed scales linearly with distance inside that
                     // range, with a floor of 2048; with distance 10, range 40 and introSpeed
                     // 8192, the speed is 2048.
                     if (distPrevious < distNext) {
                        distance = distPrevious;
                        range = AvatarDefaults.fastDistance;
                     } else {
                        distance = distNext;
                        range = AvatarDefaults.slowDistance;
                     }

                     if (distance < range) {
                        this.scrollSpeed = AvatarDefaults.introSpeed * distance / range;
                        this.scrollSpeed = Math.max(2048, this.scrollSpeed);
                     } else {
                        this.scrollSpeed = AvatarDefaults.introSpeed;
                     }

                     // Speed is in introPos units per second, so a 40 ms tick at speed 2048 adds
                     // 81.
                     this.introPos += dt * this.scrollSpeed / 1000;
                  }
               }
            }

            // Puts the screen centre on an ellipse around the map centre, with the sine and cosine
            // lookups divided by 1024; the camera is then offset by half the screen to centre on
            // that point.
            int halfW = StringTable.getScreenWidth() >> 1;
            int halfH = StringTable.getScreenHeight() >> 1;
            int centerX = this.camera.tilesW << 5 >> 1;
            int centerY = this.camera.tilesH << 5 >> 1;
            int radiusX = (this.camera.tilesW << 5 >> 1) - (halfW >> 1);
            int radiusY = (this.camera.tilesH << 5 >> 1) - (halfW >> 1);
            int angle = this.introPos >> 10;
            this.cameraPos[0] = centerX + radiusX * -RandomUtil.sin(angle) / 1024;
            this.cameraPos[1] = centerY + radiusY * RandomUtil.cos(angle) / 1024;
            this.camera.setPosition(this.cameraPos[0] - halfW, this.cameraPos[1] - halfH);
            event = 0;
         }
         result = event;
      }

      return result;
   }

   /**
    * Rebuilds the dialog for the current focus. It survives only in states 0, 6 and 4 with a
    * non-negative focus, or in state 3 with a focused player or a fixed slot that has a type.
    */
   private void updateDialog() {
      if ((this.state != 0 && this.state != 6 && this.state != 4 || this.focusIndex < 0)
            && (this.state != 3 || this.focusPlayer == null && this.getFrameType(this.focusIndex) == -1)) {
         this.dialog = null;
         return;
      }

      this.dialog = new UiScreen();

      int modifier;
      // Style modifier 1 is used only for fixed slot 2 during the intro.
      if (this.state == 4 && this.focusIndex == 2) {
         modifier = 1;
      } else {
         modifier = 5;
      }

      this.dialog.setStyle(modifier, 1, 3);
      // Button set 15, a text bubble, is used in states 0, 6 and 4 and for a typeless-player-free
      // fixed slot in state 3. Set 12, a name with icons, is used for the remaining state 3 cases;
      // other states set no buttons.
      if (this.state != 0 && this.state != 6 && this.state != 4
            && (this.state != 3 || this.getFrameType(this.focusIndex) == -1 || this.focusPlayer != null)) {
         if (this.state == 3) {
            this.dialog.setButtons(12);
         }
      } else {
         this.dialog.setButtons(15);
      }

      int screenW = StringTable.getScreenWidth();
      int screenH = StringTable.getScreenHeight();
      // The box is 9 pixels in from each side and starts 11 pixels from the top unless moved
      // below.
      int dialogWidth = screenW - 18;
      int dialogHeight = 0;
      int dialogY = 11;
      if (this.dialog.kind == 15) {
         boolean centered = false;
         int dialogTitleId = -1;
         String dialogText = "";
         if (this.state == 4) {
            // The intro takes its text from the fourth column of the current break point; only id
            // 589857 is formatted with the player's name.
            int dialogTextId = AvatarDefaults.introBreakPoints[this.introPart][3];
            if (dialogTextId == 589857) {
               dialogText = StringTable.format(StringTable.getString(dialogTextId),
                     new String[]{this.flow.getPlayerAvatar().getName()});
            } else {
               dialogTitleId = dialogTextId;
            }
         } else if (this.focusIndex == 5) {
            dialogTitleId = 458761;
            centered = true;
         } else if (this.focusIndex == 3) {
            dialogText = StringTable.format(
                  StringTable.getString(458762),
                  new String[]{this.flow.getPlayerAvatar().getName()});
            centered = true;
         } else if (this.focusIndex == 2) {
            if (this.pendingIntroHint) {
               this.pendingIntroHint = false;
               dialogTitleId = 458779;
            } else {
               dialogTitleId = 458759;
            }
         } else if (this.focusIndex == 106) {
            if (GameCanvas.isOnline) {
               dialogTitleId = 458768;
            } else {
               dialogTitleId = 458769;
            }
         } else if (this.focusIndex == 107) {
            dialogTitleId = 458766;
         } else if (this.focusIndex == 108) {
            dialogTitleId = 458767;
         } else if (this.focusIndex == 4) {
            if (GameCanvas.isOnline) {
               dialogTitleId = 458763;
            } else {
               dialogTitleId = 458764;
            }
         } else if (this.focusIndex == 1) {
            dialogTitleId = 458760;
         } else if (this.focusIndex == 6) {
            dialogTitleId = 655502;
         } else if (this.focusIndex == 0) {
            dialogText = StringTable.format(
                  StringTable.getString(458765),
                  new String[]{this.flow.getPlayerAvatar().getName(), StringTable.getString(917563)});
         } else if (this.focusPlayer != null || this.getFrameType(this.focusIndex) == 106) {
            if (this.focusPlayer != this.mainPlayer && this.getFrameType(this.focusIndex) != 106) {
               dialogText = this.focusPlayer.getLabel();
            } else if (this.pendingAction != -1 && RandomUtil.nextInt(2) == 1) {
               dialogTitleId = this.pendingAction;
            } else {
               dialogText = this.mainPlayer.getLabel();
            }
         }

         // A text that stays empty or null means no dialog at all.
         if (dialogTitleId != -1) {
            dialogText = StringTable.getString(dialogTitleId);
         } else if (dialogText == null || dialogText.equals("")) {
            this.dialog = null;
            return;
         }

         this.dialog.addSpriteItem(0, 1, dialogText, null, 0);
         // Height is capped at a third of the screen.
         dialogHeight = this.dialog.measureHeight(dialogWidth, screenH * 33 / 100);
         // Outside states 1 and 3, when the focused slot is in the upper half of the view, the
         // bubble moves to the bottom, 11 pixels above the HUD; centred bubbles are otherwise
         // centred vertically above the HUD.
         if (this.state != 1 && this.state != 3 && this.getSlotY(this.focusIndex) - this.camera.posY < screenH >> 1) {
            dialogY = screenH - StringTable.getHudHeight() - 11 - dialogHeight;
         } else if (centered) {
            dialogY = screenH - StringTable.getHudHeight() - dialogHeight >> 1;
         }

         // Text bubbles close after 4000 ms unless resetDialogTimer restarts them.
         this.bubbleTimer = 4000;
      } else if (this.dialog.kind == 12) {
         String name = this.focusPlayer.getName();
         Enumeration characters = this.focusPlayer.getCharacterList().elements();
         ImageSource[] icons = new ImageSource[5];

         // Five icon cells are filled with the player's first characters in list order; any cell
         // left over shows icon 0.
         for (int i = 0; i < icons.length; i++) {
            if (characters.hasMoreElements()) {
               icons[i] = this.getCharacterSprite(
                     (AvatarMessage) characters.nextElement(), false,
                     false);
            } else {
               icons[i] = this.iconSprites[0];
            }
         }

         this.dialog.addTitle(name, null, 0);
         this.dialog.addItems(0, new int[]{20, 20, 20, 20, 20}, new int[]{3, 3, 3, 3, 3}, null,
               icons);
         dialogHeight = this.dialog.measureHeight(dialogWidth, screenH);
         // Player cards never time out; update closes them only through other state changes.
         this.bubbleTimer = Integer.MIN_VALUE;
      }

      this.dialog.setBounds(9, dialogY, dialogWidth, dialogHeight);
      this.dialogDone = false;
   }

   /**
    * Right-aligns the score a half-icon margin from the screen edge and puts the title sprite to
    * its left. With 8-pixel-wide, 10-pixel-high digit icons, 3 digits and a 176-pixel screen, top
    * is 5, the digits span 3 * 9 - 1 = 26 pixels, and left is 176 - 26 - 5 = 145.
    */
   public final void paintHud(Graphics g) {
      int score = this.flow.getPlayerAvatar().getScore();
      ScoreBar bar = this.scoreBar;
      int top = (bar.icon == null ? 0 : bar.icon.getHeight()) >> 1;
      int left = StringTable.getScreenWidth()
            - (bar.icon == null ? 0 : bar.getDigits(score).length * (bar.icon.getWidth() + 1) - 1) - top;
      this.scoreBar.draw(g, left, top, score);
      this.titleSprite.draw(g, left - this.titleSprite.getWidth(), top + this.titleSprite.getOffsetY());
   }

   public final void paintDialog(Graphics g, UiScreen screen) {
      this.paintBubble(g, screen, this.focusIndex, 0, 0);
   }

   // draws the speech bubble tail from the dialog box towards the slot it talks about
   private void paintBubble(Graphics g, UiScreen screen, int index, int offsetX, int offsetY) {
      // A tail is drawn only when the target point is on screen and above or below the box. The
      // tail points from the box's nearer edge toward the target sprite, stopping half a sprite
      // height short of its centre and at least a sixteenth of the screen width from the box.
      int screenW = StringTable.getScreenWidth();
      int screenH = StringTable.getScreenHeight();
      int tailWidth = screenW >> 4;
      int gap = tailWidth;
      int targetX = this.getCenterX(index) - this.camera.posX;
      int targetY = this.getCenterY(index) - this.camera.posY + this.offsetY;
      int spriteHeight = this.getSpriteHeight(index);
      int boxTop = screen.y + offsetY;
      int boxLeft = screen.x + offsetX;
      int boxWidth = screen.width;
      int boxHeight = screen.height;
      if ((targetY < boxTop || targetY > boxTop + boxHeight) && targetY > 0 && targetY < screenH && targetX > 0 && targetX < screenW) {
         int boxBottom = boxTop + boxHeight;
         boolean below;
         int tipY;
         int baseY;
         // The tail hangs below when the target is below the box's vertical midpoint.
         if (boxTop + boxBottom >> 1 < targetY) {
            below = true;
            tipY = targetY - (spriteHeight >> 1);
            baseY = boxTop + boxHeight - 1;
         } else {
            below = false;
            tipY = targetY + (spriteHeight >> 1);
            baseY = boxTop + 1;
         }

         // Fixed slots 2 and 4 pull the tip further up when the tail hangs below.
         if (index == 2) {
            if (below) {
               tipY -= spriteHeight >> 3;
            }
         } else if (index == 4 && below) {
            tipY -= spriteHeight >> 2;
         }

         int tip;
         if (below) {
            tip = Math.max(tipY, boxTop + boxHeight + gap);
         } else {
            tip = Math.min(tipY, boxTop - gap);
         }

         // The tail is skipped when there is no room for the gap above the box, or below it before
         // the HUD.
         if (!below && boxTop - gap > 0 || below && boxBottom + gap < screenH - StringTable.getHudHeight()) {
            int boxCenter = boxLeft + (boxWidth >> 1);
            // The tail base sits halfway between the box centre and the target x, so it leans
            // toward the target.
            int baseCenter = boxCenter + (targetX - boxCenter >> 1);
            int baseLeft = baseCenter - (tailWidth >> 1);
            int baseRight = baseCenter + (tailWidth >> 1);
            // A white fill, then two outline edges in a second colour.
            g.setColor(16777215);
            g.fillTriangle(baseLeft, baseY, baseRight, baseY, targetX, tip);
            if (!below) {
               baseY--;
            }

            g.setColor(3948585);
            g.drawLine(baseLeft, baseY, targetX, tip);
            g.drawLine(baseRight, baseY, targetX, tip);
         }
      }
   }

   /**
    * Draws one frame. The camera image is a wrapping buffer of bufferCols by bufferRows tiles:
    * tiles are stored at their column and row modulo the buffer size, so scrolling redraws only
    * newly exposed strips. Then objects, NPC sprites, avatars, the focus label, cursor, HUD,
    * buttons and dialog are drawn in that order.
    */
   public final void paintWorld(Graphics g) {
      int screenW = StringTable.getScreenWidth();
      int screenH = StringTable.getScreenHeight();
      Camera cam = this.camera;
      int viewWidth = cam.viewWidth;
      int viewHeight = cam.viewHeight;
      int posX = cam.posX;
      int posY = cam.posY;
      int col = posX / 32;
      int row = posY / 32;
      int colDelta = col - cam.tileCol;
      int rowDelta = row - cam.tileRow;
      if (!cam.dirty) {
         // move the wrapping tile buffer one column/row at a time, redrawing only the uncovered strips
         while (colDelta != 0 || rowDelta != 0) {
            col = cam.tileCol;
            row = cam.tileRow;
            if (colDelta > 0) {
               col++;
            } else if (colDelta < 0) {
               col--;
            }

            if (rowDelta > 0) {
               row++;
            } else if (rowDelta < 0) {
               row--;
            }

            if (colDelta > 0) {
               colDelta--;
               cam.drawTiles((col - 1) % cam.bufferCols << 5, row % cam.bufferRows << 5,
                     cam.tileCol + cam.bufferCols, row, col - cam.tileCol, cam.tileRow + cam.bufferRows - row);
            } else if (colDelta < 0) {
               colDelta++;
               cam.drawTiles(col % cam.bufferCols << 5, row % cam.bufferRows << 5,
                     col, row, cam.tileCol - col, cam.tileRow + cam.bufferRows - row);
            }

            if (rowDelta > 0) {
               rowDelta--;
               cam.drawTiles(col % cam.bufferCols << 5, (row - 1) % cam.bufferRows << 5,
                     col, cam.tileRow + cam.bufferRows, cam.bufferCols, row - cam.tileRow);
            } else if (rowDelta < 0) {
               rowDelta++;
               cam.drawTiles(col % cam.bufferCols << 5, row % cam.bufferRows << 5,
                     col, row, cam.bufferCols, cam.tileRow - row);
            }

            cam.tileCol = col;
            cam.tileRow = row;
         }
      } else {
         // A dirty buffer is redrawn completely in four parts, because the wrap point splits the
         // visible tile range into the part before the buffer edge and the part wrapped to its
         // start.
         int colOffset = col % cam.bufferCols;
         int rowOffset = row % cam.bufferRows;
         int colsLeft = cam.bufferCols - colOffset;
         int rowsLeft = cam.bufferRows - rowOffset;
         int pixelX = col << 5;
         int pixelY = row << 5;
         cam.drawTiles(pixelX, pixelY, col, row, colsLeft, rowsLeft);
         cam.drawTiles(pixelX, pixelY - (rowOffset << 5), col, row + rowsLeft, colsLeft, rowOffset);
         cam.drawTiles(pixelX - (colOffset << 5), pixelY, col + colsLeft, row, colOffset, rowsLeft);
         cam.drawTiles(pixelX - (colOffset << 5), pixelY - (rowOffset << 5), col + colsLeft, row + rowsLeft,
               colOffset, rowOffset);
         cam.dirty = false;
      }

      cam.tileCol = col;
      cam.tileRow = row;
      // The buffer is drawn four times, offset by the position modulo its size, so the copies join
      // at the wrap. With a 256-pixel buffer and posX 300, shiftX is 44 and the copies start at
      // -44 and 212.
      int bufferWidth = cam.bufferCols << 5;
      int bufferHeight = cam.bufferRows << 5;
      int shiftX = posX % bufferWidth;
      int shiftY = posY % bufferHeight;
      int leftX = -shiftX;
      int topY = -shiftY;
      int rightX = bufferWidth - shiftX;
      int bottomY = bufferHeight - shiftY;
      // Clips the tile copies to the view below offsetY, then restores the full-screen clip for
      // the overlays.
      g.setClip(0, this.offsetY, viewWidth, viewHeight);
      g.drawImage(cam.image, leftX, this.offsetY + topY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cam.image, rightX, this.offsetY + topY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cam.image, leftX, this.offsetY + bottomY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cam.image, rightX, this.offsetY + bottomY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenW, screenH);

      for (int i = 0; i < this.objectData.length; i++) {
         // Unpacks type, column and stored row; the stored row is one more than the row in the
         // level data.
         int type = this.objectData[i] >>> 24;
         int objectCol = this.objectData[i] >> 16 & 0xff;
         int objectRow = this.objectData[i] >> 8 & 0xff;
         ImageSource sprite;
         if (type == 7) {
            sprite = this.getAvatarSprite();
         } else {
            sprite = this.itemSprites[type];
         }

         int x = (objectCol << 5) - this.camera.posX;
         int y = (objectRow << 5) - this.camera.posY;
         if (sprite != null) {
            drawSprite(g, sprite, x, y + this.offsetY);
         }
      }

      for (int i = 0; i < this.npcSprites.length; i++) {
         ImageSource sprite = this.npcSprites[i];
         int x = this.getSlotX(i);
         drawSprite(g, sprite, x - this.camera.posX, this.getSlotY(i) - this.camera.posY + this.offsetY);
      }

      if (this.state == 4 && this.introPlayers != null && this.introDialogs != null) {
         // During the intro, the intro avatars stand in the seats, and the idle bubbles show only
         // before the third break point and while no dialog is open.
         for (int i = 0; i < this.npcSlots.length && i < this.introPlayers.length; i++) {
            this.paintPlayer(g, this.introPlayers[i], this.fixedSlots.length + i, 0, i < 3);
         }

         if (this.dialog == null && this.introPart <= 2) {
            for (int i = 0; i < this.introDialogs.length; i++) {
               UiScreen bubble = this.introDialogs[i];
               int cameraX = this.camera.posX;
               int cameraY = this.camera.posY;
               int x = bubble.x - cameraX;
               int y = bubble.y - cameraY;
               int width = bubble.width;
               int height = bubble.height;
               // A bubble is drawn only when it lies fully inside the screen, together with its
               // tail toward the seat.
               if (x > 0 && x + width < screenW && y > 0 && y + height < screenH) {
                  bubble.paintAt(g, x, y);
                  this.paintBubble(g, bubble, this.fixedSlots.length + AvatarDefaults.npcDefaults[i][0], -cameraX, -cameraY);
               }
            }
         }

         if (this.introTimer > 0) {
            int alpha;
            // The white overlay fades out at the start and back in at the end. With 500 ms left
            // while running, alpha is 500 * 255 / 2000 = 63.
            if (this.introRunning) {
               alpha = this.introTimer * 255 / 2000;
            } else {
               alpha = 255 - this.introTimer * 255 / 2000;
            }

            RandomUtil.drawOverlay(g, 0, 0, screenW, screenH, 16777215, alpha);
         }
      } else {
         for (int i = 0; i < this.slotPlayers.length; i++) {
            if (this.slotPlayers[i] != null) {
               int mode;
               // Marker mode 2 is used for the focused seat, 1 for the selected seat and 0 for the
               // others; the first three seats are drawn with the flag that reduces them to the
               // default body frame.
               if (i == this.focusIndex - this.fixedSlots.length) {
                  mode = 2;
               } else if (i == this.selectedSlot) {
                  mode = 1;
               } else {
                  mode = 0;
               }

               this.paintPlayer(g, this.slotPlayers[i], this.fixedSlots.length + i, mode, i < 3);
            }
         }
      }

      int cameraX = this.camera.posX;
      int cameraY = this.camera.posY;
      if ((this.state == 0 || this.state == 6) && this.focusIndex >= 0) {
         String label = null;
         if (this.focusPlayer != null) {
            label = this.focusPlayer.getName();
         } else if (this.getFrameType(this.focusIndex) < this.hints.length) {
            label = this.hints[this.getFrameType(this.focusIndex)];
         }

         int labelX = this.getCenterX(this.focusIndex);
         int labelY = this.getCenterY(this.focusIndex) - this.camera.posY + (this.getHitHeight(this.focusIndex) >> 1) + this.offsetY;
         TextFont font = this.fonts[1];
         if (label != null) {
            int labelWidth = font.stringWidth(label);
            int mapWidth = this.camera.tilesW << 5;
            // The label is clamped inside the map width before conversion to screen space, so it
            // never hangs past the map edges.
            if (labelX - (labelWidth >> 1) < 0) {
               labelX = (labelWidth >> 1) + 1;
            } else if (labelX + (labelWidth >> 1) > mapWidth) {
               labelX = mapWidth - (labelWidth >> 1) - 1;
            }

            labelX -= this.camera.posX;
            // Fixed slot 1's label moves up by its sprite height when it would overlap the HUD.
            if (this.focusIndex == 1 && labelY + font.height() > screenH - StringTable.getHudHeight()) {
               labelY -= this.getSpriteHeight(this.focusIndex);
            }
         }

         font.drawString(g, label, labelX, labelY, Graphics.TOP | Graphics.HCENTER);
      }

      if (this.state == 0) {
         this.cursorSprite.draw(g, (this.scrollX >> 8) - cameraX, (this.scrollY >> 8) - cameraY + this.offsetY);
      }

      if (this.state == 0 || this.state == 6 || this.state == 2 || this.state == 3) {
         int hudWidth = StringTable.getScreenWidth();
         AvatarData player = this.flow.getPlayerAvatar();

         for (int x = 0; x < hudWidth; x += this.hudSprites[0].getWidth()) {
            this.hudSprites[0].draw(g, x, 0);
         }

         this.hudSprites[1].draw(g, hudWidth, 0);
         this.hudSprites[4].draw(g, this.hudSprites[4].getWidth(), this.hudSprites[0].getHeight() >> 1);
         this.scoreBar.draw(g, this.hudSprites[4].getWidth() << 1, this.hudSprites[0].getHeight() >> 2, player.getScore());
         int level = player.getLevel();
         this.stateSprites[Math.min(level, this.stateSprites.length - 1)].draw(g, hudWidth, 0);
         int slotCount = player.getSlotCount();

         // Slot markers are laid out right to left, ending at the level sprite. With 3 slots,
         // 10-pixel markers, a 20-pixel level sprite and width 176, they start at x 126, 136 and
         // 146.
         for (int i = 0; i < slotCount; i++) {
            int x = hudWidth - this.stateSprites[Math.min(level, this.stateSprites.length - 1)].getWidth() - (slotCount - i) * this.hudSprites[3].getWidth();
            if (player.isGolden(i)) {
               this.hudSprites[3].draw(g, x, 0);
            } else {
               this.hudSprites[2].draw(g, x, 0);
            }
         }
      }

      if (this.state == 6) {
         this.leftButton.draw(g, this.buttonWidth + 3, screenH >> 1);
         this.rightButton.draw(g, screenW - this.buttonWidth - 3, screenH >> 1);
      }

      if (this.dialog != null) {
         this.dialog.paint(g);
         if (this.dialog.kind != 12) {
            this.paintDialog(g, this.dialog);
         } else if (this.focusPlayer != null && this.state == 3) {
            int rank = this.focusPlayer.getRank();
            if (this.focusPlayer == this.mainPlayer) {
               rank = this.focusPlayer.getLevel();
            }

            for (int i = 0; i < Math.min(rank, this.stateSprites.length); i++) {
               this.stateSprites[i].draw(g, this.dialog.x + this.dialog.width - (rank - 1 - i) * 5, this.dialog.y);
            }
         }
      }

      if (this.state == 2) {
         // State 2 dims the whole screen with a fixed colour at alpha 179.
         RandomUtil.drawOverlay(g, 0, 0, StringTable.getScreenWidth(), StringTable.getScreenHeight(), 6590684, 179);
      }
   }

   /**
    * Skips sprites whose bounds, placed using their anchor offsets, lie fully off screen; partly
    * visible sprites are still drawn.
    */
   private static void drawSprite(Graphics g, ImageSource sprite, int x, int y) {
      int width = sprite.getWidth();
      int height = sprite.getHeight();
      int left = x - sprite.getOffsetX();
      int top = y - sprite.getOffsetY();
      if (left + width - 1 >= 0 && left < StringTable.getScreenWidth() && top + height - 1 >= 0 && top < StringTable.getScreenHeight()) {
         sprite.draw(g, x, y);
      }
   }

   /**
    * Converts a slot's map position to screen space, including the HUD offset.
    */
   private void paintPlayer(Graphics g, AvatarData avatar, int index, int mode, boolean selected) {
      this.paintAvatar(g, avatar, this.getSlotX(index) - this.camera.posX,
            this.getSlotY(index) - this.camera.posY + this.offsetY, mode, selected);
   }

   /**
    * Draws an avatar in layers. The body set is baseSet (0 for gender 0, 4 otherwise) plus
    * bodyType * 2 plus headStyle; gender 1 with body type 1 and head style 1 uses set 7. The body
    * frame's box data is read in groups of five values at offsets 0, 5, 10, 15 and 20 from the
    * current box index, and the third and fourth values of a group are x and y offsets. With the
    * flag set, only the marker variants, the default body frame and the head accessories are
    * drawn.
    */
   public final void paintAvatar(
         Graphics g, AvatarData avatar, int posX, int posY,
         int mode, boolean selected) {
      int frame = avatar.getAnimFrame();
      int baseSet = 4;
      int gender = avatar.getGender();
      int bodyType = avatar.getBodyType();
      int headStyle = avatar.getHeadStyle();
      // Mode 3 forces head style 0 and later moves the avatar to hudOffset on the HUD frame.
      if (mode == 3) {
         headStyle = 0;
      }

      int variant = avatar.getVariant();
      if (selected) {
         variant = defaultFrame;
      }

      int faceSet = headStyle + 13;
      int hairSet = headStyle + 15;
      int faceItem = avatar.getSlotItem(0);
      int hairItem = avatar.getSlotItem(1);
      // An empty face or hair slot falls back to item 1 for gender 0 and item 0 for gender 1, the
      // same defaults loadAvatarFrames loads.
      if (faceItem == -1 && gender == 0) {
         faceItem = 1;
      } else if (faceItem == -1 && gender == 1) {
         faceItem = 0;
      }

      if (hairItem == -1 && gender == 0) {
         hairItem = 1;
      } else if (hairItem == -1 && gender == 1) {
         hairItem = 0;
      }

      if (gender == 0) {
         baseSet = 0;
         faceSet = headStyle + 9;
         hairSet = headStyle + 11;
      }

      int anim = baseSet + ((bodyType << 1) + headStyle);
      ImageSource body = this.frameSprites[anim][variant];
      body.setFrame(frame % body.getFrameCount());
      short[] boxes = body.getCollisionBoxes();
      int box = body.getCurrentBoxIndex();
      // Without enough box data in this frame, the avatar is logged and skipped instead of being
      // drawn without attachment points.
      if (!selected && boxes[box] < 5) {
         System.out.println(new StringBuffer().append("Avatar animation ").append(anim).append(":").append(variant)
               .append(" is missing collision boxes from frame ").append(body.getFrameIndex()).toString());
         return;
      }

      if (mode == 0) {
         if (!selected) {
            drawSprite(g, this.frameSprites[8][4], posX, posY);
         }
      } else if (mode == 1) {
         if (selected) {
            drawSprite(g, this.frameSprites[8][1], posX, posY);
         } else {
            drawSprite(g, this.frameSprites[8][0], posX, posY);
         }
      } else if (mode == 2) {
         if (selected) {
            drawSprite(g, this.frameSprites[8][3], posX, posY);
         } else {
            drawSprite(g, this.frameSprites[8][2], posX, posY);
         }
      } else if (mode == 3) {
         posY = this.hudOffset;
         drawSprite(g, this.frameSprites[8][5], posX, posY);
      }

      // Slot 8's item is drawn first, behind everything, animated with the body frame.
      int item = avatar.getSlotItem(8);
      if (item >= 0 && !selected) {
         ImageSource sprite = this.frameSprites[headStyle + 25][item];
         sprite.setFrame(frame % sprite.getFrameCount());
         drawSprite(g, sprite, posX, posY);
      }

      item = avatar.getSlotItem(4);
      if (item >= 0 && !selected) {
         int x = posX + boxes[box + 5 + 2];
         int y = posY + boxes[box + 5 + 3];
         ImageSource sprite = this.frameSprites[headStyle + 17][item];
         sprite.setSequence(0);
         drawSprite(g, sprite, x, y);
      }

      drawSprite(g, body, posX, posY);
      if (faceItem >= 0 && !selected) {
         // The face picks its sequence from the second value of the fifth box group, modulo 10.
         int sequence = boxes[box + 20 + 1] % 10;
         int x = posX + boxes[box + 20 + 2];
         int y = posY + boxes[box + 20 + 3];
         ImageSource sprite = this.frameSprites[faceSet][faceItem];
         sprite.setSequence(sequence);
         drawSprite(g, sprite, x, y);
      }

      if (hairItem >= 0 && !selected) {
         int x = posX + boxes[box + 15 + 2];
         int y = posY + boxes[box + 15 + 3];
         // Hair is split around the body's second layer: entry item * 3 + 1 at the fourth group
         // and entry item * 3 at the second group go below it, and entry item * 3 + 2 at the third
         // group goes above it. A missing optional layer is skipped.
         if (this.frameSprites[hairSet][hairItem * 3 + 1] != null) {
            ImageSource sprite = this.frameSprites[hairSet][hairItem * 3 + 1];
            sprite.setSequence(0);
            drawSprite(g, sprite, x, y);
         }

         int frontX = posX + boxes[box + 5 + 2];
         int frontY = posY + boxes[box + 5 + 3];
         ImageSource sprite = this.frameSprites[hairSet][hairItem * 3];
         sprite.setSequence(0);
         drawSprite(g, sprite, frontX, frontY);
      }

      if (!selected) {
         ImageSource sprite = this.frameSprites[anim][variant + 1];
         sprite.setFrame(frame % sprite.getFrameCount());
         drawSprite(g, sprite, posX, posY);
      }

      if (hairItem >= 0 && !selected) {
         int x = posX + boxes[box + 10 + 2];
         int y = posY + boxes[box + 10 + 3];
         if (this.frameSprites[hairSet][hairItem * 3 + 2] != null) {
            ImageSource sprite = this.frameSprites[hairSet][hairItem * 3 + 2];
            sprite.setSequence(0);
            drawSprite(g, sprite, x, y);
         }
      }

      int headX = posX + boxes[box + 2];
      int headY = posY + boxes[box + 3];
      int hatItem = avatar.getSlotItem(5);
      int glassesItem = avatar.getSlotItem(7);
      int maskItem = avatar.getSlotItem(6);
      if (hatItem >= 0) {
         ImageSource sprite = this.frameSprites[headStyle + 19][hatItem];
         // The hat switches to sequence 1 when a mask is also worn; hat, glasses and mask are all
         // placed at the first box group.
         sprite.setSequence(maskItem >= 0 ? 1 : 0);
         drawSprite(g, sprite, headX, headY);
      }

      if (glassesItem >= 0) {
         ImageSource sprite = this.frameSprites[headStyle + 23][glassesItem];
         sprite.setSequence(0);
         drawSprite(g, sprite, headX, headY);
      }

      if (maskItem >= 0) {
         ImageSource sprite = this.frameSprites[headStyle + 21][maskItem];
         sprite.setSequence(0);
         drawSprite(g, sprite, headX, headY);
      }
   }

   /**
    * Replaces the current cue. In the intro it plays the sixth column of the break point before
    * introPart, or nothing when that is -1; otherwise it plays cue 0 when something is focused,
    * then cue 5.
    */
   public final void playMusic() {
      StringTable.clearCue();
      if (this.state == 4) {
         int cue = AvatarDefaults.introBreakPoints[this.introPart - 1][5];
         if (cue != -1) {
            StringTable.playCue(cue, 0);
            return;
         }
      } else {
         if (this.focusIndex >= 0) {
            StringTable.playCue(0, 0);
         }

         StringTable.playCue(5, 0);
      }
   }

   /**
    * Fixed slots sit on whole tiles (column * 32). Seats add the x offset in hundredths of a tile:
    * column 5 with offset 50 gives 160 + 16 = 176.
    */
   private int getSlotX(int index) {
      if (index >= this.fixedSlots.length) {
         int npc = index - this.fixedSlots.length;
         return ((this.npcSlots[npc] >> 16 & 0xff) << 5) + (this.npcSlots[npc] >>> 24 << 5) / 100;
      }

      return (this.fixedSlots[index] >> 16 & 0xff) << 5;
   }

   private int getSlotY(int index) {
      if (index >= this.fixedSlots.length) {
         int npc = index - this.fixedSlots.length;
         // Seats subtract the y offset in hundredths of a tile from the stored row: a stored row
         // of 4 with offset 25 gives 128 - 8 = 120.
         return ((this.npcSlots[npc] >> 8 & 0xff) << 5) - ((this.npcSlots[npc] & 0xff) << 5) / 100;
      }

      return (this.fixedSlots[index] >> 8 & 0xff) << 5;
   }

   /**
    * Seats use the size of body frame 0; fixed slots use their NPC sprite; fixed slots beyond the
    * NPC sprites have size 0.
    */
   private int getSpriteWidth(int index) {
      if (index >= this.fixedSlots.length) {
         return this.frameSprites[0][0].getWidth();
      }

      if (index < this.npcSprites.length) {
         return this.npcSprites[index].getWidth();
      }

      return 0;
   }

   private int getSpriteHeight(int index) {
      if (index >= this.fixedSlots.length) {
         return this.frameSprites[0][0].getHeight();
      }

      if (index < this.npcSprites.length) {
         return this.npcSprites[index].getHeight();
      }

      return 0;
   }

   /**
    * Uses the slot's NPC sprite's first collision box on frame 0 when there is one; otherwise it
    * falls back to the slot position minus the sprite's anchor offset.
    */
   private int getHitLeft(int index) {
      if (index < this.npcSprites.length) {
         ImageSource sprite = this.npcSprites[index];
         short[] boxes = sprite.getCollisionBoxes();
         int box = sprite.getBoxIndex(0);
         if (box != -1) {
            return this.getSlotX(index) + boxes[box];
         }
      }

      int x = this.getSlotX(index);
      return x - (index >= this.fixedSlots.length ? this.frameSprites[0][0].getOffsetX()
            : index < this.npcSprites.length ? this.npcSprites[index].getOffsetX() : 0);
   }

   /**
    * Same rules as getHitLeft, vertically; the second box value is the top.
    */
   private int getHitTop(int index) {
      if (index < this.npcSprites.length) {
         ImageSource sprite = this.npcSprites[index];
         short[] boxes = sprite.getCollisionBoxes();
         int box = sprite.getBoxIndex(0);
         if (box != -1) {
            return this.getSlotY(index) + boxes[box + 1];
         }
      }

      int y = this.getSlotY(index);
      return y - (index >= this.fixedSlots.length ? this.frameSprites[0][0].getOffsetY()
            : index < this.npcSprites.length ? this.npcSprites[index].getOffsetY() : 0);
   }

   /**
    * The third value of the box is its width; without a box, the sprite width is used.
    */
   private int getHitWidth(int index) {
      if (index >= this.fixedSlots.length) {
         return this.getSpriteWidth(index);
      }

      if (index < this.npcSprites.length) {
         ImageSource sprite = this.npcSprites[index];
         short[] boxes = sprite.getCollisionBoxes();
         int box = sprite.getBoxIndex(0);
         if (box != -1) {
            return boxes[box + 2];
         }

         return this.getSpriteWidth(index);
      }

      return 0;
   }

   /**
    * The fourth value of the box is its height; without a box, the sprite height is used.
    */
   private int getHitHeight(int index) {
      if (index >= this.fixedSlots.length) {
         return this.getSpriteHeight(index);
      }

      if (index < this.npcSprites.length) {
         ImageSource sprite = this.npcSprites[index];
         short[] boxes = sprite.getCollisionBoxes();
         int box = sprite.getBoxIndex(0);
         if (box != -1) {
            return boxes[box + 3];
         }

         return this.getSpriteHeight(index);
      }

      return 0;
   }

   /**
    * Fixed slots without an NPC sprite report 0, so callers place labels and tails at the map edge
    * for them.
    */
   private int getCenterX(int index) {
      if (index < this.fixedSlots.length && index >= this.npcSprites.length) {
         return 0;
      }

      return this.getHitLeft(index) + (this.getHitWidth(index) >> 1);
   }

   private int getCenterY(int index) {
      if (index < this.fixedSlots.length && index >= this.npcSprites.length) {
         return 0;
      }

      return this.getHitTop(index) + (this.getHitHeight(index) >> 1);
   }

   /**
    * Seats report 106 when selected and 107 otherwise; negative indexes report -1; fixed slots
    * report the type byte from the level.
    */
   private int getFrameType(int index) {
      if (index >= this.fixedSlots.length) {
         if (index - this.fixedSlots.length == this.selectedSlot) {
            return 106;
         }

         return 107;
      }

      if (index < 0) {
         return -1;
      }

      return this.fixedSlots[index] >>> 24;
   }

   /**
    * Reads a level: one skipped byte, a length-prefixed skipped block, width and height bytes,
    * width * height tile bytes, the object, fixed-slot and seat counts, then a short count of
    * entries. Each entry is a skipped byte, a kind byte and the data for kinds 1 to 3. On
    * IOException it returns silently with whatever was parsed.
    */
   public final void loadLevel(DataInputStream stream, int level) {
      int screenW = StringTable.getScreenWidth();
      int screenH = StringTable.getScreenHeight();
      this.camera.setViewport(screenW, screenH);

      try {
         // Clears the previous tile grid before parsing.
         this.camera.setTiles(0, 0, null, null);
         stream.read();
         stream.skip(stream.readInt());
         int w = stream.read();
         int h = stream.read();
         int tileCount = w * h;
         byte[] tiles = new byte[tileCount];
         stream.readFully(tiles, 0, tileCount);
         // The object array gets one more entry than the count read.
         this.objectData = new int[stream.read() + 1];
         this.fixedSlots = new int[stream.read()];
         this.npcSlots = new int[stream.read()];
         short entryCount = stream.readShort();
         int objectIndex = 0;
         int fixedSlotIndex = 0;
         int npcSlotIndex = 0;

         for (int i = 0; i < entryCount; i++) {
            stream.read();
            switch (stream.read()) {
               case 1:
                  // Addition binds before the shift, so the row is stored as row + 1 in bits 8 to
                  // 15.
                  this.objectData[objectIndex++] = stream.read() << 24 | stream.read() << 16 | stream.read() + 1 << 8;
                  break;
               case 2:
                  this.fixedSlots[fixedSlotIndex++] = stream.read() << 24 | stream.read() << 16 | stream.read() + 1 << 8;
                  break;
               case 3:
                  // Seat bytes arrive as column, row, x offset and y offset, and are packed into
                  // the bit layout getSlotX and getSlotY expect.
                  this.npcSlots[npcSlotIndex++] = stream.read() << 16 | stream.read() + 1 << 8 | stream.read() << 24 | stream.read();
                  break;
               default:
                  break;
            }
         }

         stream.close();
         // Tiles are handed to the camera only after the stream is closed.
         this.camera.setTiles(w, h, tiles, StringTable.getPalette(2031616));
         // Without a previous focus, the camera starts centred on fixed slot 0.
         if (this.focusIndex == -1) {
            this.focusIndex = 0;
         }

         this.camera.setPosition(
               this.getSlotX(this.focusIndex) - (screenW >> 1), this.getSlotY(this.focusIndex) - (screenH >> 1));
      } catch (IOException e) {
      }
   }

   /**
    * Takes effect on the next update, which maps it through eventStateMap.
    */
   public final void setPendingState(int state) {
      this.pendingState = state;
   }

   public final AvatarData getFocusPlayer() {
      return this.focusPlayer;
   }

   /**
    * Moves focus to the next occupied seat: direction 0 restarts from seat 0, 1 goes forward and
    * any other value goes backward, wrapping around. With 24 seats, going back from seat 0 lands
    * on seat 23. At most one full lap is tried; if all seats are empty, nothing changes.
    */
   public final void cycleFocusPlayer(int direction) {
      if (direction == 0) {
         this.cycleIndex = -1;
         direction = 1;
      }

      for (int i = 0; i < this.slotPlayers.length; i++) {
         if (direction == 1) {
            this.cycleIndex = (this.cycleIndex + 1) % this.slotPlayers.length;
         } else {
            this.cycleIndex = (this.cycleIndex + this.slotPlayers.length - 1)
                  % this.slotPlayers.length;
         }

         if (this.slotPlayers[this.cycleIndex] != null) {
            this.focusPlayer = this.slotPlayers[this.cycleIndex];
            // Focusing a seat starts a one-second glide from the current camera position and
            // rebuilds the dialog.
            this.focusIndex = this.fixedSlots.length + this.cycleIndex;
            this.targetX = this.camera.posX;
            this.targetY = this.camera.posY;
            this.animTime = 1000;
            this.updateDialog();
            return;
         }
      }
   }

   /**
    * Finds an avatar's index by its trophy image id, falling back to its position in the avatar
    * table. asText chooses the text table instead of the icon table. load creates a new
    * ImageSource each call instead of returning the cached one, which needs stage 4 (icons) or the
    * text stage to have run.
    */
   public final ImageSource getCharacterSprite(AvatarMessage message, boolean asText, boolean load) {
      int index = CafeController.getTrophyImageId(message.getAvatarId());
      if (index == -1) {
         index = MainMidlet.avatarTable.idIndex.indexOf(message.getAvatarId());
      }

      if (asText) {
         if (load) {
            return new ImageSource(ImageLoader.loadImage(textIds[index], true), true);
         }

         return this.textSprites[index];
      }

      if (load) {
         return new ImageSource(ImageLoader.loadImage(avatarIds[index], true), true);
      }

      return this.iconSprites[index];
   }

   /**
    * The intro uses the last avatar sprite; otherwise the main player's level picks one, clamped
    * to the last entry, or entry 0 without a main player.
    */
   private ImageSource getAvatarSprite() {
      if (this.state == 4) {
         return this.avatarSprites[this.avatarSprites.length - 1];
      }

      if (this.mainPlayer != null) {
         return this.avatarSprites[Math.min(this.mainPlayer.getLevel(),
               this.avatarSprites.length - 1)];
      }

      return this.avatarSprites[0];
   }

   // seats ranked players first, then fills empty seats with the default avatars
   private void assignSlots() {
      for (int i = 0; i < this.slotPlayers.length; i++) {
         this.slotPlayers[i] = null;
      }

      this.slotPlayers[this.selectedSlot] = this.mainPlayer;
      int slot = 0;

      for (int pass = 0; pass < 3; pass++) {
         for (int i = 0; i < this.players.length - AvatarDefaults.defaultKinds.length
               && slot < this.slotPlayers.length; i++) {
            if (slot == this.selectedSlot) {
               slot++;
               if (slot >= this.slotPlayers.length) {
                  break;
               }
            }

            int rank = this.players[i].getRank();
            if (pass == 0 && rank > 3 || pass == 1 && rank > 0 && rank <= 3 || pass == 2 && rank == 0) {
               this.slotPlayers[slot] = this.players[i];
               slot++;
            }
         }

         if (pass == 0 && slot < 3) {
            slot = 3;
         } else if (pass == 1 && slot < 8) {
            slot = 8;
         }
      }

      // Default avatars take their preferred seat, the twelfth value of their defaultKinds row, on
      // the first pass, and any remaining empty seat on the second; each default is used at most
      // once.
      int firstDefault = this.players.length - AvatarDefaults.defaultKinds.length;
      boolean[] used = new boolean[AvatarDefaults.defaultKinds.length];

      for (int pass = 0; pass < 2; pass++) {
         for (int i = 0; i < this.slotPlayers.length; i++) {
            if (this.slotPlayers[i] == null) {
               for (int k = 0; k < AvatarDefaults.defaultKinds.length; k++) {
                  if (!used[k] && (pass == 1 || i == AvatarDefaults.defaultKinds[k][11])) {
                     this.slotPlayers[i] = this.players[firstDefault + k];
                     used[k] = true;
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Switches between the default layout (seat 10) and a seat chosen by level: 0 above level 3, 5
    * for levels 1 to 3. Level 0 keeps seat 10 but still sets the hint flag. Seats and poses are
    * then rebuilt.
    */
   public final void toggleSlotLayout() {
      if (this.selectedSlot == 10) {
         this.pendingIntroHint = true;
         if (this.mainPlayer.getLevel() > 3) {
            this.selectedSlot = 0;
         } else if (this.mainPlayer.getLevel() > 0) {
            this.selectedSlot = 5;
         }
      } else {
         this.selectedSlot = 10;
      }

      this.assignSlots();
      this.applySlotFrames();
   }

   public final boolean isSlotLayoutExpanded() {
      return this.selectedSlot != 10;
   }

   /**
    * Resets every seated avatar to state 0, sets state 4 for every member of a group with more
    * than one occupant, then sets a mode from slotLayout. Codes 0 and 2 give modes 1 and 0, code 4
    * gives mode 3, and codes 1 and 3 give mode 3 for variant 0 and otherwise modes 1 and 0.
    */
   private void applySlotFrames() {
      for (int i = 0; i < this.slotPlayers.length; i++) {
         if (this.slotPlayers[i] != null) {
            this.slotPlayers[i].setSlotState(0);
         }
      }

      for (int i = 0; i < slotGroups.length; i++) {
         int[] group = slotGroups[i];
         int occupied = 0;

         for (int entry = 0; entry < group.length; entry++) {
            if (this.slotPlayers[group[entry]] != null) {
               ++occupied;
            }
         }

         if (occupied > 1) {
            for (int entry = 0; entry < group.length; entry++) {
               if (this.slotPlayers[group[entry]] != null) {
                  this.slotPlayers[group[entry]].setSlotState(4);
               }
            }
         }
      }

      for (int i = 0; i < this.slotPlayers.length; i++) {
         if (this.slotPlayers[i] != null) {
            switch (slotLayout[i]) {
               case 0:
                  this.slotPlayers[i].setMode(1);
                  break;
               case 1:
                  if (this.slotPlayers[i].getVariant() == 0) {
                     this.slotPlayers[i].setMode(3);
                     break;
                  }
                  this.slotPlayers[i].setMode(1);
                  break;
               case 2:
                  this.slotPlayers[i].setMode(0);
                  break;
               case 3:
                  if (this.slotPlayers[i].getVariant() == 0) {
                     this.slotPlayers[i].setMode(3);
                     break;
                  }
                  this.slotPlayers[i].setMode(0);
                  break;
               case 4:
                  this.slotPlayers[i].setMode(3);
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Restarts a timed bubble's 4000 ms and its display counters; player cards are left alone.
    */
   public final void resetDialogTimer() {
      if (this.dialog != null && this.bubbleTimer != Integer.MIN_VALUE) {
         this.bubbleTimer = 4000;
         this.dialog.displayTime = 0;
         this.dialog.holdTime = 0;
         this.dialog.elapsed = 0;
      }
   }

   /**
    * Writes selectedSlot and the hint flag, in the order restoreState reads them.
    */
   public final void saveState(DataOutputStream stream) {
      try {
         stream.writeInt(this.selectedSlot);
         stream.writeBoolean(this.pendingIntroHint);
      } catch (IOException e) {
      }
   }

   public final void restoreState(DataInputStream stream) {
      try {
         this.selectedSlot = stream.readInt();
         this.pendingIntroHint = stream.readBoolean();
      } catch (IOException e) {
      }
   }

   static {
      // Body variant drawn for avatars painted with the flag set.
      defaultFrame = 6;
      // One pose code per seat, 24 in all, read by applySlotFrames.
      slotLayout
            = new int[]{4, 2, 0, 2, 2, 1, 4, 0, 2, 2, 1, 3, 0, 0, 2, 1,
            3, 4, 0, 0, 2, 1, 4, 0};
      // Seat indexes grouped for synchronised poses and restarts; seats absent from every group
      // animate on their own.
      slotGroups
            = new int[][]{{3, 4, 5}, {9, 10}, {11, 12}, {14, 15},
            {16, 17, 18}, {20, 21}};
   }
}
