// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
// game calls, converting 4444 ARGB pixels on a MIDP Graphics. Reading pixels uses the getImage() of
// MicroEmulator's Graphics, the image that holds the pixels behind it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Only manipulation 0 (none) is called.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Ignores manipulation, unlike Nokia's, which flips or rotates the image.
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Ignores manipulation and format, reading only 4444 ARGB, unlike Nokia's.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = p >> 12 & 0xf, r = p >> 8 & 0xf, gr = p >> 4 & 0xf, b = p & 0xf;
                argb[row * width + col] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] argb = new int[width * height];
        Image behind;
        try {
            behind = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalStateException("no pixels behind this Graphics");
        }
        behind.getRGB(argb, 0, width, x + g.getTranslateX(),
                y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12
                        | (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | (c >> 4 & 0xf));
            }
        }
    }
}
