package net.lannetra.coolcatcanvas.internal.client.effect;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * A GL program of its own, outside vanilla's shader tracking: a vertex and a fragment shader read from the resource
 * packs ({@code <namespace>:shaders/<path>.vsh} and {@code .fsh}), each with the given {@code #define}s after its
 * {@code #version} line, and the given attributes bound to locations in list order.
 */
public final class ShaderProgram {
	private final int id;
	/** Uniform locations, looked up once per name. */
	private final Map<String, Integer> locations = new HashMap<>();

	private ShaderProgram(int id) {
		this.id = id;
	}

	/**
	 * Reads, compiles and links the two shaders.
	 *
	 * @throws IOException when a shader file is missing or unreadable, or does not compile or link
	 */
	public static ShaderProgram compile(ResourceManager resources, ResourceLocation vertex, ResourceLocation fragment,
			List<String> defines, List<String> attributes) throws IOException {
		int vertexShader = shader(resources, vertex.withPath(path -> "shaders/" + path + ".vsh"), GL20.GL_VERTEX_SHADER, defines);
		int fragmentShader = shader(resources, fragment.withPath(path -> "shaders/" + path + ".fsh"), GL20.GL_FRAGMENT_SHADER, defines);
		int program = GlStateManager.glCreateProgram();
		GlStateManager.glAttachShader(program, vertexShader);
		GlStateManager.glAttachShader(program, fragmentShader);
		for (int i = 0; i < attributes.size(); i++)
			GlStateManager._glBindAttribLocation(program, i, attributes.get(i));
		GlStateManager.glLinkProgram(program);
		// the shaders live on inside the linked program
		GlStateManager.glDeleteShader(vertexShader);
		GlStateManager.glDeleteShader(fragmentShader);
		if (GlStateManager.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
			throw new IOException("Couldn't link " + vertex + " with " + fragment + ": " + GlStateManager.glGetProgramInfoLog(program, 32768));
		return new ShaderProgram(program);
	}

	private static int shader(ResourceManager resources, ResourceLocation file, int type, List<String> defines) throws IOException {
		Resource resource = resources.getResource(file).orElseThrow(() -> new FileNotFoundException("No shader at " + file));
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = resource.openAsReader()) {
			for (String line; (line = reader.readLine()) != null; ) {
				lines.add(line + "\n");
				// defines go right after the version line, which must stay first
				if (lines.size() == 1 && line.startsWith("#version"))
					for (String define : defines) lines.add("#define " + define + "\n");
			}
		}
		int shader = GlStateManager.glCreateShader(type);
		GlStateManager.glShaderSource(shader, lines);
		GlStateManager.glCompileShader(shader);
		if (GlStateManager.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0)
			throw new IOException("Couldn't compile " + file + ": " + GlStateManager.glGetShaderInfoLog(shader, 32768));
		return shader;
	}

	/** Makes this the program draws go through. */
	public void use() {
		GlStateManager._glUseProgram(this.id);
	}

	/** Back to no program of ours. */
	public static void release() {
		GlStateManager._glUseProgram(0);
	}

	private int location(String name) {
		return this.locations.computeIfAbsent(name, key -> GlStateManager._glGetUniformLocation(this.id, key));
	}

	/** Points a sampler uniform at a texture unit; the program must be in use. */
	public void setSampler(String name, int unit) {
		GlStateManager._glUniform1i(location(name), unit);
	}

	public void setMatrix(String name, Matrix4f matrix) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			GlStateManager._glUniformMatrix4(location(name), false, matrix.get(stack.mallocFloat(16)));
		}
	}

	public void setVec4(String name, float x, float y, float z, float w) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			GlStateManager._glUniform4(location(name), stack.floats(x, y, z, w));
		}
	}
}
