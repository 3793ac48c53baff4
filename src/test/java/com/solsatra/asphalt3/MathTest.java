/*
 * Robolectric tests, run by GameRunner, for FixedMath over the math tables it loads from the
 * game's assets, the float Matrix4 and fixed-point Matrix, SpriteMesh placement,
 * TriangleStripIndices expansion and the IntGrid to VertexBuffer conversion. The checks against
 * Math.cos and atan2 show the units: angles run 4096 steps to a turn, and sin and cos come back
 * scaled by 4096. Projection and point placement report their results in FixedMath's static
 * fields, not as return values.
 */
package com.solsatra.asphalt3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.IntBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** FixedMath over the game's own math tables, the matrices, and the index and vertex buffers. */
@RunWith(GameRunner.class)
public class MathTest {

    @Before
    public void loadTables() {
        AssetLoader.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
        FixedMath.loadTables();
        TriangleStripIndices.initBuffers();
        VertexBuffer.initBuffers();
    }

    @Test
    public void lookupsKeepTheirSignInEveryQuadrant() {
        // Each quadrant boundary is tried, plus 4096 and -512 to test the wrap, and each result
        // must be within 2 of the double value times 4096.
        int[] angles = {0, 512, 1024, 1536, 2048, 2560, 3072, 3584, 4096, -512};
        for (int angle : angles) {
            double radians = angle * Math.PI / 2048;
            assertEquals("cos " + angle, Math.cos(radians) * 4096, FixedMath.cosLookup(angle), 2);
            assertEquals("sin " + angle, Math.sin(radians) * 4096, FixedMath.sinLookup(angle), 2);
        }
    }

    @Test
    public void angleOfCoversAxesAndOctants() {
        assertEquals(0, FixedMath.angleOf(100, 0));
        assertEquals(1024, FixedMath.angleOf(0, 100));
        assertEquals(2048, FixedMath.angleOf(-100, 0));
        assertEquals(3072, FixedMath.angleOf(0, -100));
        int[][] points = { {200, 100}, {100, 200}, {-100, 200}, {-200, 100}, {-200, -100}, {-100, -200}, {100, -200}, {200, -100} };
        for (int[] p : points) {
            // The reference is atan2 converted to 4096 steps and masked into 0 to 4095, with a
            // tolerance of 3.
            int expected = (int) Math.round(Math.atan2(p[1], p[0]) * 2048 / Math.PI) & 4095;
            assertEquals(p[0] + "," + p[1], expected, FixedMath.angleOf(p[0], p[1]), 3);
        }
    }

    @Test
    public void anglesNormaliseAndInterpolateAcrossTheWrap() {
        // Angles normalise into -2048 to 2047: 5000 - 4096 = 904, -3000 + 4096 = 1096, and -2048
        // is kept as it is.
        assertEquals(904, FixedMath.normalizeAngle(5000));
        assertEquals(1096, FixedMath.normalizeAngle(-3000));
        assertEquals(-2048, FixedMath.normalizeAngle(-2048));
        // The distance goes the short way across 0: 100 + 4096 - 4000 = 196.
        assertEquals(196, FixedMath.angleDistance(100, 4000));
        assertEquals(2, FixedMath.wrapPeriodic(4000, 100, 4096));
        // from 4000 to 100 runs forward through 0, not back through 2048
        int half = FixedMath.lerpAngle(4000, 100, 50);
        assertTrue(half < 200 && half > -200);
        // At t = 0 the start is moved to the side nearer the target, so 4000 becomes 4000 - 4096 =
        // -96.
        assertEquals(4000 - 4096, FixedMath.lerpAngle(4000, 100, 0));
        // A fraction of 2048 is half of 4096, so the result is halfway, 50.
        assertEquals(50, FixedMath.lerpFixed(0, 100, 2048));
        assertEquals(500, FixedMath.lerpInt(0, 1024, 50));
    }

