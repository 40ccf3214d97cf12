#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    // the viewport holds premultiplied colour: light drawn where nothing covers stays in its rgb
    fragColor = texture(Sampler0, texCoord0) * ColorModulator;
}
