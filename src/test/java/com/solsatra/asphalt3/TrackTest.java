/*
 * Loads the first track asset into TrackRenderer's static state before each test and checks its
 * queries: distances and node search across the lap's wrap, triangle lookup and the off-road flag,
 * lanes, strip windows, segments and border colours. It also checks WorldObject's mesh, animation
 * and path decoding, feeding it hand-built bytes. The before-method puts GL, textures, buffers,
 * tables and the engine's shared byte and row buffers in place before readAsset, and sets
 * readOffset to 0 before loading the background, the track and the objects, in that order, from
 * one byte array. The after-method releases the track and empties the caches, since all of this
 * state is static.
 */
package com.solsatra.asphalt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.khronos.egl.StandInGL;
import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** TrackRenderer's queries over the game's track, and WorldObject's mesh and animation data. */
@RunWith(GameRunner.class)
public class TrackTest {

    /**
     * Node count of the loaded track; indices one lap apart name the same node in the queries
     * below.
     */
    int nodes;

    @Before
    public void loadTrack() {
        AssetLoader.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
        GLContext.gl = (GL11) StandInGL.gl();
        GLContext.width = 480;
        TextureManager.s_iGlTextures = null;
        TextureManager.initTextures();
        TriangleStripIndices.initBuffers();
        VertexBuffer.initBuffers();
        FixedMath.loadTables();
        GameEngine.dataBuffer = new byte[0x80000];
        GameEngine.resourceBuffer = new byte[0x80000];
        SpriteSheet.rowBuffer = new int[0x20000];
        AssetCache.clearAll();
        byte[] track = GameEngine.readAsset("/track0");
        TrackRenderer.readOffset = 0;
        TrackRenderer.loadBackground(track, 1, 0);
        TrackRenderer.loadTrack(track);
        TrackRenderer.loadObjects(track);
        nodes = TrackRenderer.nodeCount;
    }

    @After
    public void release() {
        TrackRenderer.release();
        AssetCache.clearAllModels();
        AssetCache.flushQueue(-1);
        TextureManager.s_iGlTextures = null;
    }

    @Test
    public void distancesAndNodeSearchRunOnAcrossTheLapsWrap() {
        // step, the length of one node-to-node step, is the unit for the lap-wrap checks.
        int step = TrackRenderer.distanceBetween(10, 11);
        assertTrue(step > 0);
        int acrossTheLine = TrackRenderer.distanceBetween(nodes - 3, 2);
        // the last node stands where node 0 does, so four steps lead from nodes - 3 to 2
        assertEquals(4 * step, acrossTheLine, 5);
        // From node 2 forward to nodes - 3 is the lap less the wrapping stretch, within 5 for
        // rounding; shortestDistance takes the shorter way, which is the wrapping one.
        int lap = TrackRenderer.distanceBetween(0, nodes - 1);
        assertEquals(lap - acrossTheLine, TrackRenderer.distanceBetween(2, nodes - 3), 5);
        assertEquals(acrossTheLine, TrackRenderer.shortestDistance(2, nodes - 3));
        // Indices one lap apart are the same node, so the distance is 0.
        assertEquals(0, TrackRenderer.distanceBetween(5, 5 + nodes));
        // Walking forward (true) or back (false) by that distance lands on the node the distance
        // was measured from; three lap lengths finds no node and gives -999999.
        assertEquals(2, TrackRenderer.findNodeAtDistance(nodes - 3, acrossTheLine, true));
        assertEquals(nodes - 3, TrackRenderer.findNodeAtDistance(2, acrossTheLine, false));
        assertEquals(-999999, TrackRenderer.findNodeAtDistance(0, TrackRenderer.trackLength * 3, true));
    }

    @Test
    public void triangleLookupFindsTheRoadAndReportsLeavingIt() {
        int node = 10;
        // A point midway between the midline points of nodes 10 and 11 lies on the road, so a
        // search over all nodes * 2 vertices hits node 9, 10 or 11 and clears outsideTrack.
        int x = TrackRenderer.getMidX(node) + (TrackRenderer.getMidX(node + 1) - TrackRenderer.getMidX(node)) / 2;
        int y = TrackRenderer.getMidY(node) + (TrackRenderer.getMidY(node + 1) - TrackRenderer.getMidY(node)) / 2;
        int vertex = TrackRenderer.findTriangle(x, y, 0, nodes * 2);
        assertFalse(TrackRenderer.outsideTrack);
        assertTrue(vertex / 2 == node || vertex / 2 == node - 1 || vertex / 2 == node + 1);
        // (0, 0) is off this track, so the search returns -999999 and sets outsideTrack.
        assertEquals(-999999, TrackRenderer.findTriangle(0, 0, 0, nodes * 2));
        assertTrue(TrackRenderer.outsideTrack);
        // near the end of the lap the search window wraps to the first nodes
        TrackRenderer.setCurrentNode(nodes - 2);
        // A point 5 units off node 1's midline, searched from node nodes - 2, yields a vertex
        // under 8, one of the first four nodes.
        int near = TrackRenderer.findNearTriangle(TrackRenderer.getMidX(1), TrackRenderer.getMidY(1) + 5);
        assertTrue(near >= 0 && near < 8);
    }

