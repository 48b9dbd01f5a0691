/*
 * Splits text into screen lines by pixel width and serves them a page at a time. The constructor
 * does all the wrapping and sizing up front, and getPageCount and getPage only index the stored
 * lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextPager {
    private String[] lines;
    private int linesPerPage;

    TextPager(String text, int maxWidth, int maxHeight, int maxLines, Font font) {
        Vector wrapped = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                wrapped.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > maxWidth) {
                wrapped.addElement(text.substring(start, i));
                // The overflowing character starts the next line, so no character is lost, while a
                // newline is dropped.
                start = i;
            }
        }
        wrapped.addElement(text.substring(start));
        this.lines = new String[wrapped.size()];
        wrapped.copyInto(this.lines);
        // Each line takes the font height plus 3 pixels: for a height of 60 and a 17-pixel font,
        // 60 / 20 = 3 lines, capped by maxLines.
        this.linesPerPage = Math.min(maxLines, maxHeight / (font.getHeight() + 3));
    }

    final int getPageCount() {
        // Rounds up: 7 lines at 3 per page give (7 + 2) / 3 = 3 pages.
        return (this.lines.length + this.linesPerPage - 1) / this.linesPerPage;
    }

    final String[] getPage(int page) {
        // Pages are numbered from 1, so page 3 of 7 lines at 3 per page starts at index 6 and
        // holds just 1 line.
        int first = (page - 1) * this.linesPerPage;
        String[] result = new String[Math.min(this.linesPerPage, this.lines.length - first)];
        System.arraycopy(this.lines, first, result, 0, result.length);
        return result;
    }
}
