package com.selleto.square.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageUtils {

	public static BufferedImage resizeImageToFixedWidth(BufferedImage originalImage, int width) {
		int originalWidth = originalImage.getWidth();
		int originalHeight = originalImage.getHeight();
		// Integer division truncates. A 1000x750 image at width 200 gives height 150. A result of
		// 0 makes the BufferedImage constructor throw.
		int height = (width * originalHeight) / originalWidth;

		// The output is always ARGB, whatever the source type.
		BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();

		return resizedImage;
	}

	public static BufferedImage resizeImageToFixedHeight(BufferedImage originalImage, int height) {
		int originalWidth = originalImage.getWidth();
		int originalHeight = originalImage.getHeight();
		// Integer division truncates. A 750x1000 image at height 200 gives width 150.
		int width = (height * originalWidth) / originalHeight;

		BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();

		return resizedImage;
	}

	public static BufferedImage createImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public static BufferedImage centralRect(BufferedImage originalImage, float scale_factor) {
		// Ottieni le dimensioni dell'immagine originale
		int originalWidth = originalImage.getWidth();
		int originalHeight = originalImage.getHeight();

		// check sul range valido del fattore di scala
		if (scale_factor < 0f) {
			// The factor is clamped to [0, 1]. A factor of 0 gives a 0-pixel side, which the
			// BufferedImage constructor rejects.
			scale_factor = 0f;
		} else if (scale_factor > 1f) {
			scale_factor = 1f;
		}

		// The source image type is reused, except TYPE_CUSTOM, which the constructor rejects and
		// which becomes ARGB.
		int type = originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : originalImage.getType();

		// Calcola l'offset per centrare l'immagine
		if (originalWidth >= originalHeight) {
			// Ritaglia verticalmente
			int newDimension = (int) (originalHeight * scale_factor);
			BufferedImage resizedImage = new BufferedImage(newDimension, newDimension, type);
			Graphics2D g = resizedImage.createGraphics();
			// The square is centred both ways. For 1000x600 at 0.5, the side is 300, x is 350, and
			// rows 150-449 are used.
			int x = (originalWidth - newDimension) / 2;
			int y = (originalHeight - newDimension) / 2;

			// Disegna l'immagine centrata del fattore di scala scelto
			g.drawImage(originalImage, 0, 0, newDimension, newDimension, x, y, x + newDimension, y + newDimension, null);
			g.dispose();
			return resizedImage;

		} else {
			// Ritaglia orizzontalmente
			int newDimension = (int) (originalWidth * scale_factor);
			BufferedImage resizedImage = new BufferedImage(newDimension, newDimension, type);
			Graphics2D g = resizedImage.createGraphics();
			// The square is centred both ways.
			int x = (originalWidth - newDimension) / 2;
			int y = (originalHeight - newDimension) / 2;

			// Disegna l'immagine centrata del fattore di scala scelto
			g.drawImage(originalImage, 0, 0, newDimension, newDimension, x, y, x + newDimension, y + newDimension, null);
			g.dispose();
			return resizedImage;
		}
	}

	public static BufferedImage makeCircular(BufferedImage img) {
		// The diameter is the shorter side. The whole image is scaled into a diameter-sized
		// square, so a non-square source is squashed, not cropped.
		int diameter = Math.min(img.getWidth(), img.getHeight());

		// Buffer con supporto alla trasparenza
		BufferedImage circleBuffer = new BufferedImage(diameter, diameter, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = circleBuffer.createGraphics();

		// Fuori dal cerchio resta trasparente (non disegnare sfondo)
		g2.setClip(new Ellipse2D.Float(0, 0, diameter, diameter));

		// Disegna l'immagine dentro il cerchio
		g2.drawImage(img, 0, 0, diameter, diameter, null);
		g2.dispose();

		return circleBuffer;
	}

	public static BufferedImage cropCenter(BufferedImage image, int width, int height) {
		// If the requested size is larger than the image, the offset is negative and getSubimage
		// throws. The result shares pixel data with the source.
		int x = (image.getWidth() - width) / 2;
		int y = (image.getHeight() - height) / 2;
		return image.getSubimage(x, y, width, height);
	}

	public static BufferedImage centralRect(BufferedImage image) {
		// A factor of 1 gives the largest square the shorter side allows.
		return centralRect(image, 1f);
	}

	public static BufferedImage open(File file) throws Exception {
		// ImageIO.read returns null when no installed reader recognises the data.
		return ImageIO.read(file);
	}

	public static BufferedImage open(URL url) throws Exception {
		return ImageIO.read(url);
	}

	public static void save(BufferedImage image, String format, File file) throws Exception {
		ImageIO.write(image, format, file);
	}

	public static void save(BufferedImage image, String format, OutputStream out) throws Exception {
		ImageIO.write(image, format, out);
	}

	public static BufferedImage getSubImage(BufferedImage originalImage, int x, int y, int width, int height) {
		return originalImage.getSubimage(x, y, width, height);
	}

}