    @Test
    public void projectToScreenRejectsPointsBehindTheNearPlaneAndProjectsTheRest() {
        // near 64, focal scales, half screen 240 x 160, forward +x, up +z, right -y
        int[] view = {64, 8192, 8192, 240, 160, 4096, 0, 0, 0, 0, 4096, 0, -4096, 0};
        // x 30 lies short of the near distance of 64, and the rejection comes back as -480, -320,
        // the negated double of the half screen.
        FixedMath.projectToScreen(view[0], view[1], view[2], view[3], view[4], view[5], view[6], view[7], view[8], view[9],
                view[10], view[11], view[12], view[13], 0, 0, 0, 30, 500, 0);
        assertEquals(-480, FixedMath.projectedX);
        assertEquals(-320, FixedMath.projectedY);
        // A point straight ahead projects to 0, 0, so results are relative to the screen centre.
        FixedMath.projectToScreen(view[0], view[1], view[2], view[3], view[4], view[5], view[6], view[7], view[8], view[9],
                view[10], view[11], view[12], view[13], 0, 0, 0, 1000, 0, 0);
        assertEquals(0, FixedMath.projectedX);
        assertEquals(0, FixedMath.projectedY);
        // Here y is -100, which is rightward since right is -y, and z is 100, which is up, so both
        // projected values come out positive.
        FixedMath.projectToScreen(view[0], view[1], view[2], view[3], view[4], view[5], view[6], view[7], view[8], view[9],
                view[10], view[11], view[12], view[13], 0, 0, 0, 1000, -100, 100);
        assertTrue(FixedMath.projectedX > 0);
        assertTrue(FixedMath.projectedY > 0);
        // projectPoint walks depth along forward and the screen offset along right and up
        FixedMath.projectPoint(10, 128, 0, 128, 100, 4096, 0, 0, 0, 0, 4096, 0, 4096, 0, 5, 6, 7, 128, 128);
        assertEquals(1000 + 5, FixedMath.worldX);
        assertEquals(100 + 6, FixedMath.worldY);
        assertEquals(7, FixedMath.worldZ);
    }

    @Test
    public void seededRandomStaysInRangeAndReplays() {
        // Reseeding with the same value replays the sequence exactly. The range is half-open, 10
        // to 19, and equal bounds return the low one.
        FixedMath.seedRandom(1234);
        int[] first = new int[50];
        for (int i = 0; i < first.length; i++) {
            first[i] = FixedMath.randomRange(10, 20);
            assertTrue(first[i] >= 10 && first[i] < 20);
        }
        FixedMath.seedRandom(1234);
        for (int value : first)
            assertEquals(value, FixedMath.randomRange(10, 20));
        assertEquals(7, FixedMath.randomRange(7, 7));
    }

    @Test
    public void matrixMultiplyRotateAndTranslate() {
        Matrix4 m = new Matrix4();
        // A 90 degree turn about z puts 1 at index 1 and -1 at index 4, as in GL's column-major
        // layout.
        m.rotate(90, 0, 0, 1);
        assertEquals(1, m.values[1], 1e-6);
        assertEquals(-1, m.values[4], 1e-6);
        // translate moves along the rotated axes, setTranslation overwrites
        m.translate(10, 0, 0);
        // Translating 10 along the turned x axis lands in y, so index 12 is 0 and index 13 is 10.
        assertEquals(0, m.values[12], 1e-4);
        assertEquals(10, m.values[13], 1e-4);
        m.setTranslation(1, 2, 3);
        assertArrayEquals(new float[] {1, 2, 3}, new float[] {m.values[12], m.values[13], m.values[14]}, 0);
        Matrix4 scale = new Matrix4();
        scale.scale(2, 3, 4);
        Matrix4 product = new Matrix4();
        product.copyFrom(m);
        // Multiplying by a scale on the right scales the first column by 2 and the second by 3,
        // and leaves the translation alone.
        product.multiplyBy(scale);
        assertEquals(2 * m.values[1], product.values[1], 1e-6);
        assertEquals(3 * m.values[4], product.values[4], 1e-6);
        assertEquals(m.values[12], product.values[12], 1e-6);
    }

    @Test
    public void invertUndoesATransformAndLeavesASingularOneFinite() {
        Matrix4 m = new Matrix4();
        m.translate(5, -7, 9);
        m.rotate(30, 0, 0, 1);
        Matrix4 inverse = new Matrix4();
        inverse.copyFrom(m);
        // m times its inverse must give the identity within 1e-4.
        inverse.invert();
        m.multiplyBy(inverse);
        float[] identity = new Matrix4().values;
        assertArrayEquals(identity, m.values, 1e-4f);
        Matrix4 singular = new Matrix4();
        singular.scale(0, 0, 0);
        // A singular matrix still inverts to values that are neither NaN nor infinite.
        singular.invert();
        for (float v : singular.values)
            assertTrue(!Float.isNaN(v) && !Float.isInfinite(v));
    }

    @Test
    public void toArrayTransposesAndFromArrayUndoesIt() {
        Matrix4 m = new Matrix4();
        m.translate(4, 5, 6);
        m.rotate(45, 1, 0, 0);
        float[] array = new float[16];
        // toArray transposes, so the translation lands at indices 3, 7 and 11, and fromArray
        // restores the original values exactly.
        m.toArray(array);
        assertEquals(4, array[3], 0);
        assertEquals(5, array[7], 0);
        assertEquals(6, array[11], 0);
        Matrix4 back = new Matrix4();
        back.fromArray(array);
        assertArrayEquals(m.values, back.values, 0);
    }

