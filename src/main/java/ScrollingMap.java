/*
 * Keeps a wrapping off-screen tile buffer with one tile of margin around the view, and draws a
 * camera view of it with queued fighter and effect sprites. scrollTo repaints the whole buffer,
 * while animateScroll moves the camera in steps and repaints only the tiles a step brings in.
 * Callers queue requests and sprites; paint draws the buffer, turns requests into anchored sprites
 * with shadows, then draws the sprite queue from last to first. reset empties all three queues.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ScrollingMap
{
  /**
   * Buffer size in tiles, with one tile of margin on each side; viewWidth and viewHeight give the
   * same size in pixels, with 8-pixel tiles.
   */
  private int tileWidth;
  private int tileHeight;
  private int viewWidth;
  private int viewHeight;
  public int minScrollX;
  public int maxScrollX;
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Map pixel corner of the buffered area, kept 8 pixels behind the camera except at the map
   * edges.
   */
  private int scrollPixelX;
  private int scrollPixelY;
  /**
   * Camera position in map pixels, subtracted when drawing to the screen.
   */
  public int offsetX;
  public int offsetY;
  public Image tileset;
  public short[] tileIndices;
  public int tilesPerRow;
  public int rowCount;
  public int mapPixelWidth;
  public int mapPixelHeight;
  /**
   * Records of five shorts: x, y, frame, type and direction; queueSize counts shorts, not records.
   */
  private short[] spriteQueue;
  /**
   * Per type and frame, a run of 6-byte pieces laid out as listed in drawSprite.
   */
  public byte[][][] frameData;
  public byte[] effectData;
  public byte[][][] effectGroups;
  byte spriteOffsetX;
  byte spriteOffsetY;
  Image[] spriteSheets;
  public int queueSize;
  byte[][] frameSpans;
  short overlapCount=0;
  /**
   * Shadow entries of three shorts: x, frame span and type.
   */
  short overlapQueue[]=new short[8];
  final int requestCapacity=10;
  int requests[]=new int[requestCapacity];
  int requestCount=0;
  static int instanceCount=0;
  public byte state;
  public int getFrameSpan(int side,int frame)
  {
    return frameSpans[side][frame];
  }

  /**
   * Each frame's width runs from its leftmost piece start to its rightmost piece end.
   */
  public void computeSpans(int side,int frameCount)
  {
    try
    {
      // The row length comes from frameCount, so it must be at least the frame count of
      // frameData[side].
      frameSpans[side]=new byte[frameCount];
      for (int i=0; i < frameData[side].length; i++)
      {
        int minX=1000,maxX=0,endX=0;
        byte[] pieces=frameData[side][i];
        for (int j=0; j < pieces.length; j+=6)
        {
          if (minX > (pieces[j + 2] & 0xff))
          {
            minX=pieces[j + 2] & 0xff;
          }
          endX=(pieces[j + 2] & 0xff) + (pieces[j + 4] & 0xff);
          if (maxX < endX)
          {
            maxX=endX;
          }
        }
        // Pieces at x 4 with width 10 and at x 8 with width 12 give minX 4 and maxX 20, so the
        // span is 16.
        frameSpans[side][i]=(byte)(maxX - minX);
      }
      System.gc();
    }
    catch (Exception ex)
    {
    }
  }

  public void initFrames(int side,int frameCount)
  {
    prepareFrames(side,frameCount,true);
  }

  public void prepareFrames(int side,int frameCount,boolean plentyOfMemory)
  {
    computeSpans(side,frameCount);
  }

  /**
   * Sheets 0 and 1 serve type 0, sheets 2 and 3 the other fighter types, and sheet 4 effects.
   */
  public ScrollingMap()
  {
    requests=new int[requestCapacity];
    requestCount=0;
    state=0;
    frameSpans=new byte[2][];
    frameData=new byte[2][][];
    effectGroups=new byte[2][][];
    spriteSheets=new Image[5];
  }

  public final void allocateQueue()
  {
    spriteQueue=new short[256];
  }

  /**
   * 20 by 18 visible tiles give a buffer of 22 by 20 tiles, or 176 by 160 pixels.
   */
  public final void createBuffer(int numTilesColumns,int numTilesRows)
  {
    tileWidth=numTilesColumns + 2;
    tileHeight=numTilesRows + 2;
    viewWidth=(numTilesColumns + 2) << 3;
    viewHeight=(numTilesRows + 2) << 3;
    buffer=null;
    bufferGraphics=null;
    buffer=Image.createImage(viewWidth,viewHeight);
    bufferGraphics=buffer.getGraphics();
  }

  // Redraws a region of the wrapping tile buffer; when skipOffset is non-zero,
  // tiles equal to the tile at index + skipOffset are skipped.
  private void drawTiles(int x,int y,int width,int height,int skipOffset)
  {
    // The buffer wraps, so map pixel X sits at buffer x equal to X mod viewWidth. With tileWidth
    // 22 and scrollPixelX 200, offsetCol is 3 and firstCol is 22: buffer columns 3 to 21 show map
    // columns 25 to 43, and columns 0 to 2 get tileWidth added and show 44 to 46.
    int offsetCol=(scrollPixelX >> 3) % tileWidth;
    int offsetRow=(scrollPixelY >> 3) % tileHeight;
    // animateScroll renews the boundary column in strips, tileHeight/8 rows per pixel of sub-tile
    // scroll. Rows above offsetColFrac therefore already show the next map column: with fraction 4
    // and tileHeight 20, that is the top 10 rows. Rows work the same way.
    int offsetColFrac=((scrollPixelX & 7) * tileHeight) >> 3;
    int offsetRowFrac=((scrollPixelY & 7) * tileWidth) >> 3;
    int firstCol=(scrollPixelX >> 3) - offsetCol;
    int firstRow=(scrollPixelY >> 3) - offsetRow;
    int j=y;
    int clipHeight;
    for (; height > 0; height-=clipHeight)
    {
      clipHeight=8 - (j & 7);
      if (clipHeight > height) clipHeight=height;
      int k=x;
      int clipWidth;
      for (int widthLeft=width; widthLeft > 0; widthLeft-=clipWidth)
      {
        clipWidth=8 - (k & 7);
        if (clipWidth > widthLeft) clipWidth=widthLeft;
        bufferGraphics.setClip(k,j,clipWidth,clipHeight);
        int col=firstCol + (k >> 3);
        int row=firstRow + (j >> 3);
        if (((k >> 3) < offsetCol) || (((k >> 3) == offsetCol) && ((j >> 3) < offsetColFrac))) col+=tileWidth;
        if (((j >> 3) < offsetRow) || (((j >> 3) == offsetRow) && ((k >> 3) < offsetRowFrac))) row+=tileHeight;
        int index=col + row * tilesPerRow;
        short tile=tileIndices[index];
        // skipOffset points at the tile that held this buffer cell before the scroll, so an
        // unchanged tile is not redrawn.
        if (skipOffset == 0 || tile != tileIndices[index + skipOffset])
        {
          bufferGraphics.clipRect(k,j,clipWidth,clipHeight);
          // Tile number bits 0-4 pick the tileset column and bits 5-8 the row; tile 37 is drawn
          // from (40, 8).
          bufferGraphics.drawImage(tileset,(k & ~7) - ((tile & 31) << 3),(j & ~7) - ((tile & 480) >> 2),Graphics.TOP | Graphics.LEFT);
        }
        k+=clipWidth;
        if (k >= viewWidth) k-=viewWidth;
      }
      j+=clipHeight;
      if (j >= viewHeight) j-=viewHeight;
    }
  }

  public final int clamp(int value,int lower,int upper)
  {
    if (value < lower) return lower;
    else
    {
      if (value > upper) return upper;
      else return value;
    }
  }

  public void scrollTo(int x,int y)
  {
    // The buffer origin's range is 16 pixels narrower than the camera's. It stays 8 behind
    // offsetX, differing by 0 at the low end and by 16 at the high end.
    offsetX=(short)clamp(x,minScrollX,maxScrollX - viewWidth + 16);
    offsetY=(short)clamp(y,0,mapPixelHeight - viewHeight + 16);
    scrollPixelX=(short)clamp(x - 8,minScrollX,maxScrollX - viewWidth);
    scrollPixelY=(short)clamp(y - 8,0,mapPixelHeight - viewHeight);


    drawTiles(0,0,viewWidth,viewHeight,0);
  }

  /**
   * Each step stops at an 8-pixel boundary, so it renews part of at most one buffer column or row.
   * The buffer origin moves only inside the ranges checked below.
   */
  public void animateScroll(int x,int y)
  {
    x=clamp(x,minScrollX,maxScrollX - viewWidth + 16);
    while ((offsetX > x))
    {
      // Steps to the previous multiple of 8: offsetX 21 gives 5 and offsetX 16 gives 8, cut to the
      // remaining distance.
      int offset=offsetX - (offsetX - 1 & ~7);
      if (offset > (offsetX - x)) offset=offsetX - x;

      offsetX-=offset;
      if ((offsetX >= 8) && (offsetX < mapPixelWidth - viewWidth + 8))
      {
        scrollPixelX-=offset;
        // These are the rows of the incoming column that the new fraction exposes. With tileHeight
        // 20, fraction 3 and step 2, y1 is 56 and y2 is 96, which are tile rows 7 to 11.
        int y1=((scrollPixelX & 7) * tileHeight) & ~7;
        int y2=(((scrollPixelX & 7) + offset) * tileHeight) & ~7;
        drawTiles((scrollPixelX & ~7) % viewWidth,y1,8,y2 - y1,tileWidth);
      }
    }
    while ((offsetX < x))
    {
      int offset=offsetX + 8 & ~7;
      offset=offset - offsetX;
      if (offset > (x - offsetX)) offset=x - offsetX;
      offsetX+=offset;
      if ((offsetX > 8) && (offsetX <= mapPixelWidth - viewWidth + 8))
      {
        int y1=((scrollPixelX & 7) * tileHeight) & ~7;
        int y2=(((scrollPixelX & 7) + offset) * tileHeight) & ~7;
        // This is taken before scrollPixelX advances, because the column leaving on the left is
        // refilled with tiles one buffer width to the right.
        int column=(scrollPixelX & ~7) % viewWidth;

        scrollPixelX+=offset;
        drawTiles(column,y1,8,y2 - y1,-tileWidth);
      }
    }
    y=clamp(y,0,mapPixelHeight - viewHeight + 16);
    while ((offsetY > y))
    {
      // Vertical steps mirror the horizontal ones, with one buffer height of map rows, tilesPerRow
      // * tileHeight entries, as skipOffset.
      int offset=offsetY - (offsetY - 1 & ~7);
      if (offset > (offsetY - y)) offset=offsetY - y;
      offsetY-=offset;
      if ((offsetY >= 8) && (offsetY < mapPixelHeight - viewHeight + 8))
      {
        scrollPixelY-=offset;
        int x1=((scrollPixelY & 7) * tileWidth) & ~7;
        int x2=(((scrollPixelY & 7) + offset) * tileWidth) & ~7;
        drawTiles(x1,(scrollPixelY & ~7) % viewHeight,x2 - x1,8,tilesPerRow * tileHeight);
      }
    }
    while ((offsetY < y))
    {
      int offset=offsetY + 8 & ~7;
      offset=offset - offsetY;
      if (offset > (y - offsetY)) offset=y - offsetY;
      offsetY+=offset;
      if ((offsetY > 8) && (offsetY <= mapPixelHeight - viewHeight + 8))
      {
        int x1=((scrollPixelY & 7) * tileWidth) & ~7;
        int x2=(((scrollPixelY & 7) + offset) * tileWidth) & ~7;
        int row=(scrollPixelY & ~7) % viewHeight;

        scrollPixelY+=offset;
        drawTiles(x1,row,x2 - x1,8,-tilesPerRow * tileHeight);
      }
    }
  }

  public int getFrameCount(int frame,int side)
  {
    return frameData[side][frame].length / 6;
  }

  boolean playerAttacking()
  {
    return (GameCanvas.fighterData[0][3] & 4) != 0 || (GameCanvas.fighterData[0][3] & 128) != 0;
  }

  public void resetRequests()
  {
    requestCount=0;
  }

  /**
   * Swaps the first two requests by add and subtract, which stays correct under int overflow.
   * Sprites are drawn last to first, so the swap changes which one ends up on top.
   */
  public void swapRequests()
  {
    if (playerAttacking())
    {
      for (int i=0; i < 5; i++)
      {
        requests[i]+=requests[i + 5];
        requests[i + 5]=requests[i] - requests[i + 5];
        requests[i]-=requests[i + 5];
      }
    }
  }

  public synchronized void queueRequest(int x,int y,int frame,int type,int direction)
  {
    requests[requestCount++]=x;

    requests[requestCount++]=y;

    requests[requestCount++]=frame;

    requests[requestCount++]=type;

    requests[requestCount++]=direction;
  }

  /**
   * Type 4 is queued unchanged. Other types get a shadow entry and are shifted by their anchor; on
   * an exception the message is printed and the sprite is not queued.
   */
  public synchronized void addOverlappedSprite(int x,int y,int frame,int type,int direction)
  {
    if (type != 4)
    {
      byte dx;
      byte dy;
      try
      {
        dx=GameCanvas.anchorX[GameCanvas.fighterIds[type]];
        dy=GameCanvas.anchorY[GameCanvas.fighterIds[type]];
        // A sprite is queued only when frame is below the spriteCounts entry for its channel.
        if (frame + 1 <= GameCanvas.spriteCounts[GameCanvas.fighterIds[type]])
        {


          overlapQueue[overlapCount++]=(short)x; //px
          overlapQueue[overlapCount++]=(short)getFrameSpan(type,frame);
          overlapQueue[overlapCount++]=(short)type;
          getFrameCount(frame,type);
          // The sprite shifts by dx, left when direction is 0 and right otherwise.
          short shiftedX=(short)(x + (direction == 0 ? -dx : dx));

          addSprite(shiftedX,y - dy,frame,type,direction);
        }
      }
      catch (Exception ex)
      {
        System.out.println("bugs in addOverLappedSprite  " + ex);
      }
    }
    else addSprite(x,y,frame,type,direction);
  }

  public synchronized void addSprite(int x,int y,int frame,int type,int direction)
  {
    try
    {
      spriteQueue[queueSize++]=(short)x;

      spriteQueue[queueSize++]=(short)y;

      spriteQueue[queueSize++]=(short)frame;

      spriteQueue[queueSize++]=(short)type;

      spriteQueue[queueSize++]=(short)direction;
    }
    catch (Exception e)
    {
    }
  }

  public synchronized void reset()
  {
    queueSize=0;
    overlapCount=0;
    requestCount=0;
  }

  public synchronized void drawBackground(Graphics g)
  {
    // Copies of the buffer are tiled to cover the wrap seam, and the screen is viewWidth - 16
    // wide. With viewWidth 176 and offsetX 200, copies go at x -24 and x 152.
    for (int y=-offsetY % viewHeight; y < viewHeight - 16; y+=viewHeight) for (int x=-offsetX % viewWidth; x < viewWidth - 16; x+=viewWidth)
      g.drawImage(buffer,x,y,Graphics.TOP | Graphics.LEFT);
  }

  public synchronized void paint(Graphics g,int showUi,int offset)
  {
    try
    {
      if (GameCanvas.gameState >= 30)
      {
        //dang choi
        drawBackground(g);
      }

      // Requests become sprites only here, after the optional swap.
      if (GameCanvas.gameState >= 30) swapRequests();
      for (int i=0; i < requestCount; )
      {
        addOverlappedSprite(requests[i++],requests[i++],requests[i++],requests[i++],requests[i++]);

      }
      resetRequests();
      g.setClip(0,0,viewWidth,viewHeight);
      if (GameCanvas.gameState >= 30)
      {
        for (int i=0; i < overlapCount; )
        {
          short px=overlapQueue[i++];
          short width=overlapQueue[i++];
          short  id=overlapQueue[i++];
          if (GameCanvas.fighterData[id][11] > 0) continue;

          g.setColor(0x002c2c2c);
          // Draws a bar as wide as the frame's span, centred on the fighter, at map y 155;
          // fighters with fighterData[id][11] above 0 get no bar.
          g.fillRoundRect(px - this.offsetX - (width >> 1),155 - offsetY,width,6,10,10);
        }
      }
      // The loop reads from the end, so the first queued sprite is drawn last; i > 3 means a whole
      // record remains.
      for (int i=queueSize - 1; i > 3; )
      {

        short d=spriteQueue[i--];

        short type=spriteQueue[i--];

        short frame=spriteQueue[i--];
        int py = spriteQueue[i--];
        int px = spriteQueue[i--];

        d=(short)(d != 0 ? 1 : 0);
        if ((type != 0) && (GameCanvas.gameState == 19)) continue;
        if (type < 4) drawSprite(g,px,py,type,frame,d);
        else drawEffectSprite(g,px,py,type,frame,d);

      }
    }
    catch (Exception ex)
    {
    }
  }


  void drawEffectSprite(Graphics g,int px,int py,int type,int frame,int d)
  {
    int pos=frame * 4;
    try
    {
      short x=(short)(px - (d == 100 ? 0 : offsetX));
      short y=(short)(py - (d == 100 ? 0 : offsetY));

      int srcX=effectData[pos + 0];
      int srcY=effectData[pos + 1];
      Image image=spriteSheets[4];
      // Directions 0 and 100 draw at x; any other direction places the image, unmirrored, so that
      // it ends at x.
      if (d % 100 == 0)
      {
        g.setClip(x,y,effectData[pos + 2],effectData[pos + 3]);
        g.drawImage(image,x - srcX,y - srcY,Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.setClip(x - effectData[pos + 2],y,effectData[pos + 2],effectData[pos + 3]);
        g.drawImage(image,x - srcX - effectData[pos + 2],y - srcY,Graphics.TOP | Graphics.LEFT);
      }
    }
    catch (Exception ex)
    {
      System.out.println(pos + "\t=  " + type + " Exception drawEffectSprite " + frame);
    }
  }


  void drawSprite(Graphics g,int px,int py,int type,int frame,int d)
  {
    try
    {
      short left=(short)(px - offsetX - spriteOffsetX);
      short top=(short)(py - offsetY - spriteOffsetY);
      int x=0,y=0,bitmapIndex;
      Image bitmap=null;

      for (short i=0; i < frameData[type][frame].length; i+=6)
      {
        // [i + 0]: srcX, [i + 1]: srcY, [i + 2]: xOffset, [i + 3]: yOffset,
        // [i + 4]: width, [i + 5]: height
        x=frameData[type][frame][i + 0] & 0xff;
        y=frameData[type][frame][i + 1] & 0xff;
        // A source coordinate of 128 or more selects the second sheet and loses 128 on that axis.
        // For type 0, source (140, 20) reads sheet 1 at (12, 20).
        bitmapIndex=type==0?0:2;

        if (((frameData[type][frame][i + 0] & 0xff) >= 128)
            || ((frameData[type][frame][i + 1] & 0xff) >= 128))
        {
          bitmapIndex++;
          x-=x >= 128 ? 128 : 0;
          y-=y >= 128 ? 128 : 0;
        }

        bitmap=spriteSheets[bitmapIndex];

        if (d==0) {
            g.setClip(left+(frameData[type][frame][i + 2] & 0xff), top+(frameData[type][frame][i + 3] & 0xff)
                , frameData[type][frame][i + 4] & 0xff, frameData[type][frame][i + 5] & 0xff);
            g.drawImage(bitmap,left+(frameData[type][frame][i + 2] & 0xff)-x,top + (frameData[type][frame][i + 3] & 0xff)-y, Graphics.TOP | Graphics.LEFT);

        }
        else
          {
		  	g.setClip((left-(frameData[type][frame][i + 2] & 0xff)-(frameData[type][frame][i + 4] & 0xff)),top+(frameData[type][frame][i + 3] & 0xff)
						  	,frameData[type][frame][i + 4] &0xff
						  	,frameData[type][frame][i + 5] & 0xff);
	        // The piece is mirrored and placed at left minus its offset
	        // and width, so the layout is mirrored about the anchor.
	        g.drawRegion(bitmap,x,y,frameData[type][frame][i + 4] & 0xff
	        					  	,frameData[type][frame][i + 5] & 0xff
	        					  	, Sprite.TRANS_MIRROR
	        						,left-(frameData[type][frame][i + 2] & 0xff)-(frameData[type][frame][i + 4] & 0xff),top+(frameData[type][frame][i + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
	       }
      }
    }
    catch (Exception ex)
    {
      System.out.println(type + " Exception drawSprite " + frame);
    }
  }
}
