/*
 * Carries out one playback command for the wallpaper service from a Bundle of arguments, then
 * signals completion through channelRef. Kind 0 reads a surface and builds a VideoPlayer from the
 * URI, rotation, context and software-only flag. Kind 1 changes muting and any other kind toggles
 * the video track. The last two do nothing when no player exists. channelRef runs only after a
 * command succeeds.
 */
package app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import app.action.CallbackAdapter;
import app.core.WallpaperState;

import home.quiet.tv.WallpaperService;

import java.io.IOException;

public final class PlaybackCallback implements BodyWriter {
    public final WallpaperService service;
    public final Bundle bundle;
    public final int kind;

    public PlaybackCallback(WallpaperService caller, Bundle args, int i) {
        this.kind = i;
        this.service = caller;
        this.bundle = args;
    }

    @Override
    public void write(UiUpdateTask channelRef) throws IOException {
        switch (this.kind) {
            case 0:
                WallpaperService wallpaper = this.service;
                Bundle args = this.bundle;
                wallpaper.surface = (Surface) args.getParcelable("surface");
                // A missing or invalid surface throws before the player is built, so channelRef is
                // not run.
                if (wallpaper.surface == null || !wallpaper.surface.isValid()) {
                    throw new IOException("Missing playback output");
                }
                // The same client token is given to both callback objects, tying the player's
                // reports to this client.
                int token = wallpaper.clientToken;
                wallpaper.player = new VideoPlayer(wallpaper, wallpaper.workerHandler, wallpaper.surface, Uri.parse(args.getString("uri")),
                        args.getInt("rotation"), args.getString("context"),
                        args.getBoolean("softwareOnly"), new WallpaperState(token, 8, wallpaper),
                        new CallbackAdapter(token, 8, wallpaper));
                // The bundle's "sound" flag goes straight to setMuted, and "paused" to
                // setVideoTrackEnabled.
                wallpaper.player.setMuted(args.getBoolean("sound"));
                wallpaper.player.setVideoTrackEnabled(args.getBoolean("paused"));
                wallpaper.player.stopPlayback();
                channelRef.run();
                return;
            case 1:
                WallpaperService soundService = this.service;
                Bundle soundArgs = this.bundle;
                VideoPlayer player = soundService.player;
                // With no player yet, the setting is dropped but completion is still signalled.
                if (player != null) {
                    player.setMuted(soundArgs.getBoolean("enabled"));
                }
                channelRef.run();
                return;
            default:
                WallpaperService pauseService = this.service;
                Bundle pauseArgs = this.bundle;
                VideoPlayer videoPlayer = pauseService.player;
                if (videoPlayer != null) {
                    videoPlayer.setVideoTrackEnabled(pauseArgs.getBoolean("enabled"));
                }
                channelRef.run();
                return;
        }
    }
}
