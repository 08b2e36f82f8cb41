#version 300 es
precision mediump float;
// Copies a crop {x, y, width, height} of source, darkened by dim (0 = unchanged).
uniform sampler2D source;
uniform vec4 crop;
uniform float dim;
in vec2 uv;
out vec4 color;
void main() {
    color = vec4(texture(source, crop.xy + uv * crop.zw).rgb * (1.0 - dim), 1.0);
}
