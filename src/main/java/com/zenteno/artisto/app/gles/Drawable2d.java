package com.zenteno.artisto.app.gles;

/**
 * Shapes a ShapeDrawable is built from: (x, y) vertex coordinates in model units with the
 * matching texture coordinates, drawn as a triangle strip.
 */
public final class Drawable2d {

    public enum Prefab {
        /**
         * A unit square centred on the origin that shows the whole texture.
         */
        RECTANGLE(new float[]{-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f},
                new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

        final float[] vertices;
        final float[] texCoords;

        Prefab(float[] vertices, float[] texCoords) {
            this.vertices = vertices;
            this.texCoords = texCoords;
        }
    }

    private Drawable2d() {
    }
}
