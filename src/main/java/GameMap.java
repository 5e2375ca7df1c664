/*
 * Loads a level's object layer, tile layer, path graph, collision masks and units from resource
 * files, then serves as the map for drawing and for movement queries. Nearly all state is static
 * and shared. loadLevel reads both layer headers and the object layer and sizes the tile arrays;
 * loadTileImages must then be called with modes 0 to 8 in order, because every reader advances the
 * same byteReadPos cursor. updateViewport keeps a 23 by 25 tile offscreen buffer in step with
 * viewTargetX/Y, drawTileRegion fills it, and render copies it to the screen in up to four clipped
 * pieces. isSolidAt, traceLine, findObjectAt and findNearestObject answer collision questions, and
 * setRoute combines them with the cell and node graph to build a unit's waypoint list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
   /**
    * Scroll position in pixels as of the last updateViewport; render uses it to place the
    * offscreen buffer.
    */
   static int offsetX = 0;
   static int offsetY = 0;
   /**
    * Map tile at the logical top-left of the offscreen buffer; a full redraw clamps it to at most
    * mapWidth - 23 and mapHeight - 25.
    */
   static int cameraTileX = 0;
   static int cameraTileY = 0;
   /**
    * Buffer column and row that hold cameraTileX/Y, which makes the buffer a ring: map column c
    * sits in buffer column (c - cameraTileX + wrapX) mod 23.
    */
   static int wrapX = 0;
   static int wrapY = 0;
   /**
    * When set, setClipRect resets the clip to the full 176x204 screen and intersects it, instead
    * of replacing the clip.
    */
   static boolean useClipRect = false;
   /**
    * Tile layer with one sheet cell number per map cell; 255 means empty. Filled by
    * loadTileImages.
    */
   static short[] tileSlots;
   /**
    * Object layer, held only while loadObjectLayer runs; it is set to null at the end of that
    * method.
    */
   static short[] cellTiles;
   /**
    * Collision masks, 8 rows per mask; each row is one byte whose most significant bit is the
    * leftmost pixel.
    */
   static byte[][] maskTable;
   /**
    * Kind byte per sheet cell: bits 5..7 give the class that traceLine tests, and bits 0..4 select
    * empty, solid or a mask.
    */
   static byte[] tileTypes;
   static short mapWidth;
   static short mapHeight;
   /**
    * viewTargetX/Y as seen by the previous updateViewport, used to turn a move into a pixel delta.
    */
   static int lastScrollX;
   static int lastScrollY;
   /**
    * Together with scrollTileX/Y these place objects in render: scrollTileX * 8 + pixelOffsetX
    * tracks viewTargetX, and the tile part changes by at most one per updateViewport.
    */
   static int pixelOffsetX;
   static int pixelOffsetY;
   static int scrollTileX;
   static int scrollTileY;
   /**
    * False until the first updateViewport, which then forces a full buffer redraw.
    */
   static boolean initialized = false;
   /**
    * 184x200 pixel buffer, one 8 pixel tile for each cell of the 23x25 ring.
    */
   static Image offscreenImage = null;
   static Graphics offscreenGraphics = null;
   /**
    * GameCanvas image slot of the tile sheet: 3 below level 6, 29 from level 6 on.
    */
   int imageSlot = 0;
   /**
    * One 8x8 image per distinct object sheet cell, in first-seen order.
    */
   static Image[] objectImages = null;
   /**
    * Maps an object sheet cell to its entry in objectImages.
    */
   static byte[] objectImageIndex = null;
   /**
    * Sheet cell of each placed object; objectPixelX/Y hold its pixel position.
    */
   static byte[] objectTypeIndex = null;
   static short[] objectPixelX = null;
   static short[] objectPixelY = null;
   static int objectCount = 0;
   /**
    * Pixel position of each map column and row, i.e. index * 8; render reads these.
    */
   static short[] columnPixelOffsets = null;
   static short[] rowPixelOffsets = null;
   /**
    * Tile images cut from the sheet in first-use order; tileSlotMap turns a sheet cell into an
    * index here, with -1 meaning not yet cut.
    */
   static Image[] cachedTiles = null;
   static short[] tileSlotMap = null;
   /**
    * Number of filled cachedTiles entries, which is also the index the next new tile receives.
    */
   short cachedTileCount = 0;
   static int pixelWidth;
   static int pixelHeight;
   /**
    * Scroll position the view should reach; updateViewport moves the buffer towards it.
    */
   static int viewTargetX;
   static int viewTargetY;
   /**
    * Largest scroll values that keep a 176x186 view inside the map.
    */
   static int maxScrollX;
   static int maxScrollY;
   /**
    * Read cursor into the level data, shared by readByte, loadObjectLayer and loadTileImages.
    */
   static int byteReadPos;
   static Unit[] objects;
   /**
    * Companion units created in loadObjects; the first markerCount entries are in use.
    */
   static Unit[] markers = new Unit[20];
   static int markerCount;
   /**
    * Number of cells in the path graph; tables indexed by cell pair have pathGridSize *
    * pathGridSize entries.
    */
   static byte pathGridSize;
   /**
    * Entry from * pathGridSize + to gives the next cell to enter on the way from cell from to cell
    * to; -1 (stored byte 255) means none.
    */
   static byte[] nextStepTable;
   /**
    * Two bytes per cell pair: the node to leave the first cell by and the node to enter the next
    * cell at.
    */
   static byte[] pathLinks;
   /**
    * Four bounds per cell; a point is served only by cells whose bounds contain it.
    */
   static short[] nodeBounds;
   static byte[] nodeCounts;
   static short[][] nodeXs;
   static short[][] nodeYs;
   /**
    * Per cell, a count x count table: entry from * count + target gives the next node towards
    * target, and -1 ends the walk.
    */
   static byte[][] nodeLinks;
   /**
    * Route built by routeAroundObstacle as (cell, node) pairs; 140 shorts hold 70 pairs, matching
    * the 70 waypoints setRoute allocates.
    */
   static short[] pathStack = new short[140];
   static short pathStackSize = 0;
   /**
    * Nodes rejected in earlier findNearestNode attempts, as (cell, node) pairs; 10 shorts cover
    * the 5 attempts.
    */
   static short[] visitedNodes = new short[10];
   /**
    * Whole level file read by loadLevel; when loadLevel returns, byteReadPos points just past the
    * second layer header.
    */
   byte[] mapData = null;

   /**
    * Clears the shared path size and layer references; all other static fields keep their values.
    */
   public GameMap() {
      pathGridSize = 0;
      tileSlots = null;
      cellTiles = null;
   }

   /**
    * Drops references to the layers, images and path and mask tables so they can be garbage
    * collected; objects and markers are left to releaseObjects.
    */
   static final void releaseLevelData() {
      tileSlots = null;
      cellTiles = null;
      objectImages = null;
      objectImageIndex = null;
      objectTypeIndex = null;
      objectPixelX = null;
      objectPixelY = null;
      columnPixelOffsets = null;
      rowPixelOffsets = null;
      tileSlotMap = null;
      cachedTiles = null;
      releasePathData();
      releaseMaskData();
   }

   /**
    * Reads the byte at byteReadPos as an unsigned value 0..255 and advances the cursor; for
    * example byte -1 becomes 255, the empty-cell value.
    */
   static final short readByte(byte[] data) {
      short value = data[byteReadPos++];
      if (value < 0) {
         value = (short)(value + 256);
      }

      return value;
   }

   // Reads one eighth of the tile layer per call (mode 0..8) and caches the tile images it uses.
   final void loadTileImages(byte[] data, int mode) {
      // With N = mapWidth * mapHeight, modes 0 and 1 each cover a sixteenth and the rest an
      // eighth. For N = 1600 the modes read cells 0-100, 100-200, 200-400, 400-600, 600-800,
      // 800-1000, 1000-1200, 1200-1400 and 1400-1600; any other mode reads nothing.
      int defaultEnd = mapWidth * mapHeight;
      int start = defaultEnd;
      int end = defaultEnd;
      switch (mode) {
         case 0:
            start = 0;
            end = defaultEnd >> 4;
            break;
         case 1:
            start = defaultEnd >> 4;
            end = defaultEnd >> 3;
            break;
         case 2:
            start = defaultEnd >> 3;
            end = defaultEnd >> 2;
            break;
         case 3:
            start = defaultEnd >> 2;
            end = defaultEnd * 3 >> 3;
            break;
         case 4:
            start = defaultEnd * 3 >> 3;
            end = defaultEnd >> 1;
            break;
         case 5:
            start = defaultEnd >> 1;
            end = defaultEnd * 5 >> 3;
            break;
         case 6:
            start = defaultEnd * 5 >> 3;
            end = defaultEnd * 3 >> 2;
            break;
         case 7:
            start = defaultEnd * 3 >> 2;
            end = defaultEnd * 7 >> 3;
            break;
         case 8:
            start = defaultEnd * 7 >> 3;
            end = defaultEnd;
            break;
         default:
            break;
      }

      // Width of the tile sheet in 8 pixel cells, used to turn a sheet cell number into a source
      // rectangle.
      int sheetCols = GameCanvas.imageWidths[this.imageSlot] / 8;

      // Each cell consumes the next byte at byteReadPos, so modes must be called in ascending
      // order with no other reads in between.
      for(int t = start; t < end; ++t) {
         tileSlots[t] = readByte(data);
         tileSlots[t] &= 255;
         // A sheet cell is cut only the first time it appears. With 16 sheet columns, cell 35 is
         // copied from (3 * 8, 2 * 8) = (24, 16).
         if (tileSlots[t] != 255 && tileSlotMap[tileSlots[t]] == -1) {
            tileSlotMap[tileSlots[t]] = this.cachedTileCount;
            cachedTiles[this.cachedTileCount] = Image.createImage(GameCanvas.images[this.imageSlot], (short)(tileSlots[t] % sheetCols * 8), (short)(tileSlots[t] / sheetCols * 8), 8, 8, 0);
            ++this.cachedTileCount;
         }
      }

      // After the last part only the cached 8x8 tiles are drawn, so the full sheet image is
      // dropped.
      if (mode == 8) {
         GameCanvas.images[this.imageSlot] = null;
      }

   }

   /**
    * Reads the run-length coded object layer from byteReadPos, turns it into a sheet cell and
    * pixel position per object, and cuts one 8x8 image per distinct sheet cell from the object
    * sheet.
    */
   final void loadObjectLayer(byte[] data) {
      int uniqueCount = 0;
      int slot = 10;
      // Object sheet slot: 10 below level 6, 30 from level 6 on.
      if (GameCanvas.level >= 6) {
         slot = 30;
      }

      GameCanvas.loadImage(slot);
      int cols = GameCanvas.imageWidths[slot] >> 3;
      int rows = GameCanvas.imageHeights[slot] >> 3;
      int cellCount = cols * rows;
      // slotMap lists distinct sheet cells in first-seen order; its unused entries stay -1.
      byte[] slotMap = new byte[cellCount];
      objectImageIndex = new byte[cellCount];

      int cell;
      int n;
      for(n = 0; n < cellCount; ++n) {
         slotMap[n] = -1;
         objectImageIndex[n] = 0;
      }

      for(cell = 0; cell < mapWidth * mapHeight; ++cell) {
         cellTiles[cell] = readByte(data);
         cellTiles[cell] &= 255;
         if (cellTiles[cell] != 255) {
            objectCount++;
            int differs = 0;

            // A value counts as new only if it differs from all cellCount entries of slotMap.
            for(n = 0; n < cellCount; ++n) {
               if (slotMap[n] != cellTiles[cell]) {
                  ++differs;
               }
            }

            if (differs == cellCount) {
               slotMap[uniqueCount++] = (byte)cellTiles[cell];
            }
         } else {
            // 255 starts a run of empty cells; the next byte is the run length
            int runLength = readByte(data) & 255;

            // For the bytes 255, 5 this cell and the next four are empty: the loop fills
            // cell+1..cell+4, cell += 4, and the outer loop's increment resumes at cell+5.
            for(n = 1; n < runLength; ++n) {
               cellTiles[cell + n] = 255;
            }

            cell += runLength - 1;
         }
      }

      objectImages = new Image[uniqueCount];
      objectTypeIndex = new byte[objectCount];
      objectPixelX = new short[objectCount];
      objectPixelY = new short[objectCount];
      // The count is reused as the fill index for the second pass.
      objectCount = 0;

      // The second pass reads the decoded cellTiles, not the byte stream. With mapWidth 40, cell
      // 83 gives pixel position (3 * 8, 2 * 8) = (24, 16).
      for(cell = 0; cell < mapWidth * mapHeight; ++cell) {
         cellTiles[cell] &= 255;
         if (cellTiles[cell] != 255) {
            objectTypeIndex[objectCount] = (byte)cellTiles[cell];
            objectPixelX[objectCount] = (short)(cell % mapWidth << 3);
            objectPixelY[objectCount] = (short)(cell / mapWidth << 3);
            ++objectCount;
         }
      }

      columnPixelOffsets = new short[mapWidth];
      rowPixelOffsets = new short[mapHeight];

      short col;
      for(col = 0; col < mapWidth; ++col) {
         columnPixelOffsets[col] = (short)(col << 3);
      }

      for(col = 0; col < mapHeight; ++col) {
         rowPixelOffsets[col] = (short)(col << 3);
      }

      // objectImageIndex maps each sheet cell back to its image, so render goes objectTypeIndex ->
      // objectImageIndex -> objectImages.
      for(int index = 0; index < uniqueCount; ++index) {
         int px = slotMap[index] % cols << 3;
         int py = slotMap[index] / cols << 3;
         objectImageIndex[slotMap[index]] = (byte)index;
         objectImages[index] = Image.createImage(GameCanvas.images[slot], px, py, 8, 8, 0);
      }

      // Only the cut images and the per-object arrays are kept; the sheet and the decoded layer
      // are dropped.
      GameCanvas.images[slot] = null;
      cellTiles = null;
   }

   /**
    * Creates every unit from the level's object file and sets health by kind and role. Even levels
    * read the _hel_objs file and odd levels the _team_objs file, numbered level >> 1, so levels 4
    * and 5 both use number 2.
    */
   final void loadObjects() {
      byte[] data;
      if ((GameCanvas.level & 1) == 0) {
         data = GameCanvas.loadResource("/l" + (GameCanvas.level >> 1) + "_hel_objs.bin");
      } else {
         data = GameCanvas.loadResource("/l" + (GameCanvas.level >> 1) + "_team_objs.bin");
      }

      short count = GameCanvas.readU8(data, 0);
      GameCanvas.entityCount = count;
      // Single-element array, so each Unit constructor can move the shared read position forward
      // through data.
      int[] cursor = new int[]{1};
      objects = new Unit[count];
      GameCanvas.liveEntities = 0;
      GameCanvas.selectedEntity = -1;
      markerCount = 0;

      for(int index = 0; index < count; ++index) {
         objects[index] = new Unit(data, cursor, (short)index);
         byte typeCode;
         switch (objects[index].kind) {
            // Kind 0 is counted in liveEntities. Role 3 gets 1024 health and holds its last
            // animation frame, role 0 gets 512, and other roles get health 256 with maxHealth
            // unchanged.
            case 0:
               GameCanvas.selectedEntity++;
               GameCanvas.liveEntities++;
               if (objects[index].role == 3) {
                  objects[index].sprite.holdLastFrame = true;
                  objects[index].maxHealth = 1024;
                  objects[index].health = 1024;
               } else if (objects[index].role == 0) {
                  objects[index].maxHealth = 512;
                  objects[index].health = 512;
               } else {
                  objects[index].health = 256;
               }
               break;
            case 1:
               // For kinds 1 and 2 the result depends on how many kind 0 units came earlier in the
               // file, because liveEntities is still counting.
               if (GameCanvas.liveEntities == 1) {
                  objects[index].selected = true;
               }

               if (objects[index].role == 1) {
                  objects[index].maxHealth = 512;
                  objects[index].health = 512;
               } else {
                  objects[index].maxHealth = 512;
                  objects[index].health = 512;
               }

               objects[index].sprite.looping = true;
               break;
            case 2:
               // Role 3 gets health 1. Other kind 2 units are marked selected with 128 health when
               // liveEntities is not 1, and otherwise get 32 without being marked.
               if (objects[index].role == 3) {
                  objects[index].health = 1;
               } else {
                  if (GameCanvas.liveEntities != 1) {
                     objects[index].selected = true;
                     objects[index].maxHealth = 128;
                     objects[index].health = 128;
                     break;
                  }

                  objects[index].maxHealth = 32;
                  objects[index].health = 32;
               }
         }

         // Objects whose low three stepCount bits are 2..6 get a companion entry in markers.
         // There is room for at most 20. Each side stores the other's index.
         typeCode = (byte)(objects[index].stepCount & 7);
         if (typeCode >= 2 && typeCode <= 6) {
            // The radius is 9 for code 2 and 10 for codes 3..6; the marker is placed at the unit's
            // base position.
            int radius = 10;
            if (typeCode == 2) {
               radius = 9;
            }

            markers[markerCount] = new Unit(7, 127, 2, radius, (byte)7, objects[index].sprite.baseX, objects[index].sprite.baseY);
            objects[index].pendingTarget = markerCount;
            markers[markerCount].targetSlot = index;
            ++markerCount;
         }
      }

      // selectedEntity served as a counter during the loop and is set back to 0 before focusing.
      GameCanvas.selectedEntity = 0;
      GameCanvas.focusSelected();
   }

   static final void releaseMaskData() {
      tileTypes = null;
      maskTable = null;
   }

   static final void releasePathData() {
      nodeBounds = null;
      pathLinks = null;
      nodeCounts = null;
      nextStepTable = null;
      nodeXs = null;
      nodeYs = null;
      nodeLinks = null;
   }

   /**
    * Reads the level's path.bin file: a size byte, then size*size link pairs, size*size next-step
    * bytes, then per cell a node count, four 16-bit bounds, count 16-bit x,y pairs and count*count
    * link bytes. If the resource is null, no tables are built.
    */
   final void loadPathGraph() {
      int pos = 0;
      byte[] data = GameCanvas.loadResource("/l" + (GameCanvas.level >> 1) + "path.bin");
      if (data != null) {
         pathGridSize = (byte)GameCanvas.readU8(data, pos++);
         int cells = pathGridSize * pathGridSize;
         pathLinks = new byte[cells << 1];

         int cellPos;
         for(cellPos = 0; cellPos < cells; ++cellPos) {
            pathLinks[cellPos << 1] = (byte)GameCanvas.readU8(data, pos++);
            pathLinks[(cellPos << 1) + 1] = (byte)GameCanvas.readU8(data, pos++);
         }

         nextStepTable = new byte[cells];

         for(cellPos = 0; cellPos < cells; ++cellPos) {
            // The byte cast turns 255 into -1, which routeAroundObstacle reads as no next cell.
            nextStepTable[cellPos] = (byte)GameCanvas.readU8(data, pos++);
         }

         nodeCounts = new byte[pathGridSize];
         nodeBounds = new short[pathGridSize << 2];
         nodeXs = new short[pathGridSize][];
         nodeYs = new short[pathGridSize][];
         nodeLinks = new byte[pathGridSize][];

         for(cellPos = 0; cellPos < pathGridSize; ++cellPos) {
            nodeCounts[cellPos] = (byte)GameCanvas.readU8(data, pos++);

            for(int side = 0; side < 4; ++side) {
               // Bounds are stored as minX, maxX, minY, maxY, which is the order findNearestNode tests
               // them in.
               nodeBounds[(cellPos << 2) + side] = GameCanvas.readU16(data, pos);
               pos += 2;
            }

            nodeXs[cellPos] = new short[nodeCounts[cellPos]];
            nodeYs[cellPos] = new short[nodeCounts[cellPos]];

            for(int node = 0; node < nodeCounts[cellPos]; ++node) {
               nodeXs[cellPos][node] = GameCanvas.readU16(data, pos);
               pos += 2;
               nodeYs[cellPos][node] = GameCanvas.readU16(data, pos);
               pos += 2;
            }

            int cellLinks = nodeCounts[cellPos] * nodeCounts[cellPos];
            nodeLinks[cellPos] = new byte[cellLinks];

            for(int link = 0; link < cellLinks; ++link) {
               // Stored through a byte cast as well, so 255 becomes the -1 that ends
               // walkPathSegment.
               nodeLinks[cellPos][link] = (byte)GameCanvas.readU8(data, pos++);
            }
         }
      }

   }

   // Finds the nearest reachable path node around a point, trying up to five candidates.
   static final short[] findNearestNode(short x, short y, short blocker) {
      // Declared outside the attempt loop, so a later attempt starts from the previous pick.
      short bestCell = -1;
      short bestNode = -1;

      // Each attempt takes the closest node not yet rejected. If the straight line from (x, y) to
      // it is blocked, the node goes into visitedNodes and the next attempt skips it.
      for(short attempt = 0; attempt < 5; ++attempt) {
         int bestDist = Integer.MAX_VALUE;

         short node;
         for(short nodeCt = 0; nodeCt < pathGridSize; ++nodeCt) {
            if (x >= nodeBounds[(nodeCt << 2) + 0] && x <= nodeBounds[(nodeCt << 2) + 1] && y >= nodeBounds[(nodeCt << 2) + 2] && y <= nodeBounds[(nodeCt << 2) + 3]) {
               for(node = 0; node < nodeCounts[nodeCt]; ++node) {
                  int dist = distanceToNode(x, y, nodeCt, node);
                  if (bestDist > dist) {
                     int visited = 0;

                     for(int k = 0; k < attempt; ++k) {
                        if (visitedNodes[k << 1] == nodeCt && visitedNodes[(k << 1) + 1] == node) {
                           visited = 1;
                           break;
                        }
                     }

                     if (visited == 0) {
                        bestCell = nodeCt;
                        bestNode = node;
                        bestDist = dist;
                     }
                  }
               }
            }
         }

         // bestCell is still -1 here only when no containing cell offered any node.
         if (bestCell == -1) {
            return new short[]{-1, -1};
         }

         if (!isPathBlocked(x, y, nodeXs[bestCell][bestNode], nodeYs[bestCell][bestNode], blocker)) {
            return new short[]{bestCell, bestNode};
         }

         visitedNodes[attempt << 1] = bestCell;
         visitedNodes[(attempt << 1) + 1] = bestNode;
      }

      // Five candidates were all blocked.
      return new short[]{-1, -1};
   }

   /**
    * Squared distance needs no square root and orders nodes the same way as the true distance.
    */
   static final int distanceToNode(short x, short y, short cell, short node) {
      return squaredDistance(nodeXs[cell][node], nodeYs[cell][node], x, y);
   }

   /**
    * For example (0, 0) and (3, 4) give 9 + 16 = 25.
    */
   static final int squaredDistance(short x1, short y1, short x2, short y2) {
      return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
   }

   // A segment is clear only if neither the terrain nor a blocking object stops it.
   static final boolean isPathBlocked(short x1, short y1, short x2, short y2, short blocker) {
      // In mode 0 traceLine returns the first solid pixel after the start, or the end point when
      // there is none.
      int[] hit = traceLine(x1, y1, x2, y2, (byte)0);
      if (hit[0] == x2 && hit[1] == y2) {
         // Objects are checked only once the terrain is clear; findNearestObject skips the unit
         // standing under the start point.
         int blockerIndex = findNearestObject(x1, y1, x2, y2, (byte)1);
         if (blockerIndex == -1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Fills pathStack with (cell, node) waypoints from (x1, y1) to (x2, y2) and returns false when
    * no route is found. A true result with an empty stack means the straight line is already
    * clear.
    */
   static final boolean routeAroundObstacle(short x1, short y1, short x2, short y2) {
      // The unit under the start point, passed on as blocker.
      short blocker = (short)findObjectAt(x1, y1, -1, (byte)0);
      pathStackSize = 0;
      if (!isPathBlocked(x1, y1, x2, y2, blocker)) {
         return true;
      } else {
         short[] from = findNearestNode(x1, y1, blocker);
         short[] to = findNearestNode(x2, y2, blocker);
         short fromCell = from[0];
         short toCell = to[0];
         if (fromCell != -1 && toCell != -1) {
            short fromNode = from[1];
            short toNode = to[1];
            short cell = fromCell;
            short node = fromNode;

            while (cell != toCell) {
               // With pathGridSize 4, going from cell 1 towards cell 3 reads entry 1 * 4 + 3 = 7.
               short nextCell = nextStepTable[cell * pathGridSize + toCell];
               if (nextCell == -1) {
                  return false;
               }

               // Shift binds looser than + and *, so this is (pathGridSize * cell + nextCell) <<
               // 1, the first byte of the pair.
               short exitNode = (short)pathLinks[pathGridSize * cell + nextCell << 1];
               short entryNode = (short)pathLinks[(pathGridSize * cell + nextCell << 1) + 1];
               // walkPathSegment returns true as soon as some node sees the goal, so the remaining
               // cells are skipped.
               if (walkPathSegment(cell, node, exitNode, x1, y1, x2, y2, blocker)) {
                  return true;
               }

               cell = nextCell;
               node = entryNode;
            }

            // In the goal's cell the walk heads for the goal's nearest node. Its result is not
            // checked, so true is returned with whatever nodes were pushed.
            walkPathSegment(cell, node, toNode, x1, y1, x2, y2, blocker);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Follows nodeLinks inside one cell from startNode towards targetNode and pushes the nodes onto
    * pathStack. A node visible from the start clears the stack and restarts the route there,
    * dropping earlier detours. A node that sees the destination ends the walk with true, and a -1
    * link ends it with false.
    */
   private static boolean walkPathSegment(short cell, short startNode, short targetNode, short fromX, short fromY, short toX, short toY, short blocker) {
      short node = startNode;

      while(true) {
         if (node == -1) {
            return false;
         }

         boolean recorded = false;
         if (!isPathBlocked(fromX, fromY, nodeXs[cell][node], nodeYs[cell][node], blocker)) {
            pathStackSize = 0;
            recordNode(cell, node);
            recorded = true;
         }

         if (!isPathBlocked(nodeXs[cell][node], nodeYs[cell][node], toX, toY, blocker)) {
            if (!recorded) {
               recordNode(cell, node);
            }

            return true;
         }

         if (!recorded) {
            recordNode(cell, node);
         }

         // Row node, column targetNode of this cell's next-node table.
         node = (short)nodeLinks[cell][node * nodeCounts[cell] + targetNode];
      }
   }

   /**
    * Pushes one (cell, node) pair; pathStackSize counts pairs, not shorts.
    */
   private static void recordNode(short cell, short node) {
      pathStack[pathStackSize << 1] = cell;
      pathStack[(pathStackSize << 1) + 1] = node;
      ++pathStackSize;
   }

   /**
    * Copies the route into the unit's waypoint arrays, with the goal as the last point; on false
    * the unit's path is left as it was. A route of two nodes gives pathLength 3: node 0, node 1,
    * goal.
    */
   final boolean setRoute(Unit unit, short startX, short startY, short goalX, short goalY) {
      // Allocated once per unit and reused; 70 matches pathStack's capacity.
      if (unit.pathX == null) {
         unit.pathX = new short[70];
         unit.pathY = new short[70];
      }

      if (!routeAroundObstacle(startX, startY, goalX, goalY)) {
         return false;
      } else {
         unit.pathLength = (short)(pathStackSize + 1);

         for(int step = 0; step < pathStackSize; ++step) {
            unit.pathX[step] = nodeXs[pathStack[step << 1]][pathStack[(step << 1) + 1]];
            unit.pathY[step] = nodeYs[pathStack[step << 1]][pathStack[(step << 1) + 1]];
         }

         unit.pathX[pathStackSize] = goalX;
         unit.pathY[pathStackSize] = goalY;
         return true;
      }
   }

   final void loadMaskData() {
      byte[] data;
      // Only odd levels load masks: the l0 files below level 6 and the l1 files from 6 on. Even
      // levels leave maskTable and tileTypes as they were.
      if ((GameCanvas.level & 1) != 0) {
         if (GameCanvas.level < 6) {
            data = GameCanvas.loadResource("/l0mask.bin");
         } else {
            data = GameCanvas.loadResource("/l1mask.bin");
         }

         byte groupCount = data[0];
         // Eight rows per mask, each one byte wide, so every mask covers an 8x8 tile.
         maskTable = new byte[groupCount * 8][1];
         int pos = 1;

         for(int row = 0; row < groupCount * 8; ++row) {
            for(int col = 0; col < 1; ++col) {
               maskTable[row][col] = data[pos++];
            }
         }

         if (GameCanvas.level < 6) {
            tileTypes = GameCanvas.loadResource("/l0col.bin");
         } else {
            tileTypes = GameCanvas.loadResource("/l1col.bin");
         }
      }

   }

   /**
    * Each layer header is five bytes: one unused, width, height and two unused. The object layer
    * sits between the two headers, and the tile layer follows the second one for loadTileImages.
    * Always returns true.
    */
   final boolean loadLevel() {
      byteReadPos = 0;
      this.mapData = GameCanvas.loadResource("/l" + (GameCanvas.level >> 1) + ".bin");
      readByte(this.mapData);
      mapWidth = readByte(this.mapData);
      mapHeight = readByte(this.mapData);
      readByte(this.mapData);
      readByte(this.mapData);
      cellTiles = new short[mapWidth * mapHeight];
      this.loadObjectLayer(this.mapData);
      readByte(this.mapData);
      // The second header sets the dimensions used for tileSlots and for everything after it.
      mapWidth = readByte(this.mapData);
      mapHeight = readByte(this.mapData);
      readByte(this.mapData);
      readByte(this.mapData);
      tileSlots = new short[mapWidth * mapHeight];
      this.imageSlot = 3;
      if (GameCanvas.level >= 6) {
         this.imageSlot = 29;
      }

      // The buffer and the sheet are created only when the sheet slot is empty.
      if (GameCanvas.images[this.imageSlot] == null) {
         // 23x25 tiles give 184x200 pixels, leaving 8 pixels of slack across and 14 down compared
         // with the 176x186 view.
         offscreenImage = Image.createImage(23 << 3, 25 << 3);
         offscreenGraphics = offscreenImage.getGraphics();
         GameCanvas.loadImage(this.imageSlot);
      }

      int slotCols = GameCanvas.imageWidths[this.imageSlot] / 8;
      int slotRows = GameCanvas.imageHeights[this.imageSlot] / 8;
      int slotCount = slotCols * slotRows;
      tileSlotMap = new short[mapWidth * mapHeight];

      // Only the first slotCount entries are marked -1 (not cut); loadTileImages indexes this
      // array by sheet cell.
      for(int slot = 0; slot < slotCount; ++slot) {
         tileSlotMap[slot] = -1;
      }

      cachedTiles = new Image[slotCount];
      pixelWidth = mapWidth << 3;
      pixelHeight = mapHeight << 3;
      maxScrollX = pixelWidth - 176;
      maxScrollY = pixelHeight - 186;
      return true;
   }

   /**
    * Releases each unit up to entityCount and clears the marker slots, so loadObjects can fill
    * both again.
    */
   final void releaseObjects() {
      int index;
      if (objects != null) {
         for(index = 0; index < GameCanvas.entityCount; ++index) {
            if (objects[index] != null) {
               objects[index].release(true);
               objects[index] = null;
            }
         }
      }

      objects = null;

      for(index = 0; index < markerCount; ++index) {
         if (markers[index] != null) {
            markers[index] = null;
         }
      }

      markerCount = 0;
   }

   private static void drawTile(Graphics graphics, int tile, int x, int y) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the tile's top-left corner. The
      // tile must already be cached by loadTileImages.
      graphics.drawImage(cachedTiles[tileSlotMap[tile]], x, y, 20);
   }

   // Scrolls the 23x25 tile ring buffer towards the view target, redrawing only the exposed strips.
   static final void updateViewport() {
      boolean redraw = !initialized;
      int dx;
      int steps;
      int extra;
      if (!redraw) {
         // dx is the target's distance from the buffer's left pixel edge.
         dx = viewTargetX - (cameraTileX << 3);
         // Adds the target's move to pixelOffsetX, keeping scrollTileX * 8 + pixelOffsetX equal to
         // viewTargetX.
         pixelOffsetX -= lastScrollX - viewTargetX;
         if (dx < 0) {
            // The target is left of the buffer, and steps rounds up: dx = -3 gives (3 + 7) >> 3 =
            // 1, dx = -9 gives 2. Twenty-three or more columns means the whole buffer is stale.
            if ((steps = -dx + 7 >> 3) >= 23) {
               redraw = true;
            } else {
               cameraTileX -= steps;
               wrapX -= steps;
               // scrollTileX moves by at most one tile, and the 8 pixels go into pixelOffsetX so
               // the sum is unchanged.
               if (scrollTileX > 0) {
                  --scrollTileX;
                  pixelOffsetX += 8;
               }

               if (wrapX < 0) {
                  wrapX += 23;
               }

               extra = 0;
               // When the buffer's rows reach past the map bottom, one row fewer is drawn.
               if (cameraTileY + 25 > mapHeight) {
                  extra = 1;
               }

               // Draws the newly exposed leftmost columns.
               drawTileRegion(cameraTileX, cameraTileY, steps, 25 - extra);
            }
         } else if (dx > 8) {
            if ((steps = dx - 1 >> 3) >= 23) {
               redraw = true;
            } else {
               cameraTileX += steps;
               wrapX += steps;
               if (scrollTileX < mapWidth - 1) {
                  ++scrollTileX;
                  pixelOffsetX -= 8;
               }

               if (wrapX >= 23) {
                  wrapX -= 23;
               }

               extra = 0;
               if (cameraTileY + 25 > mapHeight) {
                  extra = 1;
               }

               // Draws the columns that entered at the right edge.
               drawTileRegion(cameraTileX + 23 - steps, cameraTileY, steps, 25 - extra);
            }
         }
      }

      if (!redraw) {
         dx = viewTargetY - (cameraTileY << 3);
         pixelOffsetY -= lastScrollY - viewTargetY;
         if (dx < 0) {
            if ((steps = -dx + 7 >> 3) >= 25) {
               redraw = true;
            } else {
               cameraTileY -= steps;
               wrapY -= steps;
               if (scrollTileY > 0) {
                  --scrollTileY;
                  pixelOffsetY += 8;
               }

               if (wrapY < 0) {
                  wrapY += 25;
               }

               // Draws the newly exposed top rows across all 23 columns.
               drawTileRegion(cameraTileX, cameraTileY, 23, steps);
            }
         } else if (dx > 14) {
            if ((steps = dx - 1 >> 3) >= 25) {
               redraw = true;
            } else {
               cameraTileY += steps;
               wrapY += steps;
               if (scrollTileY < mapHeight - 1) {
                  ++scrollTileY;
                  pixelOffsetY -= 8;
               }

               if (wrapY >= 25) {
                  wrapY -= 25;
               }

               extra = 0;
               if (cameraTileY + 25 > mapHeight) {
                  extra = 1;
               }

               // Draws the new bottom rows, one fewer when the window reaches past the map bottom.
               drawTileRegion(cameraTileX, cameraTileY + 25 - steps, 23, steps - extra);
            }
         }
      }

      lastScrollX = viewTargetX;
      lastScrollY = viewTargetY;
      if (redraw) {
         cameraTileX = viewTargetX >> 3;
         cameraTileY = viewTargetY >> 3;
         scrollTileX = cameraTileX;
         scrollTileY = cameraTileY;
         // The sub-tile offset comes straight from the target, so scrollTileX*8 + pixelOffsetX
         // equals viewTargetX, on the first call as after a jump.
         pixelOffsetX = viewTargetX % 8;
         pixelOffsetY = viewTargetY % 8;
         wrapX = 0;
         wrapY = 0;
         // The window is clamped to the map and the excess goes into wrap. With mapWidth 40 and
         // target tile 20, cameraTileX becomes 17 and wrapX becomes 3.
         if (cameraTileX > mapWidth - 23) {
            wrapX = cameraTileX - (mapWidth - 23);
            cameraTileX = mapWidth - 23;
         }

         if (cameraTileY > mapHeight - 25) {
            wrapY = cameraTileY - (mapHeight - 25);
            cameraTileY = mapHeight - 25;
         }

         drawTileRegion(cameraTileX, cameraTileY, 23, 25);
      }

      initialized = true;
      // Recorded for render, which places the buffer from these values.
      offsetX = viewTargetX;
      offsetY = viewTargetY;
   }

   /**
    * Draws map tiles x..x+w-1 by y..y+h-1 into the offscreen buffer. The area is first clipped to
    * the buffer's window of 23 columns from cameraTileX and 25 rows from cameraTileY, and anything
    * outside is ignored.
    */
   static final void drawTileRegion(int x, int y, int w, int h) {
      int endX = x + w;
      int endY = y + h;
      if (x < cameraTileX) {
         x = cameraTileX;
      }

      if (endX > cameraTileX + 23) {
         endX = cameraTileX + 23;
      }

      if (y < cameraTileY) {
         y = cameraTileY;
      }

      if (endY > cameraTileY + 25) {
         endY = cameraTileY + 25;
      }

      if (x < endX && y < endY) {
         setClipRegion(0, 0, 23 << 3, 25 << 3);
         int rowBase = y * mapWidth;
         // Buffer position of the first tile. With cameraTileX 10, wrapX 20 and x 13: (13 + 10) %
         // 23 = 0, so pixel 0. The sum is never negative because x is clamped to at least
         // cameraTileX.
         int px = (x + (wrapX - cameraTileX)) % 23 << 3;
         int py = (y + (wrapY - cameraTileY)) % 25 << 3;
         int col;
         int cellRow;
         int dst;
         int dstY;
         if (w == 1) {
            dst = py;

            for(col = y; col < endY; ++col) {
               // Going past the buffer's bottom edge wraps back to row 0.
               if (dst >= 25 << 3) {
                  dst -= 25 << 3;
               }

               drawTile(offscreenGraphics, tileSlots[x + rowBase], px, dst);
               rowBase += mapWidth;
               dst += 8;
            }

         } else if (h == 1) {
            dst = px;

            for(col = x; col < endX; ++col) {
               // Going past the buffer's right edge wraps back to column 0.
               if (dst >= 23 << 3) {
                  dst -= 23 << 3;
               }

               drawTile(offscreenGraphics, tileSlots[col + rowBase], dst, py);
               dst += 8;
            }

         } else {
            // Column by column; each column restarts its row wrap from py.
            dst = px;

            for(col = x; col < endX; ++col) {
               if (dst >= 23 << 3) {
                  dst -= 23 << 3;
               }

               cellRow = rowBase;
               dstY = py;

               for(int row = y; row < endY; ++row) {
                  if (dstY >= 25 << 3) {
                     dstY -= 25 << 3;
                  }

                  drawTile(offscreenGraphics, tileSlots[col + cellRow], dst, dstY);
                  cellRow += mapWidth;
                  dstY += 8;
               }

               dst += 8;
            }

         }
      }
   }

   private static void setClipRegion(int x, int y, int w, int h) {
      offscreenGraphics.setClip(x, y, w, h);
   }

   /**
    * With useClipRect, a clip left over from earlier drawing is dropped by the reset to 176x204
    * before intersecting.
    */
   private static void setClipRect(int x, int y, int w, int h, Graphics graphics) {
      if (useClipRect) {
         graphics.setClip(0, 0, 176, 204);
         graphics.clipRect(x, y, w, h);
      } else {
         graphics.setClip(x, y, w, h);
      }

   }

   /**
    * With wrapped true, copies the tile buffer as the background. With false, draws the object
    * layer at its map positions relative to the scroll.
    */
   static final void render(Graphics graphics, boolean wrapped) {
      if (wrapped) {
         int wrapPixelX = wrapX << 3;
         int wrapPixelY = wrapY << 3;
         // Buffer pixel column at the view's left edge. With wrapX 3, cameraTileX 17 and offsetX
         // 160: (3 - 17) * 8 + 160 = 48.
         int offX = (wrapX - cameraTileX << 3) + offsetX;
         int offY = (wrapY - cameraTileY << 3) + offsetY;
         // A single subtraction of the buffer size brings the value back inside the buffer.
         if (offX > 23 << 3) {
            offX -= 23 << 3;
         }

         if (offY > 25 << 3) {
            offY -= 25 << 3;
         }

         // When the buffer seam falls inside the view, the buffer is blitted in pieces.
         boolean fitsX = !(offX >= wrapPixelX && offX > 8);
         boolean fitsY = !(offY >= wrapPixelY && offY > 14);
         int seamX;
         if (fitsX) {
            if (fitsY) {
               drawWrapped(0, 0, 176, 186, -offX, -offY, graphics);
            } else {
               // seamY = 200 - offY is the screen row where the buffer's bottom edge lands; the
               // rest of the view is filled from the buffer's top, drawn at seamY.
               int seamY = 200 - offY;
               drawWrapped(0, 0, 176, seamY, -offX, -offY, graphics);
               drawWrapped(0, seamY, 176, 186 - seamY, -offX, seamY, graphics);
            }
         } else if (fitsY) {
            // seamX = 184 - offX is the screen column of the buffer's right edge; the buffer's
            // left part is drawn again starting there.
            seamX = 184 - offX;
            drawWrapped(0, 0, seamX, 186, -offX, -offY, graphics);
            drawWrapped(seamX, 0, 176 - seamX, 186, seamX, -offY, graphics);
         } else {
            seamX = 184 - offX;
            int seamY = 200 - offY;
            drawWrapped(0, 0, seamX, seamY, -offX, -offY, graphics);
            drawWrapped(seamX, 0, 176 - seamX, seamY, seamX, -offY, graphics);
            drawWrapped(0, seamY, seamX, 186 - seamY, -offX, seamY, graphics);
            drawWrapped(seamX, seamY, 176 - seamX, 186 - seamY, seamX, seamY, graphics);
         }

         // Leaves the clip at the map view area for later drawing.
         setClipRect(0, 0, 176, 186, graphics);
      } else {
         for(int objIndex = 0; objIndex < objectCount; ++objIndex) {
            // An object at pixel 80 with scrollTileX 5 and pixelOffsetX 3 appears at 80 - 40 - 3 =
            // 37.
            int screenX = objectPixelX[objIndex] - columnPixelOffsets[scrollTileX] - pixelOffsetX;
            int screenY = objectPixelY[objIndex] - rowPixelOffsets[scrollTileY] - pixelOffsetY;
            // Objects are 8 pixels, so one partly on screen (more than -8) is still drawn.
            if (screenX > -8 && screenY > -8 && screenX < 176 && screenY < 186) {
               graphics.drawImage(objectImages[objectImageIndex[objectTypeIndex[objIndex]]], screenX, screenY, 20);
            }
         }
      }

   }

   static final void drawWrapped(int x, int y, int w, int h, int destX, int destY, Graphics graphics) {
      // Clipping limits the full-buffer draw to the requested piece of the screen.
      setClipRect(x, y, w, h, graphics);
      graphics.drawImage(offscreenImage, destX, destY, 20);
   }

   private static byte getTileKind(int x, int y) {
      // Pixel to cell; an empty cell (255) reads as kind 0.
      int cell = mapWidth * (y >> 3) + (x >> 3);
      short slot = tileSlots[cell];
      return slot == 255 ? 0 : tileTypes[slot];
   }

   private static byte getTileClass(byte kind) {
      // Kind 69 (binary 010 00101) gives class 2 here and index 5 in getTileIndex.
      return (byte)(7 & kind >> 5);
   }

   private static byte getTileIndex(byte kind) {
      return (byte)(kind & 31);
   }

   // Index 0 is empty, 1 is fully solid, higher values select a per-pixel mask.
   public static final int isSolidAt(int x, int y) {
      byte kind = getTileKind(x, y);
      int subX = x % 8;
      int subY = y % 8;
      int tileIndex = getTileIndex(kind);
      if (tileIndex < 2) {
         return tileIndex == 0 ? 0 : 1;
      } else {
         // Index 3 with subY 2 selects mask row (1 << 3) + 2 = 10. subX >> 3 is always 0 for subX
         // 0..7, so bit 7 - subX of the single byte is tested, e.g. bit 2 for subX 5.
         tileIndex -= 2;
         byte[] mask = maskTable[(tileIndex << 3) + subY];
         return 1 & mask[subX >> 3] >> 7 - (subX & 7);
      }
   }

   /**
    * Returns the index of the first unit, in objects order, whose current frame box contains (x,
    * y), skipping excluded. Mode 0 accepts any unit. Mode 1 rejects kinds 0, 2 and 4 and kind 5
    * with role 2, and needs inRange. Mode 2 accepts only kinds 1 and 3. Any other mode matches
    * nothing.
    */
   public static final int findObjectAt(int x, int y, int excluded, byte mode) {
      for(int objIndex = 0; objIndex < GameCanvas.entityCount; ++objIndex) {
         if (objIndex != excluded && objects[objIndex] != null && (mode == 0 || mode == 1 && objects[objIndex].kind != 2 && objects[objIndex].kind != 0 && objects[objIndex].kind != 4 && (objects[objIndex].kind != 5 || objects[objIndex].role != 2) || mode == 2 && (objects[objIndex].kind == 3 || objects[objIndex].kind == 1)) && (mode != 1 || objects[objIndex].inRange)) {
            AnimationPlayer sprite = objects[objIndex].sprite;
            short frame = AnimationPlayer.sequenceFrames[sprite.group][sprite.sequence][sprite.frameIndex];
            // The box is anchored by subtracting the frame's unsigned offset from the base
            // position, is cellX by cellY in size, and includes its edges.
            int left = sprite.baseX - (AnimationPlayer.cellOffsetX[sprite.group][frame] & 255);
            int top = sprite.baseY - (AnimationPlayer.cellOffsetY[sprite.group][frame] & 255);
            if (x >= left && x <= left + AnimationPlayer.cellX[sprite.group][frame] && y >= top && y <= top + AnimationPlayer.cellY[sprite.group][frame]) {
               return objIndex;
            }
         }
      }

      return -1;
   }

   /**
    * Returns 1 when the cross product of (b - a) and (c - a) is positive and -1 when it is
    * negative; a=(0,0), b=(4,0), c=(2,3) gives 12, so 1. For collinear points: 0 when c lies on
    * a..b, 1 beyond b, -1 behind a.
    */
   static final int orientation(int x1, int y1, int x2, int y2, int x3, int y3) {
      int vx1 = x2 - x1;
      int vy1 = y2 - y1;
      int vx2 = x3 - x1;
      int vy2 = y3 - y1;
      if (vx1 * vy2 > vy1 * vx2) {
         return 1;
      } else if (vx1 * vy2 < vy1 * vx2) {
         return -1;
      } else if (vx1 * vx2 >= 0 && vy1 * vy2 >= 0) {
         if (vx1 * vx1 + vy1 * vy1 < vx2 * vx2 + vy2 * vy2) {
            return 1;
         } else {
            return 0;
         }
      } else {
         return -1;
      }
   }

   static final int[] lineIntersectX(int x1, int x2, int y, int x3, int y3, int x4, int y4) {
      // Each segment's end points must not lie strictly on the same side of the other segment;
      // otherwise {-1, -1} is returned.
      if (orientation(x1, y, x2, y, x3, y3) * orientation(x1, y, x2, y, x4, y4) <= 0 && orientation(x3, y3, x4, y4, x1, y) * orientation(x3, y3, x4, y4, x2, y) <= 0) {
         int dx12 = x1 - x2;
         int c0 = -y * dx12;
         int dy34 = y4 - y3;
         int dx34 = x3 - x4;
         int c1 = x4 * y3 - x3 * y4;
         int denom;
         // The denominator is 0 when the other segment is horizontal or x1 equals x2, and then
         // there is no single crossing.
         if ((denom = -dy34 * dx12) == 0) {
            return new int[]{-1, -1};
         } else {
            // For y 5, x1 0, x2 10 and the segment (2,0)-(6,10): dx12 -10, c0 50, dy34 10, dx34
            // -4, c1 -20, denom 100, so x = (200 + 200) / 100 = 4. Integer division truncates.
            int intersectX = (dx12 * c1 - dx34 * c0) / denom;
            return new int[]{intersectX, y};
         }
      } else {
         return new int[]{-1, -1};
      }
   }

   /**
    * Vertical counterpart for x = x1 from y1 to y2; a vertical second segment or y1 == y2 gives a
    * zero denominator and {-1, -1}.
    */
   static final int[] lineIntersectY(int x1, int y1, int y2, int x3, int y3, int x4, int y4) {
      if (orientation(x1, y1, x1, y2, x3, y3) * orientation(x1, y1, x1, y2, x4, y4) > 0 || orientation(x3, y3, x4, y4, x1, y1) * orientation(x3, y3, x4, y4, x1, y2) > 0) {
         return new int[]{-1, -1};
      } else {
         int dy12 = y2 - y1;
         int denom;
         if ((denom = dy12 * (x3 - x4)) == 0) {
            return new int[]{-1, -1};
         }
         int intersectY = ((y4 - y3) * (-x1 * dy12) - dy12 * (x4 * y3 - x3 * y4)) / denom;
         return new int[]{x1, intersectY};
      }
   }

   // Intersects the segment with the four edges of a box and keeps the hit nearest to its start.
   static final int[] findNearestHit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      int bestX = -1;
      int bestY = -1;
      int[] hit;
      int delta = 0;
      // The box spans (x1,y1)-(x2,y2) and the segment is (x3,y3)-(x4,y4); the edges are tested as
      // top, right, bottom, then left.
      if ((hit = lineIntersectX(x1, x2, y1, x3, y3, x4, y4))[0] != -1) {
         bestX = hit[0];
         bestY = hit[1];
         delta = x3 - hit[0];
      }

      // A hit replaces the kept one when the kept delta is 0, when it is negative and the new x3 -
      // hitX is larger, or when it is positive and the new one is smaller. For example, a kept -6
      // is replaced by -2.
      if ((hit = lineIntersectY(x2, y1, y2, x3, y3, x4, y4))[0] != -1 && (delta < 0 && x3 - hit[0] > delta || delta > 0 && x3 - hit[0] < delta || delta == 0)) {
         bestX = hit[0];
         bestY = hit[1];
         delta = x3 - hit[0];
      }

      if ((hit = lineIntersectX(x2, x1, y2, x3, y3, x4, y4))[0] != -1 && (delta < 0 && x3 - hit[0] > delta || delta > 0 && x3 - hit[0] < delta || delta == 0)) {
         bestX = hit[0];
         bestY = hit[1];
         delta = x3 - hit[0];
      }

      if ((hit = lineIntersectY(x1, y2, y1, x3, y3, x4, y4))[0] != -1 && (delta < 0 && x3 - hit[0] > delta || delta > 0 && x3 - hit[0] < delta || delta == 0)) {
         bestX = hit[0];
         bestY = hit[1];
      }

      return new int[]{bestX, bestY};
   }

   /**
    * Among units passing the same mode filter as findObjectAt, returns the one whose box the
    * segment (x, y)-(x2, y2) crosses, chosen by the same delta rule as findNearestHit. Returns -1
    * when none is crossed or mode is -1.
    */
   public static final int findNearestObject(int x, int y, int x2, int y2, byte mode) {
      if (mode == -1) {
         return -1;
      } else {
         // The unit whose box holds the start point is skipped, so a segment starting inside a
         // unit is not stopped by it.
         short excluded = (short)findObjectAt(x, y, -1, (byte)0);
         int bestDelta = 0;
         int bestIndex = -1;

         for(int objIndex = 0; objIndex < GameCanvas.entityCount; ++objIndex) {
            if (objIndex != excluded && objects[objIndex] != null && (mode == 0 || mode == 1 && objects[objIndex].kind != 2 && objects[objIndex].kind != 0 && objects[objIndex].kind != 4 && (objects[objIndex].kind != 5 || objects[objIndex].role != 2) || mode == 2 && (objects[objIndex].kind == 3 || objects[objIndex].kind == 1)) && (mode != 1 || objects[objIndex].inRange)) {
               AnimationPlayer sprite = objects[objIndex].sprite;
               short frame = AnimationPlayer.sequenceFrames[sprite.group][sprite.sequence][sprite.frameIndex];
               int left = sprite.baseX - (AnimationPlayer.cellOffsetX[sprite.group][frame] & 255);
               int top = sprite.baseY - (AnimationPlayer.cellOffsetY[sprite.group][frame] & 255);
               int[] hit;
               if ((hit = findNearestHit(left, top, left + AnimationPlayer.cellX[sprite.group][frame], top + AnimationPlayer.cellY[sprite.group][frame], x, y, x2, y2))[0] != -1 && (bestDelta < 0 && x - hit[0] > bestDelta || bestDelta > 0 && x - hit[0] < bestDelta || bestDelta == 0)) {
                  bestIndex = objIndex;
                  bestDelta = x - hit[0];
               }
            }
         }

         return bestIndex;
      }
   }

   // Walks the segment pixel by pixel (Bresenham) and returns the first solid pixel matching the mode.
   public static final int[] traceLine(int x1, int y1, int x2, int y2, byte mode) {
      if (mode == -1) {
         // Mode -1 returns the start point without testing any pixel.
         return new int[]{x1, y1};
      } else {
         int dy = y2 - y1;
         int dx = x2 - x1;
         int stepX = 1;
         int stepY = 1;
         if (dx < 0) {
            dx = -dx;
            stepX = -1;
         }

         if (dy < 0) {
            dy = -dy;
            stepY = -1;
         }

         // Doubled deltas keep the error term an integer. (0,0)-(4,2) runs x-major with err 0 and
         // visits (1,1), (2,1), (3,2), (4,2).
         int dx2 = dx << 1;
         int dy2 = dy << 1;
         int err;
         byte tileClass;
         if (dx2 > dy2) {
            err = dy2 - (dx2 >> 1);

            while(x1 != x2) {
               // Each step moves before testing, so the start pixel itself is never checked.
               if (err >= 0) {
                  y1 += stepY;
                  err -= dx2;
               }

               x1 += stepX;
               err += dy2;
               if (mode != -1 && isSolidAt(x1, y1) != 0) {
                  // Mode 0 stops on any solid pixel, mode 5 on classes 1 and 2, and other modes on
                  // the class equal to mode.
                  if (mode == 0) {
                     return new int[]{x1, y1};
                  }

                  tileClass = getTileClass(getTileKind(x1, y1));
                  if (mode == 5) {
                     if (tileClass == 1 || tileClass == 2) {
                        return new int[]{x1, y1};
                     }
                  } else if (tileClass == mode) {
                     return new int[]{x1, y1};
                  }
               }
            }
         } else {
            err = dx2 - (dy2 >> 1);

            while(y1 != y2) {
               if (err >= 0) {
                  x1 += stepX;
                  err -= dy2;
               }

               y1 += stepY;
               err += dx2;
               if (mode != -1 && isSolidAt(x1, y1) != 0) {
                  if (mode == 0) {
                     return new int[]{x1, y1};
                  }

                  tileClass = getTileClass(getTileKind(x1, y1));
                  if (mode == 5) {
                     if (tileClass == 1 || tileClass == 2) {
                        return new int[]{x1, y1};
                     }
                  } else if (tileClass == mode) {
                     return new int[]{x1, y1};
                  }
               }
            }
         }

         // With no hit the end point is returned, so callers such as isPathBlocked compare the
         // result with (x2, y2) to learn that the segment is clear.
         return new int[]{x2, y2};
      }
   }
}
