import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the phone's system font, in the colour the caller set.
 */
public final class TextRenderer {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Breaks text at its line ends (a carriage return is dropped) and between words, so that each
     * line fits width; a single word wider than width stands on a line of its own.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The loop runs while start equals the length too, so empty text gives one empty line and
        // text ending in a line end gives a final empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            // The test uses <= so that an empty segment still yields one empty word, and thus one
            // empty line. Two spaces in a row give an empty word, so the double space is kept when
            // it fits.
            while (wordStart <= end) {
                int wordEnd = text.indexOf(' ', wordStart);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                // Dropping the carriage return makes "\r\n" end a line just as "\n" does.
                String word = withoutCarriageReturns(text.substring(wordStart, wordEnd));
                String candidate = (line.length() == 0) ? word : line + " " + word;
                // The first word of a line is taken whatever its width, so a word that is too wide
                // never loops or vanishes.
                if (line.length() == 0 || font.stringWidth(candidate) <= width) {
                    line = candidate;
                } else {
                    lines.addElement(line);
                    line = word;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String withoutCarriageReturns(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\r') {
                buffer.append(text.charAt(i));
            }
        }
        return buffer.toString();
    }

    /** Draws one line. */
    public static void drawText(String text, Graphics g, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /** Draws the text wrapped to width, its lines one font height apart. */
    public static void drawText(String text, Graphics g, int x, int y, int width, int anchor) {
        String[] lines = wrapText(text, font, width);
        for (int i = 0; i < lines.length; i++) {
            drawText(lines[i], g, x, y + i * font.getHeight(), anchor);
        }
    }

    /** Draws one line in a box width wide: align 0 left, 1 centred, 2 right. */
    public static void drawText(String text, Graphics g, int x, int y, int anchor, int width, int align) {
        // Room is negative when the text is wider than the box. Centred or right-aligned text then
        // starts left of x. Text 60 wide in a box 100 wide starts at x + 20 when centred.
        int room = width - font.stringWidth(text);
        if (align == 1) {
            x += room / 2;
        } else if (align == 2) {
            x += room;
        }
        drawText(text, g, x, y, anchor);
    }
}
