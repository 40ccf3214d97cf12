// Stand-in for the game's GlStateManager (com.mojang.blaze3d.platform): the GL calls for shader programs. No GL runs:
// shaders and programs are kept with their sources, attributes and uniform values, so what a program was given can
// be read back. Any source compiles and any program links (the stand-in cannot check GLSL).
package com.mojang.blaze3d.platform;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GlStateManager {
    /** One shader or program object. */
    public static final class GlObject {
        public final int type;
        public String source = "";
        public final List<GlObject> attached = new ArrayList<>();
        public final Map<Integer, String> attributes = new LinkedHashMap<>();
        public final Map<String, Integer> locations = new LinkedHashMap<>();
        /** Uniform values by location: an Integer, or a float array. */
        public final Map<Integer, Object> uniforms = new HashMap<>();

        GlObject(int type) {
            this.type = type;
        }
    }

    private static final Map<Integer, GlObject> OBJECTS = new HashMap<>();
    private static int nextId = 1;
    private static int program;

    private GlStateManager() {
    }

    private static int create(int type) {
        int id = nextId++;
        OBJECTS.put(id, new GlObject(type));
        return id;
    }

    /** The shader or program with this id, as the stand-in keeps it. */
    public static GlObject object(int id) {
        return OBJECTS.get(id);
    }

    public static int glCreateShader(int type) {
        return create(type);
    }

    public static void glShaderSource(int shader, List<String> source) {
        OBJECTS.get(shader).source = String.join("", source);
    }

    public static void glCompileShader(int shader) {
    }

    /** Every status reads as success (GL_TRUE). */
    public static int glGetShaderi(int shader, int name) {
        return 1;
    }

    public static String glGetShaderInfoLog(int shader, int maxLength) {
        return "";
    }

    public static void glDeleteShader(int shader) {
        OBJECTS.remove(shader);
    }

    public static int glCreateProgram() {
        return create(0);
    }

    public static void glAttachShader(int program, int shader) {
        OBJECTS.get(program).attached.add(OBJECTS.get(shader));
    }

    public static void _glBindAttribLocation(int program, int index, CharSequence name) {
        OBJECTS.get(program).attributes.put(index, name.toString());
    }

    public static void glLinkProgram(int program) {
    }

    public static int glGetProgrami(int program, int name) {
        return 1;
    }

    public static String glGetProgramInfoLog(int program, int maxLength) {
        return "";
    }

    public static void _glUseProgram(int program) {
        GlStateManager.program = program;
    }

    public static int _glGetUniformLocation(int program, CharSequence name) {
        Map<String, Integer> locations = OBJECTS.get(program).locations;
        return locations.computeIfAbsent(name.toString(), key -> locations.size());
    }

    public static void _glUniform1i(int location, int value) {
        OBJECTS.get(program).uniforms.put(location, value);
    }

    public static void _glUniform4(int location, FloatBuffer value) {
        OBJECTS.get(program).uniforms.put(location, floats(value));
    }

    public static void _glUniformMatrix4(int location, boolean transpose, FloatBuffer value) {
        OBJECTS.get(program).uniforms.put(location, floats(value));
    }

    private static float[] floats(FloatBuffer buffer) {
        float[] values = new float[buffer.remaining()];
        buffer.duplicate().get(values);
        return values;
    }
}
