// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.templates.teamreport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays text and images out top to bottom on A4 pages, with a footer and an optional watermark on every page.
 */
final class ReportWriter implements Closeable {
    private static final PDRectangle SIZE = PDRectangle.A4;
    private static final float MARGIN = 50;
    private static final float WIDTH = SIZE.getWidth() - 2 * MARGIN;

    private final PDDocument doc = new PDDocument();
    private static final PDFont REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDFont BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private PDPageContentStream content;
    private float y;
    /** Left indent of what is written next. */
    float indent;

    void newPage() throws IOException {
        if (content != null) {
            content.close();
        }
        PDPage page = new PDPage(SIZE);
        doc.addPage(page);
        content = new PDPageContentStream(doc, page);
        y = SIZE.getHeight() - MARGIN;
    }

    private void room(float height) throws IOException {
        if (content == null || y - height < MARGIN) {
            newPage();
        }
    }

    void space(float height) {
        y -= height;
    }

    void heading(String text, float size) throws IOException {
        // keeps a heading together with the first lines below it
        room(size * 3 + 30);
        space(size * 0.6f);
        write(text, BOLD, size);
    }

    void text(String text) throws IOException {
        write(text, REGULAR, 10);
    }

    void boldText(String text) throws IOException {
        write(text, BOLD, 10);
    }

    /** Writes "label: value", or nothing when the value is blank. */
    void field(String label, String value) throws IOException {
        if (value != null && !value.isBlank()) {
            write(label + ": " + value, REGULAR, 10);
        }
    }

    void rule() throws IOException {
        room(8);
        space(4);
        content.setStrokingColor(Color.GRAY);
        content.moveTo(MARGIN, y);
        content.lineTo(MARGIN + WIDTH, y);
        content.stroke();
        space(4);
    }

    private void write(String text, PDFont font, float size) throws IOException {
        float leading = size * 1.35f;
        for (String line : wrap(clean(text), font, size, WIDTH - indent)) {
            room(leading);
            y -= leading;
            content.beginText();
            content.setFont(font, size);
            content.newLineAtOffset(MARGIN + indent, y + size * 0.3f);
            content.showText(line);
            content.endText();
        }
    }

    /**
     * Draws the image scaled into the box; false when the bytes are no image PDFBox can read.
     */
    boolean image(byte[] bytes, String name, float maxWidth, float maxHeight) throws IOException {
        PDImageXObject image;
        try {
            image = PDImageXObject.createFromByteArray(doc, bytes, name);
        } catch (Exception e) {
            return false;
        }
        float scale = Math.min(1, Math.min(Math.min(maxWidth, WIDTH - indent) / image.getWidth(), maxHeight / image.getHeight()));
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        room(height + 6);
        y -= height + 6;
        content.drawImage(image, MARGIN + indent, y, width, height);
        return true;
    }

    /**
     * Adds the footer ("<footer>  <page of pages>") and the watermark (if any) to every page and returns the PDF.
     */
    byte[] finish(String footer, String pageFormat, String watermark) throws IOException {
        room(0);
        content.close();
        content = null;
        int pages = doc.getNumberOfPages();
        for (int i = 0; i < pages; i++) {
            try (PDPageContentStream page = new PDPageContentStream(doc, doc.getPage(i), PDPageContentStream.AppendMode.APPEND, true, true)) {
                page.beginText();
                page.setFont(REGULAR, 8);
                page.newLineAtOffset(MARGIN, MARGIN / 2);
                page.showText(clean(footer + "   " + String.format(pageFormat, i + 1, pages)).replace('\n', ' '));
                page.endText();
                if (watermark != null) {
                    PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                    state.setNonStrokingAlphaConstant(0.2f);
                    page.setGraphicsStateParameters(state);
                    page.setNonStrokingColor(Color.GRAY);
                    page.beginText();
                    page.setFont(BOLD, 120);
                    page.setTextMatrix(Matrix.getRotateInstance(Math.PI / 4, 170, 280));
                    page.showText(clean(watermark));
                    page.endText();
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        doc.close();
    }

    /** Line breaks stay, other white space becomes a blank, and what the standard fonts can't show becomes '?'. */
    private String clean(String text) {
        StringBuilder out = new StringBuilder();
        text.replace("\r\n", "\n").replace('\r', '\n').codePoints().forEach(c -> {
            if (c == '\n') {
                out.append('\n');
            } else if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                out.append(' ');
            } else {
                out.append(canShow(Character.toString(c)) ? Character.toString(c) : "?");
            }
        });
        return out.toString();
    }

    private boolean canShow(String character) {
        try {
            REGULAR.encode(character);
            BOLD.encode(character);
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    private static List<String> wrap(String text, PDFont font, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && width(candidate, font, size) > width) {
                    lines.add(line);
                    candidate = word;
                }
                line = candidate;
                // a word longer than the line is cut where it no longer fits
                while (line.length() > 1 && width(line, font, size) > width) {
                    int cut = line.length() - 1;
                    while (cut > 1 && width(line.substring(0, cut), font, size) > width) {
                        cut--;
                    }
                    lines.add(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            lines.add(line);
        }
        return lines;
    }

    private static float width(String text, PDFont font, float size) throws IOException {
        return font.getStringWidth(text) / 1000 * size;
    }
}
