/*
 * Decodes an image asset into a direct buffer of RGBA bytes, with its width and height, for a GL
 * renderer to upload. The static loader is the only way to create one, and it returns null instead
 * of throwing when the asset cannot be read or decoded.
 */
package com.elnero.mvp.utils.ar;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Image pixels kept for the GL renderer: 4 bytes per pixel, RGBA, row by row from the top.
 */
public class Texture {

    private static final String TAG = "Texture";

    public final int mWidth;
    public final int mHeight;
    public final ByteBuffer mData;

    private Texture(int width, int height, ByteBuffer data) {
        mWidth = width;
        mHeight = height;
        mData = data;
    }

    /**
     * Reads an image asset, such as "player/play.png"; logs and returns null if it cannot.
     */
    public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
        Bitmap bitmap;
        // The stream is closed on both the success and the failure path.
        try (InputStream in = assets.open(fileName, AssetManager.ACCESS_BUFFER)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read texture " + fileName, e);
            return null;
        }
        // BitmapFactory returns null rather than throwing when the bytes are not a decodable
        // image.
        if (bitmap == null) {
            Log.e(TAG, "Failed to decode texture " + fileName);
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        // getPixels fills packed ARGB ints row by row from the top, with a stride of width.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        ByteBuffer data = ByteBuffer.allocateDirect(argb.length * 4).order(ByteOrder.nativeOrder());
        for (int pixel : argb) {
            // Each int is written in RGBA order: 0x80FF0000 becomes the bytes FF, 00, 00, 80.
            data.put((byte) (pixel >>> 16)).put((byte) (pixel >>> 8)).put((byte) pixel)
                    .put((byte) (pixel >>> 24));
        }
        // After the loop the position is at the end, so it is rewound for readers to start at byte
        // 0.
        data.rewind();
        return new Texture(width, height, data);
    }
}
