/*
 * Decodes sequential Huffman-coded JPEG data incrementally into packed 0xRRGGBB pixels, optionally
 * shrunk by a power of two. decode is a state machine over the input buffer: it scans markers,
 * reads quantization and Huffman tables, the frame header and scan headers, then passes
 * entropy-coded data to decodeMcus. decodeMcus pulls bits through decodeHuffman, readBits and
 * fillBits, runs inverseDct into per-component sample buffers and calls convertOutput to turn them
 * into pixels. All parsing progress lives in fields, so when the buffer runs short decode returns
 * the count of unconsumed bytes, which the caller is expected to present again followed by more
 * data. The colour, reorder and scale tables are static and loaded once by loadTables.
 */
import java.io.DataInputStream;

/**
 * One instance holds the parsing state of one image at a time; the decoding tables shared by all
 * instances are static.
 */
public class JpegDecoder {
    /**
     * Returns 0 when every byte was used or the image has ended, the number of trailing bytes left
     * unconsumed when more input is needed, or with sizeOnly the frame size packed as width << 16
     * | height, e.g. 640x480 gives 0x028001E0.
     */
    public final int decode(byte data[], int pos, int len, int shift, boolean sizeOnly) {
        // The buffer position is reset on every call, while state, skipCount, the bit buffer and
        // all counters carry over from the previous call.
        inputData = data;
        inputPos = pos;
        inputLeft = len;
        scaleShift = shift;

        int result;
        // Loops while each handler yields 0; handlers that need more bytes either return directly
        // or yield -2, which is turned into the leftover count after the loop.
        for (result = 0; result == 0; ) {
            // skip the rest of a segment that is being ignored
            for (; skipCount > 0; ) {
                // A skip longer than the available data uses it all and carries the rest into the
                // next call; returning 0 tells the caller no bytes need to be kept.
                if (skipCount >= inputLeft) {
                    skipCount -= inputLeft;
                    return 0;
                }
                inputPos += skipCount;
                inputLeft -= skipCount;
                skipCount = 0;
            }

            switch (state) {
                case 0: // start of image marker
                    if (inputLeft < 2)
                        return inputLeft;
                    // The first two bytes are taken as the start-of-image marker without being
                    // checked.
                    inputPos += 2;
                    inputLeft -= 2;
                    state = 1;
                    break;

                case 1: // looking for the next marker
                case 2:
                    if (inputLeft < 2)
                        return inputLeft;
                    // Scans until a handler sets result, a segment skip is pending or the state
                    // leaves marker scanning; bytes that are not 0xFF are passed over one at a
                    // time.
                    while (inputLeft >= 2 && result == 0 &&
                            skipCount == 0 && (state == 1 || state == 2))
                        if ((inputData[inputPos] & 0xff) != 255) {
                            inputPos++;
                            inputLeft--;
                        } else {
                            switch (inputData[inputPos + 1] & 0xff) {
                                // 0xFF00 is a stuffed byte and 0xFFFF is fill, so only one byte is
                                // dropped and a following 0xFF may still start a marker.
                                case 0:
                                case 255:
                                    inputPos++;
                                    inputLeft--;
                                    break;

                                // SOF0 or SOF1; after the length field come precision, height,
                                // width and component count, which is why ten bytes must be
                                // present before anything is consumed.
                                case 192: // frame header
                                case 193:
                                    if (inputLeft < 4)
                                        return inputLeft;
                                    segmentLength = (inputData[inputPos + 2] & 0xff) << 8 | inputData[inputPos + 3] & 0xff;
                                    if (inputLeft < 10)
                                        return inputLeft;
                                    // With marker and length consumed, precision is at +0, height
                                    // at +1..+2, width at +3..+4 and the component count at +5.
                                    inputPos += 4;
                                    inputLeft -= 4;
                                    // The length counts its own two bytes; after the six header
                                    // bytes below, what is left is the 3-byte-per-component list
                                    // read in state 3.
                                    segmentLength -= 2;
                                    imageWidth = (inputData[inputPos + 3] & 0xff) << 8 | inputData[inputPos + 4] & 0xff;
                                    imageHeight = (inputData[inputPos + 1] & 0xff) << 8 | inputData[inputPos + 2] & 0xff;
                                    // A size query stops here and puts the state back to 0 so the
                                    // next call parses from a start marker again.
                                    if (sizeOnly) {
                                        state = 0;
                                        return imageWidth << 16 | imageHeight;
                                    }
                                    // Output size is the image size shifted down with fractions
                                    // dropped, e.g. width 640 with shift 1 gives 320.
                                    outputWidth = imageWidth >> scaleShift;
                                    height = imageHeight >> scaleShift;
                                    outputPixels = new int[outputWidth * height];
                                    componentCount = inputData[inputPos + 5] & 0xff;
                                    // Until a scan header says otherwise every component uses DC
                                    // slot 0 and AC slot 4, the first AC slot.
                                    for (int v = 0; v < 3; v++) {
                                        huffmanTableIds[v << 1] = 0;
                                        huffmanTableIds[(v << 1) + 1] = 4;
                                    }

                                    resetBitState();
                                    inputPos += 6;
                                    inputLeft -= 6;
                                    segmentLength -= 6;
                                    state = 3;
                                    break;

                                // EOI: state 6 makes this and every later call return 0.
                                case 217: // end of image
                                    inputPos += 2;
                                    inputLeft -= 2;
                                    state = 6;
                                    break;

                                case 219: // quantization tables
                                    result = readQuantTables();
                                    break;

                                case 196: // Huffman tables
                                    result = readHuffmanTables();
                                    break;

                                // DRI: the length minus the four bytes for length and interval is
                                // left to skip, so a standard 4-byte segment leaves 0; the
                                // interval counts MCUs.
                                case 221: // restart interval
                                    if (inputLeft < 6)
                                        return inputLeft;
                                    skipCount = (inputData[inputPos + 2] & 0xff) << 8 | inputData[inputPos + 3] & 0xff;
                                    restartInterval = (inputData[inputPos + 4] & 0xff) << 8 | inputData[inputPos + 5] & 0xff;
                                    restartCounter = 0;
                                    inputPos += 6;
                                    inputLeft -= 6;
                                    skipCount -= 4;
                                    break;

                                // SOS: the whole segment must be buffered before parsing so it is
                                // never abandoned partway through.
                                case 218: // start of scan
                                    if (inputLeft < 4)
                                        return inputLeft;
                                    segmentLength = (inputData[inputPos + 2] & 0xff) << 8 | inputData[inputPos + 3] & 0xff;
                                    if (inputLeft < segmentLength + 2)
                                        return inputLeft;
                                    scanComponentCount = inputData[inputPos + 4] & 0xff;
                                    inputPos += 5;
                                    inputLeft -= 5;
                                    // Subtracts the length field and count byte; each component
                                    // spec then takes two bytes, and whatever remains is jumped
                                    // over after the loop.
                                    segmentLength -= 3;
                                    for (int k = 0; k < scanComponentCount; k++) {
                                        int id = inputData[inputPos] & 0xff;
                                        // Defaults to the scan position k; replaced by the
                                        // matching frame component index when the id is found, and
                                        // setting comp past the end stops the search.
                                        scanComponentIndices[k] = k;
                                        for (int comp = 0; comp < componentCount; comp++)
                                            if (id == componentIds[comp]) {
                                                scanComponentIndices[k] = comp;
                                                comp = componentCount;
                                            }

                                        // High nibble picks the DC slot, low nibble the AC slot
                                        // offset by 4 because AC tables follow the four DC ones,
                                        // e.g. 0x11 gives DC 1 and AC 5.
                                        int tables = inputData[inputPos + 1] & 0xff;
                                        huffmanTableIds[scanComponentIndices[k] << 1] = tables >> 4;
                                        huffmanTableIds[(scanComponentIndices[k] << 1) + 1] = 4 + (tables & 0xf);
                                        inputPos += 2;
                                        inputLeft -= 2;
                                        segmentLength -= 2;
                                    }

                                    // Each scan restarts DC prediction, the bit buffer, the
                                    // component rotation and the row count before entropy data is
                                    // read.
                                    resetBitState();
                                    unitInComponent = 0;
                                    currentComponent = 0;
                                    restartCounter = 0;
                                    rowsDone = 0;
                                    startScan();
                                    inputPos += segmentLength;
                                    inputLeft -= segmentLength;
                                    state = 4;
                                    break;

                                // The length includes its own two bytes, hence the minus 2 once
                                // marker and length are consumed; the body is then dropped by the
                                // skip loop, possibly across calls.
                                default: // any other segment is skipped
                                    if (inputLeft < 4)
                                        return inputLeft;
                                    skipCount = (inputData[inputPos + 2] & 0xff) << 8 | inputData[inputPos + 3] & 0xff;
                                    inputPos += 4;
                                    inputLeft -= 4;
                                    skipCount -= 2;
                                    break;
                            }
                        }
                    break;

                case 3: // component specifications of the frame header
                    // All component specs must be buffered together.
                    if (inputLeft < componentCount * 3)
                        return inputLeft;
                    for (int comp = 0; comp < componentCount; comp++) {
                        componentIds[comp] = inputData[inputPos] & 0xff;
                        // High nibble is the horizontal factor, low nibble the vertical; the
                        // largest of each over all components sets the MCU size.
                        int sampling = inputData[inputPos + 1] & 0xff;
                        int vFactor = sampling & 0xf;
                        int hFactor;
                        if ((hFactor = sampling >>> 4) > maxHSampling)
                            maxHSampling = hFactor;
                        if (vFactor > maxVSampling)
                            maxVSampling = vFactor;
                        hSamplingFactors[comp] = hFactor;
                        vSamplingFactors[comp] = vFactor;
                        quantIndices[comp] = inputData[inputPos + 2] & 0xff;
                        inputPos += 3;
                        inputLeft -= 3;
                        segmentLength -= 3;
                    }

                    // Any bytes left in the frame header after the component specs are skipped.
                    if (segmentLength > 0)
                        skipCount = segmentLength;
                    for (int comp = 0; comp < componentCount; comp++) {
                        // Component width in samples rounded up, then in 8-sample blocks rounded
                        // up, e.g. width 100 with h 1 and maxH 2 gives (100+1)/2 = 50 samples and
                        // (50+7)/8 = 7 blocks.
                        blocksPerLine[comp] = ((imageWidth * hSamplingFactors[comp] + maxHSampling - 1) / maxHSampling + 7) / 8;
                        // At full size a component buffer holds one MCU row, v block rows of
                        // blocksPerLine blocks; when scaling it holds one MCU of v by h blocks.
                        if (scaleShift == 0) {
                            componentData[comp] = new byte[64 * blocksPerLine[comp] * vSamplingFactors[comp]];
                            continue;
                        }
                        componentData[comp] = new byte[64 * vSamplingFactors[comp] * hSamplingFactors[comp]];
                    }

                    rowsDone = 0;
                    if (componentCount > 1) {
                        // Width and height rounded up to whole MCUs, e.g. width 100 with maxH 2
                        // gives 16 * ((100+15)/16) = 112.
                        paddedWidth = (maxHSampling << 3) * ((imageWidth + 8 * maxHSampling - 1) / (maxHSampling << 3));
                        paddedHeight = (maxVSampling << 3) * ((imageHeight + 8 * maxVSampling - 1) / (maxVSampling << 3));
                    }
                    // State 2 resumes marker scanning and behaves the same as state 1.
                    state = 2;
                    break;

                case 4: // entropy-coded data
                    result = decodeMcus();
                    break;

                case 5: // waiting for a restart marker
                    for (; state == 5; ) {
                        if (inputLeft < 2)
                            return inputLeft;
                        // Non-0xFF bytes and stuffed 0xFF00 pairs before the marker are passed
                        // over.
                        if ((inputData[inputPos] & 0xff) != 255 || inputData[inputPos + 1] == 0) {
                            inputPos++;
                            inputLeft--;
                            continue;
                        }
                        // RST0 to RST7 resume entropy decoding after the marker.
                        if ((inputData[inputPos + 1] & 0xff) >= 208 && (inputData[inputPos + 1] & 0xff) <= 215) {
                            state = 4;
                            inputPos += 2;
                            inputLeft -= 2;
                            break;
                        }
                        // Any other marker is left unconsumed for the marker scanner, and state 2
                        // ends this loop.
                        state = 2;
                    }

                    break;

                case 6: // finished
                    return 0;
            }
        }

        // -2 from a table reader or the block decoder means the current item was not fully
        // buffered; the leftover count lets the caller resend it.
        if (result == -2)
            return inputLeft;
        else
            return result;
    }

