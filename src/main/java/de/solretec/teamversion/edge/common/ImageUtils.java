/*
 * Resizes images and converts them to JPEG, honouring the EXIF orientation stored in JPEG
 * metadata. generateResizedImage decodes the source once through withImageReader. That one pass
 * yields both the pixels and the orientation, which orientationOf finds via
 * findOrientationInJpegTree and parseExifOrientation. JPEG sources are scaled in raw pixel space
 * and then turned upright by applyExifRotation inside convertToJpgAndScaleDown. PNG and other
 * sources are resized with Thumbnailator, and a full-size PNG also gets a "_compressed.jpg" copy.
 * The dimension helpers report the displayed size, swapped for orientations 5 to 8, and cap the
 * longer side at 400 pixels.
 */
package de.solretec.teamversion.edge.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ImageUtils {

    private final static Logger log = LoggerFactory.getLogger(ImageUtils.class);

    /**
     * The target box comes from AppConstants.THUMBNAIL_SIZE. With thumbnail set,
     * generateResizedImage shrinks one side of that box to keep the source's aspect ratio.
     */
    public static File generateThumbnail(final String imageDirPath, final String sourceImageFilename, final String thumbnailImageFileName) throws IOException {
        return generateResizedImage(imageDirPath, sourceImageFilename, thumbnailImageFileName, 
                (int) AppConstants.THUMBNAIL_SIZE.getWidth(), (int) AppConstants.THUMBNAIL_SIZE.getHeight(), true);
    }

    /**
     * Both files live in imageDirPath. Returns null when the source does not exist; otherwise it
     * returns the destination file object, even when a "_compressed" source name made the chosen
     * branch skip writing it.
     */
    public static File generateResizedImage(final String imageDirPath, String sourceImageFilename, final String thumbnailImageFileName, 
            int width, int height, final boolean thumbnail) throws IOException {
        final String sourceImagePath = Path.of(imageDirPath, sourceImageFilename).toAbsolutePath().toString();
        final String destinationImagePath = Path.of(imageDirPath, thumbnailImageFileName).toAbsolutePath().toString();

        File sourceImageFile = new File(sourceImagePath);
        File destinationImageFile = new File(destinationImagePath);

        if (!sourceImageFile.exists()) {
            return null;
        }

        // Takes the text after the last dot. For a name without a dot, lastIndexOf gives -1, so
        // the whole name is used, and the file falls to the generic branch unless that name itself
        // matches a JPEG or PNG extension.
        final String extension = sourceImageFilename.substring(sourceImageFilename.lastIndexOf(".") +1);
        
        BufferedImage bufferedSourceImage = null;
        // Orientation stays at 1 (no transform) when no reader exists for the file; in that case
        // the decoded image also stays null.
        int orientation = 1;
        var decoded = withImageReader(sourceImageFile, reader ->
                new ImageWithOrientation(reader.read(0), orientationOf(reader)));
        if (decoded != null) {
            bufferedSourceImage = decoded.image();
            orientation = decoded.orientation();
        }

        if (thumbnail && bufferedSourceImage != null) {
            // The aspect ratio is computed on the displayed size, so for orientations 5 to 8 the
            // raw width and height are swapped first.
            final int sourceWidth = swapsDimensions(orientation) ? bufferedSourceImage.getHeight() : bufferedSourceImage.getWidth();
            final int sourceHeight = swapsDimensions(orientation) ? bufferedSourceImage.getWidth() : bufferedSourceImage.getHeight();
            // The longer displayed side keeps the box value and the other side is scaled. A
            // 4000x3000 landscape in a 200x200 box gives height 200 / 4000 * 3000 = 150. The same
            // raw pixels with orientation 6 display as 3000x4000 and give width 150. A square
            // source takes the else branch and leaves a square box unchanged.
            if (sourceWidth > sourceHeight) {
                height = (int) ((double)width / sourceWidth * sourceHeight);
            } else {
                width = (int) ((double)height / sourceHeight * sourceWidth);
            }
        }

        // JPEG sources go through convertToJpgAndScaleDown with the orientation read above, so the
        // EXIF rotation is baked into the pixels of the written file.
        if (isJpg(extension)) {
            Files.deleteIfExists(destinationImageFile.toPath().toAbsolutePath());
            convertToJpgAndScaleDown(bufferedSourceImage, width, height, orientation, destinationImagePath);

        } else if (isPng(extension)) {
            // A PNG whose name already contains "_compressed" is not resized onto the destination
            // here.
            if(!sourceImageFilename.contains("_compressed")) {
                Files.deleteIfExists(destinationImageFile.toPath().toAbsolutePath());
                Thumbnails.of(sourceImageFile)
                        .size(width, height)
                        .keepAspectRatio(true)
                        .imageType(BufferedImage.TYPE_INT_ARGB)
                        .outputQuality(0.9f)
                        .toFile(destinationImageFile);
            }

            // For a full-size image, a JPEG copy is written next to the source. Its name is the
            // source name without "_compressed", plus "_compressed.jpg", so "logo.png" and
            // "logo_compressed.png" both lead to "logo_compressed.jpg". Any earlier copy is
            // deleted first.
            if (!thumbnail) {
                if(sourceImageFilename.contains("_compressed")){
                    sourceImageFilename = sourceImageFilename.replace("_compressed","");
                }
                final String jpegImageFileName = sourceImageFilename.substring(0, sourceImageFilename.lastIndexOf(".")) + "_compressed.jpg";
                final String jpegImageFilePath = Path.of(imageDirPath, jpegImageFileName).toAbsolutePath().toString();
                File jpegImageFile = new File(jpegImageFilePath);
                Files.deleteIfExists(jpegImageFile.toPath().toAbsolutePath());
                
                convertToJpgAndScaleDown(bufferedSourceImage, width, height, orientation, jpegImageFilePath);
            } else {
                // For thumbnails the PNG is written with Thumbnailator even when its name contains
                // "_compressed". TYPE_INT_ARGB keeps the alpha channel.
                Thumbnails.of(sourceImageFile)
                        .size(width, height)
                        .keepAspectRatio(true)
                        .imageType(BufferedImage.TYPE_INT_ARGB)
                        .outputQuality(0.9f)
                        .toFile(destinationImageFile);
            }
        } else {
            // Any other format is resized with Thumbnailator only when its name lacks
            // "_compressed".
            if (!sourceImageFilename.contains("_compressed")) {
                Files.deleteIfExists(destinationImageFile.toPath().toAbsolutePath());
                Thumbnails.of(sourceImageFile)
                        .size(width, height)
                        .keepAspectRatio(true)
                        .imageType(BufferedImage.TYPE_INT_ARGB)
                        .outputQuality(0.9f)
                        .toFile(destinationImageFile);
            }
        }

        return destinationImageFile;
    }

    /**
     * Writes a JPEG from the given PNG next to fullFilePath, with that path's extension replaced
     * by ".jpg". The image is scaled so its longer side is at most 400 pixels. Orientation 1 is
     * used, so no rotation is applied. Returns false when the PNG is missing or an IOException
     * occurs, and true after the write.
     */
    public static boolean createCompressedJpegFromCompressedPng(File compressedPngFile, String fullFilePath) {
        if (!compressedPngFile.exists()) { return false; }

        final String jpegImageFilePath = fullFilePath.substring(0, fullFilePath.lastIndexOf(".")) + ".jpg";

        try {
            BufferedImage bufferedSourceImage = ImageIO.read(compressedPngFile);
            final Dimension scaledDimension = ImageUtils.currentDimensionToRescaledDimensions(bufferedSourceImage.getWidth(), bufferedSourceImage.getHeight());
            convertToJpgAndScaleDown(bufferedSourceImage, (int) scaledDimension.getWidth(), (int) scaledDimension.getHeight(), jpegImageFilePath);

        } catch (IOException e) {
            log.info("createCompressedJpegFromCompressedPng failed: ", e);
            return false;
        }
        return true;
    }

    /**
     * Compares the extension, given without its dot, case-insensitively against the JPEG family,
     * so "JPEG" and "jfif" both match.
     */
    public static boolean isJpg(final String fileExtension) {
        List<String> extensions = List.of("jpg", "jpeg", "jfif", "pjpeg", "pjp", "jpe", "jif");

        return extensions.contains(fileExtension.toLowerCase());
    }

    /**
     * Matches only "png", ignoring case.
     */
    public static boolean isPng(final String fileExtension) {
        List<String> extensions = List.of("png");

        return extensions.contains(fileExtension.toLowerCase());
    }

    /**
     * Uses EXIF orientation 1, so the scaled image is written without rotation.
     */
    public static void convertToJpgAndScaleDown(BufferedImage bufferedImage,
                                                int width,
                                                int height,
                                                final String destinationImageFile) throws IOException {
        convertToJpgAndScaleDown(bufferedImage, width, height, 1, destinationImageFile);
    }

    /**
     * Scales, rotates and writes the image as a JPEG at quality 0.9, using the first writer
     * ImageIO offers for "jpg". width and height are the final displayed size. No metadata is
     * written, so the file carries no orientation tag and its pixels alone must already be
     * upright.
     */
    public static void convertToJpgAndScaleDown(BufferedImage bufferedImage,
                                                int width,
                                                int height,
                                                int exifOrientation,
                                                final String destinationImageFile) throws IOException {
        // Scale in raw pixel space first, then rotate into display orientation.
        final boolean swap = swapsDimensions(exifOrientation);

        // With a swapping orientation the raw image is scaled to height x width, so after the
        // rotation it lands at width x height. A 300x200 target with orientation 6 scales the raw
        // pixels to 200x300, and the 90 degree turn makes them 300x200.
        final Image scaled = bufferedImage.getScaledInstance(swap ? height : width, swap ? width : height, Image.SCALE_DEFAULT);
        // asJpg is true because JPEG output has no alpha channel; transparent areas are painted
        // white.
        BufferedImage image = applyExifRotation(convertToBufferedImage(scaled, true), exifOrientation);

        OutputStream os = new FileOutputStream(destinationImageFile);
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        ImageWriter writer = writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(os);
        writer.setOutput(ios);
        ImageWriteParam param = writer.getDefaultWriteParam();

        // Explicit compression mode must be set before a quality can be given. Writers that cannot
        // compress keep their default settings.
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.9F);
        }

        writer.write(null, new IIOImage(image, null, null), param);

        os.close();
        ios.close();
        writer.dispose();
    }

    /**
     * Returns the input untouched when it is already a BufferedImage. Otherwise it copies the
     * image onto a new canvas of the same size: opaque RGB with transparent pixels drawn over
     * white for JPEG output, or ARGB so alpha is kept.
     */
    public static BufferedImage convertToBufferedImage(Image img, final boolean asJpg) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }

        final int bufferedImageType = asJpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), bufferedImageType);

        Graphics2D graphics2D = bi.createGraphics();
        if (asJpg) {
            graphics2D.drawImage(img, 0, 0, Color.WHITE, null);
        } else {
            graphics2D.drawImage(img, 0, 0, null);
        }

        graphics2D.dispose();

        return bi;
    }

    /**
     * Get image dimensions as they will be rendered after EXIF orientation is applied
     * (i.e. for orientations 5–8, width and height are swapped vs the raw pixel layout).
     *
     * @param fileResource file as a spring resource
     * @return pair of width, height
     */
    public static Dimension getImageDimensions(FileSystemResource fileResource) throws IOException {
        final File file = fileResource.getFile();
        // Width and height come from the reader for image 0 without calling read, so the pixel
        // data is not decoded. The orientation check uses the same open reader.
        Dimension dimensions = withImageReader(file, reader -> {
            final int width = reader.getWidth(0);
            final int height = reader.getHeight(0);
            return swapsDimensions(orientationOf(reader))
                    ? new Dimension(height, width)
                    : new Dimension(width, height);
        });

        // Null means no image stream or reader exists for the file. It is reported as an
        // IOException rather than returned.
        if (dimensions == null) {
            throw new IOException("No image reader found for " + file.getName());
        }

        return dimensions;
    }

    /**
     * Get image dimensions of a uploaded image scaled up and down for compression
     *
     * @param fileResource file as a spring resource
     * @return pair of width, height
     */
    public static Dimension resolveScaledImageDimensions(FileSystemResource fileResource) throws IOException {
        // Example: a 1200x800 display size gives the factor 400 / 1200 and returns 400x266.
        Dimension imageDimensions = getImageDimensions(fileResource);
        int width = (int) imageDimensions.getWidth();
        int height = (int) imageDimensions.getHeight();
        return currentDimensionToRescaledDimensions(width, height);
    }

    /**
     * Reads the EXIF orientation tag from an image file; returns 1 (no rotation needed) on failure.
     */
    static int readExifOrientation(final File imageFile) {
        try {
            // The boxed result is null when no reader exists for the file, and that case is
            // treated like orientation 1.
            Integer orientation = withImageReader(imageFile, ImageUtils::orientationOf);
            return orientation != null ? orientation : 1;
        } catch (IOException e) {
            log.info("Failed to read EXIF orientation for {}: {}", imageFile.getName(), e.getMessage());
            return 1;
        }
    }

    /**
     * Reads the EXIF orientation from an already-open image reader; returns 1 (no
     * rotation needed) when absent or unreadable.
     */
    private static int orientationOf(final ImageReader reader) {
        // Only the native JPEG metadata format is inspected, so formats whose reader does not
        // offer it report 1. Any exception while reading metadata, including a runtime one, is
        // logged and also yields 1.
        try {
            IIOMetadata metadata = reader.getImageMetadata(0);
            if (metadata == null) {
                return 1;
            }
            for (final String formatName : metadata.getMetadataFormatNames()) {
                if ("javax_imageio_jpeg_image_1.0".equals(formatName)) {
                    Node root = metadata.getAsTree(formatName);
                    int orientation = findOrientationInJpegTree(root);
                    if (orientation != -1) {
                        return orientation;
                    }
                }
            }
        } catch (Exception e) {
            log.info("Failed to read EXIF orientation: {}", e.getMessage());
        }
        return 1;
    }

    /** Callback for {@link #withImageReader}: runs against an already-initialized reader. */
    @FunctionalInterface
    private interface ImageReaderAction<T> {
        /**
         * Unlike java.util.function.Function, apply may throw IOException, so reader calls such as
         * read can be passed directly.
         */
        T apply(ImageReader reader) throws IOException;
    }

    /**
     * Carries the decoded pixels and the orientation out of a single reader session, so the file
     * is opened only once.
     */
    private record ImageWithOrientation(BufferedImage image, int orientation) {}

    /**
     * Opens an {@link ImageReader} for {@code imageFile}, hands it to {@code action},
     * and guarantees both the reader and the underlying stream are disposed. Returns
     * {@code null} if the file can't be opened as an image stream or no reader is
     * available for its format.
     */
    private static <T> T withImageReader(final File imageFile, final ImageReaderAction<T> action) throws IOException {
        // Try-with-resources closes the stream on every exit: the early null returns, a normal
        // return and an exception from action.
        try (ImageInputStream iis = ImageIO.createImageInputStream(imageFile)) {
            if (iis == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                return null;
            }
            // Only the first reader registered for the detected format is used.
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis);
                return action.apply(reader);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Whether the given EXIF orientation (5–8) swaps width and height between the raw
     * pixel layout and the rendered image.
     */
    static boolean swapsDimensions(final int orientation) {
        // Values outside 1 to 8, such as the -1 "not found" marker, count as non-swapping.
        return orientation >= 5 && orientation <= 8;
    }

    /**
     * Searches the JPEG metadata tree for the UnknownApp1 marker (0xE1) containing
     * EXIF data and extracts the orientation tag value.
     */
    static int findOrientationInJpegTree(Node root) {
        // Navigate: tree → markerSequence → unknown (Marker tag 225)
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if ("markerSequence".equals(child.getNodeName())) {
                NodeList markers = child.getChildNodes();
                for (int j = 0; j < markers.getLength(); j++) {
                    Node marker = markers.item(j);
                    // Segments without a dedicated node appear as "unknown" entries. Their
                    // MarkerTag attribute is the decimal marker code, so 225 is 0xE1, and their
                    // user object holds the segment bytes.
                    if (marker instanceof IIOMetadataNode && "unknown".equals(marker.getNodeName())) {
                        IIOMetadataNode unknownNode = (IIOMetadataNode) marker;
                        String markerTag = unknownNode.getAttribute("MarkerTag");
                        if ("225".equals(markerTag)) {
                            Object userObject = unknownNode.getUserObject();
                            if (userObject instanceof byte[]) {
                                int orientation = parseExifOrientation((byte[]) userObject);
                                // An APP1 segment that is not EXIF, such as XMP, gives -1, and the
                                // search continues with later markers.
                                if (orientation != -1) {
                                    return orientation;
                                }
                            }
                        }
                    }
                }
            }
        }
        // -1 means no orientation was found; orientationOf maps it to 1.
        return -1;
    }

    /**
     * Parses an EXIF APP1 segment and extracts the orientation tag (0x0112).
     * @param app1 raw bytes from the APP1 marker containing EXIF data
     * @return orientation value, or -1 if not found / parse error
     */
    static int parseExifOrientation(final byte[] app1) {
        // Check the "Exif" header; the TIFF header starts at byte 6
        if (app1.length < 14 || app1[0] != 'E' || app1[1] != 'x' || app1[2] != 'i' || app1[3] != 'f') {
            return -1;
        }

        // 14 bytes is the smallest buffer holding the 6-byte prefix and the 8-byte TIFF header, so
        // every fixed read below stays in bounds. The first two TIFF bytes give the byte order:
        // "II" means little-endian and "MM" means big-endian.
        int tiffStart = 6;
        boolean littleEndian;
        if (app1[tiffStart] == 'I' && app1[tiffStart + 1] == 'I') {
            littleEndian = true;
        } else if (app1[tiffStart] == 'M' && app1[tiffStart + 1] == 'M') {
            littleEndian = false;
        } else {
            return -1;
        }

        // IFD0 offset at bytes 4-7 of TIFF header
        int ifdOffset = readInt32(app1, tiffStart + 4, littleEndian);
        // The IFD0 offset counts from the start of the TIFF header, not the start of the array.
        // The check rejects offsets that leave no room for the 2-byte entry count. An offset that
        // readInt32 returns as negative, or one whose sum overflows, fails the lower bound.
        int ifd0Start = tiffStart + ifdOffset;
        if (ifd0Start < tiffStart || ifd0Start > app1.length - 2) {
            return -1;
        }

        // Each 12-byte entry follows the 2-byte count and holds tag (2), type (2), count (4) and
        // value (4). An entry running past the array end stops the loop instead of throwing.
        int entryCount = readInt16(app1, ifd0Start, littleEndian);
        for (int i = 0; i < entryCount; i++) {
            int entryStart = ifd0Start + 2 + i * 12;
            if (entryStart + 12 > app1.length) {
                break;
            }
            // In little-endian data, the tag bytes 12 01 read as 0x0112, the orientation tag.
            int tag = readInt16(app1, entryStart, littleEndian);
            // The returned value is not range-checked; applyExifRotation leaves anything outside 2
            // to 8 unrotated.
            if (tag == 0x0112) {
                // Orientation tag found; value is read as 2 bytes at offset 8 of the entry
                return readInt16(app1, entryStart + 8, littleEndian);
            }
        }

        return -1;
    }

    /**
     * Bytes are masked with 0xFF so a byte such as 0x80 counts as 128 rather than a sign-extended
     * negative. The bytes 0x12, 0x01 give 0x0112 little-endian and 0x1201 big-endian. Callers must
     * keep offset + 1 inside the array.
     */
    static int readInt16(final byte[] data, final int offset, final boolean littleEndian) {
        int b0 = data[offset] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        return littleEndian ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    /**
     * Uses the same masking over four bytes. A value with the top bit set comes out negative,
     * which parseExifOrientation's bound check then rejects.
     */
    static int readInt32(final byte[] data, final int offset, final boolean littleEndian) {
        int b0 = data[offset] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        int b2 = data[offset + 2] & 0xFF;
        int b3 = data[offset + 3] & 0xFF;
        return littleEndian
                ? (b3 << 24) | (b2 << 16) | (b1 << 8) | b0
                : (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Applies an EXIF orientation transform to a BufferedImage.
     * Orientations 5–8 swap width and height; orientation 1 or unknown returns the image unchanged.
     *
     * @param image      source image
     * @param orientation EXIF orientation value (1–8)
     * @return rotated image, or the original if no rotation is needed
     */
    static BufferedImage applyExifRotation(final BufferedImage image, int orientation) {
        if (image == null || orientation <= 1 || orientation > 8) {
            return image;
        }

        int w = image.getWidth();
        int h = image.getHeight();

        // The transform maps source pixels into the destination canvas. With AffineTransform, the
        // operation added last is applied to a point first.
        AffineTransform transform = new AffineTransform();
        switch (orientation) {
            case 2: // flip horizontal
                transform.scale(-1, 1);
                transform.translate(-w, 0);
                break;
            case 3: // rotate 180°
                transform.translate(w, h);
                transform.rotate(Math.PI);
                break;
            case 4: // flip vertical
                transform.scale(1, -1);
                transform.translate(0, -h);
                break;
            case 5: // transpose
                transform.rotate(Math.PI / 2);
                transform.scale(1, -1);
                break;
            case 6: // rotate 90° CW
                // A source point (x, y) is rotated to (-y, x) and then shifted to (h - y, x). The
                // source's left column therefore becomes the top row of an h-wide canvas.
                transform.translate(h, 0);
                transform.rotate(Math.PI / 2);
                break;
            case 7: // transverse
                transform.scale(-1, 1);
                transform.translate(-h, 0);
                transform.translate(0, w);
                transform.rotate(3 * Math.PI / 2);
                break;
            case 8: // rotate 270° CW (= 90° CCW)
                // A source point (x, y) ends at (y, w - x), so the top row becomes the left
                // column, read bottom to top.
                transform.translate(0, w);
                transform.rotate(3 * Math.PI / 2);
                break;
            default:
                return image;
        }

        // The canvas takes the swapped size for orientations 5 to 8 so the turned pixels fit
        // exactly: a 4000x3000 source with orientation 6 yields a 3000x4000 image.
        boolean swap = swapsDimensions(orientation);
        int newW = swap ? h : w;
        int newH = swap ? w : h;

        // Keep the source image type where possible so alpha survives the rotation.
        int type;
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                type = image.getType();
                break;
            default:
                // Other types, such as indexed or custom ones, are replaced by INT_ARGB or
                // INT_RGB, depending on whether the colour model has alpha.
                type = image.getColorModel().hasAlpha()
                        ? BufferedImage.TYPE_INT_ARGB
                        : BufferedImage.TYPE_INT_RGB;
                break;
        }

        BufferedImage rotated = new BufferedImage(newW, newH, type);
        Graphics2D g = rotated.createGraphics();
        g.setTransform(transform);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rotated;
    }

    /**
     * Calculates dimension of an image scaled to decrease file size and loading duration.
     *
     * @param width  image width
     * @param height image height
     * @return scaled dimensions; unchanged if both dimensions are within 400px
     */
    public static Dimension currentDimensionToRescaledDimensions(int width, int height) {
        int compressedWidth;
        int compressedHeight;
        final int MAX_SIDE_LENGTH = 400;

        // Images with both sides at most 400 are returned as they are and never enlarged.
        if (width <= MAX_SIDE_LENGTH && height <= MAX_SIDE_LENGTH)
            return new Dimension(width, height);

        float factor;
        // The longer side is scaled to 400, and the other side is scaled by the same factor and
        // truncated. 1000x600 gives factor 0.4 and 400x240. A 500x500 square takes the else branch
        // and gives 400x400.
        if (width > height) {
            factor = (float) MAX_SIDE_LENGTH / width;
            compressedWidth = (int) (width * factor);
            compressedHeight = (int) (height * factor);
        } else {
            factor = (float) MAX_SIDE_LENGTH / height;
            compressedWidth = (int) (width * factor);
            compressedHeight = (int) (height * factor);
        }

        return new Dimension(compressedWidth, compressedHeight);
    }

    /**
     * Throwing keeps the class uninstantiable, even through reflection.
     */
    private ImageUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
