package javax.microedition.amms;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.MediaProcessor (an interface there), as an "image/raw"
 * processor: takes an lcdui Image, applies its ImageTransformControl and encodes the result in the format of its
 * ImageFormatControl (JPEG) into the output stream, using the host JDK's imaging. Only the members
 * ImageResizer calls. Runs in the host JVM.
 */
public class MediaProcessor {

    private Image input;
    private OutputStream output;
    private final Transform transform = new Transform();
    private final Format format = new Format();

    MediaProcessor() {
    }

    /** Sets the image to process: an lcdui Image. */
    public void setInput(Object image) throws MediaException {
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("Input is not an Image: " + image);
        }
        input = (Image) image;
    }

    public void setOutput(OutputStream output) {
        if (output == null) {
            throw new IllegalArgumentException("Output stream is null");
        }
        this.output = output;
    }

    /** Returns the control of the given (fully qualified) interface name, or null if there is none. */
    public Control getControl(String controlType) {
        if (ImageTransformControl.class.getName().equals(controlType)) {
            return transform;
        }
        if (ImageFormatControl.class.getName().equals(controlType)) {
            return format;
        }
        return null;
    }

    /** Processes the input into the output, returning when done. */
    public void complete() throws MediaException {
        if (input == null || output == null) {
            throw new IllegalStateException("Input or output not set");
        }
        int w = input.getWidth();
        int h = input.getHeight();
        int[] argb = new int[w * h];
        input.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage source = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        source.setRGB(0, 0, w, h, argb, 0, w);

        int targetWidth = transform.enabled && transform.width > 0 ? transform.width : w;
        int targetHeight = transform.enabled && transform.height > 0 ? transform.height : h;
        BufferedImage target = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        g.dispose();

        try {
            ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(format.quality / 100f);
            ImageOutputStream out = ImageIO.createImageOutputStream(output);
            writer.setOutput(out);
            writer.write(null, new IIOImage(target, null, null), param);
            writer.dispose();
            out.flush();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private static final class Transform implements ImageTransformControl {
        boolean enabled;
        int width;
        int height;

        public void setEnabled(boolean enable) {
            enabled = enable;
        }

        public void setEnforced(boolean enforced) {
            // this processor always applies an enabled effect
        }

        public void setTargetSize(int width, int height, int rotation) {
            if (width < 0 || height < 0 || rotation != 0) {
                throw new IllegalArgumentException("Unsupported target " + width + "x" + height + ", " + rotation);
            }
            this.width = width;
            this.height = height;
        }
    }

    private static final class Format implements ImageFormatControl {
        int quality = 75;

        public void setFormat(String format) {
            if (!"image/jpeg".equals(format)) {
                throw new IllegalArgumentException("Unsupported format: " + format);
            }
        }

        public int setParameter(String parameter, int value) {
            if (!"quality".equals(parameter) || value < 1 || value > 100) {
                throw new IllegalArgumentException("Unsupported parameter: " + parameter + "=" + value);
            }
            quality = value;
            return value;
        }
    }
}