    /**
     * Tops up the left-aligned bit buffer a byte at a time while at least 8 bits are free; a
     * stuffed 0xFF00 adds one 0xFF and consumes both bytes, while 0xFF followed by anything else,
     * or as the last byte, stops filling so a marker stays in the input.
     */
    private void fillBits() {
        for (; bitCount <= 24 && inputLeft > 0; ) {
            int next;
            if ((next = inputData[inputPos] & 0xff) == 255) {
                if (inputLeft >= 2 && inputData[inputPos + 1] == 0) {
                    inputPos++;
                    inputLeft--;
                } else {
                    return;
                }
            }
            inputPos++;
            inputLeft--;
            // Places the byte just below the bits already held, e.g. with bitCount 8 it lands in
            // bits 16 to 23.
            bitBuffer |= next << 24 - bitCount;
            bitCount += 8;
        }

    }

    /**
     * Turns decoded samples into packed 0xRRGGBB pixels, either for the whole MCU row just
     * finished (reduced false, into outputPixels at its image rows) or for one MCU (reduced true,
     * into reducedPixels from row 0). Sample positions advance in 11-bit fixed point so subsampled
     * components are stretched to the full grid.
     */
    private void convertOutput(boolean reduced) {
        // One MCU row covers 8 * maxV image rows, starting at rowsDone times that.
        int rows = maxVSampling << 3;
        int firstRow = rows * rowsDone;
        int rowPos[] = new int[3];
        int rowStep[] = new int[3];
        int colPos[] = new int[3];
        int colStep[] = new int[3];
        if (componentCount == 3) {
            rowPos[0] = 0;
            // Row step in 1/2048 units: v 1 with maxV 2 gives 1024, so each chroma row serves two
            // output rows, while v equal to maxV gives 2048, one row each.
            rowStep[0] = (vSamplingFactors[0] << 11) / maxVSampling;
            colStep[0] = (hSamplingFactors[0] << 11) / maxHSampling;
            rowPos[1] = 0;
            rowStep[1] = (vSamplingFactors[1] << 11) / maxVSampling;
            colStep[1] = (hSamplingFactors[1] << 11) / maxHSampling;
            rowPos[2] = 0;
            rowStep[2] = (vSamplingFactors[2] << 11) / maxVSampling;
            colStep[2] = (hSamplingFactors[2] << 11) / maxHSampling;
        }
        if (!reduced) {
            visibleWidth = imageWidth;
        } else {
            // In reduced mode only the current MCU's columns are drawn; the last MCU of a row
            // (blocksLeftInRow already 0) gets the leftover width, e.g. width 100 with 16-pixel
            // MCUs leaves 4, and an exact fit giving 0 becomes a full MCU width.
            visibleWidth = blocksLeftInRow == 0 ? imageWidth % (maxHSampling << 3) : maxHSampling << 3;
            if (visibleWidth == 0)
                visibleWidth = maxHSampling << 3;
        }
        int pixels[] = reduced ? reducedPixels : outputPixels;
        for (int row = 0; row < rows; row++) {
            // Rows in the padding below the image are not drawn.
            if (firstRow + row >= imageHeight)
                continue;
            if (componentCount == 3) {
                int dst = (firstRow + row) * imageWidth;
                if (reduced) {
                    // position of the current block in the full-size image
                    int blockPos = dst + (paddedWidth - ((blocksLeftInRow / blocksPerMcu + 1) * maxHSampling << 3));
                    // Recorded only on the first drawn row, counting MCUs back from the end of the
                    // padded row, e.g. padded width 112, 16-pixel MCUs and 6 MCUs still left give
                    // column 112 - 7 * 16 = 0.
                    if (pendingPixelPos == -1)
                        pendingPixelPos = blockPos;
                    // reducedPixels is one MCU wide, so its rows are 8 * maxH pixels apart.
                    dst = row * maxHSampling << 3;
                }
                // Each component's source row is its fixed-point row position times a stride of
                // one MCU width (reduced) or one full buffer row.
                int srcRow = rowPos[0] >> 11;
                int stride = (reduced ? hSamplingFactors[0] : blocksPerLine[0]) << 3;
                int yOffset = srcRow * stride;
                rowPos[0] += rowStep[0];
                colPos[0] = 0;
                srcRow = rowPos[1] >> 11;
                stride = (reduced ? hSamplingFactors[1] : blocksPerLine[1]) << 3;
                int cbOffset = srcRow * stride;
                rowPos[1] += rowStep[1];
                colPos[1] = 0;
                srcRow = rowPos[2] >> 11;
                stride = (reduced ? hSamplingFactors[2] : blocksPerLine[2]) << 3;
                int crOffset = srcRow * stride;
                rowPos[2] += rowStep[2];
                colPos[2] = 0;
                // Fast path for 2:1 horizontal chroma: each chroma sample and its colour terms
                // serve two adjacent luma samples.
                if (hSamplingFactors[0] == 2 && hSamplingFactors[1] == 1 && hSamplingFactors[2] == 1) {
                    int x = 0;
                    while (x < visibleWidth >> 1) {
                        int luma = componentData[0][yOffset + (x << 1)] & 0xff;
                        int cb = componentData[1][cbOffset + x] & 0xff;
                        int cr = componentData[2][crOffset + x] & 0xff;
                        // Red and blue terms come from per-value tables, green from the centred
                        // chroma in 1/2048 units with 1024 added for rounding; sums are offset by
                        // 256 so values from -256 to 511 index clampTable's 768 entries.
                        short redDelta = crToRed[cr];
                        short blueDelta = cbToBlue[cb];
                        cb -= 128;
                        cr -= 128;
                        int greenDelta = cb * 705 + cr * 1463 + 1024 >> 11;
                        short red = clampTable[luma + redDelta + 256];
                        short green = clampTable[luma - greenDelta + 256];
                        short blue = clampTable[luma + blueDelta + 256];
                        pixels[dst++] = red << 16 | green << 8 | blue;
                        luma = componentData[0][yOffset + (x << 1) + 1] & 0xff;
                        red = clampTable[luma + redDelta + 256];
                        green = clampTable[luma - greenDelta + 256];
                        blue = clampTable[luma + blueDelta + 256];
                        pixels[dst++] = red << 16 | green << 8 | blue;
                        x++;
                    }
                    // With an odd width the pair loop stops one pixel short, so the last MCU of
                    // the row draws the final pixel on its own from the last luma column.
                    if ((imageWidth & 1) != 0 && blocksLeftInRow == 0) {
                        int last = reduced ? 8 * maxHSampling : imageWidth;
                        int luma = componentData[0][yOffset + last - 1] & 0xff;
                        int cb = componentData[1][cbOffset + (last - 1 >> 1)] & 0xff;
                        int cr = componentData[2][crOffset + (last - 1 >> 1)] & 0xff;
                        short blue = clampTable[luma + cbToBlue[cb] + 256];
                        cb -= 128;
                        cr -= 128;
                        short green = clampTable[luma - (cb * 705 + cr * 1463 + 1024 >> 11) + 256];
                        // crToRed is indexed by the uncentred value, hence adding 128 back.
                        short red = clampTable[luma + crToRed[cr + 128] + 256];
                        pixels[dst] = red << 16 | green << 8 | blue;
                    }
                } else {
                    // General path: each component's column advances by its own fixed-point step,
                    // e.g. 1024 for a half-width component so each sample is used twice.
                    for (int x = 0; x < visibleWidth; x++) {
                        int luma = componentData[0][yOffset + (colPos[0] >> 11)] & 0xff;
                        int cb = componentData[1][cbOffset + (colPos[1] >> 11)] & 0xff;
                        int cr = componentData[2][crOffset + (colPos[2] >> 11)] & 0xff;
                        colPos[0] += colStep[0];
                        colPos[1] += colStep[1];
                        colPos[2] += colStep[2];
                        short red = clampTable[luma + crToRed[cr] + 256];
                        short blue = clampTable[luma + cbToBlue[cb] + 256];
                        cb -= 128;
                        cr -= 128;
                        short green = clampTable[luma - (cb * 705 + cr * 1463 + 1024 >> 11) + 256];
                        pixels[dst++] = red << 16 | green << 8 | blue;
                    }
                }
            } else { // one component: grey
                int dst = (firstRow + row) * imageWidth;
                if (reduced) {
                    if (pendingPixelPos == -1)
                        pendingPixelPos = dst + ((blocksPerLine[0] - blocksLeftInRow - 1) << 3);
                    dst = row * maxHSampling << 3;
                }
                int src = row * ((reduced ? hSamplingFactors[0] : blocksPerLine[0]) << 3);
                for (int x = 0; x < visibleWidth; x++)
                    pixels[dst + x] = (componentData[0][src + x] & 0xff) * 0x10101;
            }
        }

    }

