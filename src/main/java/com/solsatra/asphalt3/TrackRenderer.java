/*
 * Loads a looping race track from a little-endian byte stream and draws it: road, side borders,
 * walls, roadside objects and a scrolling two-layer background. loadBackground, loadTrack and
 * loadObjects read successive records through the shared readOffset cursor. loadTrack also builds
 * the road strips, walls and borders, and loadObjects needs the nodeCount and distance table that
 * loadTrack sets. Each frame, setCurrentNode and setCameraAngle fix the position and view, and
 * updateRenderStrip picks a precomputed slice of road. render then draws it in two passes. Node
 * indices wrap modulo nodeCount throughout, and findTriangle, heightAt and the lane getters read
 * the same vertex table the meshes are built from.
 */
package com.solsatra.asphalt3;

import javax.microedition.khronos.opengles.GL10;

/**
 * All state is static, so one track is held at a time; release() clears it, while the strip index
 * sets in roadStrips and borderStrips and the reused vertex buffers stay for the next load.
 */
class TrackRenderer {
  /**
   * Texture coordinates for roadVertexBuffer, two shorts per vertex, holding the track's values
   * twice back to back like roadPositions; created once with room for 5000 vertices and refilled
   * by later loads.
   */
  static IntGrid roadTexCoords;
  
  static VertexBuffer roadVertexBuffer;
  
  /**
   * Number of road strips, one per four nodes (nodeCount / 4); the border meshes use the same
   * count.
   */
  static int stripCount;
  
  static short[] auxStripTable;
  
  /**
   * First node of each strip, always strip * 4.
   */
  static short[] stripStartNodes;
  
  /**
   * Per node, the strip drawn when looking along the track: the node's own strip minus two,
   * wrapped into range.
   */
  static short[] forwardStrips;
  
  /**
   * Per node, the strip drawn when looking back along the track, placed so the drawn nodes end a
   * little ahead of the node.
   */
  static short[] backwardStrips;
  
  static SpriteState roadAppearance;
  
  static AssetCache roadTexture;
  
  /**
   * Road heading at each node in the 4096-per-turn angle units used with cosLookup and setYaw;
   * entry 0 is a copy of entry 1.
   */
  static short[] nodeAngles;
  
  /**
   * Segment containing currentNode, changed only by setCurrentNode.
   */
  static int currentSegment;
  
  /**
   * Width of the last segment with a positive width; lateralOffset scales its result by it.
   */
  static int roadWidth;
  
  static int currentExtraValue;
  
  /**
   * Node the view is at, wrapped into 0..nodeCount-1 by setCurrentNode; it selects the
   * visible-object lists and the render strip.
   */
  static int currentNode;
  
  /**
   * Camera heading, normalized by setCameraAngle and compared with nodeAngles in computeDirection.
   */
  static int cameraAngle;
  
  /**
   * Index into both roadStrips and borderStrips, chosen by updateRenderStrip.
   */
  static int renderStrip;
  
  /**
   * -1 means no marker is pending; the next non-null object list rendered resets it to -1 and sets
   * markerValue to 512.
   */
  static int pendingMarker;
  
  static int markerValue;
  
  /**
   * Sky color from the background header, used for the 2D sky fill and as the fill behind the 3D
   * near and sky images.
   */
  static int skyColor;
  
  static SpriteSheet farBackground;
  
  static int farBackgroundWidth;
  
  static int farBackgroundHeight;
  
  /**
   * Vertical parallax factor of the far layer: it moves verticalShift * farParallax / 3500 pixels.
   */
  static int farParallax;
  
  /**
   * Screen row the bottoms of both background layers rest on before vertical parallax is added.
   */
  static int horizonLine;
  
  /**
   * 1 when the camera faces along the road, -1 when against it, 0 when sideways; set by
   * updateRenderStrip.
   */
  static int viewDirection;
  
  public static NullView nearBackgroundSprite;
  
  public static NullView farBackgroundSprite;
  
  public static NullView skySprite;
  
  /**
   * Reset and translated to a projected point before each 3D background node is rendered; created
   * only on the 3D background path.
   */
  public static Matrix4 backgroundTransform;
  
  /**
   * Ground color from the background header, replaced by each positive segment ground color in
   * setCurrentNode.
   */
  static int groundColor;
  
  static int headerTail;
  
  /**
   * Number of border rows built, one per road strip.
   */
  static int borderStripCount;
  
  static int headerWord;
  
  static int headerHalfWord;
  
  /**
   * Base outward width of the borders, from the background header, before buildBorder widens
   * raised stretches.
   */
  static int borderWidth;
  
  static int objectCount;
  
  /**
   * Roadside objects in file order; an entry stays null when its detail byte exceeds
   * Config.objectDetailLevel.
   */
  static Base[] trackObjects;
  
  static short[] objectTypes;
  
  /**
   * Node each object is anchored at, used to build the visibility lists.
   */
  static short[] objectNodes;
  
  /**
   * Per node, indices of objects drawn when looking forward; null where there are none, which
   * renderObjects skips.
   */
  static short[][] forwardVisibleObjects;
  
  static short[][] backwardVisibleObjects;
  
  static AnimatedSprite secondaryAttachmentSprite;
  
  static AnimatedSprite primaryAttachmentSprite;
  
  static SpriteSheet nearBackground;
  
  static int nearBackgroundWidth;
  
  static int nearBackgroundHeight;
  
  static int nearParallax;
  
  /**
   * Number of segments; every per-segment array has this length.
   */
  static short segmentCount;
  
  /**
   * First node of each segment; setCurrentNode and loadTrack's texture pass scan it in ascending
   * order.
   */
  static short[] segmentStarts;
  
  static short[] segmentRoadWidths;
  
  static short[] segmentExtraValues;
  
  static short[] segmentTextureRows;
  
  static byte[] segmentAttributes;
  
  static byte[] segmentVariants;
  
  static short[] segmentParameters;
  
  static int[] segmentWords;
  
  static byte[] segmentKinds;
  
  /**
   * Per-segment ground color, used below the 2D background and for the alternate border stripes.
   */
  static int[] segmentGroundColors;
  
  static int[] segmentLeftBorderColors;
  
  static int[] segmentRightBorderColors;
  
  /**
   * Nonzero means side 0's border in that segment is one color without stripes.
   */
  static byte[] segmentLeftSolidBorders;
  
  static byte[] segmentRightSolidBorders;
  
  /**
   * Number of nodes; each node has two vertices, and node indices wrap modulo this count.
   */
  static int nodeCount;
  
  /**
   * Two vertices per node, three shorts (x, y, z) each: vertex 2n is read by getVertexX and 2n+1
   * by getLeftX, and the road mesh zigzags through them in that order.
   */
  static short[] nodeVertices;
  
  /**
   * Running distance per vertex: even entries total along the first vertices and odd entries along
   * the second, so nodeDistances[n * 2] is node n's distance from node 0.
   */
  static int[] nodeDistances;
  
  /**
   * The second side's running total at the last node.
   */
  static int trackLength;
  
  /**
   * Set by findTriangle: true when its last search found no triangle.
   */
  static boolean outsideTrack;
  
  /**
   * Road positions with the whole vertex table stored twice back to back, so strips starting near
   * the end can index past it into the track start; capacity 5000 vertices.
   */
  static IntGrid roadPositions;
  
  /**
   * Name parts indexed by loadBackground's nearIndex and farIndex to form /res/bg_<name>.tex
   * paths.
   */
  static final String[] BACKGROUND_NAMES = new String[] { 
      "hawaii_sky", "hawaii", "", "", "san_francisco_sky", "san_francisco", "", "", "vegas_sky", "vegas", 
      "", "", "roma_sky", "roma", "", "", "petersburg_sky", "petersburg", "", "", 
      "bombay_sky", "bombay", "", "", "tokyo_sky", "tokyo", "", "" };
  
  /**
   * Per side and segment, the wall texture id; only ids above 0 get a wall mesh and are drawn.
   */
  static short[][] wallTextureIds = new short[2][];
  
  static short[][] wallHeights = new short[2][];
  
  static short[][] wallOffsets = new short[2][];
  
  /**
   * Index sets per road strip, built once and kept across tracks; 150 is the most strips a track
   * may need, and render also uses entry 0 for the walls.
   */
  static BufferSlot[] roadStrips = new BufferSlot[150];
  
  static ScreenMode roadPolygonMode = new ScreenMode();
  
  static IntGrid[][] wallPositions = new IntGrid[2][];
  
  static IntGrid[][] wallTexCoords = new IntGrid[2][];
  
  /**
   * Per side, one wall mesh per segment for up to 100 segments; null for segments without a wall.
   */
  static VertexBuffer[][] wallVertexBuffers = new VertexBuffer[2][];
  
  static ScreenMode[] wallPolygonModes = new ScreenMode[2];
  
  static AssetCache[][] wallTextures = new AssetCache[2][];
  
  static SpriteState[] wallAppearances = new SpriteState[2];
  
  static IntGrid[] borderPositions = new IntGrid[2];
  
  static IntGrid[] spareBorderArrays = new IntGrid[2];
  
  static IntGrid[] borderColors = new IntGrid[2];
  
  static VertexBuffer[] borderVertexBuffers = new VertexBuffer[2];
  
  /**
   * Per road strip, the index set of the matching border strip.
   */
  static BufferSlot[] borderStrips = new BufferSlot[150];
  
  static ScreenMode[] borderPolygonModes = new ScreenMode[2];
  
  static DisplayState[] borderCompositing = new DisplayState[2];
  
  static SpriteState[] borderAppearances = new SpriteState[2];
  
  /**
   * Read cursor shared by loadBackground, loadTrack and loadObjects, so each reads the bytes
   * following the previous one's record.
   */
  static int readOffset = 0;
  
  static byte[] extraData = null;
  
  /**
   * Forward distance along the track from fromNode to toNode on the first side's running totals.
   * Both nodes are wrapped first; when toNode lies behind fromNode the path passes the start, so
   * the last node's total is added. With totals 500 at node 5, 9000 at node 90 and 9900 at the
   * last node, distanceBetween(90, 5) = 500 + 9900 - 9000 = 1400.
   */
  public static int distanceBetween(int fromNode, int toNode) {
    // Repeated subtraction rather than %, so indices several laps out of range still land in
    // 0..nodeCount-1.
    while (fromNode >= nodeCount)
      fromNode -= nodeCount; 
    while (fromNode < 0)
      fromNode += nodeCount; 
    while (toNode >= nodeCount)
      toNode -= nodeCount; 
    while (toNode < 0)
      toNode += nodeCount; 
    return (fromNode == toNode) ? 0 : ((toNode > fromNode) ? (nodeDistances[toNode * 2] - nodeDistances[fromNode * 2]) : (nodeDistances[toNode * 2] + nodeDistances[nodeDistances.length - 2] - nodeDistances[fromNode * 2]));
  }
  
