package com.norvovik.powergrasp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import unnamed.ImageTransform;

/**
 * Helps in the resizing of an image.
 *
 */
public class ImageResizer implements ImageTransform {

  /**
   * Resizes an image using AMMS, re-encoding it as a JPEG of quality 100.
   * Returns null if resizing fails.
   */
  public final Image resize(Image image, int newWidth, int newHeight) {
    Image returnValue = null;
    try {
      // First process the image
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      MediaProcessor mediaProc = GlobalManager
          .createMediaProcessor("image/raw");

      mediaProc.setInput(image);
      mediaProc.setOutput(baos);
      ImageTransformControl imageTransform = (ImageTransformControl) mediaProc
          .getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
      imageTransform.setEnabled(true);
      imageTransform.setEnforced(true);
      imageTransform.setTargetSize(newWidth, newHeight, 0);

      // set image format and quality
      ImageFormatControl imageFormat = (ImageFormatControl) mediaProc
          .getControl("javax.microedition.amms.control.ImageFormatControl");
      imageFormat.setFormat("image/jpeg");
      imageFormat.setParameter("quality", 100);
      mediaProc.complete();
      baos.close();
      System.out.println("Image successfully resized to size " + newWidth
          + ", " + newHeight);
      returnValue = Image.createImage(new ByteArrayInputStream(baos
          .toByteArray()));
    } catch (IOException e) {
      e.printStackTrace();
    } catch (MediaException e) {
      e.printStackTrace();
    }
    return returnValue;
  }

}