    /**
     * Per-component arrays hold three entries, the sixteen Huffman slots use 0-3 for DC and 4-7
     * for AC tables, and pendingPixelPos -1 means no reduced MCU is pending; the shared tables are
     * loaded before any decoding.
     */
    public JpegDecoder() {
        vSamplingFactors = new int[3];
        hSamplingFactors = new int[3];
        blocksPerLine = new int[3];
        scanComponentIndices = new int[3];
        blockIndices = new int[3];
        componentData = new byte[3][];
        huffmanTableIds = new int[6];
        huffmanMaxCodes = new int[16][];
        huffmanMinCodes = new int[16][];
        huffmanValOffsets = new short[16][];
        huffmanValues = new byte[16][];
        huffmanLookup = new byte[16][];
        dcPredictors = new short[3];
        quantIndices = new int[3];
        quantTables = new int[4][];
        pendingPixelPos = -1;
        loadTables();
        state = 0;
        skipCount = 0;
        componentCount = 0;
        restartInterval = 0;
        for (int i = 0; i < 3; i++) {
            componentData[i] = null;
            huffmanMaxCodes[i] = null;
            huffmanMinCodes[i] = null;
            huffmanValOffsets[i] = null;
            huffmanValues[i] = null;
            huffmanLookup[i] = null;
        }

    }