    @Test
    public void lanesRunAcrossTheRoadBetweenItsEdges() {
        int node = 40;
        // Lane 0 is the left edge, lane 4 the midline and lane 8 the edge from getVertexX; in y,
        // lane 2 is (left + mid) >> 1. Lane 9 is out of range and gives 0, and a node one lap on
        // gives the same lane as the node itself.
        assertEquals(TrackRenderer.getLeftX(node), TrackRenderer.getLaneX(0, node));
        assertEquals(TrackRenderer.getMidX(node), TrackRenderer.getLaneX(4, node));
        assertEquals(TrackRenderer.getVertexX(node), TrackRenderer.getLaneX(8, node));
        assertEquals(TrackRenderer.getLeftY(node) + TrackRenderer.getMidY(node) >> 1, TrackRenderer.getLaneY(2, node));
        assertEquals(0, TrackRenderer.getLaneX(9, node));
        assertEquals(TrackRenderer.getLeftX(node), TrackRenderer.getLaneX(0, node + nodes));
    }

    @Test
    public void stripWindowsWrapAndStayInsideTheDoubledVertices() {
        int strips = TrackRenderer.stripCount;
        // One strip covers four nodes; forwardStrips[5] is strips - 1, forwardStrips[8] is 0 and
        // backwardStrips[0] is strips - 9, so both windows wrap past the ends of the strip list.
        assertEquals(nodes / 4, strips);
        assertEquals(strips - 1, TrackRenderer.forwardStrips[5]);
        assertEquals(0, TrackRenderer.forwardStrips[8]);
        assertEquals(strips - 9, TrackRenderer.backwardStrips[0]);
        BufferSlot last = TrackRenderer.roadStrips[strips - 1];
        int max = 0;
        for (int i = 0; i < last.count; i++)
            max = Math.max(max, last.buffer.get(i));
        // The highest index in the last strip is (strips - 1) * 8 + 89: eight vertices further per
        // strip, plus a window reaching 89 past its start, yet still under nodes * 4.
        assertEquals((strips - 1) * 8 + 89, max);
        assertTrue(max < nodes * 4);
    }

    @Test
    public void segmentsFollowTheirStartNodesAndTheLastRunsToTheEnd() {
        // Node 39 is still in segment 0 and node 40 begins segment 1; the last node is in the last
        // segment, and node -1 wraps to nodes - 1.
        TrackRenderer.setCurrentNode(39);
        assertEquals(0, TrackRenderer.currentSegment);
        TrackRenderer.setCurrentNode(40);
        assertEquals(1, TrackRenderer.currentSegment);
        TrackRenderer.setCurrentNode(nodes - 1);
        assertEquals(TrackRenderer.segmentCount - 1, TrackRenderer.currentSegment);
        TrackRenderer.setCurrentNode(-1);
        assertEquals(nodes - 1, TrackRenderer.currentNode);
        // Both wall buffer sets hold a buffer at index 0, while set 1 has none at index 2.
        assertTrue(TrackRenderer.wallVertexBuffers[0][0] != null && TrackRenderer.wallVertexBuffers[1][0] != null);
        assertNull(TrackRenderer.wallVertexBuffers[1][2]);
    }

    /** A mesh of three vertices: narrow bytes or, with wide, shorts everywhere. */
    static byte[] mesh(boolean wide) {
        // Five values per vertex: x, y and z, then two texture coordinates.
        int[][] vertices = { {10, 20, 30, 200, 100}, {-40, 5, -6, 0, 0}, {1, -2, 3, 4, 6} };
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The count 3 goes in as a low-byte-first short, then a flag byte: the wide form sets its
        // seven low bits, the narrow form none.
        out.write(3);
        out.write(0);
        out.write(wide ? 1 | 2 | 4 | 8 | 16 | 32 | 64 : 0);
        for (int[] v : vertices)
            for (int value : v) {
                // Values are written low byte first; write keeps only the low 8 bits, so -40 goes
                // in as its two's-complement byte.
                out.write(value);
                if (wide)
                    out.write(value >> 8);
            }
        // Two index lists follow, a count of 1 with entry 3, then a count of 3 with entries 0, 1
        // and 2; counts always take two bytes, entries only in the wide form.
        int[] lists = {1, 3, 3, 0, 1, 2};
        for (int i = 0; i < lists.length; i++) {
            boolean count = i == 0 || i == 2;
            out.write(lists[i]);
            if (count || wide)
                out.write(0);
        }
        return out.toByteArray();
    }

