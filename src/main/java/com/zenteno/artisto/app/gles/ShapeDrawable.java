/*
 * Copies a prefab's vertex and texture coordinate arrays once into direct float buffers in native
 * byte order, which GL reads as vertex attributes while drawing. The vertex count comes from the
 * prefab's vertex array.
 */
package com.zenteno.artisto.app.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The vertex and texture coordinates of a Drawable2d prefab in direct buffers, ready for
 * glVertexAttribPointer. Both use two floats per vertex.
 */
public class ShapeDrawable {
    static final int COORDS_PER_VERTEX = 2;
    /**
     * Bytes from one vertex to the next: two floats of four bytes each, so 8.
     */
    static final int STRIDE = COORDS_PER_VERTEX * 4;

    private final Drawable2d.Prefab prefab;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;

    public ShapeDrawable(Drawable2d.Prefab prefab) {
        this.prefab = prefab;
        vertexBuffer = createBuffer(prefab.vertices);
        texCoordBuffer = createBuffer(prefab.texCoords);
    }

    private static FloatBuffer createBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound to 0 for GL to read from the first
        // coordinate.
        buffer.put(coords).position(0);
        return buffer;
    }

    FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    int getVertexCount() {
        // For RECTANGLE, 8 floats / 2 = 4 vertices, which form two triangles as a strip.
        return prefab.vertices.length / COORDS_PER_VERTEX;
    }

    @Override
    public String toString() {
        return "ShapeDrawable " + prefab;
    }
}
