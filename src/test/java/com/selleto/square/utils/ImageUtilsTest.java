/*
 * Checks ImageUtils crops, resizes, circular masks and PNG save and open on grid images whose
 * pixels encode their own coordinates. Each assertion reads back which source pixel landed at a
 * given spot.
 */
package com.selleto.square.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsTest {

	/**
	 * Each pixel holds its column in the upper ten bits and its row in the lower ten, so a result
	 * tells where it came from.
	 */
	private static BufferedImage grid(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// x << 10 | y fits the 24 RGB bits while both are below 1024; every grid here is
				// at most 1000 wide and high.
				image.setRGB(x, y, x << 10 | y);
			}
		}
		return image;
	}

	private static int[] origin(BufferedImage image, int x, int y) {
		int rgb = image.getRGB(x, y);
		// Undoes grid's packing: column from bits 10 to 19, row from bits 0 to 9.
		return new int[] { (rgb >> 10) & 0x3ff, rgb & 0x3ff };
	}

	@Test
	void centralRectIsCentredBothWays() {
		// Ratio 0.5 of the shorter side, 600, gives a 300 square; its corner is at (1000 − 300) /
		// 2 = 350 and (600 − 300) / 2 = 150.
		BufferedImage wide = ImageUtils.centralRect(grid(1000, 600), 0.5f);
		assertEquals(300, wide.getWidth());
		assertEquals(300, wide.getHeight());
		assertEquals(350, origin(wide, 0, 0)[0]);
		assertEquals(150, origin(wide, 0, 0)[1]);
		BufferedImage tall = ImageUtils.centralRect(grid(600, 1000), 0.5f);
		assertEquals(150, origin(tall, 0, 0)[0]);
		assertEquals(350, origin(tall, 0, 0)[1]);
		// With no ratio the square spans the whole shorter side, 600.
		assertEquals(600, ImageUtils.centralRect(grid(600, 1000)).getWidth());

		ColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		// A grey-and-alpha image with no predefined type; at ratio 1 its 40 × 20 gives a 20-wide
		// square.
		BufferedImage custom = new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(40, 20), false, null);
		assertEquals(20, ImageUtils.centralRect(custom, 1f).getWidth());
	}

	@Test
	void resizeCropCircleAndFiles(@TempDir Path dir) throws Exception {
		BufferedImage image = grid(1000, 750);
		// 750 × 200 / 1000 = 150 keeps the 4:3 shape.
		assertEquals(150, ImageUtils.resizeImageToFixedWidth(image, 200).getHeight());
		// 1000 × 200 / 750 = 266.67, cut down to 266.
		assertEquals(266, ImageUtils.resizeImageToFixedHeight(image, 200).getWidth());
		BufferedImage crop = ImageUtils.cropCenter(image, 100, 50);
		// The 100 × 50 crop starts at (1000 − 100) / 2 = 450 and (750 − 50) / 2 = 350.
		assertEquals(450, origin(crop, 0, 0)[0]);
		assertEquals(350, origin(crop, 0, 0)[1]);

		BufferedImage circle = ImageUtils.makeCircular(grid(40, 40));
		// The corner outside the circle has alpha 0; the centre is fully opaque.
		assertEquals(0, circle.getRGB(0, 0) >>> 24);
		assertEquals(255, circle.getRGB(20, 20) >>> 24);

		File file = dir.resolve("grid.png").toFile();
		ImageUtils.save(crop, "png", file);
		BufferedImage opened = ImageUtils.open(file);
		assertEquals(100, opened.getWidth());
		// PNG is lossless, so the last pixel comes back unchanged.
		assertEquals(crop.getRGB(99, 49), opened.getRGB(99, 49));
	}
}
