#version 300 es
precision mediump float;
// Copies a crop {x, y, width, height} of source, turned by rotation quarter turns.
uniform sampler2D source;
uniform vec4 crop;
uniform int rotation;
in vec2 uv;
out vec4 color;
void main() {
    vec2 p = uv;
    if (rotation == 1) p = vec2(p.y, 1.0 - p.x);
    else if (rotation == 2) p = 1.0 - p;
    else if (rotation == 3) p = vec2(1.0 - p.y, p.x);
    color = vec4(texture(source, crop.xy + p * crop.zw).rgb, 1.0);
}