  /**
   * Position of (x, y) across the road, scaled so one vertex of a node's pair maps to 0 and the
   * other to roadWidth. The point is projected onto the edge between the pair, with both sums
   * shifted right by 8 to keep them small. For an edge 1600 long along x and x = 800, the dot
   * product is 5000, lengthSq 10000 and the result roadWidth / 2. A zero-length edge returns 0.
   */
  public static int lateralOffset(int vertex, int x, int y) {
    int startOffset = 1;
    int endOffset;
    // An odd vertex is a second-side vertex, so the edge taken is the next node's pair (vertex + 1
    // to vertex + 2); an even vertex uses its own node's pair.
    if ((vertex & 0x1) != 0) {
      endOffset = 2;
    } else {
      endOffset = 1;
      startOffset = 0;
    } 
    short startX = nodeVertices[(vertex + startOffset) * 3 + 0];
    short startY = nodeVertices[(vertex + startOffset) * 3 + 1];
    int dx = nodeVertices[(vertex + endOffset) * 3 + 0] - startX;
    int dy = nodeVertices[(vertex + endOffset) * 3 + 1] - startY;
    int lengthSq = dy * dy + dx * dx >> 8;
    return (lengthSq == 0) ? 0 : (((y - startY) * dy + (x - startX) * dx >> 8) * roadWidth / lengthSq);
  }
  
  // Returns the first vertex of the road triangle containing (x, y), or -999999.
  public static int findTriangle(int x, int y, int fromVertex, int toVertex) {
    // Scans strip triangles (v-2, v-1, v) for v from fromVertex + 2 to toVertex - 1, carrying the
    // last two vertices in (x1, y1) and (x2, y2). The flag starts false so that only a failed scan
    // leaves it true.
    outsideTrack = false;
    short x1 = nodeVertices[fromVertex * 3 + 0];
    short y1 = nodeVertices[fromVertex * 3 + 1];
    short x2 = nodeVertices[fromVertex * 3 + 3];
    short y2 = nodeVertices[fromVertex * 3 + 4];
    for (int vertex = fromVertex + 2; vertex < toVertex; vertex++) {
      short x3 = nodeVertices[vertex * 3 + 0];
      short y3 = nodeVertices[vertex * 3 + 1];
      long cross1 = (y - y1) * (x2 - x1) - (x - x1) * (y2 - y1);
      long cross2 = (y - y2) * (x3 - x2) - (x - x2) * (y3 - y2);
      long cross3 = (y - y3) * (x1 - x3) - (x - x3) * (y1 - y3);
      // A cross product is the point's distance from an edge times the edge's length, so this
      // fixed margin of 5000 covers a wider band along longer edges.
      if (cross2 < 5000L && cross2 > -5000L || cross1 < 5000L && cross1 > -5000L || cross3 < 5000L && cross3 > -5000L) {
        // close to an edge: use an even-odd crossing test instead
        boolean inside = false;
        // Each edge whose y range holds the point in a half-open interval, and whose crossing lies
        // right of x, flips the parity; the half-open test keeps the divisor nonzero and counts a
        // shared vertex once.
        if ((y1 <= y && y < y3 || y3 <= y && y < y1) && x < (x3 - x1) * (y - y1) / (y3 - y1) + x1)
          inside = !inside; 
        if ((y2 <= y && y < y1 || y1 <= y && y < y2) && x < (x1 - x2) * (y - y2) / (y1 - y2) + x2)
          inside = !inside; 
        if ((y3 <= y && y < y2 || y2 <= y && y < y3) && x < (x2 - x3) * (y - y3) / (y2 - y3) + x3)
          inside = !inside; 
        if (inside)
          return vertex - 2; 
      } else if (cross1 * cross2 > 0L && cross2 * cross3 > 0L) {
        return vertex - 2;
      } 
      // Slides the window so the next triangle reuses the last two vertices.
      x1 = x2;
      y1 = y2;
      x2 = x3;
      y2 = y3;
    } 
    // -999999 is the not-found value also passed on by findNearTriangle and heightAtPosition.
    outsideTrack = true;
    return -999999;
  }
  
