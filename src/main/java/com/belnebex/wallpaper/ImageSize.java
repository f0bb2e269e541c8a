package com.belnebex.wallpaper;

/**
 * The width and height of an image in pixels.
 */
class ImageSize {
    public int width;
    public int height;

    public ImageSize() {
    }

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ImageSize(ImageSize src) {
        this(src.width, src.height);
    }

    public void swapWidthHeight() {
        int w = width;
        width = height;
        height = w;
    }
}
