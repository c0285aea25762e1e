/*
 * A text box layer storing text column-major as lines[column][line]. The single-string constructor
 * word-wraps into one column of at most 64 lines, while the table constructor takes prebuilt
 * columns. update() reads keys from the canvas, which must implement InputSource, to scroll and to
 * return to the main menu on FIRE. paint() fills the background, draws scroll arrows and draws the
 * visible lines clipped to the text area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel extends GameLayer
{
  private final int maxLines = 64;
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                   Font.SIZE_MEDIUM);
  /**
   * Default single column of 64 slots used by wrapText; the table constructor replaces it.
   */
  private String[][] lines = {new String[maxLines]};
  private int columnCount;
  private int lineCount;
  private int scrollOffset = 0;

  private int panelX;
  private int panelY;
  private int textWidth;
  private int textHeight;
  private int[] columnPadding;
  private int bottomPadding;
  private int extraBottom;
  private int[] columnAlignments;
  private int textColor;
  private int backgroundColor;
  private boolean confirmable;
  private boolean scrollable;

  public TextPanel(String text, int x, int y, int width, int height,
                   int horizontalPadding, int verticalPadding,
                   int textColor, int backgroundColor,
                   boolean confirmable, boolean scrollable)
  {
    panelX = x;
    panelY = y;
    // The text area excludes the padding on both sides, while the vertical padding becomes the top
    // and bottom margins.
    textWidth = width - 2 * horizontalPadding;
    textHeight = height - 2 * verticalPadding;
    columnPadding = new int[2];
    columnPadding[0] = horizontalPadding;
    columnPadding[1] = horizontalPadding;
    columnCount = 1;
    columnAlignments = new int[1];
    columnAlignments[0] = Graphics.LEFT;
    extraBottom = verticalPadding;
    bottomPadding = verticalPadding;
    this.textColor = textColor;
    this.backgroundColor = backgroundColor;
    this.confirmable = confirmable;
    this.scrollable = scrollable;
    wrapText(text);
  }

  public TextPanel(String[][] text, int x, int y, int width, int height,
                   int[] padding, int verticalPadding, int extraBottom,
                   int[] columnAlignments,
                   int textColor, int backgroundColor,
                   boolean confirmable, boolean scrollable)
  {
    lines = text;
    // The line count comes from the first column, and every column is read up to this count.
    lineCount = lines[0].length;
    panelX = x;
    panelY = y;
    textWidth = width - 2 * padding[0];
    // Here verticalPadding is the top margin and extraBottom the bottom margin.
    textHeight = height - verticalPadding - extraBottom;
    columnPadding = padding;
    // padding[0] sets the text width and background margin, while padding[1..] give each column's
    // x offset. For example, {4, 10, 120} yields two columns at x+10 and x+120.
    columnCount = padding.length - 1;
    bottomPadding = verticalPadding;
    this.extraBottom = extraBottom;
    this.columnAlignments = columnAlignments;
    this.textColor = textColor;
    this.backgroundColor = backgroundColor;
    this.confirmable = confirmable;
    this.scrollable = scrollable;
  }


  public void update()
  {
    if (confirmable || scrollable)
    {
      int keysPressed = ((InputSource) GameLoop.getCanvas()).consumePressedKeys();
      if (scrollable)
      {
        // Scrolling up stops at 0. Scrolling down is allowed while the remaining lines are taller
        // than textHeight, so 20 lines of height 16 in a height of 160 scroll to at most offset
        // 10.
        if ((keysPressed & (1 << Canvas.UP)) != 0 && scrollOffset > 0)
          scrollOffset--;
        if ((keysPressed & (1 << Canvas.DOWN)) != 0
            && (lineCount - scrollOffset) * font.getHeight() > textHeight)
          scrollOffset++;
      }
      if (confirmable && (keysPressed & (1 << Canvas.FIRE)) != 0)
      {
        GameLoop.getMidlet().showMainMenu();
      }
    }
  }

  public void paint(Graphics g)
  {
    int x = panelX;
    int y = panelY;
    int col;
    int rowAdvance;
    rowAdvance = font.getHeight();
    // The top byte is alpha: 0 draws no background, 0xff fills opaquely, and anything else goes
    // through the platform translucent fill.
    int bgAlpha = backgroundColor >>> 24;
    if (bgAlpha != 0)
    {
      if (bgAlpha == 0xff)
      {
        g.setColor(backgroundColor);
        g.fillRect(panelX, panelY,
                   textWidth + 2 * columnPadding[0],
                   textHeight + bottomPadding + extraBottom);
      }
      else
      {
        GraphicsTools.getInstance().fillTranslucentRect(
            g, panelX, panelY,
            textWidth + 2 * columnPadding[0],
            textHeight + bottomPadding + extraBottom,
            backgroundColor);
      }
    }
    g.setColor(textColor);
    if (scrollable)
    {
      // Arrows are triangles at least 3 rows tall, one above the text area pointing up when
      // scrolled, one below pointing down when more lines follow.
      int arrowHeight = Math.max(3, font.getHeight() / 4);
      if (scrollOffset > 0)
      for (int i=0; i<arrowHeight; i++)
      {
        // Row i spans 2i+1 pixels around the center, widening downward to point up.
        g.drawLine(panelX + columnPadding[0] + textWidth/2 - i,
                   panelY + bottomPadding - arrowHeight - 1 + i,
                   panelX + columnPadding[0] + textWidth/2 + i,
                   panelY + bottomPadding - arrowHeight - 1 + i);
      }
      if ((lineCount - scrollOffset) * font.getHeight() > textHeight)
      for (int i=0; i<arrowHeight; i++)
      {
        g.drawLine(panelX + columnPadding[0] + textWidth/2 - i,
                   panelY + bottomPadding + textHeight + arrowHeight - i,
                   panelX + columnPadding[0] + textWidth/2 + i,
                   panelY + bottomPadding + textHeight + arrowHeight - i);
      }

    }
    g.setFont(font);
    g.setClip(panelX + columnPadding[0], y + bottomPadding,
              textWidth, textHeight);
    int line;
    // y starts at panelY, so lines are drawn while their offset from the top is below textHeight
    // and are placed at y + bottomPadding.
    for (line = scrollOffset;
         y < panelY + textHeight && line < lineCount;
         y += rowAdvance, line++)
    {
      for (col = 0; col < columnCount; col++)
      {
        // A column's padding value is its left edge for LEFT, its right edge for RIGHT and its
        // center for HCENTER.
        x = panelX + columnPadding[col + 1];
        if (columnAlignments[col] == Graphics.RIGHT)
          x -= font.stringWidth(lines[col][line]);
        else if (columnAlignments[col] == Graphics.HCENTER)
          x -= font.stringWidth(lines[col][line]) / 2;
        g.drawString(lines[col][line], x, y + bottomPadding,
                     Graphics.TOP | Graphics.LEFT);
      }
    }
    // The clip is reset to the whole canvas rather than to the clip that was active before paint.
    g.setClip(0, 0, GameLoop.getCanvas().getWidth(), GameLoop.getCanvas().getHeight());
  }

  /**
   * Wraps greedily by pixel width, counting width with font.charWidth; lines beyond 64 are
   * dropped.
   */
  private void wrapText(String text)
  {
    int pos = 0;
    int searchPos = 0;
    int line;
    char ch;
    for (line = 0; pos < text.length() && line < maxLines; line++)
    {
      int width = 0;
      int lastSpacePos = -1;
      // Reads characters until width exceeds textWidth, a newline is read or the text ends. A
      // space keeps the loop going even past the width, so a line can end on a space.
      do
      {
        ch = text.charAt(pos);
        if (ch == ' ')
          lastSpacePos = pos;
        width = width + font.charWidth(ch);
        pos++;
      } while (pos < text.length()
          && ch != '\n'
          && (width <= textWidth || ch == ' '));
      // Overflowing on a non-space breaks at the last space seen. Without a space the line ends
      // two characters back, which moves the overflowing character to the next line.
      if (width > textWidth
          && (ch != ' ')
          && (ch != '\n'))
      {
        if (lastSpacePos != -1)
          pos = lastSpacePos;
        else
          pos = pos - 2;
      }
      else
      {
        // Otherwise pos points at the last character read, whether a space, a newline or the final
        // character.
        pos = pos - 1;
      }
      // The newline is excluded but a trailing space is kept. With one-pixel characters and width
      // 3, "ab cd" becomes "ab " and "cd".
      lines[0][line] = text.substring(searchPos,
                                      ch == '\n' ? pos : pos + 1);
      // Skips the break character; after \n\n the next pass reads the second \n at once and yields
      // an empty line.
      searchPos = pos + 1;
      pos = searchPos;
    }
    lineCount = line;
  }
}