    @Test
    public void fixedMatrixRotatesAboutXAndY() {
        Matrix r = new Matrix();
        // A quarter turn is 1024 steps, and 4096 stands for 1.0.
        r.setRotationX(1024);
        assertEquals(0, r.m11);
        assertEquals(4096, r.m12);
        assertEquals(-4096, r.m21);
        Matrix y = new Matrix();
        y.setRotationY(1024);
        assertEquals(4096, y.m11);
        assertEquals(0, y.m22);
        assertEquals(-4096, y.m02);
        assertEquals(4096, y.m20);
    }

    @Test
    public void aSegmentDrawnDownwardTiltsTheOtherWayFromOneDrawnUpward() {
        SpriteMesh mesh = new SpriteMesh();
        Graphics3D graphics = new Graphics3D();
        // The segment runs from the origin to 100, 0, 50, and the private modelMatrix is read
        // through reflection after each draw.
        mesh.drawBetween(graphics, 0, 0, 0, 100, 0, 50);
        float[] up = ((Matrix4) ReflectionHelpers.getField(mesh, "modelMatrix")).values.clone();
        mesh.drawBetween(graphics, 0, 0, 0, 100, 0, -50);
        float[] down = ((Matrix4) ReflectionHelpers.getField(mesh, "modelMatrix")).values;
        // atan(50 / 100) is 26.6 degrees
        assertEquals(Math.sin(Math.toRadians(26.6)), Math.abs(up[2]), 0.01);
        assertEquals(-up[2], down[2], 0.01);
    }

    @Test
    public void stripsExpandToTrianglesWithOddOnesSwapped() {
        // Counts are strip lengths. The 5-vertex strip from 10 gives three triangles, with the
        // second one swapped to 12, 11, 13. The 2-vertex strip adds no triangle but uses 15 and
        // 16, and the 3-vertex strip gives 17, 18, 19, for 12 indices in all.
        TriangleStripIndices offset = new TriangleStripIndices(10, new int[] {5, 2, 3});
        assertEquals(12, offset.count);
        short[] expected = {10, 11, 12, 12, 11, 13, 12, 13, 14, 17, 18, 19};
        for (int i = 0; i < expected.length; i++)
            assertEquals("index " + i, expected[i], offset.buffer.get(i));
        // Listed indices follow the same rule: strips of 4 and 3 give 7, 3, 9 then 9, 3, 4, and
        // finally 0, 1, 2.
        TriangleStripIndices listed = new TriangleStripIndices(new int[] {7, 3, 9, 4, 0, 1, 2}, new int[] {4, 3});
        short[] listedExpected = {7, 3, 9, 9, 3, 4, 0, 1, 2};
        assertEquals(9, listed.count);
        for (int i = 0; i < listedExpected.length; i++)
            assertEquals("listed " + i, listedExpected[i], listed.buffer.get(i));
    }

    @Test
    public void gridsCopyRowsAndBuffersTurnThemIntoFixedPoint() {
        IntGrid grid = new IntGrid(4, 3, 2);
        // A 4 x 3 grid with rows starting at 1 fills data indices 3 to 8, and the rest stay 0.
        grid.copyShorts(1, 2, new short[] {1, 2, 3, 4, 5, -6});
        assertArrayEquals(new int[] {0, 0, 0, 1, 2, 3, 4, 5, -6, 0, 0, 0}, grid.data);
        IntGrid bytes = new IntGrid(2, 3, 1);
        bytes.copyBytes(0, 2, new byte[] {-1, 0, 127, 1, 2, 3});
        // Bytes keep their sign, so -1 stays -1.
        assertEquals(-1, bytes.data[0]);
        VertexBuffer buffer = new VertexBuffer();
        // Vertices become 16.16 fixed point after scaling: 1 times 0.5 gives 32768, and -6 times
        // 0.5 gives -3 * 65536.
        buffer.setVertices(grid, 0.5f, null);
        IntBuffer vertices = buffer.vertices;
        assertEquals(4, buffer.vertexCount);
        assertEquals(65536 / 2, vertices.get(3));
        assertEquals(-3 * 65536, vertices.get(8));
        // A colour byte of -1, read as 255, becomes 65536, which is 1.0, and a byte of 0 becomes
        // 0.
        buffer.setColors(bytes);
        assertEquals(65536, buffer.colors.get(0));
        assertEquals(0, buffer.colors.get(1));
        // A null grid leaves the vertices null.
        buffer.setVertices(null, 1, null);
        assertEquals(null, buffer.vertices);
    }
}
