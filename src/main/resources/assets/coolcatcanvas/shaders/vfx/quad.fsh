#version 150

uniform sampler2D Sampler0;
uniform sampler2D DepthSampler;

// VfxDepth: near plane, far plane, softness, luminance alpha; VfxTime.x: seconds
layout(std140) uniform VfxInfo {
    mat4 VfxViewMat;
    vec4 VfxDepth;
    vec4 VfxTime;
};

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

float linearDepth(float depth) {
    float z = depth * 2.0 - 1.0;
    return 2.0 * VfxDepth.x * VfxDepth.y / (VfxDepth.y + VfxDepth.x - z * (VfxDepth.y - VfxDepth.x));
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (VfxDepth.w > 0.0) {
        // luminous: the dark parts let what is behind show through
        color.a *= dot(color.rgb, vec3(0.2126, 0.7152, 0.0722));
    }
    // soft edges where the quad cuts into the world, over the softness in blocks
    float gap = linearDepth(texelFetch(DepthSampler, ivec2(gl_FragCoord.xy), 0).r) - linearDepth(gl_FragCoord.z);
    if (VfxDepth.z > 0.0) {
        color.a *= clamp(gap / VfxDepth.z, 0.0, 1.0);
    }
    fragColor = color;
}
