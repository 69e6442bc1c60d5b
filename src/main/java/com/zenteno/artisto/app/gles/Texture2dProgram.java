/*
 * Compiles a vertex shader that multiplies each position by an MVP matrix and passes the texture
 * coordinate through, pairs it with the fragment shader of the given ProgramType, links them, and
 * looks up the uniform and attribute locations once. createTextureObject makes textures for the
 * type's target. draw binds the program, the texture and the shape's buffers, draws, and then
 * unbinds them. Compile and link failures are only logged.
 */
package com.zenteno.artisto.app.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A GL ES 2 program that draws a shape with a texture. Create, use and release it on the thread
 * whose EGL context is current.
 */
@LogConfig(logLevel = Level.D, logTag = "Texture2dProgram")
public class Texture2dProgram {
    private static final Log LOG = Log.getLog(Texture2dProgram.class);

    /**
     * aPosition is a vec4 but the buffers supply two coordinates per vertex, so GL fills z with 0
     * and w with 1.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    /**
     * Reading an external texture requires the GL_OES_EGL_image_external extension and the
     * samplerExternalOES type; a plain sampler2D cannot sample it.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    public enum ProgramType {
        /**
         * An external texture, as a SurfaceTexture fed by the camera fills it.
         */
        TEXTURE_EXT(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, FRAGMENT_SHADER_EXT);

        private final int textureTarget;
        private final String fragmentShader;

        ProgramType(int textureTarget, String fragmentShader) {
            this.textureTarget = textureTarget;
            this.fragmentShader = fragmentShader;
        }
    }

    private final int textureTarget;
    private int program;
    private final int mvpMatrixLocation;
    private final int positionLocation;
    private final int textureCoordLocation;

    public Texture2dProgram(ProgramType type) {
        textureTarget = type.textureTarget;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, type.fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a failed link the info log is written and construction goes on with the unlinked
        // program.
        if (status[0] != GLES20.GL_TRUE) {
            LOG.e("could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        // Locations are fixed once the program is linked, so they are read here and not on every
        // draw.
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is logged, and the shader handle is still returned and attached.
        if (compiled[0] == 0) {
            LOG.e("could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Creates a texture for this program's target, with linear filtering and clamped edges.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        // Parameter calls act on the texture bound to the target, so the new texture is bound
        // first.
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures support only CLAMP_TO_EDGE wrapping, so both axes are set to it.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textureId;
    }

    void draw(float[] mvpMatrix, ShapeDrawable shape, int textureId) {
        GLES20.glUseProgram(program);
        // Unit 0 is used. sTexture is never set, so it keeps its default value of 0 and samples
        // this unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // false means no transpose: android.opengl.Matrix already stores matrices column-major, as
        // GL expects.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, ShapeDrawable.COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, ShapeDrawable.STRIDE, shape.getVertexBuffer());
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, ShapeDrawable.COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, ShapeDrawable.STRIDE, shape.getTexCoordBuffer());
        // For RECTANGLE, the 4 vertices drawn as a strip give two triangles that cover the square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.getVertexCount());
        // Attribute arrays, the texture binding and the program are reset afterwards, so later GL
        // calls on this context do not inherit them.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        // -1 marks the handle as deleted.
        program = -1;
    }
}
