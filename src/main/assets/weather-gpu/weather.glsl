#version 300 es
precision highp float;
precision highp sampler3D;
precision highp sampler2DArray;
// Procedural weather sky: gradient by daylight, sun disc, clouds, rain, snow, fog and lightning.
uniform float time;
uniform vec2 resolution;
uniform vec4 weather;      // cloud cover, rain, snow, fog (0..1)
uniform vec2 wind;         // slant of falling rain and snow
uniform vec2 drift;        // accumulated wind drift of the clouds
uniform int detail;        // 0 full .. 3 lowest
uniform vec3 sunVector;
uniform vec4 daylight;     // day, sun brightness, glow, sun height
uniform sampler3D cloudVolume;
uniform int hasCloudVolume;
uniform int boltCount;
uniform vec4 boltBounds[12];
uniform vec4 boltShape[12];
uniform sampler2DArray bolts;
in vec2 uv;
out vec4 color;

float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }
float noise(vec2 p) {
    vec2 i = floor(p), f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1, 0)), u.x), mix(hash(i + vec2(0, 1)), hash(i + vec2(1, 1)), u.x), u.y);
}
float fbm(vec2 p) {
    float v = 0.0, a = 0.5;
    int octaves = 5 - detail;
    for (int i = 0; i < 5; i++) {
        if (i >= octaves) break;
        v += a * noise(p);
        p *= 2.03;
        a *= 0.5;
    }
    return v;
}

void main() {
    float aspect = resolution.x / max(1.0, resolution.y);
    vec2 p = vec2(uv.x * aspect, uv.y);
    float day = daylight.x;
    vec3 zenith = mix(vec3(0.02, 0.03, 0.08), vec3(0.20, 0.42, 0.78), day);
    vec3 horizon = mix(vec3(0.06, 0.07, 0.14), vec3(0.70, 0.80, 0.92), day);
    vec3 sky = mix(horizon, zenith, smoothstep(0.0, 1.0, uv.y));
    // Sun low near the horizon warms the sky.
    sky += vec3(0.9, 0.45, 0.2) * daylight.w * (1.0 - uv.y) * 0.6;
    vec2 sunPos = vec2(0.5 * aspect + sunVector.x * 0.45 * aspect, 0.35 + sunVector.y * 0.55);
    float sunDist = length(p - sunPos);
    sky += vec3(1.0, 0.92, 0.75) * daylight.y * (smoothstep(0.05, 0.035, sunDist) + 0.25 * exp(-sunDist * 6.0));
    sky += vec3(0.8, 0.85, 1.0) * daylight.z * exp(-sunDist * 3.0) * 0.3;

    // Clouds drift with the wind and slowly on their own.
    vec2 move = vec2(0.02, 0.0) * time + drift;
    float density;
    if (hasCloudVolume == 1) {
        density = texture(cloudVolume, vec3(fract(p * 0.5 + move), fract(time * 0.01))).r;
    } else {
        density = fbm(p * 3.0 + move);
    }
    float cover = weather.x;
    float cloud = smoothstep(1.0 - cover, 1.0 - cover + 0.35, density) * smoothstep(0.1, 0.5, uv.y + cover * 0.3);
    vec3 cloudColor = mix(vec3(0.10, 0.11, 0.14), vec3(0.92, 0.93, 0.95), day) * (1.0 - 0.45 * max(weather.y, cover - 0.6));
    vec3 col = mix(sky, cloudColor, cloud);

    // Rain streaks slant with the wind.
    if (weather.y > 0.0) {
        vec2 q = vec2(p.x + uv.y * wind.x * 0.6, p.y);
        vec2 cell = vec2(q.x * 90.0, q.y * 6.0 + time * 9.0);
        float r = step(1.0 - weather.y * 0.35, hash(floor(cell))) * smoothstep(0.0, 0.6, fract(cell.y));
        col = mix(col, vec3(0.75, 0.8, 0.9), r * 0.35);
    }
    // Snowflakes fall slowly and sway.
    if (weather.z > 0.0) {
        for (int layer = 0; layer < 3; layer++) {
            if (layer > 2 - detail / 2) break;
            float scale = 8.0 + float(layer) * 7.0;
            vec2 q = p * scale + vec2(sin(time * 0.7 + float(layer)) * 0.5 + wind.x * time, time * (1.2 + float(layer) * 0.4));
            vec2 f = fract(q) - 0.5;
            float flake = step(1.0 - weather.z * 0.5, hash(floor(q))) * smoothstep(0.12, 0.0, length(f));
            col = mix(col, vec3(0.97), flake);
        }
    }
    // Fog lifts toward the top.
    col = mix(col, mix(vec3(0.35), vec3(0.78, 0.80, 0.82), day), weather.w * (1.0 - uv.y * 0.5));

    // Lightning from the layers the particle field places.
    for (int i = 0; i < 12; i++) {
        if (i >= boltCount) break;
        vec4 b = boltBounds[i];
        if (uv.x < b.x || uv.x > b.z || uv.y < b.y || uv.y > b.w || boltShape[i].w <= 0.0) continue;
        vec2 local = (uv - b.xy) / max(b.zw - b.xy, vec2(1e-4));
        if (boltShape[i].z < 0.0) local.x = 1.0 - local.x;
        float glow = texture(bolts, vec3(local, boltShape[i].x)).a;
        col += vec3(0.85, 0.88, 1.0) * glow * boltShape[i].w;
    }
    color = vec4(col, 1.0);
}
