#version 150

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform VfxInfo {
    mat4 VfxViewMat;
    vec4 VfxDepth;
    vec4 VfxTime;
};

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord0;
out vec4 vertexColor;

void main() {
    // positions come camera-relative; the view turns them with the camera
    gl_Position = ProjMat * VfxViewMat * vec4(Position, 1.0);
    texCoord0 = UV0;
    vertexColor = Color;
}
