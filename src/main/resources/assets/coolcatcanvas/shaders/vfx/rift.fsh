#version 150

uniform sampler2D Sampler0;
uniform sampler2D DepthSampler;

// VfxDepth: near plane, far plane, softness, luminance alpha; VfxTime.x: seconds
layout(std140) uniform VfxInfo {
    mat4 VfxViewMat;
    vec4 VfxDepth;
    vec4 VfxTime;
};

// the rift's own space: the mouth is the unit circle
in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

float linearDepth(float depth) {
    float z = depth * 2.0 - 1.0;
    return 2.0 * VfxDepth.x * VfxDepth.y / (VfxDepth.y + VfxDepth.x - z * (VfxDepth.y - VfxDepth.x));
}

void main() {
    float angle = atan(texCoord0.y, texCoord0.x);
    // the rim wavers a little as time goes on
    float edge = 1.0 + 0.05 * sin(angle * 7.0 + VfxTime.x * 3.0);
    float d = length(texCoord0) / edge;
    if (d > 1.0) {
        discard;
    }
    // a dark void that takes the rift's colour towards its rim
    vec4 glow = texture(Sampler0, texCoord0 * 0.5 + 0.5);
    float rim = smoothstep(0.55, 1.0, d);
    vec4 color = vec4(vertexColor.rgb * glow.rgb * rim, vertexColor.a * glow.a * (1.0 - smoothstep(0.85, 1.0, d)));
    float gap = linearDepth(texelFetch(DepthSampler, ivec2(gl_FragCoord.xy), 0).r) - linearDepth(gl_FragCoord.z);
    if (VfxDepth.z > 0.0) {
        color.a *= clamp(gap / VfxDepth.z, 0.0, 1.0);
    }
    fragColor = color;
}
