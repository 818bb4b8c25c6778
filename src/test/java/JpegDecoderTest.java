/*
 * Checks JpegDecoder against ImageIO by making small JPEGs with ImageIO's writer and decoding them
 * with both. makeJpeg builds 4:2:0, 4:4:4 and grey files, with restart markers on request.
 * decodeMatchingImageIo compares every output pixel per channel within a tolerance, at full size
 * and shrunk sizes. decodeInPieces feeds one decoder the stream in slices, carrying over the bytes
 * each call leaves, to show that incremental input gives the same pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class JpegDecoderTest {
    /**
     * Neither size is a multiple of 8, so blocks at the right and bottom edges are partial.
     */
    private static final int WIDTH = 101;
    private static final int HEIGHT = 77;
    /**
     * Largest allowed gap between the two decoders for each 8-bit channel.
     */
    private static final int TOLERANCE = 24;

    // smooth colours from blue to red under a fine grey pattern, written by ImageIO with the first component
    // sampled lumaSampling times each way (2 gives 4:2:0, 1 gives 4:4:4 or grey), and a restart interval when it is above 0
    private static byte[] makeJpeg(int imageType, int lumaSampling, int restartInterval) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, imageType);
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                // A pattern of amplitude up to 80 is added to every channel, then clamped to
                // 0..255; at x = 50 the red base is 50 * 255 / 101 = 126.
                int grey = (int) (80 * Math.sin(x * 1.1) * Math.sin(y * 0.9));
                int red = Math.max(0, Math.min(255, x * 255 / WIDTH + grey));
                int green = Math.max(0, Math.min(255, y * 255 / HEIGHT + grey));
                int blue = Math.max(0, Math.min(255, 255 - x * 255 / WIDTH + grey));
                image.setRGB(x, y, red << 16 | green << 8 | blue);
            }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        String format = "javax_imageio_jpeg_image_1.0";
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        // Only the first component gets the factor, so with 2 the others stay at 1 and are
        // subsampled 2:1 each way.
        IIOMetadataNode luma = (IIOMetadataNode) root.getElementsByTagName("componentSpec").item(0);
        luma.setAttribute("HsamplingFactor", Integer.toString(lumaSampling));
        luma.setAttribute("VsamplingFactor", Integer.toString(lumaSampling));
        if (restartInterval > 0) {
            IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", Integer.toString(restartInterval));
            markers.insertBefore(dri, markers.getFirstChild());
        }
        // The edited tree only takes effect once it is set back here.
        metadata.setFromTree(format, root);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so its buffered bytes reach the array.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(new IIOImage(image, null, metadata));
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    // decodes the bytes in one call and checks every pixel against ImageIO's reading of them at (x << shift, y << shift);
    // a grey picture is checked against its samples, as getRGB would change their gamma
    private static JpegDecoder decodeMatchingImageIo(byte jpeg[], int shift) throws IOException {
        JpegDecoder decoder = new JpegDecoder();
        // Zero means no input was left unconsumed.
        assertEquals(0, decoder.decode(jpeg, 0, jpeg.length, shift, false));
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
        // Each side is shifted right, e.g. with shift 2, 101 gives 25 and 77 gives 19.
        assertEquals(expected.getWidth() >> shift, decoder.outputWidth);
        assertEquals(expected.getHeight() >> shift, decoder.height);
        for (int y = 0; y < decoder.height; y++)
            for (int x = 0; x < decoder.outputWidth; x++) {
                // Multiplying by 0x10101 copies a grey sample into all three bytes, so 0x80
                // becomes 0x808080.
                int want = expected.getRaster().getNumBands() == 1 ? expected.getRaster().getSample(x << shift, y << shift, 0) * 0x10101
                        : expected.getRGB(x << shift, y << shift);
                int got = decoder.outputPixels[y * decoder.outputWidth + x];
                // Checks blue, green and red separately at bits 0, 8 and 16, ignoring alpha.
                for (int bit = 0; bit < 24; bit += 8)
                    assertTrue("pixel " + x + "," + y + " shift " + shift + ": " + Integer.toHexString(got) + " for " + Integer.toHexString(want & 0xffffff),
                            Math.abs((want >> bit & 0xff) - (got >> bit & 0xff)) <= TOLERANCE);
            }
        return decoder;
    }

    // hands the bytes over in pieces, each call given the leftover of the one before and the next piece
    private static int[] decodeInPieces(byte jpeg[], int pieceSize) {
        JpegDecoder decoder = new JpegDecoder();
        byte buffer[] = new byte[0];
        // Each round appends the next piece to what the previous call left. decode returns the
        // count of trailing bytes it did not use, and those alone are kept.
        for (int pos = 0; pos < jpeg.length; pos += pieceSize) {
            int piece = Math.min(pieceSize, jpeg.length - pos);
            byte next[] = Arrays.copyOf(buffer, buffer.length + piece);
            System.arraycopy(jpeg, pos, next, buffer.length, piece);
            int left = decoder.decode(next, 0, next.length, 0, false);
            buffer = Arrays.copyOfRange(next, next.length - left, next.length);
        }
        // Once the last piece is in, nothing may remain.
        assertEquals(0, buffer.length);
        return decoder.outputPixels;
    }

    @Test
    public void sizeProbeReturnsWidthAndHeight() throws IOException {
        byte jpeg[] = makeJpeg(BufferedImage.TYPE_INT_RGB, 2, 0);
        // 101 << 16 | 77 is 0x0065004D.
        assertEquals(WIDTH << 16 | HEIGHT, new JpegDecoder().decode(jpeg, 0, jpeg.length, 0, true));
    }

    // 4:2:0, 4:4:4 and grey
    private static byte[][] makeJpegsOfEachLayout() throws IOException {
        return new byte[][] {makeJpeg(BufferedImage.TYPE_INT_RGB, 2, 0), makeJpeg(BufferedImage.TYPE_INT_RGB, 1, 0),
                makeJpeg(BufferedImage.TYPE_BYTE_GRAY, 1, 0)};
    }

    @Test
    public void fullDecodeMatchesImageIo() throws IOException {
        for (byte jpeg[] : makeJpegsOfEachLayout())
            decodeMatchingImageIo(jpeg, 0);
    }

    @Test
    public void scaledDecodeMatchesImageIo() throws IOException {
        // Shifts 1 to 3 shrink each side to a half, a quarter and an eighth.
        for (byte jpeg[] : makeJpegsOfEachLayout())
            for (int shift = 1; shift <= 3; shift++)
                decodeMatchingImageIo(jpeg, shift);
    }

    @Test
    public void piecesGiveTheSamePixelsAsOneCall() throws IOException {
        // 4:2:0 with a restart interval of two MCUs, so small pieces also cut through restart
        // markers.
        byte jpeg[] = makeJpeg(BufferedImage.TYPE_INT_RGB, 2, 2);
        // Reference pixels from a single call, already matched against ImageIO.
        JpegDecoder whole = decodeMatchingImageIo(jpeg, 0);
        for (int pieceSize : new int[] {1, 2, 7})
            assertArrayEquals("pieces of " + pieceSize, whole.outputPixels, decodeInPieces(jpeg, pieceSize));

        // cut inside the first Huffman table segment: the whole segment is handed back
        int marker = 0;
        // Finds the first FF C4 pair, the DHT marker in the JPEG standard.
        while ((jpeg[marker] & 0xff) != 0xff || (jpeg[marker + 1] & 0xff) != 0xc4)
            marker++;
        // The 10 bytes from FF C4 onward do not finish the segment, so everything before the
        // marker is used and those 10 come back.
        assertEquals(10, new JpegDecoder().decode(jpeg, 0, marker + 10, 0, false));
    }
}
