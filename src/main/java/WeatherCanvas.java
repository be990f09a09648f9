/*
 * Shows a block of text as a scrollable, word-wrapped page in one of three colour themes, with a
 * Back command that returns to the midlet's main form. The constructor wraps the text once against
 * the screen width and sums the content height, from which maxScroll is derived. paint, keyPressed
 * and the pointer handlers share scrollY and keep it within 0..maxScroll. The height sum here and
 * the y advance in paint use the same spacing, so the scroll range matches what is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class WeatherCanvas extends Canvas implements CommandListener {
    private WeatherMIDlet midlet;
    private String[] lines; 
    private int scrollY = 0;
    private int maxScroll = 0;
    private int fontHeight;
    private Command backCmd;
    private int themeColor;
    private int currentLangCanvas; // Language state for RTL detection
    private int lastTouchY = -1; // For pointer scrolling

    public WeatherCanvas(WeatherMIDlet midlet, String fullText, int lang, int theme) {
        this.midlet = midlet;
        this.themeColor = theme;
        this.currentLangCanvas = lang; // Save language

        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = f.getHeight();
        backCmd = new Command(midlet.txtBack[lang], Command.BACK, 1);
        addCommand(backCmd);
        setCommandListener(this);

        // Subtracting 8 leaves a 4px margin on each side, matching the x of 4 or w - 4 used in
        // paint.
        lines = wrapText(fullText, getWidth() - 8, f);
        int totalHeight = 0;
        for (int i = 0; i < lines.length; i++) {
            totalHeight += fontHeight + 2; 
            // A blank line gets the same extra 10px that paint adds below its separator rule.
            if (lines[i].trim().length() == 0) totalHeight += 10; 
        }
        
        // For example, 20 non-blank lines with a 12px font give 280px of content; on a 200px
        // screen maxScroll is 280 - 200 + 15 = 95. If the content fits, the result is 0, which
        // turns off scrolling and the scrollbar.
        maxScroll = Math.max(0, totalHeight - getHeight() + 15);
    }

    /**
     * Splits on '\n' into paragraphs, then grows each line one character at a time until its
     * measured width would exceed the limit. It breaks at the last space seen, or mid-word when
     * there is none.
     */
    private String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;

        while (start < text.length()) {
            int nextNewline = text.indexOf('\n', start);
            if (nextNewline == -1) nextNewline = text.length();

            String paragraph = text.substring(start, nextNewline);
            int lineStart = 0;

            while (lineStart < paragraph.length()) {
                int lineEnd = lineStart;
                int lastSpace = -1;

                while (lineEnd < paragraph.length()) {
                    if (font.stringWidth(paragraph.substring(lineStart, lineEnd + 1)) > width) {
                        break;
                    }
                    if (paragraph.charAt(lineEnd) == ' ') lastSpace = lineEnd;
                    lineEnd++;
                }

                if (lineEnd == paragraph.length()) {
                    lines.addElement(paragraph.substring(lineStart, lineEnd));
                    lineStart = lineEnd;
                } else if (lastSpace > lineStart) {
                    lines.addElement(paragraph.substring(lineStart, lastSpace));
                    lineStart = lastSpace + 1;
                } else {
                    lines.addElement(paragraph.substring(lineStart, lineEnd));
                    lineStart = lineEnd;
                }
            }
            
            // Whitespace-only paragraphs add an empty line, which paint and the height sum treat
            // as a section separator.
            if (paragraph.trim().length() == 0) lines.addElement(""); 
            start = nextNewline + 1;
        }

        String[] linesArray = new String[lines.size()];
        lines.copyInto(linesArray);
        return linesArray;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        int bg = 0x111111; 
        int fg = 0xFFFFFF;
        int accent = 0x00A0FF;

        // Theme 1 is light and theme 2 is dark blue; any other value keeps the dark default.
        if (themeColor == 1) {
            bg = 0xFFFFFF;
            fg = 0x000000;
            accent = 0x0055FF;
        } else if (themeColor == 2) {
            bg = 0x000066; 
            fg = 0xFFFFFF;
            accent = 0x00FFFF;
        }

        g.setColor(bg);
        g.fillRect(0, 0, w, h);

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int y = 5 - scrollY; 

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            
            // Only lines overlapping the screen are drawn, but y advances for every line, so
            // positions stay consistent while scrolling.
            if (y + fontHeight > 0 && y < h) {
                g.setColor(fg);
                
                // RTL: if language 5 is selected and the line contains Arabic characters
                boolean hasArabic = false;
                if (currentLangCanvas == 5) {
                    for (int charIdx = 0; charIdx < line.length(); charIdx++) {
                        char c = line.charAt(charIdx);
                        // A single character in the U+0600–U+06FF block is enough to right-align
                        // the whole line.
                        if (c >= 0x0600 && c <= 0x06FF) { hasArabic = true; break; }
                    }
                }

                if (hasArabic) {
                    // Start from RIGHT edge and align RIGHT
                    g.drawString(line, w - 4, y, Graphics.TOP | Graphics.RIGHT);
                } else {
                    // Start from LEFT edge and align LEFT
                    g.drawString(line, 4, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            y += fontHeight + 2;
            
            if (line.trim().length() == 0) {
                if (y > 0 && y < h) {
                    g.setColor(accent);
                    g.drawLine(10, y + 2, w - 10, y + 2);
                }
                y += 10;
            }
        }

        if (maxScroll > 0) {
            g.setColor(0x444444);
            g.fillRect(w - 3, 0, 3, h);
            g.setColor(0xAAAAAA);
            // The bar height is the visible share of the content, at least 10px. With h=200 and
            // maxScroll=95 it is 40000/295 = 135. At scrollY=95 its top is at 65, so it ends
            // exactly at the bottom edge.
            int barH = Math.max(10, (h * h) / (maxScroll + h));
            int barY = (scrollY * (h - barH)) / maxScroll;
            g.fillRect(w - 3, barY, 3, barH);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Each key press moves three lines' worth of pixels.
        int step = fontHeight * 3; 
        
        if (action == Canvas.UP) scrollY -= step;
        else if (action == Canvas.DOWN) scrollY += step;

        if (scrollY < 0) scrollY = 0;
        if (scrollY > maxScroll) scrollY = maxScroll;
        repaint();
    }

    // ==========================================
    // Touch screen pointer scrolling
    // ==========================================
    protected void pointerPressed(int x, int y) { lastTouchY = y; }
    
    protected void pointerDragged(int x, int y) {
        if (lastTouchY != -1) {
            // Dragging the finger upward makes dy positive, which scrolls the content down.
            int dy = lastTouchY - y;
            scrollY += dy; // Add the drag distance to the scroll level
            if (scrollY < 0) scrollY = 0;
            if (scrollY > maxScroll) scrollY = maxScroll;
            lastTouchY = y;
            repaint();
        }
    }
    
    protected void pointerReleased(int x, int y) { lastTouchY = -1; }

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) midlet.showMainForm();
    }
}
