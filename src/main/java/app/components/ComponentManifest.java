/*
 * Checks the signature on a downloaded component manifest and turns its payload into a list of
 * ComponentArtifact entries. verify unwraps a JSON envelope that holds a key id, a hex payload and
 * a hex signature. It checks the payload against the supplied RSA public key, parses it through
 * the constructor and enforces a minimum revision. Callers use findArtifact to pick the entry for
 * a device target and component id.
 */
package app.components;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.codec.HexCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ComponentManifest {
    public final ArrayList artifacts = new ArrayList();
    public final long revision;

    public static ComponentManifest verify(byte[] bytes, byte[] signingKey, long minimumRevision) throws IOException {
        try {
            // Caps the envelope at 256 KiB before any parsing.
            if (bytes.length > 262144) {
                throw new IOException("组件清单过大");
            }
            JSONObject envelope = new JSONObject(new String(bytes, Charset.forName("UTF-8")));
            if (!"quiettv-components-1".equals(envelope.getString("keyId"))) {
                throw new IOException("组件签名密钥不匹配");
            }
            byte[] payload = HexCodec.decode(envelope.getString("payload"));
            byte[] signatureBytes = HexCodec.decode(envelope.getString("signature"));
            Signature signature = Signature.getInstance("SHA256withRSA");
            // signingKey must be an X.509 public-key encoding; the signature covers the decoded
            // payload bytes, not the hex text.
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(signingKey)));
            signature.update(payload);
            if (!signature.verify(signatureBytes)) {
                throw new IOException("组件签名验证失败");
            }
            ComponentManifest componentManifest = new ComponentManifest(new JSONObject(new String(payload, Charset.forName("UTF-8"))));
            // Rejects a payload older than the revision the caller passes in: with minimumRevision
            // 5, revision 4 fails and revision 5 passes, so an earlier signed manifest is not
            // accepted again.
            if (componentManifest.revision < minimumRevision) {
                throw new IOException("组件清单版本已过期");
            }
            return componentManifest;
        } catch (IOException e) {
            throw e;
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("组件清单无法验证", e);
        }
    }

    public ComponentManifest(JSONObject root) throws IOException, JSONException {
        if (root.getInt("schema") != 1) {
            throw new IOException("组件清单版本无效");
        }
        this.revision = root.getLong("revision");
        if (this.revision < 1) {
            throw new IOException("组件清单版本无效");
        }
        JSONArray artifactArray = root.getJSONArray("artifacts");
        HashSet seen = new HashSet();
        if (artifactArray.length() < 1 || artifactArray.length() > 16) {
            throw new IOException("组件清单数量无效");
        }
        for (int i = 0; i < artifactArray.length(); i++) {
            ComponentArtifact componentArtifact = new ComponentArtifact(artifactArray.getJSONObject(i));
            // Each target/id pair must be unique, which lets findArtifact treat its first match as
            // the only one.
            if (!seen.add(componentArtifact.target + "/" + componentArtifact.id)) {
                throw new IOException("组件清单重复");
            }
            this.artifacts.add(componentArtifact);
        }
    }

    public final ComponentArtifact findArtifact(String target, String id) {
        Iterator it = this.artifacts.iterator();
        while (it.hasNext()) {
            ComponentArtifact componentArtifact = (ComponentArtifact) it.next();
            if (componentArtifact.target.equals(target) && componentArtifact.id.equals(id)) {
                return componentArtifact;
            }
        }
        return null;
    }
}
