/*
 * Renders a ribbon along a run of points given as xs, ys and zs, as a single triangle strip.
 * buildRibbon walks the run backwards and turns each point into two edge vertices, offset by half
 * the width along directions derived from the step to the previous point; when start is not below
 * end the run wraps past the end of the arrays. The unused quads are padded up to a fixed 18. The
 * vertices then go through vertexGrid into vertexBatch, are scaled by the world scale and
 * coloured, and are drawn with appearance and index objects created once and reused.
 */
package com.solsatra.asphalt3;

class RibbonMesh
{
    static short[] stripX = new short[12];
    static IntGrid stripGrid= new IntGrid(4, 3, 2);
    static VertexBuffer stripBatch = new VertexBuffer();
    static SpriteState stripAppearance= null;
    static TriangleStripIndices stripIndices = null;
    /**
     * Holds 18 quads of two vertices with x, y and z each (18 * 2 * 3 = 108); a run yielding more
     * than 18 quads throws ArrayIndexOutOfBoundsException.
     */
    static short[] stripVertices = new short[108];
    /**
     * 36 vertices by 3 coordinates, filled from stripVertices before each render.
     */
    static IntGrid vertexGrid = new IntGrid(36, 3, 2);
    static VertexBuffer vertexBatch = new VertexBuffer();
    static SpriteState vertexAppearance = null;
    static TriangleStripIndices vertexIndices = null;

