/*
 * Parses one online icon option from JSON. It rejects a shape not in the manifest or a form not
 * allowed for that shape, then reads image and thumbnail specs sized by shape.
 */
package app.ui;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.io.CachedAvatarInfo;

/** 在线图标选项：形状、样式以及图片与缩略图的规格。 */
public final class OnlineIconOption {
    public final String shape,form;
    public final CachedAvatarInfo imageSpec,thumbnailSpec;

    public OnlineIconOption(JSONObject raw)throws IOException,JSONException{
        shape=raw.getString("shape");form=raw.getString("form");
        if(!IconPackManifest.contains(shape,IconPackManifest.shapes)||
                !IconPackManifest.contains(form,IconPackManifest.modesForShape(shape)))
            throw new IOException("在线图标选项无效");
        boolean rectangle=shape.equals("rectangle");
        // A rectangle gets 720 by 405 and 320 by 180; any other shape gets 512 and 256 squares.
        imageSpec=new CachedAvatarInfo(raw.getJSONObject("image"),
                rectangle?720:512,
                rectangle?405:512,false);
        thumbnailSpec=new CachedAvatarInfo(raw.getJSONObject("thumbnail"),
                rectangle?320:256,
                rectangle?180:256,true);
    }
}
