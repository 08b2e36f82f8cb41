package app.ui;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.io.ShaderProgramTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live weather backdrop drawn into the renderer's scene framebuffer: sky, sun and clouds,
 * rain, snow, fog and lightning, chosen from the weather code (the QWeather icon codes the weather
 * report carries) and shaped by the observed conditions eased in {@link #sway} and the sun given
 * to {@link #apply}. The drawing is one full-screen pass of weather-gpu/weather.glsl; the scene
 * settings (lightning layers, cloud volume) come from weather-gpu/weather.json, and the large
 * textures from the downloaded "weather" component. The render thread owns it.
 */
public final class WeatherScene {
    /** Frames slower than this (in ns) count against stability: one 30 fps interval. */
    private static final long FRAME_BUDGET = 33_333_333L;
    private static final int HISTORY = 8;

    public static final int CLEAR = 0, CLOUDY = 1, OVERCAST = 2, RAIN = 3, SNOW = 4, FOG = 5, THUNDER = 6;

    public final WeatherGpuResources gl;
    public final GpuFrameTimer tracer;
    /** Wind, cloud and rain state eased toward the report; the renderer sets its source. */
    public final SwayState sway = new SwayState();
    /** Precipitation or cloud intensity: the target from the code and the value shown. */
    public final SmoothedValue quantizer = new SmoothedValue();
    public final ShaderProgramTask program;
    public final JSONObject config;
    public final ProjectionHelper projection = new ProjectionHelper();
    public final float[] camera = {0f, 1f};
    public final long[] latencies = new long[HISTORY];
    public ParticleField particles;
    /** The place (latitude, longitude) the scene was laid out for; a new place rebases it. */
    public String cityName = "";
    /** Wind drift of the clouds and the lightning field; NaN in startY means not started. */
    public double startX;
    public double startY = Double.NaN;
    /** Slant of the falling rain and snow from the wind. */
    public float speedX;
    public float speedY;
    public int frameCount;
    /** Scene time of the previous frame; negative infinity before the first. */
    public double lastTime = Double.NEGATIVE_INFINITY;
    public int cloudTexture;
    public int boltTexture;
    public int detail;
    public int latencyCount;
    public SunPosition sun;
    public String code = "";
    public int kind = CLEAR;
    public float intensity;
    public boolean night;

    public WeatherScene(WeatherGpuResources gl, GpuFrameTimer tracer) throws IOException {
        this.gl = gl;
        this.tracer = tracer;
        sway.source = WeatherData.EMPTY;
        try {
            config = new JSONObject(new String(gl.readAsset("weather.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Invalid weather scene settings", e);
        }
        program = new ShaderProgramTask(gl, "vertex.glsl", "weather.glsl");
        JSONObject volume = config.optJSONObject("cloudVolume");
        if (volume != null) {
            cloudTexture = gl.loadCloudVolume(volume.optInt("size"), volume.optInt("channels"), volume.optString("path"));
        }
        JSONObject bolts = config.optJSONObject("lightning");
        if (bolts != null) {
            boltTexture = gl.loadMaterialArray3D(bolts.optString("path"), bolts.optInt("size"),
                    bolts.optInt("tile"), bolts.optInt("layers"));
        }
        projection.width = 16;
        projection.height = 9;
        projection.coeffs[0] = 1f;
        projection.matrix[0] = 0f;
        projection.matrix[1] = 1f;
        projection.matrix[2] = 1f;
    }

    /** Keeps the lightning particles of an earlier scene, or builds a new set from weather.json. */
    public final void attachParticles(ParticleField saved) {
        if (saved != null) {
            particles = saved;
            return;
        }
        JSONArray layers = config.optJSONArray("lightningLayers");
        ParticleField field = new ParticleField();
        int groups = layers == null ? 0 : Math.min(4, layers.length());
        field.groupCount = groups;
        field.layerIndices = new int[Math.max(1, groups)];
        field.layerScales = new float[Math.max(1, groups)];
        for (int g = 0; g < groups; g++) {
            JSONObject layer = layers.optJSONObject(g);
            JSONArray params = layer.optJSONArray("params");
            for (int p = 0; p < 7 && params != null; p++) {
                field.layerParams[g][p] = (float) params.optDouble(p, 0);
            }
            field.layerIndices[g] = g;
            field.layerScales[g] = (float) layer.optDouble("scale", 1);
        }
        field.config = config;
        particles = field;
    }

    /** One step down in detail: fewer cloud samples and no lightning trails (at most 3 steps). */
    public final void reduceDetail() {
        detail = Math.min(3, detail + 1);
    }

    public final void setQuality(int quality) {
        detail = Math.max(0, Math.min(3, quality));
        latencyCount = 0;
    }

    /** The sun (and the place) the light comes from. */
    public final void apply(SunPosition position) {
        sun = position;
        String place = position == null || !position.valid ? ""
                : String.format(java.util.Locale.US, "%.2f,%.2f", position.latitude, position.longitude);
        if (!place.equals(cityName)) {
            cityName = place;
            if (particles != null) particles.resetPending = true;
        }
    }

    /**
     * Maps a QWeather icon code: 100 clear (150 at night), 101 to 103 cloudy, 104 overcast, 3xx
     * rain (302 to 304 thunder), 4xx snow, 5xx fog and haze; anything else is drawn as cloudy.
     */
    public final void setCode(String weatherCode) {
        code = weatherCode == null ? "" : weatherCode;
        int value;
        try {
            value = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            value = 999;
        }
        night = value >= 150 && value < 200;
        if (value == 100 || value == 150) {
            kind = CLEAR;
            intensity = 0f;
        } else if (value >= 101 && value <= 103 || value >= 151 && value <= 153) {
            kind = CLOUDY;
            intensity = 0.5f;
        } else if (value == 104) {
            kind = OVERCAST;
            intensity = 0.9f;
        } else if (value >= 302 && value <= 304) {
            kind = THUNDER;
            intensity = 0.8f;
        } else if (value >= 300 && value < 400) {
            kind = RAIN;
            // 305 light ... 312 extreme; showers and drizzle are lighter.
            intensity = value >= 305 && value <= 312 ? 0.3f + (value - 305) * 0.1f : 0.4f;
        } else if (value >= 400 && value < 500) {
            kind = SNOW;
            intensity = value >= 400 && value <= 403 ? 0.3f + (value - 400) * 0.2f : 0.5f;
        } else if (value >= 500 && value < 600) {
            kind = FOG;
            intensity = 0.7f;
        } else {
            kind = CLOUDY;
            intensity = 0.5f;
        }
        quantizer.latest = intensity;
    }

    /** Completion latency of one frame, as the renderer measured it from its fence. */
    public final void recordCompletion(int quality, long frameTime, long latencyNanos) {
        latencies[latencyCount % HISTORY] = latencyNanos;
        latencyCount++;
        if (tracer != null && latencyNanos > FRAME_BUDGET * 2) {
            tracer.logEvent("slow_frame quality=" + quality);
        }
    }

    /** Stable once a full history of frames finished within the 30 fps budget. */
    public final boolean isStable() {
        if (latencyCount < HISTORY) {
            return false;
        }
        for (long latency : latencies) {
            if (latency > FRAME_BUDGET) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws one frame at {@code time} seconds into target. sceneWidth and sceneHeight set the
     * scale of the procedural detail, target's size the pixels written.
     */
    public final void drawScene(double time, int sceneWidth, int sceneHeight, int targetWidth, int targetHeight, Framebuffer target) {
        double dt = Double.isInfinite(lastTime) ? 0 : Math.max(0, Math.min(0.1, time - lastTime));
        lastTime = time;
        frameCount++;
        sway.update(dt, 0, 0, 0);
        speedX = sway.outX;
        speedY = sway.outY;
        startX = sway.offsetX;
        startY = sway.offsetY;
        float shown = (float) quantizer.step(dt, 2.0);
        target.bind();
        GLES20.glViewport(0, 0, targetWidth, targetHeight);
        program.useProgram();
        float cover = Double.isNaN(sway.source.cloudCover)
                ? (kind == CLEAR ? 0.05f : kind == CLOUDY ? 0.5f : 0.95f) : (float) sway.source.cloudCover;
        float rain = kind == RAIN || kind == THUNDER ? shown : 0f;
        float snow = kind == SNOW ? shown : 0f;
        float fog = kind == FOG ? shown : kind == OVERCAST ? 0.2f : 0f;
        double measured = sway.source.precipitationRate();
        if (!Double.isNaN(measured) && (rain > 0 || snow > 0)) {
            // 0.5 mm/h is light and 8 mm/h heavy.
            float level = (float) Math.max(0.15, Math.min(1.0, measured / 8.0));
            rain = rain > 0 ? level : 0f;
            snow = snow > 0 ? level : 0f;
        }
        program.setUniformFloats("time", (float) (time % 3600.0));
        program.setUniformFloats("resolution", sceneWidth, sceneHeight);
        program.setUniformFloats("weather", cover, rain, snow, fog);
        program.setUniformFloats("wind", speedX, speedY);
        program.setUniformFloats("drift", (float) (startX % 1000.0), (float) (startY % 1000.0));
        program.setUniformInt("detail", detail);
        SunPosition position = sun;
        if (position != null) {
            program.setUniformFloats("sunVector", position.lightVector[0], position.lightVector[1], position.lightVector[2]);
            program.setUniformFloats("daylight", 1f - position.dayFactor, position.sunBrightness, position.glow, position.sunHeight);
        } else {
            program.setUniformFloats("sunVector", 0.3f, 0.6f, 0.7f);
            program.setUniformFloats("daylight", night ? 0f : 1f, night ? 0f : 1f, 0f, 0f);
        }
        program.setUniformInt("cloudVolume", 1);
        program.setUniformInt("hasCloudVolume", cloudTexture != 0 ? 1 : 0);
        if (cloudTexture != 0) {
            WeatherGpuResources.bindTexture(1, GLES30.GL_TEXTURE_3D, cloudTexture);
        }
        ParticleField field = particles;
        boolean lightning = kind == THUNDER && field != null && field.groupCount > 0 && boltTexture != 0 && detail < 3;
        program.setUniformInt("boltCount", lightning ? 12 : 0);
        if (lightning) {
            field.updateParticles(time, startX, startY, projection, camera, 0f, shown);
            GLES20.glUniform4fv(program.getUniformLocation("boltBounds"), 12, field.vertexBounds, 0);
            GLES20.glUniform4fv(program.getUniformLocation("boltShape"), 12, field.vertexAttributes, 0);
            program.setUniformInt("bolts", 2);
            WeatherGpuResources.bindTexture(2, GLES30.GL_TEXTURE_2D_ARRAY, boltTexture);
        }
        WeatherGpuResources.drawQuad();
    }
}
