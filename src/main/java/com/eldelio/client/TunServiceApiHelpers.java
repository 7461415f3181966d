/*
 * Static one-line wrappers over Android platform calls; each forwards its arguments and fixes any
 * extra option to a constant, so callers reach these APIs through one class.
 */
package com.eldelio.client;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.os.ResultReceiver;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class TunServiceApiHelpers {
    public static void noop() {
    }

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Always registers at the default priority rather than letting the caller choose one.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static Object startReceiverExtra(Intent intent) {
        // Reads the extra under a fixed key with the class-checked overload; the result is null
        // when the key is absent.
        return intent.getParcelableExtra("start_receiver", ResultReceiver.class);
    }

    public static Object stopReceiverExtra(Intent intent) {
        return intent.getParcelableExtra("stop_receiver", ResultReceiver.class);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlagsNone() {
        // Zero means no resolve flags are set.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder newImageReaderBuilder(int w, int h) {
        return new ImageReader.Builder(w, h);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void setHidden(SurfaceControl.Builder builder) {
        // Passing false makes the surface visible rather than hidden.
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }
}