    @Test
    public void decodeMeshReadsNarrowAndWideFormsAndNegatesXAndZ() {
        WorldObject object = new WorldObject();
        object.typeIndex = 4;
        for (boolean wide : new boolean[] {false, true}) {
            WorldObject.indexSets[4] = null;
            object.decodeMesh(4, mesh(wide));
            VertexBuffer mesh = WorldObject.meshes[4];
            assertEquals(3, mesh.vertexCount);
            // x and z come out negated and y does not, each scaled as v * 65536 / 256: x = 10
            // reads back as -2560.
            assertEquals(-10 * 65536 / 256, mesh.vertices.get(0));
            assertEquals(20 * 65536 / 256, mesh.vertices.get(1));
            assertEquals(-30 * 65536 / 256, mesh.vertices.get(2));
            // both forms end up as value / 256
            assertEquals(200 * 65536 / 256, mesh.texCoords.get(0));
            // Both forms give the same extents and a three-index set.
            assertEquals(50, WorldObject.extentX[4]);
            assertEquals(22, WorldObject.extentY[4]);
            assertEquals(3, WorldObject.indexSets[4].count);
        }
    }

    @Test
    public void bordersGiveEveryVertexAnOpaqueColourOfFourComponents() {
        VertexBuffer border = TrackRenderer.borderVertexBuffers[0];
        // Three coordinates but four colour components per vertex; the alpha of the first two
        // vertices (indices 3 and 7) is 65536, 1.0 in 16.16 fixed point.
        assertEquals(border.vertices.capacity() / 3 * 4, border.colors.capacity());
        assertEquals(65536, border.colors.get(3));
        assertEquals(65536, border.colors.get(7));
    }

    @Test
    public void aMirroredObjectLeavesItsOwnTransformAsItWas() {
        WorldObject object = new WorldObject();
        object.typeIndex = 4;
        WorldObject.indexSets[4] = null;
        object.decodeMesh(4, mesh(false));
        // Drawing mirrored must still leave values[0] of the object's own transform at 1.
        object.setMirrored(true);
        object.draw(new Graphics3D());
        Matrix4 transform = ReflectionHelpers.getField(object, "transform");
        assertEquals(1, transform.values[0], 0);
    }

    @Test
    public void decodeAnimationReadsSixFramesOfSignedEntriesAndLeavesEmptyTypesUnset() {
        WorldObject object = new WorldObject();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Six frames, each a two-byte count and then count * 7 two-byte entries; only frame 1 has
        // entries, two of them.
        for (int frame = 0; frame < 6; frame++) {
            int count = frame == 1 ? 2 : 0;
            out.write(count);
            out.write(0);
            for (int i = 0; i < count * 7; i++) {
                // Entry 0 begins with 0xffff, read back signed as -1; entry 1 carries 7 to 13, so
                // its y is 8 and its boneIndexB is 13.
                out.write(i == 0 ? 0xff : i);
                out.write(i == 0 ? 0xff : 0);
            }
        }
        WorldObject.vertexX[5] = null;
        object.decodeAnimation(5, out.toByteArray());
        assertNull(WorldObject.vertexX[5][0]);
        assertEquals(2, WorldObject.vertexX[5][1].length);
        assertEquals(-1, WorldObject.vertexX[5][1][0]);
        assertEquals(8, WorldObject.vertexY[5][1][1]);
        assertEquals(13, WorldObject.boneIndexB[5][1][1]);
        WorldObject.vertexX[6] = null;
        // Twelve zero bytes are six empty frames, and a type with no entries keeps vertexX null.
        object.decodeAnimation(6, new byte[12]);
        assertNull(WorldObject.vertexX[6]);
    }

    @Test
    public void meshPathsFollowTheTypeRangesAndRangesAheadTheDetail() {
        // Types 0 to 27 read /mesh1, 28 starts /mesh2, 182 reads /mesh5 and 420 /mesh10; a
        // negative type has no path.
        assertEquals("/mesh1", WorldObject.meshPathFor(0));
        assertEquals("/mesh1", WorldObject.meshPathFor(27));
        assertEquals("/mesh2", WorldObject.meshPathFor(28));
        assertEquals("/mesh5", WorldObject.meshPathFor(182));
        assertEquals("/mesh10", WorldObject.meshPathFor(420));
        assertNull(WorldObject.meshPathFor(-1));
        WorldObject object = new WorldObject();
        object.typeIndex = 2;
        // highDetail is static, so it is saved and restored in finally.
        boolean high = Config.highDetail;
        try {
            Config.highDetail = true;
            // Type 2 reaches 30 * 130 with high detail and 30 * 100 without; type 182 gives 12000
            // and 8500.
            assertEquals(30 * 130, object.getRangeAhead());
            object.typeIndex = 182;
            assertEquals(12000, object.getRangeAhead());
            Config.highDetail = false;
            assertEquals(8500, object.getRangeAhead());
            object.typeIndex = 2;
            assertEquals(30 * 100, object.getRangeAhead());
        } finally {
            Config.highDetail = high;
        }
    }
}
