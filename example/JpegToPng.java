/*
 * Reads a JPEG, prints its size from a probe decode, then decodes it shrunk by 2^shift each way
 * and saves the pixels as a PNG.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

// usage: JpegToPng in.jpg out.png [shift]
public class JpegToPng {
    public static void main(String args[]) throws Exception {
        byte data[] = Files.readAllBytes(new File(args[0]).toPath());
        int shift = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        JpegDecoder decoder = new JpegDecoder();
        int size = decoder.decode(data, 0, data.length, 0, true);
        // The probe puts the width in the high 16 bits and the height in the low 16.
        System.out.println("size: " + (size >>> 16) + " x " + (size & 0xffff));
        decoder.decode(data, 0, data.length, shift, false);
        // outputWidth is also the row stride of outputPixels.
        BufferedImage image = new BufferedImage(decoder.outputWidth, decoder.height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, decoder.outputWidth, decoder.height, decoder.outputPixels, 0, decoder.outputWidth);
        ImageIO.write(image, "png", new File(args[1]));
    }
}
