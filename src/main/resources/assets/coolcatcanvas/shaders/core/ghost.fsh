#version 150

// GHOST_MODE is the show mode: 0 through walls, 1 in world, 2 always, 3 over block.
// GHOST_ALPHA is 1 when each block's tint was baked into the ghost target.

uniform sampler2D GhostSampler;
uniform sampler2D GhostDepthSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

out vec4 fragColor;

void main() {
    // the ghost target is the size of the main one: one texel per pixel
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    vec4 ghost = texelFetch(GhostSampler, pixel, 0);
    if (ghost.a == 0.0) {
        discard;
    }
#if GHOST_MODE == 1 || GHOST_MODE == 3
    // hidden by the world like a real block
    if (texelFetch(GhostDepthSampler, pixel, 0).r > texelFetch(DepthSampler, pixel, 0).r) {
        discard;
    }
#endif
#if GHOST_ALPHA
    fragColor = ghost * ColorModulator;
#else
    fragColor = vec4(ghost.rgb * ColorModulator.rgb, ColorModulator.a);
#endif
}