    /**
     * Points are visited from end - 1 back toward start, so the strip runs in falling index order;
     * width is the full ribbon width, and colorValue applies to the whole batch.
     */
    public static void buildRibbon(Graphics3D graphics, int start, int end, short[] xs, short[] ys, short[] zs, int width, int colorValue)
    {
        short curX;
        short curY;
        short curZ;
        short prevX = 0;
        short prevY = 0;
        short prevZ = 0;
        int angle = 0;
        int quad = 0;
        // Each edge vertex sits halfWidth from its point: the lookup results are multiplied by it
        // and shifted right 12 bits.
        int halfWidth = width >> 1;
        int index;

        // Plain run: indices end - 1 down to start + 2 become quads, so start 2 and end 6 give
        // indices 5 and 4, two quads; start + 1 serves only as the previous point of start + 2.
        if (start < end) {
            for (index = end - 1; index > (start + 1); --index) {
                curX = xs[index];
                curY = ys[index];
                curZ = zs[index];
                prevX = xs[index - 1];
                prevY = ys[index - 1];
                prevZ = zs[index - 1];
                // Direction from this point to the previous one; the two vertices are placed at
                // angle + 1024 and angle - 1024 from it.
                angle = FixedMath.angleOf(prevX - curX, prevY - curY);
                stripVertices[quad * 6 + 0] = (short)((curX + (FixedMath.cosLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 1] = (short)((curY + (FixedMath.sinLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 2] = (short) curZ;
                stripVertices[quad * 6 + 3] = (short)((curX + (FixedMath.cosLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 4] = (short)((curY + (FixedMath.sinLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 5] = (short) curZ;
                ++quad;
            }
        } else {
            // Wrapped run: indices end - 1 down to 1, then point 0 paired with the last point,
            // then the last index down to start + 2. With 10 points, start 7 and end 3 this gives
            // 2, 1, 0 and 9: four quads.
            for (index = end - 1; index > 0; --index) {
                curX = xs[index];
                curY = ys[index];
                curZ = zs[index];
                prevX = xs[index - 1];
                prevY = ys[index - 1];
                prevZ = zs[index - 1];
                angle = FixedMath.angleOf(prevX - curX, prevY - curY);
                stripVertices[quad * 6 + 0] = (short)((curX + (FixedMath.cosLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 1] = (short)((curY + (FixedMath.sinLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 2] = (short) curZ;
                stripVertices[quad * 6 + 3] = (short)((curX + (FixedMath.cosLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 4] = (short)((curY + (FixedMath.sinLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 5] = (short) curZ;
                ++quad;
            }

            // wrap around from the first point back to the last one
            if (start < xs.length - 1 && end > 0) {
                curX = xs[0];
                curY = ys[0];
                curZ = zs[0];
                prevX = xs[xs.length - 1];
                prevY = ys[xs.length - 1];
                prevZ = zs[xs.length - 1];
                angle = FixedMath.angleOf(prevX - curX, prevY - curY);
                stripVertices[quad * 6 + 0] = (short)((curX + (FixedMath.cosLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 1] = (short)((curY + (FixedMath.sinLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 2] = (short) curZ;
                stripVertices[quad * 6 + 3] = (short)((curX + (FixedMath.cosLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 4] = (short)((curY + (FixedMath.sinLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 5] = (short) curZ;
                ++quad;
            }

            for (index = xs.length - 1; index > (start + 1); --index) {
                curX = xs[index];
                curY = ys[index];
                curZ = zs[index];
                prevX = xs[index - 1];
                prevY = ys[index - 1];
                prevZ = zs[index - 1];
                angle = FixedMath.angleOf(prevX - curX, prevY - curY);
                stripVertices[quad * 6 + 0] = (short)((curX + (FixedMath.cosLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 1] = (short)((curY + (FixedMath.sinLookup(1024 + angle) * halfWidth >> 12)));
                stripVertices[quad * 6 + 2] = (short) curZ;
                stripVertices[quad * 6 + 3] = (short)((curX + (FixedMath.cosLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 4] = (short)((curY + (FixedMath.sinLookup(angle - 1024) * halfWidth >> 12)));
                stripVertices[quad * 6 + 5] = (short) curZ;
                ++quad;
            }
        }

        // When quads were emitted, prevX and angle still hold the last pair computed, so the
        // padding sits at the previous point of the last emitted quad.
        if (quad == 0) {
            prevX = xs[end];
            prevY = ys[end];
            prevZ = zs[end];
            angle = 0;
        }

        int xPos = FixedMath.cosLookup(1024 + angle) * halfWidth >> 12;
        int yPos = FixedMath.sinLookup(1024 + angle) * halfWidth >> 12;
        int xNeg = FixedMath.cosLookup(angle - 1024) * halfWidth >> 12;
        int yNeg = FixedMath.sinLookup(angle - 1024) * halfWidth >> 12;

        // pad the remaining quads with the last point
        for (; quad < 18; quad++) {
            // The first padded pair ends the last real segment at that point; further copies
            // repeat the same two vertices and form only zero-area triangles, so the strip always
            // has 36 vertices.
            stripVertices[quad * 6 + 0] = (short)(prevX + xPos);
            stripVertices[quad * 6 + 1] = (short)(prevY + yPos);
            stripVertices[quad * 6 + 2] = (short) prevZ;
            stripVertices[quad * 6 + 3] = (short)(prevX + xNeg);
            stripVertices[quad * 6 + 4] = (short)(prevY + yNeg);
            stripVertices[quad * 6 + 5] = (short) prevZ;
        }

        // Copies all 108 values: 36 groups of the grid's height of 3.
        vertexGrid.copyShorts(0, 36, stripVertices);
        // Coordinates are scaled by 1 / Config.worldScale.
        vertexBatch.setVertices(vertexGrid, 1.0F / Config.worldScale, null);
        vertexBatch.setColorValue(colorValue);
        // Appearance and indices are built on first use and shared by all later calls.
        if (RibbonMesh.vertexAppearance == null) {
            RibbonMesh.vertexAppearance = new SpriteState();
            RibbonMesh.vertexAppearance.setCompositingMode(new DisplayState());
            RibbonMesh.vertexAppearance.getCompositingMode().setDepthTestEnabled(false);
            RibbonMesh.vertexAppearance.getCompositingMode().setBlending(68);
            RibbonMesh.vertexAppearance.setPolygonMode(new ScreenMode());
            RibbonMesh.vertexAppearance.getPolygonMode().setCulling(162);
            RibbonMesh.vertexAppearance.getPolygonMode().setPerspectiveCorrection(false);
        }

        if (RibbonMesh.vertexIndices == null) {
            int[] lengths = new int[]{36};
            // One strip of 36 vertices from vertex 0, matching the vertex count that padding keeps
            // fixed.
            RibbonMesh.vertexIndices = new TriangleStripIndices(0, lengths);
        }

        graphics.renderMesh(RibbonMesh.vertexBatch, RibbonMesh.vertexIndices, RibbonMesh.vertexAppearance, null);
    }
}