    /**
     * A single-component scan uses one block per MCU and counts that component's blocks per line;
     * an interleaved scan counts h*v blocks per component per MCU, e.g. 2x2 luma plus two 1x1
     * chroma gives 6, times MCUs per padded row, 112 / 16 = 7, for 42.
     */
    private void startScan() {
        if (scanComponentCount == 1) {
            int i = scanComponentIndices[currentComponent];
            blocksPerMcu = 1;
            blocksLeftInRow = ((hSamplingFactors[i] * imageWidth + maxHSampling - 1) / maxHSampling + 7) / 8;
            blockIndices[scanComponentIndices[currentComponent]] = 0;
        } else {
            blocksLeftInRow = 0;
            for (int j = 0; j < scanComponentCount; j++) {
                blocksLeftInRow += vSamplingFactors[scanComponentIndices[j]] * hSamplingFactors[scanComponentIndices[j]];
                blockIndices[scanComponentIndices[j]] = 0;
            }

            blocksPerMcu = blocksLeftInRow;
            blocksLeftInRow *= paddedWidth / (8 * maxHSampling);
        }
    }

    /**
     * Called at frame and scan start and after each restart interval, where entropy data restarts
     * on a byte boundary, so buffered bits are dropped.
     */
    private void resetBitState() {
        for (int i = 0; i < 3; i++)
            dcPredictors[i] = 0;

        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Synchronized and guarded by clampTable so the shared tables are read only once; clampTable
     * is assigned before reading, so later calls return without reading even if this one stopped
     * early.
     */
    private synchronized static void loadTables() {
        if (clampTable == null) {
            DataInputStream in = null;
            try {
                in = ResourceStreams.open(1);
                clampTable = new short[768];
                crToRed = new short[256];
                cbToBlue = new short[256];
                zigzag = new int[64];
                idctScales = new int[64];
                // each table is stored as deltas
                short acc = 0;
                for (int i = 0; i < 768; i++) {
                    // Each stored big-endian 16-bit value is the difference from the previous
                    // entry; the running sum is kept in a short.
                    acc += in.readShort();
                    clampTable[i] = acc;
                }

                acc = 0;
                for (int i = 0; i < 256; i++) {
                    acc += in.readShort();
                    crToRed[i] = acc;
                }

                acc = 0;
                for (int i = 0; i < 256; i++) {
                    acc += in.readShort();
                    cbToBlue[i] = acc;
                }

                acc = 0;
                for (int i = 0; i < 64; i++) {
                    acc += in.readShort();
                    zigzag[i] = acc;
                }

                acc = 0;
                for (int i = 0; i < 64; i++) {
                    acc += in.readShort();
                    idctScales[i] = acc;
                }

            } catch (Throwable ignored) {
                // tables keep whatever was read
            } finally {
                ResourceStreams.close(in);
            }
        }
    }

    /**
     * Reads a DQT segment, which may hold several tables; returns -2 without consuming anything
     * until the whole segment is buffered.
     */
    private int readQuantTables() {
        if (inputLeft < 4)
            return -2;
        int length = (inputData[inputPos + 2] & 0xff) << 8 | inputData[inputPos + 3] & 0xff;
        if (inputLeft < length + 2)
            return -2;
        inputPos += 4;
        inputLeft -= 4;
        for (length -= 2; length > 0; ) {
            // 1 when the table holds 16-bit values
            int wide = ((inputData[inputPos] & 0xf0) | -(inputData[inputPos] & 0xf0)) >>> 31;
            // (x | -x) has its sign bit set for any non-zero x, so the shift above yields 1 for a
            // non-zero precision nibble; the low nibble is the destination slot.
            int table = inputData[inputPos] & 0xf;
            inputPos++;
            inputLeft--;
            length--;
            quantTables[table] = new int[64];
            if (wide != 0) {
                for (int i = 0; i < 64; i++) {
                    // Entry i comes from stored position zigzag[i] and is premultiplied by
                    // idctScales[i], matching how inverseDct pairs coefficient zigzag[k] with
                    // entry k so dequantizing costs one multiply.
                    int pos = zigzag[i];
                    quantTables[table][i] = (inputData[inputPos + (pos << 1)] & 0xff) << 8 | inputData[inputPos + (pos << 1) + 1] & 0xff;
                    quantTables[table][i] *= idctScales[i];
                }

                // A 16-bit table takes 128 bytes, an 8-bit one 64.
                inputPos += 128;
                inputLeft -= 128;
                length -= 128;
                continue;
            }
            for (int i = 0; i < 64; i++) {
                int pos = zigzag[i];
                quantTables[table][i] = inputData[inputPos + pos] & 0xff;
                quantTables[table][i] *= idctScales[i];
            }

            inputPos += 64;
            inputLeft -= 64;
            length -= 64;
        }

        return 0;
    }

    /**
     * Starts with length bits (code-length index length - 1), then appends one bit at a time while
     * the code exceeds the largest code of the current length; lengths without codes have max -1
     * and are always passed. Returns -2 if bits run out.
     */
    private int decodeHuffmanSlow(int table, int length) {
        int len = length - 1;
        int code;
        if ((code = readBits(length)) < 0)
            return code;
        int bit;
        for (; len < 16 && code > huffmanMaxCodes[table][len]; ) {
            len++;
            if ((bit = readBits(1)) < 0)
                return bit;
            code = code << 1 | bit;
        }

        // Codes of one length are consecutive, so the symbol sits at that length's first value
        // index plus the distance from its smallest code.
        int index = huffmanValOffsets[table][len] + (code - huffmanMinCodes[table][len]);
        return huffmanValues[table][index] & 0xff;
    }

    /**
     * Decodes blocks in scan order until the scan ends, a restart interval completes or data runs
     * out; each block goes through Huffman decoding and inverseDct into its component buffer, and
     * finished MCUs or MCU rows are converted to pixels.
     */
    private int decodeMcus() {
        short block[] = new short[64];
        if (scaleShift != 0 && reducedPixels == null)
            reducedPixels = new int[(maxVSampling * maxHSampling) << 6];
        do {
            int comp = scanComponentIndices[currentComponent];
            for (int i = 0; i < 64; i++)
                block[i] = 0;

            // saved so that an incomplete block can be decoded again with more data
            int savedLeft = inputLeft;
            int savedBuffer = bitBuffer;
            int savedCount = bitCount;
            int dcLength;
            if ((dcLength = decodeHuffman(huffmanTableIds[comp << 1])) < 0) {
                // Rewinds by the bytes consumed since the save so the next call redecodes this
                // block from its first bit; dcPredictors is only updated after a full block, so it
                // needs no restore.
                inputPos -= savedLeft - inputLeft;
                inputLeft = savedLeft;
                bitBuffer = savedBuffer;
                bitCount = savedCount;
                return dcLength;
            }
            int dcBits;
            if ((dcBits = readBits(dcLength)) < 0) {
                inputPos -= savedLeft - inputLeft;
                inputLeft = savedLeft;
                bitBuffer = savedBuffer;
                bitCount = savedCount;
                return dcBits;
            }
            // The decoded value is a difference added to this component's previous DC value.
            block[0] = (short) (extendSign(dcLength, dcBits) + dcPredictors[comp]);
            int acTable = huffmanTableIds[(comp << 1) + 1];
            for (int pos = 1; pos < 64; ) {
                int symbol;
                if ((symbol = decodeHuffman(acTable)) < 0) {
                    inputPos -= savedLeft - inputLeft;
                    inputLeft = savedLeft;
                    bitBuffer = savedBuffer;
                    bitCount = savedCount;
                    return symbol;
                }
                // Low nibble is the bit size of the next value, high nibble the run of zeros
                // before it.
                int size = symbol & 0xf;
                int run = symbol >> 4;
                if (size != 0) {
                    int bits;
                    if ((bits = readBits(size)) < 0) {
                        inputPos -= savedLeft - inputLeft;
                        inputLeft = savedLeft;
                        bitBuffer = savedBuffer;
                        bitCount = savedCount;
                        return bits;
                    }
                    // A run past the end is pinned to the last coefficient.
                    if ((pos += run) >= 64)
                        pos = 63;
                    block[pos] = (short) extendSign(size, bits);
                    pos++;
                    continue;
                }
                // Size 0 with run 15 stands for sixteen zeros, 15 plus the one below; any other
                // size-0 symbol ends the block.
                if (run != 15)
                    break;
                pos += run;
                pos++;
            }

            dcPredictors[comp] = block[0];
            // blockIndices counts this component's blocks in the MCU row; it splits into the MCU
            // number and the block within the MCU, and blocks whose column lies past blocksPerLine
            // are padding, decoded but not stored.
            int unitInRow = blockIndices[comp] / (vSamplingFactors[comp] * hSamplingFactors[comp]);
            int unitBlock = blockIndices[comp] % (vSamplingFactors[comp] * hSamplingFactors[comp]);
            int blockCol;
            if ((blockCol = hSamplingFactors[comp] * unitInRow + unitBlock % hSamplingFactors[comp]) < blocksPerLine[comp])
                if (scaleShift == 0) {
                    // Byte offset 8 * blockCol + 64 * blocksPerLine * blockRow, e.g. column 3 of
                    // block row 1 with 7 blocks per line gives 24 + 448 = 472; the stride is one
                    // sample row of the buffer.
                    int offset = blockCol + ((unitBlock / hSamplingFactors[comp]) * blocksPerLine[comp] << 3) << 3;
                    inverseDct(comp, block, componentData[comp], offset, blocksPerLine[comp] << 3);
                } else {
                    // When scaling the buffer holds one MCU, so only the block's row and column
                    // inside it matter.
                    int offset = (unitBlock / hSamplingFactors[comp]) * (hSamplingFactors[comp] << 6) + ((unitBlock % hSamplingFactors[comp]) << 3);
                    inverseDct(comp, block, componentData[comp], offset, hSamplingFactors[comp] << 3);
                }
            blockIndices[comp]++;
            blocksLeftInRow--;
            // blocksLeftInRow falls by one per block, so a multiple of blocksPerMcu marks a
            // finished MCU.
            if (blocksLeftInRow % blocksPerMcu == 0 && scaleShift != 0) {
                // copy the finished unit into the scaled-down output
                convertOutput(true);
                // The MCU's top-left in the full image is split into x and y and shifted down to
                // the reduced grid.
                int blockX = pendingPixelPos % imageWidth;
                int blockY = pendingPixelPos / imageWidth;
                blockX >>= scaleShift;
                blockY >>= scaleShift;
                int dst = blockY * outputWidth + blockX;
                int src = 0;
                // Keeps every 2^shift-th pixel of every 2^shift-th row, e.g. a 16x16 MCU with
                // shift 1 yields 8x8 pixels; rows past the reduced height are cut.
                for (int y = 0; y < (maxVSampling << 3) >> scaleShift && y + blockY < height; y++) {
                    for (int x = 0; x < visibleWidth >> scaleShift; x++)
                        outputPixels[dst + x] = reducedPixels[src + (x << scaleShift)];

                    dst += outputWidth;
                    src += (maxHSampling << 3) << scaleShift;
                }

                // Lets the next MCU record its own position.
                pendingPixelPos = -1;
            }
            if (blocksLeftInRow == 0) {
                if (scaleShift == 0)
                    convertOutput(false);
                rowsDone++;
                // An interleaved scan ends after the padded height in MCU rows, a single-component
                // scan after that component's height in blocks, rounded up as for blocksPerLine.
                if (scanComponentCount > 1 && rowsDone >= paddedHeight / (8 * maxVSampling) ||
                        scanComponentCount == 1 && rowsDone >= ((vSamplingFactors[comp] * imageHeight + maxVSampling - 1) / maxVSampling + 7) / 8) {
                    state = 2;
                    return 0;
                }
                startScan();
            }
            unitInComponent++;
            // A component's turn lasts h*v blocks in an interleaved scan and one block otherwise;
            // a full round over the scan's components is one MCU counted towards the restart
            // interval.
            if (unitInComponent >= vSamplingFactors[comp] * hSamplingFactors[comp] || scanComponentCount == 1) {
                unitInComponent = 0;
                currentComponent++;
                if (currentComponent >= scanComponentCount) {
                    currentComponent = 0;
                    restartCounter++;
                }
            }
        } while (restartCounter != restartInterval || restartInterval <= 0);
        // State 5 then looks for the RST marker before decoding resumes.
        restartCounter = 0;
        resetBitState();
        state = 5;
        return 0;
    }

    /**
     * Reads a DHT segment, possibly holding several tables, only once it is fully buffered (-2
     * otherwise); each table gets canonical codes, per-length min and max codes with value offsets
     * for decodeHuffmanSlow, and a prefix table for decodeHuffman.
     */
    private int readHuffmanTables() {
        if (inputLeft < 4)
            return -2;
        int length = (inputData[inputPos + 2] & 0xff) << 8 | inputData[inputPos + 3] & 0xff;
        if (inputLeft < length + 2)
            return -2;
        length -= 2;
        inputPos += 4;
        inputLeft -= 4;
        for (; length > 0; ) {
            // AC tables are stored after the four DC tables
            int table = inputData[inputPos] & 0xf | (inputData[inputPos] & 0x10) >> 2;
            inputPos++;
            inputLeft--;
            length--;
            int count = 0;
            short counts[] = new short[16];
            int total = 0;
            // Sixteen counts give how many codes have each length from 1 to 16.
            for (int i = 0; i < 16; i++) {
                counts[i] = (short) (inputData[inputPos + i] & 0xff);
                total += counts[i];
            }

            // One length per symbol in ascending order, ended by a 0 sentinel that stops the code
            // assignment below.
            int codeLengths[] = new int[total + 1];
            int codes[] = new int[total];
            for (int i = 0; i < 16; i++) {
                for (int n = 1; n <= counts[i]; n++) {
                    codeLengths[count] = i + 1;
                    count++;
                }

            }

            codeLengths[count] = 0;
            int k = 0;
            int code = 0;
            int len;
            // Codes of one length count up, and moving to a longer length shifts the next code
            // left once per extra bit, e.g. lengths 2, 2, 3 give 00, 01 and 100.
            for (len = codeLengths[0]; codeLengths[k] != 0; ) {
                while (codeLengths[k] == len) {
                    codes[k] = code;
                    code++;
                    k++;
                }
                if (codeLengths[k] == 0)
                    continue;
                for (; codeLengths[k] != len; ) {
                    code <<= 1;
                    len++;
                }

            }

            huffmanMinCodes[table] = new int[16];
            huffmanMaxCodes[table] = new int[16];
            huffmanValOffsets[table] = new short[16];
            int index = 0;
            // Lengths with no codes get max -1 so the slow decoder never stops on them.
            for (int i = 0; i < 16; i++) {
                if (counts[i] == 0) {
                    huffmanMaxCodes[table][i] = -1;
                } else {
                    huffmanValOffsets[table][i] = (short) index;
                    huffmanMinCodes[table][i] = codes[index];
                    index += counts[i] - 1;
                    huffmanMaxCodes[table][i] = codes[index];
                    index++;
                }
            }

            inputPos += 16;
            inputLeft -= 16;
            length -= 16;
            huffmanValues[table] = new byte[count];
            for (int i = 0; i < count; i++)
                huffmanValues[table][i] = inputData[inputPos + i];

            inputPos += count;
            inputLeft -= count;
            length -= count;
            // first half: code length per 8-bit prefix (9 = longer code), second half: symbol
            huffmanLookup[table] = new byte[512];
            for (int i = 0; i < 256; i++)
                huffmanLookup[table][i] = 9;

            int symbol = 0;
            for (int bits = 1; bits <= 8; bits++) {
                for (int n = 0; n < counts[bits - 1]; n++) {
                    // A code of that many bits owns every 8-bit value starting with it, e.g. code
                    // 01 of length 2 fills 0x40 to 0x7F; values only longer codes start with keep
                    // 9.
                    int prefix = codes[symbol] << 8 - bits;
                    for (int fill = 0; fill < 1 << 8 - bits; fill++) {
                        huffmanLookup[table][prefix | fill] = (byte) bits;
                        huffmanLookup[table][256 + (prefix | fill)] = huffmanValues[table][symbol];
                    }

                    symbol++;
                }

            }

        }

        return 0;
    }

    /**
     * Takes count bits from the top of the left-aligned buffer, filling it first if short; returns
     * -2 without consuming buffered bits when the input cannot supply them, and 0 for a count of
     * 0.
     */
    private int readBits(int count) {
        if (count == 0)
            return 0;
        if (bitCount < count) {
            fillBits();
            if (bitCount < count)
                return -2;
        }
        int value = bitBuffer >>> 32 - count;
        bitBuffer <<= count;
        bitCount -= count;
        return value;
    }

    /**
     * Codes below 2^(length-1) stand for negative values, e.g. length 3 with value 2 gives 2 - 8 +
     * 1 = -5, while 5 stays 5.
     */
    private static int extendSign(int length, int value) {
        if (value < 1 << length - 1)
            return value + (-1 << length) + 1;
        else
            return value;
    }

    /**
     * Looks up the top 8 buffered bits; codes of up to 8 bits are consumed and resolved at once,
     * longer ones go to the slow path from 9 bits, and with fewer than 8 bits available, near a
     * marker or the data end, the slow path starts from one bit.
     */
    private int decodeHuffman(int table) {
        if (bitCount < 8) {
            fillBits();
            if (bitCount < 8)
                return decodeHuffmanSlow(table, 1);
        }
        int peek = bitBuffer >>> 24;
        byte length;
        if ((length = huffmanLookup[table][peek]) <= 8) {
            bitBuffer <<= length;
            bitCount -= length;
            return huffmanLookup[table][peek + 256] & 0xff;
        } else {
            return decodeHuffmanSlow(table, 9);
        }
    }

    /**
     * Dequantizes and inverse-transforms one 8x8 block into bytes at out[offset] with rows stride
     * apart: a column pass into work, then a row pass writing samples; operands are shifted right
     * 8 bits before each constant multiply and results carry 11 fraction bits.
     */
    private void inverseDct(int comp, short coeffs[], byte out[], int offset, int stride) {
        int work[] = new int[64];
        for (int col = 0; col < 8; col++) {
            if (coeffs[zigzag[col + 8]] == 0 && coeffs[zigzag[col + 16]] == 0 && coeffs[zigzag[col + 24]] == 0 && coeffs[zigzag[col + 32]] == 0 && coeffs[zigzag[col + 40]] == 0 && coeffs[zigzag[col + 48]] == 0 && coeffs[zigzag[col + 56]] == 0) {
                // only the first term is set in this column
                int value = coeffs[zigzag[col]] * quantTables[quantIndices[comp]][col];
                work[col] = value;
                work[col + 8] = value;
                work[col + 16] = value;
                work[col + 24] = value;
                work[col + 32] = value;
                work[col + 40] = value;
                work[col + 48] = value;
                work[col + 56] = value;
                continue;
            }
            work[col] = coeffs[zigzag[col]] * quantTables[quantIndices[comp]][col];
            work[col + 8] = coeffs[zigzag[col + 8]] * quantTables[quantIndices[comp]][col + 8];
            work[col + 16] = coeffs[zigzag[col + 16]] * quantTables[quantIndices[comp]][col + 16];
            work[col + 24] = coeffs[zigzag[col + 24]] * quantTables[quantIndices[comp]][col + 24];
            work[col + 32] = coeffs[zigzag[col + 32]] * quantTables[quantIndices[comp]][col + 32];
            work[col + 40] = coeffs[zigzag[col + 40]] * quantTables[quantIndices[comp]][col + 40];
            work[col + 48] = coeffs[zigzag[col + 48]] * quantTables[quantIndices[comp]][col + 48];
            work[col + 56] = coeffs[zigzag[col + 56]] * quantTables[quantIndices[comp]][col + 56];
            // Even part from terms 0, 2, 4 and 6, odd part from 1, 3, 5 and 7, combined as
            // mirrored sums and differences into the eight outputs.
            int in0 = work[col];
            int in4 = work[col + 32];
            int diff26 = work[col + 16] - work[col + 48];
            int sum26 = work[col + 16] + work[col + 48];
            int diff04 = in0 - in4;
            int rot26 = ((diff26 >> 8) * 362) - sum26;
            int tmp2 = diff04 - rot26;
            int tmp1 = diff04 + rot26;
            int sum04 = in0 + in4;
            int tmp3 = sum04 - sum26;
            int tmp0 = sum04 + sum26;
            int diff53 = work[col + 40] - work[col + 24];
            int sum17 = work[col + 8] + work[col + 56];
            int sum35 = work[col + 24] + work[col + 40];
            int odd0 = sum17 + sum35;
            int rot17 = ((sum17 - sum35 >> 8) * 362);
            int diff17 = work[col + 8] - work[col + 56];
            int common = ((diff53 + diff17 >> 8) * 196);
            int rot53 = (((-diff53 >> 8) * 277) - common);
            int odd1 = (((diff17 >> 8) * 669) - common - odd0);
            int odd2 = odd1 - rot17;
            int odd3 = rot53 - odd2;
            work[col] = tmp0 + odd0;
            work[col + 8] = tmp1 + odd1;
            work[col + 16] = tmp2 - odd2;
            work[col + 24] = tmp3 - odd3;
            work[col + 32] = tmp3 + odd3;
            work[col + 40] = tmp2 + odd2;
            work[col + 48] = tmp1 - odd1;
            work[col + 56] = tmp0 - odd0;
        }

        for (int row = 0; row < 64; row += 8)
            if (work[row + 1] == 0 && work[row + 2] == 0 && work[row + 3] == 0 && work[row + 4] == 0 && work[row + 5] == 0 && work[row + 6] == 0 && work[row + 7] == 0) {
                // Adding 1024 rounds off the 11 fraction bits, 128 restores the sample level and
                // 256 is clampTable's offset, e.g. work 20480 gives 10 + 128 + 256 = index 394.
                byte value = (byte) clampTable[((work[row] + 1024) >> 11) + 128 + 256];
                out[offset + 0] = value;
                out[offset + 1] = value;
                out[offset + 2] = value;
                out[offset + 3] = value;
                out[offset + 4] = value;
                out[offset + 5] = value;
                out[offset + 6] = value;
                out[offset + 7] = value;
                offset += stride;
            } else {
                int in0 = work[row];
                int in4 = work[row + 4];
                int diff26 = work[row + 2] - work[row + 6];
                int sum26 = work[row + 2] + work[row + 6];
                int diff04 = in0 - in4;
                int rot26 = ((diff26 >> 8) * 362) - sum26;
                int tmp2 = diff04 - rot26;
                int tmp1 = diff04 + rot26;
                int sum04 = in0 + in4;
                int tmp3 = sum04 - sum26;
                int tmp0 = sum04 + sum26;
                int diff53 = work[row + 5] - work[row + 3];
                int sum17 = work[row + 1] + work[row + 7];
                int sum35 = work[row + 3] + work[row + 5];
                int odd0 = sum17 + sum35;
                int rot17 = ((sum17 - sum35 >> 8) * 362);
                int diff17 = work[row + 1] - work[row + 7];
                int common = ((diff53 + diff17 >> 8) * 196);
                int rot53 = (((-diff53 >> 8) * 277) - common);
                int odd1 = (((diff17 >> 8) * 669) - common - odd0);
                int odd2 = odd1 - rot17;
                int odd3 = rot53 - odd2;
                out[offset + 0] = (byte) clampTable[((tmp0 + odd0 + 1024) >> 11) + 128 + 256];
                out[offset + 1] = (byte) clampTable[((tmp1 + odd1 + 1024) >> 11) + 128 + 256];
                out[offset + 2] = (byte) clampTable[((tmp2 - odd2 + 1024) >> 11) + 128 + 256];
                out[offset + 3] = (byte) clampTable[((tmp3 - odd3 + 1024) >> 11) + 128 + 256];
                out[offset + 4] = (byte) clampTable[((tmp3 + odd3 + 1024) >> 11) + 128 + 256];
                out[offset + 5] = (byte) clampTable[((tmp2 + odd2 + 1024) >> 11) + 128 + 256];
                out[offset + 6] = (byte) clampTable[((tmp1 - odd1 + 1024) >> 11) + 128 + 256];
                out[offset + 7] = (byte) clampTable[((tmp0 - odd0 + 1024) >> 11) + 128 + 256];
                offset += stride;
            }

    }

    private int componentIds[] = new int[3];
    /**
     * Output size after the scale shift; outputPixels holds outputWidth * height packed pixels.
     */
    public int outputWidth;
    /**
     * Power-of-two reduction set by each decode call; 0 decodes at full size through MCU-row
     * buffers.
     */
    private int scaleShift;
    /**
     * Last DC value per component, cleared at scan start and after restarts.
     */
    private short dcPredictors[];
    /**
     * Number of valid bits at the top of bitBuffer.
     */
    private int bitCount;
    private int vSamplingFactors[];
    /**
     * Two slots per component: DC table at 2*c, AC table at 2*c+1.
     */
    private int huffmanTableIds[];
    public int height;
    /**
     * One MCU of pixels, 8*maxV rows of 8*maxH, allocated on the first scaled decode of entropy
     * data.
     */
    private int reducedPixels[];
    private static short clampTable[];
    private static short crToRed[];
    private static short cbToBlue[];
    /**
     * Reorder map applied to both coefficient reads and quantization entries.
     */
    private static int zigzag[];
    private static int idctScales[];
    private short huffmanValOffsets[][];
    private byte inputData[];
    /**
     * inputPos and inputLeft always move together: every consumed byte raises one and lowers the
     * other.
     */
    private int inputPos;
    private int inputLeft;
    /**
     * 0 start, 1 and 2 marker scan, 3 frame component list, 4 entropy data, 5 awaiting a restart
     * marker, 6 finished.
     */
    private int state;
    /**
     * Bytes of an ignored segment still to drop, possibly across calls.
     */
    private int skipCount;
    /**
     * Bytes left in the header segment being parsed.
     */
    private int segmentLength;
    private int imageWidth;
    int imageHeight;
    private int maxVSampling;
    private int maxHSampling;
    private int quantIndices[];
    /**
     * Entropy bits left-aligned, the next bit to read being bit 31.
     */
    private int bitBuffer;
    /**
     * MCU rows finished in the current scan.
     */
    private int rowsDone;
    private int paddedWidth;
    private int paddedHeight;
    private int blocksPerLine[];
    private int scanComponentCount;
    private int scanComponentIndices[];
    private int currentComponent;
    private int unitInComponent;
    private int restartCounter;
    private int restartInterval;
    /**
     * Per component, blocks decoded so far in the current MCU row.
     */
    private int blockIndices[];
    private int huffmanMaxCodes[][];
    private int huffmanMinCodes[][];
    private byte huffmanValues[][];
    private byte huffmanLookup[][];
    /**
     * Blocks still to decode in the current MCU row, over all scan components.
     */
    private int blocksLeftInRow;
    private int blocksPerMcu;
    private int hSamplingFactors[];
    private int componentCount;
    /**
     * Decoded samples per component: one MCU row at full size, one MCU when scaling.
     */
    private byte componentData[][];
    int outputPixels[];
    private int quantTables[][];
    /**
     * Full-image index of the reduced MCU being drawn, -1 when none.
     */
    private int pendingPixelPos;
    /**
     * Pixels per row drawn by the last convertOutput call.
     */
    private int visibleWidth;


}
