/*
 * Stand-in for ScalableVideoView (com.yqritc.scalablevideoview), because it is not served by
 * Maven Central. A TextureView, usable in XML layouts, that plays a video through its own
 * android.media.MediaPlayer onto the view's surface.
 */
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import java.io.IOException;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    private MediaPlayer player() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            if (isAvailable()) {
                mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
            }
        }
        return mediaPlayer;
    }

    /** Any earlier video is dropped, so this can be called again to play another. */
    public void setDataSource(Context context, Uri uri) throws IOException {
        MediaPlayer player = player();
        player.reset();
        player.setDataSource(context, uri);
    }

    public void setScalableType(ScalableType scalableType) {
        switch (scalableType) {
            case FIT_XY:
                // A TextureView with no transform already stretches its content over the view.
                setTransform(null);
                break;
        }
    }

    /** Prepares synchronously; the listener is told once the video is ready to start. */
    public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException {
        MediaPlayer player = player();
        player.setOnPreparedListener(listener);
        player.prepare();
    }

    public void start() {
        player().start();
    }

    /** Stops playback and forgets the video. */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player().setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        player().setOnErrorListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
