import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

  public byte[][][] animFrames = new byte[5][][];
  public byte[][][] boardData = new byte[5][][];
  public byte[][][] spriteBoxes = new byte[5][][];
  public static int[] attackCounts;
  public static int attackTotal;
  
  public static int attackBurst = 0;
  public static int guardTimer = 0;
  boolean dirty = false;
  public static int animFrame = 0;
  
  public static Image[] images;
  private Image backBuffer;
  ScrollingMap map;
  public static byte[] channelIds = new byte[2];
  
  //Threading
  public static Thread  gameThread;
  private static long startTime = 0;
  
  // screen indicator
  public static byte screenId = -6;
  public static byte gameMode;
  private int menuSelection = 0;
  
  public static byte languageIndex = 2;
  private int[] hitResults;
  private byte[][] grid;
  private byte[] code;
  private static int counter = 0; 
  public static int[][] fighterStats = new int[2][18];
  private int animFrame2 = 0;
  private int frameCounter3 = 0;
  public byte difficulty = 1;
  public byte[] lifeCounts = {0,0};
  public static final int[] barOffsets = {
      60,63,58,73,63
  };
  
  String leftLabel = "";
  public static int cursor = 0;
  
  public int blockUntil = 0;
  public int[] bombCounts = new int[4];
  
  int bgTrack = -1;
  private byte lastState = 0;
  Image brandImage;
  Image iconB;
  //Action logging
  static short[][] commands = new short[100][6];
  
  static byte commandIndex = 0;
  static byte phase2 = 1;
  
  byte[] pairValues = new byte[2];
  static byte animPhase = 0;
  
  byte dir = 0;
  byte effectId = 0;
  int frameCounter = 0;
  boolean active = true;
  byte mode = 0;
  byte frameClock = 0;
  
  private final Command clearCommand = new Command("Clear", Command.SCREEN, 1);
  private final Command resetCommand = new Command("Reset", Command.SCREEN, 1);
  private final Command skipCommand = new Command("Skip", Command.SCREEN, 1);
  private final Command exitCommand = new Command("Exit", Command.SCREEN, 1);
  
  public final static byte limitValues[] = { 27, 42, 42, 42, 42};
  public final static byte effectSteps[] = { 3, 3, 2, 4, 5};
  
  /**
   * Bit 0x20 in the first action always allows the move. Otherwise the first action must carry
   * none of 8, 16, 0x80 and 0x100, and the second none of 4, 8, 16, 32, 0x80 and 0x100.
   */
  private boolean canMove(final int p1Action, final int p2Action) {
    if ((p1Action & 0x20) != 0) {
      return true;
    }
    if (((p1Action & (8 | 16 | 0x80 | 0x100)) != 0) || ((p2Action & (4 | 8 | 16 | 32 | 0x80 | 0x100)) != 0)) {
      return false;
    }
    return true;
  }
  
   /**
    * Loads the sprite images and frame data of one player.
    * @param player : player index
    * @param player2 : if true the asset id is taken from channelIds
    * @param assetId : id of asset file
    */
   private final void loadSprites(
       final int player, final boolean player2,
       final int assetId) {
     try {
      int i = 0;
      // byte lengths of the two images in each asset file
      short[][] lengths = {
          {4541, 2382},
          {4418, 3551},
          {3828, 1635},
          {4409, 3594},
          {4027, 3374}
      };
      // When player2 is set, assetId is ignored. resolvedId indexes lengths, so it must be 0..4;
      // anything else throws and is only logged.
      int resolvedId = player2 ? (int) channelIds[player] : assetId;
      DataInputStream stream = new DataInputStream(getClass()
          .getResourceAsStream("/" + resolvedId));
      byte[] buffer = readByteArray(stream, lengths[resolvedId][0]);
      // Player 0 fills effect image slots 0 and 1, and player 1 fills slots 2 and 3.
      map.effectImages[player == 0 ? player : player + 1] = Image
          .createImage(buffer, 0, buffer.length);
      buffer = readByteArray(stream, lengths[resolvedId][1]);
      map.effectImages[player == 0 ? player + 1 : player + 2] = Image
          .createImage(buffer, 0, buffer.length);
      stream.close();
      buffer = null;
      stream = new DataInputStream(this.getClass().getResourceAsStream(
          "/spr" + resolvedId));
      int n = stream.readUnsignedByte();
      map.frameData[player] = new byte[n][];
      for (i = 0; i < n; i++) {
        // Each frame holds its count byte times 6 bytes, so a count of 3 gives 18 bytes.
        int l = stream.readUnsignedByte() * 6;
        map.frameData[player][i] = new byte[l];
        for (int j = 0; j < map.frameData[player][i].length; j += 1) {
          map.frameData[player][i][j] = (byte) stream.readUnsignedByte();
        }
      }
      // These reads must keep the file's order. altFrameData is keyed by player, while the other
      // three layers are keyed by resolvedId.
      readSpriteLayer(stream, this.map.altFrameData, resolvedId, player, 0);
      readSpriteLayer(stream, this.animFrames, resolvedId, player, 1);
      readSpriteLayer(stream, this.boardData, resolvedId, player, 1);
      readSpriteLayer(stream, this.spriteBoxes, resolvedId, player, 1);
      stream.close();
      System.gc();
    } catch (Exception e) {
      log("Sprites Load Error " + player + " " + e);
    }
    
  }
  
  private final void readSpriteLayer(
      final DataInputStream p1Input, 
      final byte[][][] p2Layer,
      final int spriteId, final int layerId, final int spriteIndex) 
      throws Exception {
    // spriteIndex 0 stores under layerId, otherwise under spriteId
    int c = p1Input.readByte();
    if (spriteIndex == 0) {
      p2Layer[layerId] = new byte[c][];
    } else {
      p2Layer[spriteId] = new byte[c][];
    }
    for (int i = 0; i < c; i++) {
      int l = p1Input.readByte();
      p2Layer[spriteIndex == 0 ? layerId : spriteId][i] = new byte[l];
      for (int k = 0; k < p2Layer[spriteIndex == 0 ? layerId : spriteId][i].length; k += 1) {
        p2Layer[spriteIndex == 0 ? layerId : spriteId][i][k] = p1Input.readByte();
      }
    }
  }
  
  void unloadSprites() {
    try {
      try {// clear sprite data
        if (this.map.altFrameData != null) {
          for (int i = 0; i < this.map.altFrameData.length; i++) {
            if (this.map.altFrameData[i] != null) {
              for (int l = 0; l < this.map.altFrameData[i].length; l++) {
                this.map.altFrameData[l] = 
                    (byte[][]) null;
              }
            }
          }
        }
      } catch (Exception exception) {
      }
      
      try {// clear sprite data
        if (this.map.frameData != null) {
          for (int j = 0; j < this.map.frameData.length; j++) {
            if (this.map.frameData[j] != null) {
              for (int i1 = 0; i1 < this.map.frameData[j].length; i1++) {
                this.map.frameData[i1] = 
                    (byte[][]) null;
              }
            }
          }
        }
      } catch (Exception exception) {
      }
      // Slot 4, the effect image loaded from INTF, is kept.
      Image[] effectImages = this.map.effectImages;
      effectImages[0] = null;
      effectImages[1] = null;
      effectImages[2] = null;
      effectImages[3] = null;
      for (int k = 0; k < 5; k++) {// clear char frames
        boardData[k] = spriteBoxes[k] = animFrames[k] = (byte[][]) null;
      }
    } catch (Exception exception1) {
    }
    System.gc();
  }

   /**
    * Load all frames
    */
   private final synchronized void loadAssets() {
    try {
      loadSprites(0, true, 0);// load sprites based on character selected
      // The frame count passed on is the one just read from the sprite file.
      map.initFrames(0, map.frameData[0].length);
      loadSprites(1, true, 0);// load sprites based on character selected
      map.initFrames(1, map.frameData[1].length);
      // This is integer division, so channel 0 gives 60 / 8 = 7.
      animFrame = barOffsets[channelIds[1]] / 8;
      updateSlots(1);
    } catch (Exception ex) {
    }
  }

  private void resetGame() {
     attackCounts = new int[9];
     attackTotal = 0;
     attackBurst = 0;
     guardTimer = 0;
    effectId = 0;
    hitResults = new int[2];
    grid = new byte[2][4];
    code = new byte[4];
    Random rand = new Random();
    initEffectQueue();
    // four random digits, no two neighbours equal
    for (int i = 0; i < 4; i++) {
      // The digit is from '0' to '8'; '9' never comes out.
      code[i] = (byte) ( Math.abs(rand.nextInt()) % 9 + '0' );
      if ((i > 0) && (code[i] == code[i - 1])) {
        // A digit equal to its neighbour is redrawn at the same index. Only neighbours are
        // checked, so "1212" can occur.
        i -= 1;
      }
    }
    dir = 0;
    animPhase = 0;
    commandIndex = 0;
    phase2 = 1;
    // A set dirty flag keeps difficulty and lifeCounts through one reset, and then it is cleared.
    if (!dirty) {
      difficulty = 1;
      lifeCounts = new byte[] {
          0,
          0
      };
    }
    dirty = false;
    resetTimers();
    bombCounts = new int[] {
        0, 0, 0, 0
    };
  }
  
   void flushFrame() {
    long tmpTimer = System.currentTimeMillis();
    repaint();
    serviceRepaints();
    // This applies only on screen 30 outside mode 1. A paint over 60 ms, say 75 ms, moves
    // startTime back by those 75 ms.
    if ((screenId == 30) && (gameMode != 1)&& (System.currentTimeMillis() - tmpTimer > 60)) {
      startTime -= System.currentTimeMillis() - tmpTimer;
    }
  }
  
  private void gameLoop() throws Exception {
    screenId = -6;
    try {
       backBuffer = Image.createImage("/ig");
       loadTitleMusic();
    } catch (Exception ex) {
    }
    frameCounter3 = 0;
    // cursor tracks loading progress: 8 to start, plus 11 after effects, 5 per image, and 70 after
    // the map.
    cursor = 8;
    flushFrame();
    Thread.sleep(10);
    try {
      DataInputStream dis = new DataInputStream(this.getClass()
          .getResourceAsStream("/effect_spr"));
      // The leading count byte gives the data length in units of 4 bytes.
      map.effectData = readByteArray(dis, dis.readByte() * 4);
      dis.close();
      dis = null;
      cursor += 11;
      flushFrame();
      Thread.sleep(10);
      // The first images.length lengths are for images, and the next four are for effect image 4,
      // tileset, iconB and brandImage. With seven entries, images must hold three.
      short[] l = { 669, 829, 1703, 878, 2758, 1082, 162};
      dis = new DataInputStream(getClass().getResourceAsStream("/INTF"));
      for (int i1 = 0; i1 < images.length; i1++) {
        byte[] array = readByteArray(dis, l[i1]);
        images[i1] = Image.createImage(array, 0, array.length);
        cursor += 5;
        flushFrame();
      }
      flushFrame();
      flushFrame();
      byte[] imageBuffer = readByteArray(dis, l[images.length]);
      map.effectImages[4] = Image.createImage(imageBuffer, 0, imageBuffer.length);
      imageBuffer = readByteArray(dis, l[images.length + 1]);
      map.tileset = Image.createImage(imageBuffer, 0, imageBuffer.length);
      imageBuffer = readByteArray(dis, l[images.length + 2]);
      iconB = Image.createImage(imageBuffer, 0, imageBuffer.length);
      imageBuffer = readByteArray(dis, l[images.length + 3]);
      brandImage = Image.createImage(imageBuffer, 0, imageBuffer.length);
      dis.close();
      dis = null;
      dis = new DataInputStream(this.getClass().getResourceAsStream("/map"));
      flushFrame();
      readMapHeader(dis);
      cursor += 70;
      dis.close();
      dis = null;
    } catch (Exception ex) {
    }
    screenId = -9;
    frameCounter3 = 0;
    while (true) {
      // This spins without sleeping until the canvas is shown.
      if (!isShown()) {
        continue;
      }
      if (isFlag13Or8()) {
        resetStates();
        frameCounter3 = 0;
        screenId = -7;
        backBuffer = iconB;
      while(true){
        if (!isShown()) {
          continue;
        }
        if (isFlag13Or8()) {
          break;
        }
        if (isFlag1()) {
          menuSelection = prevIndex(1);
        }
        if (isFlag6()) {
          menuSelection = nextIndex(1);
        }
        resetStates();
        flushFrame();
      }
        // Selection 0 turns language 0 into 1 and keeps any other value. Every other selection
        // forces language 0.
        if (menuSelection == 0) {
          if (languageIndex == 0) {
            languageIndex = 1;
          }
        } else {
          languageIndex = 0;
        }
        frameCounter3 = 0;
        screenId = -3;
        resetStates();
        frameCounter3 = 0;
      while(true){
          if (!isShown()) {
            continue;
          }
        playTitleMusic();
       if(isFlag8()) {
         break;
       }
          flushFrame();
        }
        stopTitleMusic();
        resetStates();
        frameCounter3 = 0;
        screenId = 0;
        // Title images are released before returning to the game.
        backBuffer = null;
        brandImage = null;
        stopBackgroundMusic();
        return;
      }
      // On the first screen these flags move cursor and clear active.
      if (isFlag1()) {
        -- cursor;
        active = false;
      }
      if (isFlag6()) {
        cursor++;
        active = false;
      }

      try {
        Thread.yield();
      } catch (Exception ex) {
      }
      flushFrame();
    }
  }
  
  /**
   * Stores an action in the ring buffer of commands, dropping the oldest entry when full.
   */
  private final void enqueueEvent(int xPos, int yPos, int action,
      int dir, int index, int typeId) {
    commands[frameClock][0] = (short) xPos;
    commands[frameClock][1] = (short) yPos;
    commands[frameClock][2] = (short) action;
    commands[frameClock][3] = (short) dir;
    commands[frameClock][4] = (short) index;
    commands[frameClock][5] = (short) typeId;
    // frameClock is the write slot and mode the oldest kept slot. When a write catches up with
    // mode, mode moves on and the oldest entry is lost, so at most 99 of the 100 rows are held.
    frameClock = (byte) ((frameClock + 1) % commands.length);
    if (frameClock == mode) {
      mode = (byte) ((mode + 1) % commands.length);
    }
  }
  
}
