package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Abstraction for resizing procedures
 */
public interface ImageTransform
{
    /**
     * Resizes given image to a new width and height
     * 
     * @param source Image to transform
     * @param width New width
     * @param height New height
     * @return Rescaled image
     */
    public Image resize(Image source, int width, int height);
}
