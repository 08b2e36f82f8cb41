#version 300 es
// Full-screen quad: attribute 0 holds clip-space corners from -1 to 1.
in vec2 position;
out vec2 uv;
void main() {
    uv = position * 0.5 + 0.5;
    gl_Position = vec4(position, 0.0, 1.0);
}
