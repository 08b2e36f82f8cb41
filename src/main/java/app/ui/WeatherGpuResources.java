/*
 * Serves two separate roles chosen by constructor, and each role stores different types in the
 * same fields. Instance methods cast those fields to one role's types, so they fail when called on
 * the other role. Built from a Context, it sets up a full-screen quad in a vertex array and reads
 * shader and data files from the "weather-gpu/" assets or the installed "weather" component. That
 * role also compiles shaders and creates 3D and array textures, tracking each texture id until
 * deleteTexture. Built from tags, an IconPackManifest and rows, it checks icon choices against the
 * manifest and serialises the plan to JSON.
 */
package app.ui;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.components.ComponentArtifact;
import app.components.ComponentHandle;
import app.components.ComponentManager;

public final class WeatherGpuResources {
    public final Serializable vertexBuffer;
    public final Serializable textureIds;
    public final Serializable form;
    public final Object catalog;
    public final Object planId;
    public final int vertexArray;
    public Object rows;

    /**
     * Needs a current GLES context on the calling thread, as every GL call does. The vertex array
     * created here stays bound afterwards, with the quad buffer as attribute 0 at two components
     * per vertex.
     */
    public WeatherGpuResources(Context rootDir) {
        this.vertexBuffer = new int[]{0};
        this.textureIds = new LinkedHashSet();
        this.form = new LinkedHashSet();
        this.catalog = new LinkedHashSet();
        this.planId = rootDir;
        int[] vaos = new int[1];
        GLES30.glGenVertexArrays(1, vaos, 0);
        this.vertexArray = vaos[0];
        GLES30.glBindVertexArray(this.vertexArray);
        GLES20.glGenBuffers(1, (int[])this.vertexBuffer, 0);
        GLES20.glBindBuffer((int)34962, (int)((int[])this.vertexBuffer)[0]);
        // Twelve floats are six 2D vertices forming two triangles that cover -1 to 1 on both axes;
        // drawQuad draws six vertices from index 0.
        float[] quad = new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f};
        // GL reads vertex data from a direct buffer in native byte order. The 12 floats take 48
        // bytes, and position(0) rewinds the buffer after put.
        FloatBuffer vertices = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(quad).position(0);
        GLES20.glBufferData((int)34962, (int)(quad.length * 4), (Buffer)vertices, (int)35044);
        GLES20.glEnableVertexAttribArray((int)0);
        GLES20.glVertexAttribPointer((int)0, (int)2, (int)5126, (boolean)false, (int)0, (int)0);
        GLES20.glDisable((int)3042);
    }

    public byte[] readAsset(String path) throws IOException {
        InputStream input;
        if (path.endsWith(".glsl") || path.equals("weather.json")) {
            // Shader sources and "weather.json" come from app assets, so "sky.glsl" opens
            // "weather-gpu/sky.glsl". Every other path is read from the installed "weather"
            // component.
            input = ((Context)this.planId).getAssets().open("weather-gpu/".concat(path));
        } else {
            // The component handle is opened on the first such read and kept in rows, so one
            // instance takes at most one reference however many files it reads.
            if (this.rows == null) {
                ComponentManager manager = ComponentManager.getInstance((Context)this.planId);
                ComponentHandle handle;
                synchronized (manager) {
                    if (!manager.isReady("weather")) {
                        throw new IOException("\u9700\u8981\u5148\u4e0b\u8f7d\u8d44\u6e90\u624d\u80fd\u4f7f\u7528");
                    }
                    // Each opened handle holds a reference on the component.
                    Integer refCount = (Integer)manager.activeDownloads.get("weather");
                    // A missing count becomes 1 and an existing 2 becomes 3. This happens under
                    // the manager lock, together with the readiness check.
                    manager.activeDownloads.put("weather", refCount != null ? 1 + refCount.intValue() : 1);
                    handle = new ComponentHandle(manager, (File)manager.installedFiles.get("weather"), (ComponentArtifact)manager.manifests.get("weather"));
                }
                this.rows = handle;
            }
            input = new FileInputStream(((ComponentHandle)this.rows).openFile(path));
        }
        // Both streams are closed on success or failure, and the 16 KB buffer copies until read
        // returns -1.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = source.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    public static int compileShader(String source, int type) {
        int shader = GLES20.glCreateShader((int)type);
        GLES20.glShaderSource((int)shader, (String)source);
        GLES20.glCompileShader((int)shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv((int)shader, (int)35713, (int[])status, (int)0);
        // A zero status means compilation failed: the info log is read before the shader is
        // deleted and becomes the exception message. On success the caller owns the returned
        // shader.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog((int)shader);
            GLES20.glDeleteShader((int)shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    public int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures((int)1, (int[])textures, (int)0);
        ((LinkedHashSet)this.textureIds).add(textures[0]);
        GLES20.glBindTexture((int)target, (int)textures[0]);
        GLES20.glTexParameteri((int)target, (int)10241, (int)9729);
        GLES20.glTexParameteri((int)target, (int)10240, (int)9729);
        GLES20.glTexParameteri((int)target, (int)10242, (int)33071);
        GLES20.glTexParameteri((int)target, (int)10243, (int)33071);
        return textures[0];
    }

    public int loadCloudVolume(int size, int channels, String path) throws IOException {
        byte[] pixels = this.readAsset(path);
        // The file must hold exactly size³ × channels bytes; for example, size 64 with 2 channels
        // needs 524,288 bytes. Any other length is rejected before a texture is created.
        if (pixels.length != size * size * size * channels) {
            throw new IOException("Invalid cloud volume");
        }
        int texture = this.createTexture(32879);
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length);
        buffer.put(pixels).position(0);
        // A channels value of 2 chooses one internal format and layout pair, and any other value
        // chooses the other pair.
        GLES30.glTexImage3D((int)32879, (int)0, (int)(channels == 2 ? 33323 : 32856), (int)size, (int)size, (int)size, (int)0, (int)(channels == 2 ? 33319 : 6408), (int)5121, (Buffer)buffer);
        GLES20.glGenerateMipmap((int)32879);
        GLES20.glTexParameteri((int)32879, (int)10241, (int)9987);
        int[] wrapParams = new int[]{10242, 10243, 32882};
        int paramCount = wrapParams.length;
        int index = 0;
        while (index < paramCount) {
            GLES20.glTexParameteri((int)32879, (int)wrapParams[index], (int)10497);
            ++index;
        }
        return texture;
    }

    public int loadMaterialArray3D(String path, int size, int tileSize, int layers) throws IOException {
        byte[] pixels = this.readAsset(path);
        // The expected length is size × tileSize × layers × 4 bytes; for example, 256 × 256 × 8
        // layers needs 2,097,152 bytes.
        if (pixels.length != size * tileSize * layers * 4) {
            throw new IOException("Invalid weather material array");
        }
        int texture = this.createTexture(35866);
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length);
        buffer.put(pixels).position(0);
        GLES30.glTexImage3D((int)35866, (int)0, (int)32856, (int)size, (int)tileSize, (int)layers, (int)0, (int)6408, (int)5121, (Buffer)buffer);
        GLES20.glGenerateMipmap((int)35866);
        GLES20.glTexParameteri((int)35866, (int)10241, (int)9987);
        return texture;
    }

    public void deleteTexture(int textureId) {
        GLES20.glDeleteTextures((int)1, (int[])new int[]{textureId}, (int)0);
        ((LinkedHashSet)this.textureIds).remove(textureId);
    }

    public static void bindTexture(int unit, int target, int textureId) {
        GLES20.glActiveTexture((int)(33984 + unit));
        GLES20.glBindTexture((int)target, (int)textureId);
    }

    public List candidates(ChoiceItem item) {
        String status = item.status;
        ArrayList rows = item.candidates;
        // A fresh list is built when the row is unmatched, or when it is custom and has no
        // candidates of its own. Otherwise the row's own candidate list is returned as it is.
        if (status.equals("unmatched") || rows.isEmpty() && item.custom) {
            rows = new ArrayList();
            for (IconSet icon : (List<IconSet>)((IconPackManifest)this.catalog).icons) {
                // Kept icons match the plan's style and pass isAllowed for its shape and form.
                if (!icon.style.equals((String)this.vertexBuffer) || !icon.isAllowed((String)this.textureIds, (String)this.form)) continue;
                rows.add(icon.id);
            }
        }
        return rows;
    }

    public IconSet findMatch(String iconId) {
        for (IconSet icon : (List<IconSet>)((IconPackManifest)this.catalog).icons) {
            if (!icon.id.equals(iconId) || !icon.style.equals((String)this.vertexBuffer)) continue;
            return icon;
        }
        return null;
    }

    public IconSet resolveIcon(ChoiceItem item, String iconId, boolean overrideEnabled) throws IOException {
        // Rejections come first: a null row, a "current" row, a custom row without override, or an
        // id outside the candidates all throw IOException.
        if (item == null || item.status.equals("current") || item.custom && !overrideEnabled || !this.candidates(item).contains(iconId)) {
            throw new IOException("\u56fe\u6807\u9009\u62e9\u65e0\u6548\uff0c\u8bf7\u6838\u5bf9\u7d20\u6750\u53ca\u81ea\u5b9a\u4e49\u56fe\u6807\u8986\u76d6\u5f00\u5173");
        }
        // For package "pkg", the id "original:pkg" returns null instead of a manifest icon, but
        // only when the row has candidates and is not custom.
        if (iconId.equals("original:" + item.packageName) && !item.candidates.isEmpty() && !item.custom) {
            return null;
        }
        IconSet icon = this.findMatch(iconId);
        // An id missing from the manifest for this style, or no longer allowed for the plan's
        // shape and form, is rejected with a different message from the first check.
        if (icon == null || !icon.isAllowed((String)this.textureIds, (String)this.form)) {
            throw new IOException("\u56fe\u6807\u7d20\u6750\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u5339\u914d");
        }
        return icon;
    }

    public static void drawQuad() {
        GLES20.glDrawArrays((int)4, (int)0, (int)6);
    }

    public static void checkGlError() {
        int error = GLES20.glGetError();
        if (error != 0) {
            // Only one pending error is read per call; error 1280 would give "GLES error 0x500".
            throw new IllegalStateException("GLES error 0x" + Integer.toHexString(error));
        }
    }

    public WeatherGpuResources(String themeTag, String languageTag, String tradFlag, IconPackManifest manifest, int revision, ArrayList uriList) {
        this.planId = UUID.randomUUID().toString();
        this.vertexBuffer = themeTag;
        this.textureIds = languageTag;
        this.form = tradFlag;
        this.catalog = manifest;
        this.vertexArray = revision;
        this.rows = Collections.unmodifiableList(uriList);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (ChoiceItem row : (List<ChoiceItem>)this.rows) {
            array.put((Object)new JSONObject().put("package", (Object)row.packageName).put("name", (Object)row.name).put("coverKey", (Object)row.coverName).put("status", (Object)row.status).put("id", (Object)row.iconId).put("reason", (Object)row.reason).put("candidates", (Object)new JSONArray(row.candidates)).put("custom", row.custom).put("automatic", row.automatic));
        }
        // The icon-role fields map to JSON keys: style from vertexBuffer, shape from textureIds,
        // form, catalogVersion from the manifest revision and matchRevision from vertexArray.
        return new JSONObject().put("planId", (Object)this.planId).put("style", (Object)this.vertexBuffer).put("shape", (Object)this.textureIds).put("form", (Object)this.form).put("catalogVersion", (Object)((IconPackManifest)this.catalog).revision).put("matchRevision", this.vertexArray).put("rows", (Object)array);
    }
}
