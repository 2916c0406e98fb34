/*
 * Draws frames that a producer posts into a SurfaceTexture onto whatever EGL surface is current.
 * The constructor makes an external OES texture, compiles and links the shader pair, and wraps the
 * texture in the SurfaceTexture that producers get from getSurfaceTexture. Each drawFrameBuffer
 * latches the newest frame, and release deletes the program and the texture. The surface texture's
 * transform matrix is applied to the texture coordinates in the vertex shader, so per-frame crop
 * and orientation come from the producer.
 */
package com.teldatra.hm.videomerge.glsl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An external OES texture with its SurfaceTexture; drawFrameBuffer draws the newest frame over
 * the whole width x height, flipped vertically when asked. Needs a current GLES 2 context.
 */
public class GLFramebuffer {
    /**
     * aTexCoord is a vec4 fed two floats per vertex, so GL fills z with 0 and w with 1; that w
     * lets the 4x4 transform apply its translation part.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * An external texture can only be sampled through samplerExternalOES, which needs the
     * extension line to be first.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // a strip of two triangles covering the viewport
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Pairs line up with POSITIONS by index: vertex (-1,-1) takes (0,0), so the output's bottom
     * left shows the texture's origin.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * Swaps t: vertex (-1,-1) takes (0,1), which turns the picture upside down before the surface
     * texture's matrix is applied.
     */
    private static final float[] TEX_COORDS_FLIPPED = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final int width;
    private final int height;
    private final FloatBuffer positions;
    private final FloatBuffer texCoords;
    /**
     * Refilled from the surface texture on every draw, since the transform can change from one
     * frame to the next.
     */
    private final float[] texMatrix = new float[16];
    private final int textureId;
    private final int program;
    private final SurfaceTexture surfaceTexture;

    public GLFramebuffer(boolean flipVert, int width, int height) {
        this.width = width;
        this.height = height;
        positions = floatBuffer(POSITIONS);
        texCoords = floatBuffer(flipVert ? TEX_COORDS_FLIPPED : TEX_COORDS);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Binding to the external target rather than GL_TEXTURE_2D is what lets a SurfaceTexture
        // feed it; external textures allow only linear or nearest filtering and clamp-to-edge
        // wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = createProgram();
        // Created last, on the texture just configured; frames posted to it reach GL only when
        // updateTexImage runs.
        surfaceTexture = new SurfaceTexture(textureId);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Latches the newest frame into the texture and draws it.
     */
    public void drawFrameBuffer() {
        // Must run on the thread whose current context owns the texture; if no new frame has
        // arrived, the previous image stays and is drawn again.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        // The viewport uses the size given to the constructor, not the surface's own size, so the
        // two must agree for the frame to fill the output.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Unit 0 matches the GL_TEXTURE0 activated above; uniform and attribute locations are
        // looked up again on every draw.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(aPosition);
        // Two tightly packed floats per vertex, read from the buffer's position, which floatBuffer
        // left at 0; the four vertices make triangles (0,1,2) and (1,2,3).
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        // Needs the same context current as at construction, or these names refer to nothing.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A direct buffer in native byte order, as GL reads client arrays; at 4 bytes per float,
        // the 8 floats take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound to 0 for GL to read from the start.
        buffer.put(values).position(0);
        return buffer;
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
