#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
// Copies a video frame: imageTransform places the view, textureTransform is the
// SurfaceTexture's own matrix.
uniform samplerExternalOES source;
uniform mat4 textureTransform;
uniform mat3 imageTransform;
in vec2 uv;
out vec4 color;
void main() {
    vec3 p = imageTransform * vec3(uv, 1.0);
    vec2 q = (textureTransform * vec4(p.xy / p.z, 0.0, 1.0)).xy;
    color = vec4(texture(source, q).rgb, 1.0);
}
