package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Class for image gradients
 * 
 */
public class GradientImages {

	private GradientImages() {}
	
	/**
	 * Image creator, used to create the gradient.
	 * @param base Base color of the gradient
	 * @param width Width of the gradient
	 * @param height Height of the gradient
	 * 
	 * @return the image created
	 */
	
	public static Image createGradient(int base, int width, int height) {		
		int edge = height / 5,
			step;
		if (width > 180) {
			step = 2;
		} else {
			step = 1;
		}
		if (edge > height / 2) {
			throw new IllegalArgumentException("Edge can't be more than half the height");
		}
		int[] pixelArray = new int[width * height];
		
		int alpha = 255,
			bottomEdgeStart = height - (edge + 1),
			fade = 255 - width / step,
			dy = fade / (edge + 1),
			y = 0,
			pixel;

		
		for (int i = 0; i < pixelArray.length; i++) {
			if ((i % width == 0)) {
			  alpha = 255;
				if (y <= edge) {
					fade -= dy;
				} else if (y >= bottomEdgeStart) {
					fade += dy;
				} else {
					fade = 0;
				}
				y++;
			}
			pixel = (alpha - fade) << 24;
			pixel |= base;
			pixelArray[i] = pixel;
			if (i % step == 0) {
				--alpha;
			}
		}
		return Image.createRGBImage(pixelArray, width, height, true);
	}
}
