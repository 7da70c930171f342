/*
 * Produces a HUD-less JPEG of the current frame through a request-then-render-tick handshake.
 * captureHudlessJpeg queues setup on the client thread, which saves and sets the HUD-hide flag and
 * parks the future in pendingFuture. onRenderTick counts down framesRemaining and, on the tick it
 * reaches zero, takes the future, copies the framebuffer into an RGB image, shrinks it and encodes
 * it. The saved flag is restored whether encoding succeeds or throws.
 */
package com.lanrafen.verityvision.vision;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Captures the on-screen frame, hiding the HUD, as a JPEG byte array.
 *
 * <p>Capture runs in a later client render tick through {@link #onRenderTick}:
 * the HUD is hidden, a few frames are rendered, the framebuffer is read back
 * via Blaze3D, and the result is flipped, downscaled, and encoded as JPEG.</p>
 */
@Mod.EventBusSubscriber(modid = "smileys_verity_suite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ScreenshotCapture {

    private static final int MAX_DIMENSION = 1920;
    private static final float JPEG_QUALITY = 0.9f;

    // Frames to wait after hiding the HUD before reading pixels.
    private static final int FRAMES_TO_WAIT = 2;

    /**
     * Non-null from setup until the render tick takes it; isBusy also treats a completed future as
     * idle.
     */
    private static CompletableFuture<byte[]> pendingFuture;
    private static boolean previousHideGui;
    private static int framesRemaining;

    private ScreenshotCapture() {}

    /** @return {@code true} if a capture is already in progress. */
    public static boolean isBusy() {
        return pendingFuture != null && !pendingFuture.isDone();
    }

    /**
     * Starts an asynchronous screenshot capture on the client render thread,
     * hiding the HUD for the frame and restoring it afterwards.
     *
     * @return a future that completes with the JPEG bytes, or fails if capture fails.
     */
    public static CompletableFuture<byte[]> captureHudlessJpeg(Minecraft minecraft) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        // Setup runs as a client task on the thread that runs render ticks, so the busy check and
        // the field writes do not race onRenderTick; the future is returned before the setup runs.
        minecraft.execute(() -> {
            if (pendingFuture != null && !pendingFuture.isDone()) {
                future.completeExceptionally(new IllegalStateException("A screenshot capture is already in progress."));
                return;
            }
            // The previous flag is saved so that a HUD already hidden beforehand stays hidden
            // afterwards.
            previousHideGui = minecraft.f_91066_.f_92062_;
            minecraft.f_91066_.f_92062_ = true;
            framesRemaining = FRAMES_TO_WAIT;
            pendingFuture = future;
        });
        return future;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pendingFuture == null) {
            return;
        }

        // Post-decrement with FRAMES_TO_WAIT = 2: the first two END ticks see 2 and 1 and return,
        // and the third sees 0 and captures, so two frames render without the HUD before the read.
        if (framesRemaining-- > 0) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        CompletableFuture<byte[]> future = pendingFuture;
        // Cleared before any work so that an exception below cannot leave a capture pending
        // forever.
        pendingFuture = null;

        try {
            RenderTarget framebuffer = minecraft.m_91385_();
            int width = framebuffer.f_83915_;
            int height = framebuffer.f_83916_;
            NativeImage image = new NativeImage(width, height, false);

            framebuffer.m_83956_();
            image.m_85045_(0, false);
            framebuffer.m_83963_();
            image.m_85122_();

            BufferedImage buffered = toBufferedImage(image);
            // NativeImage holds native memory, so it is closed as soon as its pixels have been
            // copied.
            image.close();

            buffered = scaleDown(buffered, MAX_DIMENSION);
            byte[] jpeg = toJpeg(buffered, JPEG_QUALITY);
            future.complete(jpeg);
        } catch (Exception e) {
            future.completeExceptionally(e);
        } finally {
            // Runs on both success and failure, so the HUD never stays hidden once a capture
            // attempt reaches this tick.
            minecraft.f_91066_.f_92062_ = previousHideGui;
        }
    }

    private static BufferedImage toBufferedImage(NativeImage image) {
        int width = image.m_84982_();
        int height = image.m_85084_();
        BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels come packed with red in the low byte: 0xFF3366CC gives r=0xCC, g=0x66,
                // b=0x33 and is stored as 0xCC6633. The top byte is dropped, leaving plain RGB for
                // the JPEG writer.
                int rgba = image.m_84985_(x, y);
                int r = (rgba) & 0xFF;
                int g = (rgba >> 8) & 0xFF;
                int b = (rgba >> 16) & 0xFF;
                buffered.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return buffered;
    }

    private static BufferedImage scaleDown(BufferedImage source, int maxDimension) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= maxDimension && height <= maxDimension) {
            return source;
        }
        // The smaller ratio keeps the aspect ratio: 2560x1440 gives min(0.75, 1.33)=0.75, hence
        // 1920x1080. Math.max stops a thin side, such as the 2 px of a 10000x2 image (0.384), from
        // rounding to 0.
        float ratio = Math.min((float) maxDimension / width, (float) maxDimension / height);
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, newWidth, newHeight, null);
        graphics.dispose();
        return scaled;
    }

    private static byte[] toJpeg(BufferedImage image, float quality) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Takes the first registered JPEG writer; if none exists, next() throws and onRenderTick
        // fails the future.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam params = writer.getDefaultWriteParam();
        params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        params.setCompressionQuality(quality);
        // The stream is closed before toByteArray so its buffered bytes reach output, and the
        // writer is disposed even if writing fails.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), params);
        } finally {
            writer.dispose();
        }
        return output.toByteArray();
    }
}