  /**
   * First node whose track distance from node reaches distance, searching ahead when forward is
   * true and behind otherwise. Candidates run up to two laps so the search can pass the start, and
   * distanceBetween wraps each one. Distance 0 returns node itself. If no candidate is far enough
   * the result is -999999; otherwise it is wrapped into 0..nodeCount-1.
   */
  public static int findNodeAtDistance(int node, int distance, boolean forward) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    int result;
    search: {
      if (forward) {
        for (result = node; result < nodeCount * 2; result++) {
          if (distanceBetween(node, result) >= distance)
            break search; 
        } 
      } else {
        // Going backward, the distance is measured from the candidate to node so it stays a
        // forward distance.
        for (result = node; result > -nodeCount * 2; result--) {
          if (distanceBetween(result, node) >= distance)
            break search; 
        } 
      } 
      result = -999999;
    } 
    if (result != -999999) {
      while (result >= nodeCount)
        result -= nodeCount; 
      while (result < 0)
        result += nodeCount; 
    } 
    return result;
  }
  
  /**
   * Builds index sets for the road, one per four nodes, each covering D nodes, where D is 35 or 45
   * with Config.longDrawDistance. It also fills forwardStrips and backwardStrips so
   * updateRenderStrip picks a strip per node with one lookup. nodeCount must be set first, and
   * buildBorder later reads stripCount and stripStartNodes from here.
   */
  public static void buildRoadStrips() {
    stripCount = nodeCount / 4;
    // The strip tables hold 150 entries; dividing by zero throws ArithmeticException, which
    // loadTrack's catch turns into a false return.
    if (stripCount >= 150) {
      System.out.println("!!!TRACK TOO BIG - increase ROAD_MAX_STRIPS from 150 to " + (stripCount + 1));
      int crash = 1 / 0;
    } 
    stripStartNodes = new short[stripCount];
    // Triangles per strip: D nodes give 2D vertices and 2D - 2 triangles, 68 for D = 35.
    int indexCount = (Config.longDrawDistance ? 45 : 35) * 2 - 2;
    int[] indices = new int[indexCount * 3];
    int[] stripLengths = new int[indexCount];
    int baseNode = 0;
    for (int strip = 0; strip < stripCount; strip++) {
      stripStartNodes[strip] = (short)(strip * 4);
      if (roadStrips[strip] == null) {
        // Only strips without an index set are built, so sets from an earlier track are reused.
        int index = 0;
        for (int vertex = 2; vertex < (Config.longDrawDistance ? 45 : 35) * 2; vertex++) {
          int first;
          int second;
          int third;
          // Odd triangles swap their last two indices so all keep one winding: vertex 2 gives (0,
          // 1, 2), vertex 3 gives (1, 3, 2).
          if ((vertex & 0x1) == 0) {
            second = vertex - 1;
            first = vertex - 2;
            third = vertex;
          } else {
            first = vertex - 2;
            third = vertex - 1;
            second = vertex;
          } 
          // Strip s starts at vertex 8s, so the last strips reach beyond nodeCount * 2 into the
          // second copy of the vertices written in loadTrack.
          indices[index++] = first + baseNode * 2;
          indices[index++] = second + baseNode * 2;
          indices[index++] = third + baseNode * 2;
          // Each triangle is its own three-index strip.
          stripLengths[vertex - 2] = 3;
        } 
        roadStrips[strip] = new TriangleStripIndices(indices, stripLengths);
      } 
      baseNode += 4;
    } 
    forwardStrips = new short[nodeCount];
    backwardStrips = new short[nodeCount];
    for (int node = 0; node < nodeCount; node++) {
      int strip = node / 4;
      // Looking forward, drawing starts two strips (8 nodes) behind the node's strip: node 40 gets
      // strip 8, covering nodes 32 to 66 when D = 35.
      int forwardStrip = strip - 2;
      if (forwardStrip < 0)
        forwardStrip += stripCount; 
      forwardStrips[node] = (short)forwardStrip;
      // Looking back, the strip is the node's strip minus D / 4 plus 2: node 40 with D = 35 gets
      // 10 - 8 + 2 = 4, covering nodes 16 to 50, ten nodes ahead of it.
      int backwardStrip = strip - (Config.longDrawDistance ? 45 : 35) / 4 + 2;
      if (backwardStrip < 0)
        backwardStrip += stripCount; 
      backwardStrips[node] = (short)backwardStrip;
    } 
  }
  
  /**
   * Creates the road texture entry with repeat wrapping in both directions, which the ever-growing
   * V coordinates built in loadTrack need, and binds it with roadPolygonMode to a new
   * roadAppearance.
   */
  static void createRoadAppearance(int textureId) {
    roadTexture = AssetCache.createEntry(1, textureId, false, false, GL10.GL_REPEAT, GL10.GL_REPEAT, false, false);
    roadPolygonMode.setCulling(160);
    roadPolygonMode.setPerspectiveCorrection(true);
    roadAppearance = new SpriteState();
    roadAppearance.setPolygonMode(roadPolygonMode);
    roadAppearance.setTexture(0, roadTexture.texture);
  }
  
  /**
   * Draws the visible part of the track at the current node: pass 0 draws borders, road, walls and
   * tall world objects, pass 1 the other objects. renderStrip and viewDirection come from
   * updateRenderStrip, so it must have run for the current node.
   */
  public static void render(Graphics3D graphics, int pass) {
    if (pass == 0) {
      // Borders are drawn before the road with the same strip index, since both are built with one
      // strip per four nodes.
      graphics.renderMesh(borderVertexBuffers[0], borderStrips[renderStrip], borderAppearances[0], FixedMath.primaryMatrix);
      graphics.renderMesh(borderVertexBuffers[1], borderStrips[renderStrip], borderAppearances[1], FixedMath.primaryMatrix);
      graphics.renderMesh(roadVertexBuffer, roadStrips[renderStrip], roadAppearance, FixedMath.primaryMatrix);
    } 
    // A sideways view (0) satisfies both tests, so both lists are drawn.
    if (viewDirection >= 0)
      renderObjects(graphics, viewDirection, forwardVisibleObjects[currentNode], pass); 
    if (viewDirection <= 0)
      renderObjects(graphics, viewDirection, backwardVisibleObjects[currentNode], pass); 
    // Walls are drawn for the current segment and one on each side, ordered from the segment
    // behind to the one ahead in the view direction; each wall mesh is padded to D vertex pairs so
    // it fits roadStrips[0]'s indices.
    if (pass == 0)
      for (int offset = 0; offset < 3; offset++) {
        int segment = currentSegment + offset - 1;
        if (viewDirection < 0)
          segment = currentSegment - offset + 1; 
        while (segment >= segmentCount)
          segment -= segmentCount; 
        while (segment < 0)
          segment += segmentCount; 
        if (wallVertexBuffers[0] != null && wallVertexBuffers[0][segment] != null && wallTextureIds[0][segment] > 0) {
          // One appearance serves every wall segment on a side, so the segment's texture is set
          // just before its draw.
          wallAppearances[0].setTexture(0, wallTextures[0][segment].texture);
          graphics.renderMesh(wallVertexBuffers[0][segment], roadStrips[0], wallAppearances[0], FixedMath.primaryMatrix);
        } 
        if (wallVertexBuffers[1] != null && wallVertexBuffers[1][segment] != null && wallTextureIds[1][segment] > 0) {
          wallAppearances[1].setTexture(0, wallTextures[1][segment].texture);
          graphics.renderMesh(wallVertexBuffers[1][segment], roadStrips[0], wallAppearances[1], FixedMath.primaryMatrix);
        } 
      }  
  }
  
  /**
   * Draws the listed objects for one pass and view direction. World objects (getId() == 0) are
   * split between passes by height and get their attachments drawn; other objects are drawn only
   * in pass 1. A null list does nothing, leaving pendingMarker untouched.
   */
  public static void renderObjects(Graphics3D graphics, int direction, short[] objects, int pass) {
    if (objects != null) {
      for (int index = 0; index < objects.length; index++) {
        Base object = trackObjects[objects[index]];
        // Facing forward sets yaw 0, backward 2048; a sideways view leaves it unchanged.
        if (object.facesView() && direction != 0)
          object.setYaw((direction == 1) ? 0 : 2048); 
        if (object.getId() == 0) {
          WorldObject worldObject = (WorldObject)object;
          // In pass 0 only world objects with extentY above 1200 get through and in pass 1 only
          // the rest, so each is drawn once per list; type 85 is skipped while raceMode is 3.
          if ((pass != 0 || WorldObject.extentY[worldObject.typeIndex] > 1200) && (pass != 1 || WorldObject.extentY[worldObject.typeIndex] <= 1200) && (worldObject.typeIndex != 85 || GameEngine.raceMode != 3)) {
            // Type 49 gets yaw 0 when the player's lapIndex is negative, or zero with currentNode
            // at most nodeCount / 2; otherwise it turns half a turn (2048).
            if (worldObject.typeIndex == 49)
              if (GameEngine.player.lapIndex <= 0 && (GameEngine.player.currentNode <= nodeCount >> 1 || GameEngine.player.lapIndex < 0)) {
                worldObject.setYaw(0);
              } else {
                worldObject.setYaw(2048);
              }  
            // The stored height is kept so the transform can be put back after drawing.
            short baseZ = worldObject.posZ;
            int count = worldObject.getCount();
            // On level 22, objects with a count of 2 to 6 bob and spin: height offset 100 times
            // the 4096-scaled cosine of elapsedTime * 130, with that same angle as yaw.
            if (count >= 2 && count <= 6 && GameEngine.currentLevel == 22) {
              int angle = (int)GameEngine.elapsedTime * 130;
              int bob = FixedMath.cosLookup(angle) * 100 >> 12;
              worldObject.setTransformEuler(worldObject.posX, worldObject.posY, bob + worldObject.posZ, 0, 0, 0);
              worldObject.setYaw(angle);
            } 
            if (Config.extraEffects && worldObject.hasFlag(64))
              worldObject.renderFacing(graphics, 0, 0, -1727855869); 
            worldObject.draw(graphics);
            // Puts the transform back at the saved height for every object with a count of 2 to 6.
            if (count >= 2 && count <= 6)
              worldObject.setTransformEuler(worldObject.posX, worldObject.posY, baseZ, 0, 0, 0); 
            int secondaryCount;
            // Slot 1 of the type's vertex table lists secondary attachment points; a missing table
            // or slot means none.
            if (WorldObject.vertexX[worldObject.typeIndex] == null) {
              secondaryCount = 0;
            } else if (WorldObject.vertexX[worldObject.typeIndex][1] == null) {
              secondaryCount = 0;
            } else {
              secondaryCount = (WorldObject.vertexX[worldObject.typeIndex][1]).length;
            } 
            // Secondary attachments are drawn only at detailLevel 1, the same condition under
            // which loadObjects creates secondaryAttachmentSprite.
            if (secondaryCount != 0 && GameEngine.detailLevel == 1) {
              Matrix4 matrix = secondaryAttachmentSprite.getMatrix();
              for (int attachment = 0; attachment < secondaryCount; attachment++) {
                // The sprite is placed at WorldObject.lastX/lastY/lastZ, read right after
                // applyTransform for this attachment point.
                worldObject.applyTransform(matrix, 1, attachment, true, false);
                secondaryAttachmentSprite.posX = WorldObject.lastX;
                secondaryAttachmentSprite.posY = WorldObject.lastY;
                secondaryAttachmentSprite.posZ = WorldObject.lastZ;
                secondaryAttachmentSprite.draw(graphics);
              } 
            } 
            int primaryCount;
            if (WorldObject.vertexX[worldObject.typeIndex] == null) {
              primaryCount = 0;
            } else if (WorldObject.vertexX[worldObject.typeIndex][0] == null) {
              primaryCount = 0;
            } else {
              primaryCount = (WorldObject.vertexX[worldObject.typeIndex][0]).length;
            } 
            if (primaryCount != 0) {
              Matrix4 matrix = primaryAttachmentSprite.getMatrix();
              for (int attachment = 0; attachment < primaryCount; attachment++) {
                worldObject.applyTransform(matrix, 0, attachment, true, false);
                primaryAttachmentSprite.posX = WorldObject.lastX;
                primaryAttachmentSprite.posY = WorldObject.lastY;
                primaryAttachmentSprite.posZ = WorldObject.lastZ;
                primaryAttachmentSprite.draw(graphics);
              } 
            } 
          } 
        } else if (pass == 1) {
          object.draw(graphics);
        } 
      } 
      // The first non-null list rendered consumes a pending marker.
      if (-1 != pendingMarker) {
        pendingMarker = -1;
        markerValue = 512;
      } 
    } 
  }
  
  /**
   * Draws the sky, the near and far background layers and, in 2D, the ground below them, onto
   * canvas or, with use3D, as textured nodes through graphics. Horizontal scroll follows heading
   * and vertical position follows verticalShift. It also publishes GameEngine.horizonScreenY and
   * GameEngine.backgroundMarkerX. Nothing is drawn while GameEngine.hideBackground is set.
   */
  public static void renderBackground(PixelCanvas canvas, Graphics3D graphics, int heading, int verticalShift, boolean use3D) {
    int lowerColor = segmentGroundColors[GameEngine.player.currentSegment];
    if (!GameEngine.hideBackground) {
      int nearBase = horizonLine - nearBackgroundHeight;
      int farBase = horizonLine - farBackgroundHeight;
      // Each layer moves by its parallax factor times verticalShift / 3500: nearParallax 35 and
      // verticalShift 1000 move the near layer 10 pixels.
      int nearY = nearBase + nearParallax * verticalShift / 3500;
      int farY = verticalShift * farParallax / 3500 + farBase;
      GameEngine.horizonScreenY = GameEngine.horizonOffset + nearY;
      // The sky fill reaches down to the bottom of the near layer.
      int skyHeight = nearBackgroundHeight + nearY;
      if (!use3D) {
        canvas.setPaletteIndex(skyColor);
        canvas.fillRect(0, 0, GameEngine.screenWidth, skyHeight);
      } else {
        // projectPoint is given 0 and skyDepth - 10, and the sky node is translated to the
        // FixedMath.worldX/Y/Z it leaves, divided by Config.worldScale.
        int skyDepth = GameEngine.viewportY + (GameEngine.viewportHeight >> 1) - nearY;
        FixedMath.projectPoint(GameEngine.projectionScale, GameEngine.projectionOffsetX, GameEngine.projectionOffsetY, GameEngine.projectionNear, GameEngine.projectionFar, GameEngine.cameraM00, GameEngine.cameraM01, GameEngine.cameraM02, GameEngine.cameraM10, GameEngine.cameraM11, GameEngine.cameraM12, GameEngine.cameraM20, GameEngine.cameraM21, GameEngine.cameraM22, GameEngine.cameraX, GameEngine.cameraY, 
            GameEngine.cameraZ, 0, skyDepth - 10);
        backgroundTransform.reset();
        backgroundTransform.translate(FixedMath.worldX / Config.worldScale, FixedMath.worldY / Config.worldScale, FixedMath.worldZ / Config.worldScale);
        graphics.renderNode(skySprite, backgroundTransform);
      } 
      // heading as degrees (0..360)
      int degrees = (int)((-heading + 1048576 & 0xFFF) / 11.37F);
      // The near layer scrolls two image widths per full turn: width 320 at 90 degrees gives
      // nearScroll 160.
      int nearScroll = nearBackgroundWidth * degrees * 2 / 360;
      int markerX = -1;
      // backgroundMarkerX is where point backgroundMarkerOffset of the near layer falls on screen,
      // or -1 when it is more than half a screen away, with the gap also measured the other way
      // round the doubled width. Screen 240, offset 100 and scroll 160 give gap 60 and markerX 120
      // - 60 = 60.
      if (nearScroll > GameEngine.backgroundMarkerOffset) {
        int gap = nearScroll - GameEngine.backgroundMarkerOffset;
        if (gap <= GameEngine.screenWidth >> 1) {
          markerX = (GameEngine.screenWidth >> 1) - gap;
        } else {
          int wrappedGap = nearBackgroundWidth * 2 - nearScroll + GameEngine.backgroundMarkerOffset;
          if (wrappedGap <= GameEngine.screenWidth >> 1)
            markerX = (GameEngine.screenWidth >> 1) + wrappedGap; 
        } 
      } else if (nearScroll < GameEngine.backgroundMarkerOffset) {
        int gap = GameEngine.backgroundMarkerOffset - nearScroll;
        if (gap <= GameEngine.screenWidth >> 1)
          markerX = (GameEngine.screenWidth >> 1) + gap; 
      } else {
        markerX = GameEngine.screenWidth >> 1;
      } 
      GameEngine.backgroundMarkerX = markerX;
      // Shift of the near image from screen centre; a nonzero shift needs a second copy one width
      // away to cover the wrap. Width 320, scroll 160 and screen 240 give 40, so copies are
      // painted at x = 280 and x = -40.
      int nearShift = nearScroll % nearBackgroundWidth - (GameEngine.screenWidth >> 1);
      if (!use3D) {
        if (nearShift < 0) {
          nearBackground.paintSequence(canvas, 0, -nearShift, nearY, 0);
          nearBackground.paintSequence(canvas, 0, -nearShift - nearBackgroundWidth, nearY, 0);
        } else if (nearShift > 0) {
          nearBackground.paintSequence(canvas, 0, nearBackgroundWidth + -nearShift, nearY, 0);
          nearBackground.paintSequence(canvas, 0, -nearShift, nearY, 0);
        } else {
          nearBackground.paintSequence(canvas, 0, 0, nearY, 0);
        } 
      } else {
        // Depth of the near layer's vertical centre, projected the same way as the sky.
        int nearDepth = GameEngine.viewportY + (GameEngine.viewportHeight >> 1) - nearY - (nearBackgroundHeight >> 1);
        FixedMath.projectPoint(GameEngine.projectionScale, GameEngine.projectionOffsetX, GameEngine.projectionOffsetY, GameEngine.projectionNear, GameEngine.projectionFar, GameEngine.cameraM00, GameEngine.cameraM01, GameEngine.cameraM02, GameEngine.cameraM10, GameEngine.cameraM11, GameEngine.cameraM12, GameEngine.cameraM20, GameEngine.cameraM21, GameEngine.cameraM22, GameEngine.cameraX, GameEngine.cameraY, 
            GameEngine.cameraZ, 0, nearDepth);
        backgroundTransform.reset();
        backgroundTransform.translate(FixedMath.worldX / Config.worldScale, FixedMath.worldY / Config.worldScale, FixedMath.worldZ / Config.worldScale);
        // Both crop offsets start by centring the image on screen, (width - screenWidth) / 2 to
        // the left, then move by the shift; wrapCropX is the copy one width away and is drawn only
        // when it differs, which excludes a zero shift.
        int cropX = -(nearBackgroundWidth - GameEngine.screenWidth >> 1);
        int wrapCropX = -(nearBackgroundWidth - GameEngine.screenWidth >> 1);
        if (nearShift < 0) {
          wrapCropX -= -nearShift - nearBackgroundWidth;
          cropX -= -nearShift;
        } else if (nearShift > 0) {
          wrapCropX += nearShift - nearBackgroundWidth;
          cropX += nearShift;
        } 
        nearBackgroundSprite.drawRegion(cropX, 0, nearBackgroundWidth, nearBackgroundHeight);
        graphics.renderNode(nearBackgroundSprite, backgroundTransform);
        if (wrapCropX != cropX) {
          nearBackgroundSprite.drawRegion(wrapCropX, 0, nearBackgroundWidth, nearBackgroundHeight);
          graphics.renderNode(nearBackgroundSprite, backgroundTransform);
        } 
      } 
      // The far layer scrolls four widths per full turn, wrapped to one width, then centred like
      // the near shift.
      int farShift = degrees * farBackgroundWidth * 4 / 360 % farBackgroundWidth - (GameEngine.screenWidth >> 1);
      if (!use3D) {
        if (farShift < 0) {
          farBackground.paintSequence(canvas, 0, -farShift, farY, 0);
          farBackground.paintSequence(canvas, 0, -farShift - farBackgroundWidth, farY, 0);
        } else if (farShift > 0) {
          farBackground.paintSequence(canvas, 0, -farShift + farBackgroundWidth, farY, 0);
          farBackground.paintSequence(canvas, 0, -farShift, farY, 0);
        } else {
          farBackground.paintSequence(canvas, 0, 0, farY, 0);
        } 
      } else {
        int farDepth = GameEngine.viewportY + (GameEngine.viewportHeight >> 1) - farY - (farBackgroundHeight >> 1);
        FixedMath.projectPoint(GameEngine.projectionScale, GameEngine.projectionOffsetX, GameEngine.projectionOffsetY, GameEngine.projectionNear, GameEngine.projectionFar, GameEngine.cameraM00, GameEngine.cameraM01, GameEngine.cameraM02, GameEngine.cameraM10, GameEngine.cameraM11, GameEngine.cameraM12, GameEngine.cameraM20, GameEngine.cameraM21, GameEngine.cameraM22, GameEngine.cameraX, GameEngine.cameraY, 
            GameEngine.cameraZ, 0, farDepth);
        backgroundTransform.reset();
        backgroundTransform.translate(FixedMath.worldX / Config.worldScale, FixedMath.worldY / Config.worldScale, FixedMath.worldZ / Config.worldScale);
        int cropX = -(farBackgroundWidth - GameEngine.screenWidth >> 1);
        int wrapCropX = -(farBackgroundWidth - GameEngine.screenWidth >> 1);
        if (farShift < 0) {
          cropX -= -farShift;
          wrapCropX -= -farShift - farBackgroundWidth;
        } else if (farShift > 0) {
          cropX += farShift;
          wrapCropX = farShift - farBackgroundWidth + wrapCropX;
        } 
        farBackgroundSprite.drawRegion(cropX, 0, farBackgroundWidth, farBackgroundHeight);
        graphics.renderNode(farBackgroundSprite, backgroundTransform);
        if (wrapCropX != cropX) {
          farBackgroundSprite.drawRegion(wrapCropX, 0, farBackgroundWidth, farBackgroundHeight);
          graphics.renderNode(farBackgroundSprite, backgroundTransform);
        } 
      } 
      // In 2D the ground fills from the far layer's bottom to the screen bottom in the player's
      // segment ground color; the 3D path draws nothing there.
      int lowerTop = farBackgroundHeight + farY;
      if (!use3D) {
        canvas.setPaletteIndex(lowerColor);
        canvas.fillRect(0, lowerTop, GameEngine.screenWidth, GameEngine.screenHeight - lowerTop);
      } 
    } 
  }
  
  // Fills the image with a solid color, uploading it in column chunks that fit the buffer.
  static void fillImage(PixelBuffer image, byte[] buffer, boolean withAlpha, int color) {
    int width = image.getWidth();
    int height = image.getHeight();
    int bytesPerPixel;
    if (withAlpha) {
      bytesPerPixel = 4;
    } else {
      bytesPerPixel = 3;
    } 
    // Chunk width is how many whole columns fit in buffer: a 100000-byte buffer and a 140-row RGB
    // image give 100000 / 420 = 238 columns.
    int columnsPerChunk = buffer.length / (height * bytesPerPixel);
    byte red = (byte)(color >> 16 & 0xFF);
    byte green = (byte)(color >> 8 & 0xFF);
    byte blue = (byte)(color & 0xFF);
    // The buffer is filled once and uploaded for every chunk; in RGBA mode the alpha byte is 0.
    for (int offset = 0; offset < columnsPerChunk * height * bytesPerPixel; offset += bytesPerPixel) {
      buffer[offset] = red;
      buffer[offset + 1] = green;
      buffer[offset + 2] = blue;
      if (withAlpha)
        buffer[offset + 3] = 0; 
    } 
    // The last chunk is cut to the columns left: width 250 with 238-column chunks uploads 238
    // columns, then 12.
    for (int x = 0; x < width; x += columnsPerChunk)
      image.setPixelsRgb(x, 0, (x + columnsPerChunk > width) ? (width - x) : columnsPerChunk, height, buffer); 
  }
  
  /**
   * Reads a 20-byte little-endian background header at readOffset, then loads the near and far
   * layer images named by BACKGROUND_NAMES[nearIndex] and [farIndex]. In 2D the sprite sheets
   * build their frame images; with Config.use3DBackground the parts are decoded into flat pixel
   * buffers wrapped in nodes for renderBackground's 3D path, plus a solid sky image. Each
   * loadResource is followed at once by parseData on GameEngine.resourceBuffer, and that buffer
   * then serves as scratch for filling and decoding pixels.
   */
  public static void loadBackground(byte[] data, int nearIndex, int farIndex) {
    // Four bytes, low byte first, as in every multi-byte field of the stream.
    headerWord = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16) + ((data[readOffset++] & 0xFF) << 24);
    headerHalfWord = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8);
    borderWidth = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8);
    skyColor = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16) + ((data[readOffset++] & 0xFF) << 24);
    groundColor = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16) + ((data[readOffset++] & 0xFF) << 24);
    int lowBytes = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16);
    // The three low bytes are summed first and the top byte added after, giving the same value as
    // the four-byte reads above.
    headerTail = ((data[readOffset++] & 0xFF) << 24) + lowBytes;
    nearBackground = null;
    nearBackground = new SpriteSheet();
    nearBackground.setScreenMode(1, false, 11);
    GameEngine.loadResource("/res/bg_" + BACKGROUND_NAMES[nearIndex] + ".tex");
    nearBackground.parseData(GameEngine.resourceBuffer, 0);
    nearBackground.rescale();
    // Tracks whose level entry holds 8 in slot 2 get their near parts offset in two calls; others
    // get one.
    if (GameEngine.levelTable[GameEngine.currentCity][GameEngine.currentTrack][2] == 8) {
      nearBackground.offsetParts(0, 0, 6);
      nearBackground.offsetParts(0, 6, -1);
    } else {
      nearBackground.offsetParts(0, 0, -1);
    } 
    nearBackgroundWidth = nearBackground.getFrameWidth(0);
    nearBackgroundHeight = nearBackground.getSequenceHeight(0);
    farBackground = null;
    farBackground = new SpriteSheet();
    GameEngine.loadResource("/res/bg_" + BACKGROUND_NAMES[farIndex] + ".tex");
    // The far sheet gets the screen mode and rescale only on screens wider than 240 pixels.
    if (GLContext.width > 240) {
      farBackground.setScreenMode(1, false, 12);
      farBackground.parseData(GameEngine.resourceBuffer, 0);
      farBackground.rescale();
    } else {
      farBackground.parseData(GameEngine.resourceBuffer, 0);
    } 
    farBackgroundWidth = farBackground.getFrameWidth(0);
    farBackgroundHeight = farBackground.getSequenceHeight(0);
    // 2D path: frame images are built and the sheets' buffers cleared.
    if (!Config.use3DBackground) {
      nearBackground.loadFrameImages(0, 0, -1, -1);
      nearBackground.clearBuffers();
      farBackground.loadFrameImages(0, 0, -1, -1);
      farBackground.clearBuffers();
    } else {
      byte[] buffer = GameEngine.resourceBuffer;
      // The near image starts as solid sky color so any pixels its parts leave uncovered show sky;
      // the far image starts all zero, alpha included.
      PixelBuffer nearImage = new PixelBuffer(PixelBuffer.RGB, nearBackgroundWidth, nearBackgroundHeight);
      fillImage(nearImage, buffer, false, skyColor);
      for (int part = 0; part < nearBackground.getPartCount(0); part++) {
        // Each part record is four bytes starting at (frameStarts[0] + part) * 4, and its first
        // byte names the module whose pixels are decoded.
        int partOffset = nearBackground.frameStarts[0] + part << 2;
        int module = nearBackground.partData[partOffset] & 0xFF;
        nearBackground.decodePixels(buffer, module, false, false);
        nearImage.setPixelsRgb(nearBackground.getPartX(0, part), nearBackground.getPartY(0, part), nearBackground.getPartWidth(0, part), nearBackground.getPartHeight(0, part), buffer);
      } 
      PixelBuffer farImage = new PixelBuffer(PixelBuffer.RGBA, farBackgroundWidth, farBackgroundHeight);
      fillImage(farImage, buffer, true, 0);
      for (int part = 0; part < farBackground.getPartCount(0); part++) {
        int partOffset = farBackground.frameStarts[0] + part << 2;
        int module = farBackground.partData[partOffset] & 0xFF;
        farBackground.decodePixels(buffer, module, true, false);
        farImage.setPixelsRgb(farBackground.getPartX(0, part), farBackground.getPartY(0, part), farBackground.getPartWidth(0, part), farBackground.getPartHeight(0, part), buffer);
      } 
      // The sky image is 10 pixels wider than the screen and 140 rows tall, all sky color, and
      // shares the near layer's appearance.
      PixelBuffer skyImage = new PixelBuffer(PixelBuffer.RGB, GameEngine.screenWidth + 10, 140);
      fillImage(skyImage, buffer, false, skyColor);
      SpriteState nearAppearance = new SpriteState();
      DisplayState nearCompositing = new DisplayState();
      nearCompositing.setBlending(68);
      nearCompositing.setDepthTestEnabled(false);
      nearCompositing.setDepthWriteEnabled(false);
      nearAppearance.setCompositingMode(nearCompositing);
      nearBackgroundSprite = new NullView(false, nearImage, nearAppearance);
      SpriteState farAppearance = new SpriteState();
      DisplayState farCompositing = new DisplayState();
      farCompositing.setBlending(64);
      farCompositing.setDepthTestEnabled(false);
      farCompositing.setDepthWriteEnabled(false);
      farAppearance.setCompositingMode(farCompositing);
      farBackgroundSprite = new NullView(false, farImage, farAppearance);
      skySprite = new NullView(false, skyImage, nearAppearance);
      backgroundTransform = new Matrix4();
    } 
  }
  
  /**
   * Reads the segment table and node table at readOffset, derives running distances, node headings
   * and road texture coordinates, and fills the road vertex buffer. It then builds strips, walls
   * and borders. Any exception, such as an index past the end of a short data array, makes it
   * return false, with readOffset left where reading stopped.
   */
  static boolean loadTrack(byte[] data) {
    try {
      segmentCount = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      segmentStarts = new short[segmentCount];
      segmentRoadWidths = new short[segmentCount];
      segmentExtraValues = new short[segmentCount];
      segmentTextureRows = new short[segmentCount];
      segmentAttributes = new byte[segmentCount];
      segmentVariants = new byte[segmentCount];
      segmentParameters = new short[segmentCount];
      wallTextureIds[0] = new short[segmentCount];
      wallTextureIds[1] = new short[segmentCount];
      wallHeights[0] = new short[segmentCount];
      wallHeights[1] = new short[segmentCount];
      wallOffsets[0] = new short[segmentCount];
      wallOffsets[1] = new short[segmentCount];
      segmentWords = new int[segmentCount];
      segmentKinds = new byte[segmentCount];
      segmentGroundColors = new int[segmentCount];
      segmentLeftBorderColors = new int[segmentCount];
      segmentRightBorderColors = new int[segmentCount];
      segmentLeftSolidBorders = new byte[segmentCount];
      segmentRightSolidBorders = new byte[segmentCount];
      for (int segment = 0; segment < segmentCount; segment++) {
        // Each segment record is 41 bytes: ten 16-bit values, two bytes, two 16-bit values, a
        // byte, three 32-bit colors and two bytes; 16-bit fields are sign-extended by the short
        // casts.
        segmentStarts[segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        segmentRoadWidths[segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        segmentExtraValues[segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        segmentTextureRows[segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        wallTextureIds[0][segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        wallTextureIds[1][segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        wallHeights[0][segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        wallHeights[1][segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        wallOffsets[0][segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        wallOffsets[1][segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        segmentAttributes[segment] = (byte)(data[readOffset++] & 0xFF);
        segmentVariants[segment] = (byte)(data[readOffset++] & 0xFF);
        segmentParameters[segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        // Kept in an int array but read through a short cast, so it is sign-extended like the
        // other 16-bit fields.
        segmentWords[segment] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        segmentKinds[segment] = (byte)(data[readOffset++] & 0xFF);
        segmentGroundColors[segment] = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16) + ((data[readOffset++] & 0xFF) << 24);
        segmentLeftBorderColors[segment] = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16) + ((data[readOffset++] & 0xFF) << 24);
        segmentRightBorderColors[segment] = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16) + ((data[readOffset++] & 0xFF) << 24);
        segmentLeftSolidBorders[segment] = (byte)(data[readOffset++] & 0xFF);
        segmentRightSolidBorders[segment] = (byte)(data[readOffset++] & 0xFF);
      } 
      // The first segment's width and extra value hold until setCurrentNode selects another
      // segment.
      roadWidth = segmentRoadWidths[0];
      currentExtraValue = segmentExtraValues[0];
      // Each of the nodeCount * 2 vertex records is 8 bytes: a signed distance step, then x, y and
      // z.
      nodeCount = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8);
      nodeVertices = new short[nodeCount * 3 * 2];
      nodeDistances = new int[nodeCount * 2];
      for (int vertex = 0; vertex < nodeCount * 2; vertex++) {
        nodeDistances[vertex] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        // Each step is added to the entry two back, keeping a separate running total per side:
        // steps 0, 0, 100, 110, 100, 110 give 0, 0, 100, 110, 200, 220.
        if (vertex >= 2)
          nodeDistances[vertex] = nodeDistances[vertex] + nodeDistances[vertex - 2]; 
        nodeVertices[vertex * 3 + 0] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        nodeVertices[vertex * 3 + 1] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
        nodeVertices[vertex * 3 + 2] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      } 
      nodeAngles = new short[nodeCount];
      // Each node's heading is blended from how both of its vertices moved since the previous
      // node.
      for (int node = 0; node < nodeCount; node++) {
        short prevFirstX;
        short prevSecondY;
        short prevSecondX;
        short prevFirstY;
        if (node == 0) {
          prevFirstX = nodeVertices[(nodeCount - 2) * 2 * 3 + 0];
          prevFirstY = nodeVertices[(nodeCount - 2) * 2 * 3 + 1];
          short prevFirstZ = nodeVertices[(nodeCount - 2) * 2 * 3 + 2];
          prevSecondX = nodeVertices[(nodeCount - 2) * 2 * 3 + 3];
          prevSecondY = nodeVertices[(nodeCount - 2) * 2 * 3 + 4];
          short prevSecondZ = nodeVertices[(nodeCount - 2) * 2 * 3 + 5];
        } else {
          prevFirstX = nodeVertices[(node - 1) * 2 * 3 + 0];
          prevFirstY = nodeVertices[(node - 1) * 2 * 3 + 1];
          short prevFirstZ = nodeVertices[(node - 1) * 2 * 3 + 2];
          prevSecondX = nodeVertices[(node - 1) * 2 * 3 + 3];
          prevSecondY = nodeVertices[(node - 1) * 2 * 3 + 4];
          short prevSecondZ = nodeVertices[(node - 1) * 2 * 3 + 5];
        } 
        short firstX = nodeVertices[node * 2 * 3 + 0];
        short firstY = nodeVertices[node * 2 * 3 + 1];
        short firstZ = nodeVertices[node * 2 * 3 + 2];
        short secondX = nodeVertices[node * 2 * 3 + 3];
        short secondY = nodeVertices[node * 2 * 3 + 4];
        short secondZ = nodeVertices[node * 2 * 3 + 5];
        // A node at zero or negative distance from the previous one has no direction of its own,
        // so it inherits the previous heading.
        if (node > 0 && nodeDistances[node * 2] - nodeDistances[(node - 1) * 2] <= 0) {
          nodeAngles[node] = nodeAngles[node - 1];
        } else {
          int secondDx = secondX - prevSecondX;
          int secondDy = secondY - prevSecondY;
          int firstAngle = FixedMath.normalizeAngle(FixedMath.angleOf(firstX - prevFirstX, firstY - prevFirstY));
          int secondAngle = FixedMath.normalizeAngle(FixedMath.angleOf(secondDx, secondDy));
          // Both side headings are normalized before lerpAngle blends them with weight 50.
          nodeAngles[node] = (short)FixedMath.lerpAngle(firstAngle, secondAngle, 50);
        } 
      } 
      // Node 0 takes node 1's heading, replacing the value computed from the wrapped neighbour.
      nodeAngles[0] = nodeAngles[1];
      int vertexTotal = nodeCount * 2;
      // Created once with room for 5000 vertices and refilled for each track.
      if (roadPositions == null) {
        roadPositions = new IntGrid(5000, 3, 2);
        roadVertexBuffer = new VertexBuffer();
      } 
      // The vertex table is written twice, the second copy starting at vertexTotal, so index
      // ranges of the last strips that run past nodeCount * 2 reach the track start again.
      roadPositions.copyShorts(0, nodeVertices.length / 3, nodeVertices);
      roadPositions.copyShorts(nodeVertices.length / 3, vertexTotal, nodeVertices);
      roadVertexBuffer.setVertices(roadPositions, 1.0F / Config.worldScale, null);
      short[] texCoords = new short[nodeCount * 2 * 2];
      int segment = 0;
      int texV = 0;
      short textureRow = 0;
      for (int node = 0; node < nodeCount; node++) {
        // The segment advances by at most one per node, once the node reaches the next segment's
        // start.
        if (segment < segmentStarts.length - 2 && node >= segmentStarts[segment + 1] && node < segmentStarts[segment + 2]) {
          segment++;
        } else if (segment < segmentStarts.length - 1 && node >= segmentStarts[segment + 1]) {
          segment++;
        } 
        // A negative texture row keeps the row of the previous segment.
        if (segmentTextureRows[segment] >= 0)
          textureRow = segmentTextureRows[segment]; 
        // U runs from row * 128 on the first side to row * 128 + 128 on the second; after the
        // 1/128 scale that is row to row + 1.
        int texU = textureRow * 256 / 2;
        for (int side = 0; side < 2; side++) {
          texCoords[(node * 2 + side) * 2 + 0] = (short)texU;
          texCoords[(node * 2 + side) * 2 + 1] = (short)texV;
          texU += 128;
        } 
        // From the second-to-last node on, V stops advancing and is rounded down to a multiple of
        // 128, so the last node's V is a whole number of repeats after scaling; elsewhere V grows
        // by the first side's step distance / 12.
        if (node >= nodeCount - 2) {
          texV = texV >> 7 << 7;
        } else {
          texV += (nodeDistances[node * 2 + 2] - nodeDistances[node * 2]) / 12;
        } 
      } 
      if (roadTexCoords == null)
        roadTexCoords = new IntGrid(5000, 2, 2); 
      roadTexCoords.copyShorts(0, texCoords.length / 2, texCoords);
      roadTexCoords.copyShorts(texCoords.length / 2, vertexTotal, texCoords);
      // 0.0078125 is 1/128, so 128 stored units make one texture repeat.
      roadVertexBuffer.setTexCoords(0, roadTexCoords, 0.0078125F, null);
      trackLength = nodeDistances[nodeDistances.length - 1];
      // Strips are built first because buildBorder reads stripCount and stripStartNodes.
      buildRoadStrips();
      buildWalls();
      buildBorders();
    } catch (Exception exception) {
      return false;
    }
    return true;
  }
  
  /**
   * Shorter of the two forward distances between the nodes: with totals 500 at node 5, 9000 at
   * node 90 and 9900 at the last node, nodes 5 and 90 are 1400 apart past the start against 8500
   * directly.
   */
  public static int shortestDistance(int firstNode, int secondNode) {
    int forward = distanceBetween(firstNode, secondNode);
    int backward = distanceBetween(secondNode, firstNode);
    return (forward >= backward) ? backward : forward;
  }
  
  /**
   * Road height at (x, y) interpolated along one side edge, from vertex to vertex + 2, the same
   * side at the next node. The point is projected onto the edge, the ratio scaled to 0..1024 and
   * clamped, then applied to the height change. From (0, 0, 100) to (256, 0, 200), x = 128 gives
   * projection 128, lengthSq 256, ratio 512 and height 100 + 50 = 150.
   */
  public static int heightAt(int vertex, int x, int y) {
    short startX = nodeVertices[(vertex + 0) * 3 + 0];
    short startY = nodeVertices[(vertex + 0) * 3 + 1];
    short startZ = nodeVertices[(vertex + 0) * 3 + 2];
    int dx = nodeVertices[(vertex + 2) * 3 + 0] - startX;
    int dy = nodeVertices[(vertex + 2) * 3 + 1] - startY;
    int dz = nodeVertices[(vertex + 2) * 3 + 2] - startZ;
    int projection = (int)((y - startY) * dy + (long)(x - startX) * dx >> 8);
    int lengthSq = (int)(dy * dy + (long)dx * dx >> 8);
    int ratio;
    if (lengthSq == 0) {
      ratio = 0;
    } else {
      ratio = projection * 1024 / lengthSq;
    } 
    if (1024 < ratio)
      ratio = 1024; 
    return (((ratio < 0) ? 0 : ratio) * dz >> 10) + startZ;
  }
  
  public static void buildBorders() {
    buildBorder(0);
    buildBorder(1);
  }
  
  /**
   * Builds one side's border: for each road strip, a row of two vertices from the road edge
   * outward, colored per segment with alternating stripes. Positions are stored at 1/16 scale and
   * the vertex buffer scale multiplies by 16 again. It needs stripCount and stripStartNodes from
   * buildRoadStrips and the segment color tables.
   */
  public static void buildBorder(int side) {
    int width = borderWidth;
    borderStripCount = stripCount;
    short[] positions = new short[borderStripCount * 4 * 3];
    byte[] colors = new byte[borderStripCount * 4 * 4];
    short[] stripStarts = new short[borderStripCount];
    int color = segmentLeftBorderColors[0];
    int alternateColor = segmentGroundColors[0];
    for (int strip = 0; strip < stripCount; strip++) {
      // Cached per strip: border strip s starts at border vertex 2s and spans D / 4 * 2 vertices
      // (16 for D = 35), that many rows of four nodes each.
      if (borderStrips[strip] == null) {
        FixedMath.intScratch[0] = (Config.longDrawDistance ? 45 : 35) / 4 * 2;
        borderStrips[strip] = new TriangleStripIndices(strip * 2, FixedMath.intScratch);
      } 
    } 
    int positionIndex = 0;
    int solid = 0;
    int raisedStart = -1;
    int edgeCounter = 0;
    int segment = 0;
    int vertexCounter = 0;
    int colorIndex = 0;
    int count = 0;
    for (int strip = 0; strip < borderStripCount; strip++) {
      short node = stripStartNodes[strip];
      // The segment advances by one when the strip's first node lies beyond the next segment's
      // start.
      if (segment < segmentCount - 1) {
        if (node > segmentStarts[segment + 1])
          segment++; 
      } else {
        segment = 0;
      } 
      if (segment >= 0) {
        color = (side == 0) ? segmentLeftBorderColors[segment] : segmentRightBorderColors[segment];
        alternateColor = segmentGroundColors[segment];
      } 
      stripStarts[count] = (short)(positionIndex / 3);
      // The inner vertex is this side's vertex at the strip's first node; the next strip's first
      // node, wrapping to strip 0, gives the direction.
      short x = nodeVertices[node * 2 * 3 + 0 + side * 3];
      short y = nodeVertices[node * 2 * 3 + 1 + side * 3];
      short z = nodeVertices[node * 2 * 3 + 2 + side * 3];
      short nextNode;
      if (strip >= borderStripCount - 1) {
        nextNode = stripStartNodes[0];
      } else {
        nextNode = stripStartNodes[strip + 1];
      } 
      short nextX = nodeVertices[nextNode * 2 * 3 + 0 + side * 3];
      short nextY = nodeVertices[nextNode * 2 * 3 + 1 + side * 3];
      short nextZ = nodeVertices[nextNode * 2 * 3 + 2 + side * 3];
      // Raised ground (z of 100 or more) or a solid border on the previous strip widens the border
      // to 3/4 of its width plus borderWidth, approaching 4 * borderWidth: with borderWidth 100 it
      // goes 100, 175, 231 and on.
      if (z >= 100 || solid != 0) {
        raisedStart = (raisedStart < 0) ? positionIndex : raisedStart;
        width = width * 3 + borderWidth * 4 >> 2;
      } 
      // The solid flag read here sets this strip's stripes and the next strip's widening test.
      if (side == 0) {
        if (segmentLeftSolidBorders[segment] != 0) {
          solid = 1;
        } else {
          solid = 0;
        } 
      } else if (segmentRightSolidBorders[segment] != 0) {
        solid = 1;
      } else {
        solid = 0;
      } 
      // perpendicular to the road direction, pointing outwards on this side
      int angle = FixedMath.angleOf(nextX - x, nextY - y) - (side * 2 - 1) * 1024;
      // cos and sin are 4096-scaled, so >> 12 yields an offset of width units; side 0 turns by
      // +1024 and side 1 by -1024, a quarter turn each way.
      int outerX = (FixedMath.cosLookup(angle) * width >> 12) + x;
      int outerY = (FixedMath.sinLookup(angle) * width >> 12) + y;
      int vertexColor;
      // Odd strips take the ground color unless the border is solid, which makes alternating
      // stripes.
      if ((strip & 0x1) == 1 && solid == 0) {
        vertexColor = alternateColor;
      } else {
        vertexColor = color;
      } 
      // The inner vertex sits at this edge's height and the outer one at the next strip's edge
      // height, both opaque (alpha 255).
      positions[positionIndex++] = (short)(x >> 4);
      positions[positionIndex++] = (short)(y >> 4);
      positions[positionIndex++] = (short)(z >> 4);
      colors[colorIndex++] = (byte)(vertexColor >> 16 & 0xFF);
      colors[colorIndex++] = (byte)(vertexColor >> 8 & 0xFF);
      colors[colorIndex++] = (byte)(vertexColor & 0xFF);
      colors[colorIndex++] = (byte)0xFF;
      positions[positionIndex++] = (short)(outerX >> 4);
      positions[positionIndex++] = (short)(outerY >> 4);
      positions[positionIndex++] = (short)(nextZ >> 4);
      colors[colorIndex++] = (byte)(vertexColor >> 16 & 0xFF);
      colors[colorIndex++] = (byte)(vertexColor >> 8 & 0xFF);
      colors[colorIndex++] = (byte)(vertexColor & 0xFF);
      colors[colorIndex++] = (byte)0xFF;
      vertexCounter += 4;
      edgeCounter += 10;
      // While a raised run is open the width holds; the run ends at the first strip below height
      // 100, and outside a run the width shrinks toward borderWidth as 3/4 of itself plus
      // borderWidth / 4, e.g. 400 to 325.
      if (raisedStart >= 0) {
        if (z < 100)
          raisedStart = -1; 
      } else {
        width = width * 3 + borderWidth >> 2;
      } 
      count++;
    } 
    borderStripCount = count;
    borderPolygonModes[side] = new ScreenMode();
    borderPolygonModes[side].setCulling(162);
    borderPolygonModes[side].setPerspectiveCorrection(false);
    borderCompositing[side] = new DisplayState();
    borderCompositing[side].setDepthWriteEnabled(false);
    borderAppearances[side] = new SpriteState();
    borderAppearances[side].setCompositingMode(borderCompositing[side]);
    borderAppearances[side].setPolygonMode(borderPolygonModes[side]);
    if (borderPositions[side] == null) {
      borderPositions[side] = new IntGrid(1000, 3, 2);
      borderVertexBuffers[side] = new VertexBuffer();
    } 
    // Written twice back to back like the road, so strips near the end reach the start; 150 strips
    // use at most 600 of the 1000 vertices.
    borderPositions[side].copyShorts(0, positionIndex / 3, positions);
    borderPositions[side].copyShorts(positionIndex / 3, positionIndex / 3, positions);
    borderVertexBuffers[side].setVertices(borderPositions[side], 1.0F / Config.worldScale * 16.0F, null);
    if (borderColors[side] == null)
      borderColors[side] = new IntGrid(1000, 4, 1); 
    borderColors[side].copyBytes(0, colorIndex / 4, colors);
    borderColors[side].copyBytes(colorIndex / 4, colorIndex / 4, colors);
    borderVertexBuffers[side].setColors(borderColors[side]);
    borderAppearances[side].setTexture(0, null);
  }
  
  /**
   * Reads the object records at readOffset, creates the objects Config.objectDetailLevel allows,
   * loads their data from packages, and builds per-node lists of objects to draw when looking
   * forward and backward. It needs nodeCount and nodeDistances from loadTrack, and creates the
   * attachment sprites renderObjects uses.
   */
  public static void loadObjects(byte[] data) {
    objectCount = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8);
    trackObjects = new Base[objectCount];
    objectTypes = new short[objectCount];
    objectNodes = new short[objectCount];
    for (int object = 0; object < objectCount; object++) {
      // Each record: detail byte, kind byte, 16-bit type, a 16-bit frame count only when kind is
      // nonzero, then 16-bit x, y, z, angle, extra value and anchor node. Skipped objects are read
      // in full as well, keeping readOffset aligned.
      int detail = data[readOffset++] & 0xFF;
      int kind = data[readOffset++] & 0xFF;
      objectTypes[object] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      if (kind == 0) {
        if (detail <= Config.objectDetailLevel)
          trackObjects[object] = new WorldObject(); 
      } else {
        int frameCount = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8);
        if (detail <= Config.objectDetailLevel)
          trackObjects[object] = new AnimatedSprite(objectTypes[object], frameCount); 
      } 
      short objectX = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      short objectY = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      short objectZ = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      short objectAngle = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      short objectExtra = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
      if (trackObjects[object] != null)
        trackObjects[object].setTransform(objectX, objectY, objectZ, objectExtra, 0, 0, objectAngle); 
      objectNodes[object] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));
    } 
    String lastPath = null;
    for (int object = 0; object < objectCount; object++) {
      if (trackObjects[object] != null)
        if (trackObjects[object].getId() == 0) {
          // Mesh index is type - 1; the package is reopened only when meshPathFor returns a
          // different String reference, so runs of objects sharing one path read from a single
          // open package.
          int meshIndex = objectTypes[object] - 1;
          String path = WorldObject.meshPathFor(meshIndex);
          if (path != lastPath) {
            GameEngine.openPackage(path, true);
            lastPath = path;
          } 
          byte[] meshData = GameEngine.readPackageEntry(meshIndex, false);
          trackObjects[object].loadData(objectTypes[object] - 1, meshData);
        } else {
          trackObjects[object].loadType(objectTypes[object]);
        }  
    } 
    GameEngine.clearPackageCache();
    GameEngine.closePackage();
    // Animation data comes from the /meshprop package at the same index as the mesh.
    GameEngine.openPackage("/meshprop", true);
    for (int object = 0; object < objectCount; object++) {
      if (trackObjects[object] != null && trackObjects[object].getId() == 0) {
        int meshIndex = objectTypes[object] - 1;
        byte[] propData = GameEngine.readPackageEntry(meshIndex, false);
        ((WorldObject)trackObjects[object]).ensureAnimation(meshIndex, propData);
      } 
    } 
    GameEngine.closePackage();
    forwardVisibleObjects = new short[nodeCount][];
    backwardVisibleObjects = new short[nodeCount][];
    // Scratch lists sized for every object, copied out trimmed per node; nodes with no objects
    // keep a null entry.
    short[] forwardList = new short[objectCount];
    short[] backwardList = new short[objectCount];
    // For each node, an object's signed distance is taken the shorter way round, negative behind.
    // Objects within [-rangeBehind, rangeAhead) join the forward list and within (-rangeAhead,
    // rangeBehind) the backward list. With behind 200 and ahead 1000, an object 500 ahead is only
    // in the forward list, while one 150 behind is in both.
    for (int node = 0; node < nodeCount; node++) {
      int backwardCount = 0;
      int forwardCount = 0;
      for (int object = 0; object < objectCount; object++) {
        if (trackObjects[object] != null) {
          int distance = distanceBetween(node, objectNodes[object]);
          int reverseDistance = distanceBetween(objectNodes[object], node);
          int before = trackObjects[object].getRangeBehind();
          int after = trackObjects[object].getRangeAhead();
          if (reverseDistance < distance)
            distance = -reverseDistance; 
          if (distance >= -before && distance < after) {
            forwardList[forwardCount] = (short)object;
            forwardCount++;
          } 
          if (distance < before && distance > -after) {
            backwardList[backwardCount] = (short)object;
            backwardCount++;
          } 
        } 
      } 
      if (forwardCount > 0) {
        forwardVisibleObjects[node] = new short[forwardCount];
        System.arraycopy(forwardList, 0, forwardVisibleObjects[node], 0, forwardCount);
      } 
      if (backwardCount > 0) {
        backwardVisibleObjects[node] = new short[backwardCount];
        System.arraycopy(backwardList, 0, backwardVisibleObjects[node], 0, backwardCount);
      } 
    } 
    // The secondary sprite exists only at detailLevel 1, matching the check in renderObjects.
    primaryAttachmentSprite = new AnimatedSprite(0, 0);
    if (GameEngine.detailLevel == 1)
      secondaryAttachmentSprite = new AnimatedSprite(0, 1); 
  }
  
  // Lane 0..8 interpolates across the road between its two edges.
  public static int getLaneX(int lane, int node) {
    // Lanes are eighths of the way from the second vertex (lane 0, getLeftX) through the midpoint
    // to the first (lane 8, getVertexX): with edges at 0 and 800 the lanes give 0, 100, 200, up to
    // 800. Any other lane gives 0.
    int value;
    switch (lane) {
      case 0:
        value = getLeftX(node);
        break;
      case 1:
        value = getLeftX(node) * 3 + getMidX(node) >> 2;
        break;
      case 2:
        value = getLeftX(node) + getMidX(node) >> 1;
        break;
      case 3:
        value = getLeftX(node) + getMidX(node) * 3 >> 2;
        break;
      case 4:
        value = getMidX(node);
        break;
      case 5:
        value = getVertexX(node) + getMidX(node) * 3 >> 2;
        break;
      case 6:
        value = getVertexX(node) + getMidX(node) >> 1;
        break;
      case 7:
        value = getVertexX(node) * 3 + getMidX(node) >> 2;
        break;
      case 8:
        value = getVertexX(node);
        break;
      default:
        value = 0;
        break;
    } 
    return value;
  }
  
  public static void buildWalls() {
    buildWall(0);
    buildWall(1);
  }
  
  /**
   * Builds a wall mesh on one side for each segment with a positive wall texture id: a vertical
   * strip along that side's vertices from the ground up by wallHeights, padded to D vertex pairs
   * so it fits roadStrips[0]'s indices. Texture U spans 0 to 256 across the height and V grows by
   * a quarter of each side step, both scaled by 1/256. The per-side arrays hold 100 segments and
   * are created once.
   */
  public static void buildWall(int side) {
    if (wallVertexBuffers[side] == null) {
      wallPositions[side] = new IntGrid[100];
      wallTexCoords[side] = new IntGrid[100];
      wallVertexBuffers[side] = new VertexBuffer[100];
    } 
    wallTextures[side] = new AssetCache[segmentCount];
    for (int segment = 0; segment < segmentCount; segment++) {
      if (wallTextureIds[side][segment] > 0) {
        short[] positions = new short[nodeCount * 3 * 2];
        short[] texCoords = new short[nodeCount * 2 * 2];
        short startNode = segmentStarts[segment];
        // The last segment runs to the final node.
        int endNode = (segment < segmentCount - 1) ? segmentStarts[segment + 1] : nodeCount;
        short y = 0;
        int count = 0;
        short topZ = 0;
        short texV = 0;
        short x = 0;
        for (int node = startNode; node < endNode; node++) {
          x = nodeVertices[node * 2 * 3 + 0 + side * 3];
          y = nodeVertices[node * 2 * 3 + 1 + side * 3];
          short z = nodeVertices[node * 2 * 3 + 2 + side * 3];
          positions[count * 2 * 3 + 0] = x;
          positions[count * 2 * 3 + 1] = y;
          positions[count * 2 * 3 + 2] = z;
          topZ = (short)(z + wallHeights[side][segment]);
          positions[count * 2 * 3 + 3] = x;
          positions[count * 2 * 3 + 4] = y;
          positions[count * 2 * 3 + 5] = topZ;
          texCoords[count * 2 * 2 + 0] = 0;
          texCoords[count * 2 * 2 + 1] = texV;
          texCoords[count * 2 * 2 + 2] = 256;
          texCoords[count * 2 * 2 + 3] = texV;
          // V advances by this side's distance to the next node / 4; the last node repeats its
          // previous step since there is no next node.
          texV += (short)((node == nodeCount - 1) ? (nodeDistances[node * 2 + side] - nodeDistances[node * 2 - 2 + side]) : (nodeDistances[node * 2 + 2 + side] - nodeDistances[node * 2 + side])) / 4;
          count++;
        } 
        // pad the strip with degenerate vertices up to the draw length
        for (; count < (Config.longDrawDistance ? 45 : 35); count++) {
          positions[count * 2 * 3 + 0] = x;
          positions[count * 2 * 3 + 1] = y;
          positions[count * 2 * 3 + 2] = topZ;
          positions[count * 2 * 3 + 3] = x;
          positions[count * 2 * 3 + 4] = y;
          positions[count * 2 * 3 + 5] = topZ;
          texCoords[count * 2 * 2 + 0] = 0;
          texCoords[count * 2 * 2 + 1] = 0;
          texCoords[count * 2 * 2 + 2] = 0;
          texCoords[count * 2 * 2 + 3] = 0;
        } 
        // A segment's buffers are created on first use and refilled for later tracks.
        if (wallVertexBuffers[side][segment] == null) {
          wallVertexBuffers[side][segment] = new VertexBuffer();
          wallPositions[side][segment] = new IntGrid(100, 3, 2);
          wallTexCoords[side][segment] = new IntGrid(100, 2, 2);
        } 
        wallPositions[side][segment].copyShorts(0, count * 2, positions);
        wallVertexBuffers[side][segment].setVertices(wallPositions[side][segment], 1.0F / Config.worldScale, null);
        wallTexCoords[side][segment].copyShorts(0, count * 2, texCoords);
        wallVertexBuffers[side][segment].setTexCoords(0, wallTexCoords[side][segment], 0.00390625F, null);
        // Appearance and polygon mode are recreated for each wall segment, and render sets each
        // segment's texture before drawing it.
        wallTextures[side][segment] = AssetCache.createEntry(2, wallTextureIds[side][segment], false, true, GL10.GL_REPEAT, GL10.GL_REPEAT, false, false);
        wallAppearances[side] = new SpriteState();
        wallPolygonModes[side] = new ScreenMode();
        wallPolygonModes[side].setCulling((side == 0) ? 161 : 160);
        wallPolygonModes[side].setPerspectiveCorrection(true);
        wallAppearances[side].setPolygonMode(wallPolygonModes[side]);
      } 
    } 
  }
  
  /**
   * Classifies the camera against the road heading at currentNode: 1 when facing along the road,
   * -1 when against it, 0 when near sideways. The 4096-scaled cosine of the angle difference must
   * exceed 1024 in size; difference 0 gives 4096 and 1, difference 2048 gives -4096 and -1,
   * difference 1024 gives about 0 and 0.
   */
  public static int computeDirection() {
    int delta = FixedMath.cosLookup(nodeAngles[currentNode] - cameraAngle);
    return (((delta < 0) ? -delta : delta) > 1024) ? ((((delta < 0) ? -1 : 1) > 0) ? 1 : -1) : 0;
  }
  
  /**
   * Same eighths interpolation as getLaneX, applied to y.
   */
  public static int getLaneY(int lane, int node) {
    int value;
    switch (lane) {
      case 0:
        value = getLeftY(node);
        break;
      case 1:
        value = getLeftY(node) * 3 + getMidY(node) >> 2;
        break;
      case 2:
        value = getLeftY(node) + getMidY(node) >> 1;
        break;
      case 3:
        value = getLeftY(node) + getMidY(node) * 3 >> 2;
        break;
      case 4:
        value = getMidY(node);
        break;
      case 5:
        value = getVertexY(node) + getMidY(node) * 3 >> 2;
        break;
      case 6:
        value = getVertexY(node) + getMidY(node) >> 1;
        break;
      case 7:
        value = getVertexY(node) * 3 + getMidY(node) >> 2;
        break;
      case 8:
        value = getVertexY(node);
        break;
      default:
        value = 0;
        break;
    } 
    return value;
  }
  
  /**
   * Wraps node into range, finds its segment by a linear scan, and updates roadWidth,
   * currentExtraValue and groundColor from it. Each of the three changes only when the segment's
   * value is positive, so a segment holding 0 keeps the last positive value. If no segment starts
   * at or before node, currentSegment keeps its previous value.
   */
  public static void setCurrentNode(int node) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    for (int segment = 0; segment < segmentCount; segment++) {
      // The last segment runs to the end of the track, so it matches any node at or after its
      // start.
      if (segment == segmentCount - 1 && segmentStarts[segment] <= node) {
        currentSegment = segment;
        break;
      } 
      if (segmentStarts[segment] <= node && node < segmentStarts[segment + 1]) {
        currentSegment = segment;
        break;
      } 
    } 
    if (segmentRoadWidths[currentSegment] > 0)
      roadWidth = segmentRoadWidths[currentSegment]; 
    if (segmentExtraValues[currentSegment] > 0)
      currentExtraValue = segmentExtraValues[currentSegment]; 
    if (segmentGroundColors[currentSegment] > 0)
      groundColor = segmentGroundColors[currentSegment]; 
    currentNode = node;
  }
  
  /**
   * Same eighths interpolation as getLaneX, applied to z.
   */
  public static int getLaneZ(int lane, int node) {
    int value;
    switch (lane) {
      case 0:
        value = getLeftZ(node);
        break;
      case 1:
        value = getLeftZ(node) * 3 + getMidZ(node) >> 2;
        break;
      case 2:
        value = getLeftZ(node) + getMidZ(node) >> 1;
        break;
      case 3:
        value = getLeftZ(node) + getMidZ(node) * 3 >> 2;
        break;
      case 4:
        value = getMidZ(node);
        break;
      case 5:
        value = getVertexZ(node) + getMidZ(node) * 3 >> 2;
        break;
      case 6:
        value = getVertexZ(node) + getMidZ(node) >> 1;
        break;
      case 7:
        value = getVertexZ(node) * 3 + getMidZ(node) >> 2;
        break;
      case 8:
        value = getVertexZ(node);
        break;
      default:
        value = 0;
        break;
    } 
    return value;
  }
  
  /**
   * Recomputes viewDirection and picks renderStrip for currentNode; it reads currentNode and
   * cameraAngle, so both must be set first. A sideways view takes the strip FixedMath.wrapPeriodic
   * derives from the backward and forward strips and stripCount.
   */
  public static void updateRenderStrip() {
    viewDirection = computeDirection();
    renderStrip = (viewDirection > 0) ? forwardStrips[currentNode] : ((viewDirection < 0) ? backwardStrips[currentNode] : FixedMath.wrapPeriodic(backwardStrips[currentNode], forwardStrips[currentNode], stripCount));
  }
  
  public static void setCameraAngle(int angle) {
    cameraAngle = FixedMath.normalizeAngle(angle);
  }
  
  /**
   * x of the node's first vertex, with node wrapped into range.
   */
  public static int getVertexX(int node) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    return nodeVertices[node * 3 * 2 + 0];
  }
  
  /**
   * Searches for the road triangle under (x, y) in a window from 4 nodes behind to 8 ahead of
   * currentNode, in vertex indices wrapped to the table. A window crossing the end is searched in
   * two parts, tail first: with 100 nodes and currentNode 2, vertices 192 to 200, then 0 to 20.
   * Returns -999999 when nothing is found.
   */
  public static int findNearTriangle(int x, int y) {
    int startVertex = (currentNode - 4) * 2;
    int endVertex = (currentNode + 8) * 2;
    while (startVertex >= nodeCount * 2)
      startVertex -= nodeCount * 2; 
    while (startVertex < 0)
      startVertex += nodeCount * 2; 
    while (endVertex >= nodeCount * 2)
      endVertex -= nodeCount * 2; 
    while (endVertex < 0)
      endVertex += nodeCount * 2; 
    int result;
    if (endVertex < startVertex) {
      result = findTriangle(x, y, startVertex, nodeCount * 2);
      if (result >= 0)
        return result; 
      startVertex = 0;
    } 
    result = findTriangle(x, y, startVertex, endVertex);
    if (result < 0)
      result = -999999; 
    return result;
  }
  
  /**
   * Drops the loaded track: releases attachment sprites, objects and textures, strips appearances
   * of their modes, listeners and textures, and nulls the tables. The background branch mirrors
   * loadBackground's, so Config.use3DBackground must be the same as when it was loaded. Strip
   * index sets and reused vertex buffers are kept.
   */
  static void release() {
    if (secondaryAttachmentSprite != null) {
      secondaryAttachmentSprite.release();
      secondaryAttachmentSprite = null;
    } 
    if (primaryAttachmentSprite != null) {
      primaryAttachmentSprite.release();
      primaryAttachmentSprite = null;
    } 
    if (trackObjects != null)
      for (int object = 0; object < objectCount; object++) {
        if (trackObjects[object] != null) {
          trackObjects[object].release();
          trackObjects[object] = null;
        } 
      }  
    trackObjects = null;
    objectTypes = null;
    objectNodes = null;
    if (forwardVisibleObjects != null) {
      for (int node = 0; node < forwardVisibleObjects.length; node++)
        forwardVisibleObjects[node] = null; 
      forwardVisibleObjects = null;
    } 
    if (backwardVisibleObjects != null) {
      for (int node = 0; node < backwardVisibleObjects.length; node++)
        backwardVisibleObjects[node] = null; 
      backwardVisibleObjects = null;
    } 
    if (roadAppearance != null) {
      roadAppearance.setCompositingMode(null);
      roadAppearance.setPolygonMode(null);
      roadAppearance.setListener(null);
      roadAppearance.setTexture(0, null);
      roadAppearance = null;
    } 
    borderCompositing[0] = null;
    borderCompositing[1] = null;
    borderPolygonModes[0] = null;
    borderPolygonModes[1] = null;
    if (borderAppearances[0] != null) {
      borderAppearances[0].setCompositingMode(null);
      borderAppearances[0].setPolygonMode(null);
      borderAppearances[0].setListener(null);
      borderAppearances[0].setTexture(0, null);
      borderAppearances[0] = null;
    } 
    if (borderAppearances[1] != null) {
      borderAppearances[1].setCompositingMode(null);
      borderAppearances[1].setPolygonMode(null);
      borderAppearances[1].setListener(null);
      borderAppearances[1].setTexture(0, null);
      borderAppearances[1] = null;
    } 
    wallPolygonModes[0] = null;
    wallPolygonModes[1] = null;
    if (wallTextures[0] != null)
      for (int segment = 0; segment < wallTextures[0].length; segment++) {
        if (wallTextures[0][segment] != null) {
          wallTextures[0][segment].release();
          wallTextures[0][segment] = null;
        } 
      }  
    if (wallAppearances[0] != null) {
      wallAppearances[0].setCompositingMode(null);
      wallAppearances[0].setPolygonMode(null);
      wallAppearances[0].setListener(null);
      wallAppearances[0].setTexture(0, null);
      wallAppearances[0] = null;
    } 
    if (wallTextures[1] != null)
      for (int segment = 0; segment < wallTextures[1].length; segment++) {
        if (wallTextures[1][segment] != null) {
          wallTextures[1][segment].release();
          wallTextures[1][segment] = null;
        } 
      }  
    if (wallAppearances[1] != null) {
      wallAppearances[1].setCompositingMode(null);
      wallAppearances[1].setPolygonMode(null);
      wallAppearances[1].setListener(null);
      wallAppearances[1].setTexture(0, null);
      wallAppearances[1] = null;
    } 
    auxStripTable = null;
    stripStartNodes = null;
    forwardStrips = null;
    backwardStrips = null;
    if (roadTexture != null) {
      roadTexture.release();
      roadTexture = null;
    } 
    nodeAngles = null;
    nodeVertices = null;
    nodeDistances = null;
    segmentWords = null;
    segmentAttributes = null;
    segmentTextureRows = null;
    wallHeights[0] = null;
    wallHeights[1] = null;
    wallTextureIds[0] = null;
    wallTextureIds[1] = null;
    segmentKinds = null;
    segmentExtraValues = null;
    segmentRoadWidths = null;
    segmentStarts = null;
    segmentGroundColors = null;
    segmentLeftBorderColors = null;
    segmentRightBorderColors = null;
    segmentLeftSolidBorders = null;
    segmentRightSolidBorders = null;
    segmentVariants = null;
    segmentParameters = null;
    if (!Config.use3DBackground) {
      if (nearBackground != null) {
        nearBackground.release();
        nearBackground = null;
      } 
      if (farBackground != null) {
        farBackground.release();
        farBackground = null;
      } 
    } else {
      nearBackgroundSprite.attach(null);
      nearBackgroundSprite = null;
      farBackgroundSprite.attach(null);
      farBackgroundSprite = null;
      skySprite.attach(null);
      skySprite = null;
      backgroundTransform = null;
    } 
  }
  
  public static int getVertexY(int node) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    return nodeVertices[node * 3 * 2 + 1];
  }
  
  /**
   * Road height under (x, y) near the current node, or -999999 when no triangle in the search
   * window holds the point.
   */
  public static int heightAtPosition(int x, int y) {
    int vertex = findNearTriangle(x, y);
    return (vertex < 0) ? -999999 : heightAt(vertex, x, y);
  }
  
  public static int getVertexZ(int node) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    return nodeVertices[node * 3 * 2 + 2];
  }
  
  /**
   * x of the node's second vertex, offset 3 within its six shorts, with node wrapped into range.
   */
  public static int getLeftX(int node) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    return nodeVertices[node * 3 * 2 + 3 + 0];
  }
  
  public static int getLeftY(int node) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    return nodeVertices[node * 3 * 2 + 3 + 1];
  }
  
  public static int getLeftZ(int node) {
    while (node >= nodeCount)
      node -= nodeCount; 
    while (node < 0)
      node += nodeCount; 
    return nodeVertices[node * 3 * 2 + 3 + 2];
  }
  
  /**
   * Midpoint of the node's two vertices, which is lane 4.
   */
  public static int getMidX(int node) {
    return getVertexX(node) + getLeftX(node) >> 1;
  }
  
  public static int getMidY(int node) {
    return getVertexY(node) + getLeftY(node) >> 1;
  }
  
  public static int getMidZ(int node) {
    return getVertexZ(node) + getLeftZ(node) >> 1;
  }
}
