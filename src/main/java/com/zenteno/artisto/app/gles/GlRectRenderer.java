package com.zenteno.artisto.app.gles;

import android.opengl.Matrix;

/**
 * Draws a textured shape, placed by its centre position, its rotation (degrees, counter-clockwise)
 * and its scale, all in the units of the projection matrix given to draw.
 */
public class GlRectRenderer {
    private final ShapeDrawable shape;
    private final float[] modelView = new float[16];
    private final float[] mvp = new float[16];
    private int textureId = -1;
    private float positionX;
    private float positionY;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float rotation;

    public GlRectRenderer(ShapeDrawable shape) {
        this.shape = shape;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    /**
     * A negative value mirrors the shape along that axis.
     */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /**
     * Scales, then rotates, then moves the shape, and draws it with the program and the texture.
     */
    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        Matrix.setIdentityM(modelView, 0);
        Matrix.translateM(modelView, 0, positionX, positionY, 0.0f);
        Matrix.rotateM(modelView, 0, rotation, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(modelView, 0, scaleX, scaleY, 1.0f);
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, modelView, 0);
        program.draw(mvp, shape, textureId);
    }

    @Override
    public String toString() {
        return "GlRectRenderer pos=" + positionX + "," + positionY + " scale=" + scaleX + "," + scaleY
                + " angle=" + rotation + " texture=" + textureId + " " + shape;
    }
}
