/*
 * Lays out, paints and times a framed message box on an MIDP Graphics. Callers add a title, texts
 * with pictures and an optional icon row. measureWidth and measureHeight size the box from those
 * parts, and setBounds places it; paint(g, x, y) without bounds sizes and centres it on each call.
 * draw fills the frame, clips to the inner area and paints title, pictures, text and icons from
 * top to bottom. The wrapped lines are cached in lines, keyed by the text width, and shared by
 * measureHeight, draw and update. update and onKey compare scroll with the visibleLines that the
 * last draw set, and update reports a close from onKey once, as {2}.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A framed box: an optional title, wrapped text with pictures (Image or ImageSource) in a column on
// its left, and an optional row of icons under it.
public final class UiScreen {
   public int x;
   public int y;
   public int width;
   public int height;
   public int kind;
   // {a, b, c} from init: layout[1] == 11 centres the text, layout[2] == 0 makes a key close it.
   public int[] layout;
   // Times in ms: elapsed since shown, displayTime on the current scroll line, holdTime on the last.
   public int displayTime;
   public int holdTime;
   public int elapsed;

   /**
    * Pixels between the picture column and the text, and under the title when anything follows it.
    */
   private static final int GAP = 3;
   // A long text scrolls one line down after this many ms, and back to the top after as long.
   private static final int SCROLL_DELAY = 1500;

   /**
    * Only the value 2 changes the look in draw; every other value gives the light scheme.
    */
   private int style;
   /**
    * These defaults match the ones setStyle(style) passes.
    */
   private int border = 1;
   private int padding = 3;
   private String title;
   /**
    * Each entry is wrapped on its own, so every added text starts on a new line.
    */
   private final Vector texts = new Vector();
   /**
    * Holds Image and ImageSource objects together, told apart with instanceof and stacked top to
    * bottom in one column.
    */
   private final Vector pictures = new Vector();
   /**
    * The four icon arrays are parallel, indexed by cell, and kept as the caller passed them.
    */
   private int[] iconWidths;
   private int[] iconAligns;
   private String[] iconTexts;
   private ImageSource[] icons;
   /**
    * Until setBounds sets this, every paint(g, x, y) measures and centres the box again.
    */
   private boolean placed;
   private boolean closed;
   /**
    * Makes update return the close result once only.
    */
   private boolean replied;
   /**
    * Null means the texts must be wrapped again on next use.
    */
   private Vector lines;
   private int linesWidth;
   /**
    * Index of the first wrapped line drawn.
    */
   private int scroll;
   private int visibleLines;

   public final void init(int a, int b, int c) {
      layout = new int[] { a, b, c };
   }

   // A colour scheme with a 1 px border and 3 px padding.
   public final void setStyle(int style) {
      setStyle(style, 1, 3);
   }

   // Style 2 is a dark panel, any other a light bubble; border and padding are in pixels.
   public final void setStyle(int style, int border, int padding) {
      this.style = style;
      this.border = border;
      this.padding = padding;
   }

   public final void setButtons(int kind) {
      this.kind = kind;
   }

   /**
    * The image joins the same picture column as the item pictures; it is not drawn beside the
    * title. A second call replaces the title, but the earlier image stays.
    */
   public final void addTitle(String text, Image image, int n) {
      title = text;
      if (image != null) {
         pictures.addElement(image);
      }
   }

   /**
    * Only the first image of the array is shown, and only when it is not null.
    */
   public final void addItem(int column, int row, String text, Image[] images, int n) {
      if (images != null && images.length > 0 && images[0] != null) {
         pictures.addElement(images[0]);
      }
      addText(text);
   }

   public final void addItem(int column, int row, String text, ImageSource sprite, int n) {
      if (sprite != null) {
         pictures.addElement(sprite);
      }
      addText(text);
   }

   public final void addSpriteItem(int column, int row, String text, ImageSource sprite, int n) {
      addItem(column, row, text, sprite, n);
   }

   // One row of cells under the text; align bit 1 centres across the cell, bit 2 down it.
   public final void addItems(int row, int[] widths, int[] aligns, String[] texts, ImageSource[] sprites) {
      // A later call replaces the whole row. When sprites is not null, widths must also be set,
      // because draw and iconRowWidth index it; aligns and texts may be null.
      iconWidths = widths;
      iconAligns = aligns;
      iconTexts = texts;
      icons = sprites;
   }

   /**
    * Takes the widest explicit line of any text, adds the picture column, compares that with the
    * icon row and the bold title, then adds the edges. Example: picture 16, text 100 and edges of
    * 1 + 3 give 16 + 3 + 100 + 8 = 127, capped at maxWidth.
    */
   public final int measureWidth(int maxWidth) {
      Font font = font(false);
      int textW = 0;
      for (int i = 0; i < texts.size(); i++) {
         // With an unlimited width, wrap splits only at line breaks.
         Vector parts = wrap((String) texts.elementAt(i), Integer.MAX_VALUE);
         for (int j = 0; j < parts.size(); j++) {
            textW = Math.max(textW, font.stringWidth((String) parts.elementAt(j)));
         }
      }
      int inner = pictureWidth();
      // The gap counts only when both pictures and text are present.
      if (inner > 0 && textW > 0) {
         inner += GAP;
      }
      inner = Math.max(inner + textW, iconRowWidth());
      if (title != null) {
         inner = Math.max(inner, font(true).stringWidth(title));
      }
      return Math.min(maxWidth, inner + 2 * edge());
   }

   public final int measureHeight(int width, int maxHeight) {
      // bodyHeight wraps the texts for this width and caches the lines, so a later draw at the
      // same width reuses them.
      int h = titleHeight() + bodyHeight(width) + iconRowHeight() + 2 * edge();
      return Math.min(maxHeight, h);
   }

   public final void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      width = w;
      height = h;
      placed = true;
   }

   public final void paint(Graphics g) {
      draw(g, x, y, width, height);
   }

   // At its bounds moved by (x, y); without bounds, sized for the screen and centred on it.
   public final void paint(Graphics g, int x, int y) {
      // Placed boxes are only moved by the offset and are never resized here.
      if (placed) {
         draw(g, this.x + x, this.y + y, width, height);
         return;
      }
      int sw = StringTable.getScreenWidth();
      int sh = StringTable.getScreenHeight();
      // Subtracting 16 leaves at least 8 px on each side; a 200 px box on a 240 px screen gets x =
      // 20.
      width = measureWidth(sw - 16);
      height = measureHeight(width, sh - 16);
      this.x = (sw - width) / 2;
      this.y = (sh - height) / 2;
      draw(g, this.x + x, this.y + y, width, height);
   }

   /**
    * Uses the stored size but ignores the stored position.
    */
   public final void paintAt(Graphics g, int x, int y) {
      draw(g, x, y, width, height);
   }

   public final void rebuild() {
      // Forces a fresh wrap on the next measure or draw, and starts the text from the top again.
      lines = null;
      scroll = 0;
   }

   /**
    * Scrolling is automatic only when more lines exist than fit. Example: with 5 lines and 3
    * visible, maxScroll is 2; scroll steps 0, 1, 2 after 1500 ms each, then after a 1500 ms hold
    * it returns to 0. elapsed grows on every call.
    */
   public final int[] update(int dt) {
      elapsed += dt;
      int maxScroll = lines == null ? 0 : lines.size() - visibleLines;
      if (maxScroll > 0) {
         if (scroll < maxScroll) {
            displayTime += dt;
            if (displayTime >= SCROLL_DELAY) {
               scroll++;
               displayTime = 0;
            }
         } else {
            holdTime += dt;
            if (holdTime >= SCROLL_DELAY) {
               scroll = 0;
               holdTime = 0;
            }
         }
      }
      if (closed && !replied) {
         replied = true;
         // Sent on the first update after a dismissing key; every call after that returns null.
         return new int[] { 2 };
      }
      return null;
   }

   public final boolean isDismissable() {
      // False until init has run.
      return layout != null && layout[2] == 0;
   }

   // state 0: a pressed raw key code, 1: a release, 3: a soft command id (0 select, 1 close).
   public final void onKey(int code, int state) {
      if (state == 0) {
         // The mapped action is compared with the Canvas digit codes 5 (close), 2 (up) and 8
         // (down).
         int action = StringTable.getKeyAction(code);
         if (action == Canvas.KEY_NUM5) {
            // On a box whose layout[2] is not 0 this sets closed to false, so the key has no
            // effect.
            closed = isDismissable();
         } else if (action == Canvas.KEY_NUM2 && scroll > 0) {
            scroll--;
            // Resetting the timer makes the automatic step wait a full delay after a manual
            // scroll.
            displayTime = 0;
         } else if (action == Canvas.KEY_NUM8 && lines != null && scroll < lines.size() - visibleLines) {
            scroll++;
            displayTime = 0;
         }
      } else if (state == 3 && (code == 0 || code == 1)) {
         closed = isDismissable();
      }
   }

   // The canvas's last pressed raw key, 0 or -1 for none.
   public final void handleKey(int key) {
      if (key != 0 && key != -1) {
         onKey(key, 0);
      }
   }

   public final void handlePointer(int code, int type) {
      // type is passed on as onKey's state, so code is read as a raw key when type is 0 and as a
      // command id when it is 3.
      onKey(code, type);
   }

   private void addText(String text) {
      // A null text is dropped without clearing the cached lines.
      if (text != null) {
         texts.addElement(text);
         lines = null;
      }
   }

   private static Font font(boolean bold) {
      // The small system font, bold only for the title.
      return Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   private int edge() {
      return border + padding;
   }

   private int titleHeight() {
      if (title == null) {
         return 0;
      }
      // The gap under the title is left out when nothing follows it.
      return font(true).getHeight() + (texts.isEmpty() && pictures.isEmpty() && icons == null ? 0 : GAP);
   }

   private int bodyHeight(int width) {
      // Pictures sit beside the text, so the taller of the two decides the body height.
      return Math.max(pictureHeight(), textLines(width).size() * font(false).getHeight());
   }

   // The wrapped text for a box of this width, kept until the width or the items change.
   private Vector textLines(int width) {
      // width is the whole box width. Example: a 127 px box with a 16 px picture leaves 127 - 8 -
      // 16 - 3 = 100 px for text.
      int w = width - 2 * edge() - pictureWidth();
      if (pictureWidth() > 0) {
         w -= GAP;
      }
      // The cache is rebuilt when the text width changes; addText and rebuild clear it when the
      // content changes.
      if (lines == null || linesWidth != w) {
         lines = new Vector();
         for (int i = 0; i < texts.size(); i++) {
            Vector parts = wrap((String) texts.elementAt(i), w);
            for (int j = 0; j < parts.size(); j++) {
               lines.addElement(parts.elementAt(j));
            }
         }
         linesWidth = w;
      }
      return lines;
   }

   // Splits at "\\n" and '\n', then wraps each part at spaces (or inside a long word) to width.
   private static Vector wrap(String text, int width) {
      Font font = font(false);
      Vector out = new Vector();
      StringBuffer line = new StringBuffer();
      int i = 0;
      // Running one step past the end with a made-up '\n' flushes the last line, so an empty text
      // gives one empty line and a trailing break gives an extra empty one.
      while (i <= text.length()) {
         boolean end = i == text.length();
         char c = end ? '\n' : text.charAt(i);
         if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
            c = '\n';
            // Skips the 'n' of a two-character break.
            i++;
         }
         if (c == '\n') {
            out.addElement(line.toString());
            line.setLength(0);
         } else {
            line.append(c);
            // The length check keeps a single character on its line even when it alone is wider
            // than width.
            if (font.stringWidth(line.toString()) > width && line.length() > 1) {
               String s = line.toString();
               int cut = s.lastIndexOf(' ');
               if (cut <= 0) {
                  // Without a usable space, the last character moves to the next line.
                  cut = s.length() - 1;
               }
               out.addElement(s.substring(0, cut));
               line.setLength(0);
               // A space at the cut is dropped; any other cut character starts the next line.
               // Example: if "ab cde" overflows, "ab" is emitted and "cde" carries over.
               line.append(s.substring(s.charAt(cut) == ' ' ? cut + 1 : cut));
            }
         }
         i++;
      }
      return out;
   }

   private int pictureWidth() {
      int w = 0;
      for (int i = 0; i < pictures.size(); i++) {
         Object p = pictures.elementAt(i);
         // The column is as wide as its widest picture.
         w = Math.max(w, p instanceof Image ? ((Image) p).getWidth() : ((ImageSource) p).getWidth());
      }
      return w;
   }

   private int pictureHeight() {
      int h = 0;
      for (int i = 0; i < pictures.size(); i++) {
         Object p = pictures.elementAt(i);
         // Pictures are stacked, so their heights add up.
         h += p instanceof Image ? ((Image) p).getHeight() : ((ImageSource) p).getHeight();
      }
      return h;
   }

   private int iconRowWidth() {
      int w = 0;
      for (int i = 0; iconWidths != null && i < iconWidths.length; i++) {
         w += iconWidths[i];
      }
      return w;
   }

   private int iconRowHeight() {
      // Without icons the row takes no height, even when widths are set.
      if (icons == null) {
         return 0;
      }
      // With captions the row is at least one text line tall, or taller if an icon is taller.
      int h = iconTexts == null ? 0 : font(false).getHeight();
      for (int i = 0; i < icons.length; i++) {
         if (icons[i] != null) {
            h = Math.max(h, icons[i].getHeight());
         }
      }
      return h;
   }

   private void draw(Graphics g, int bx, int by, int w, int h) {
      // An unsized box draws nothing; this also covers a box that has never been measured or
      // placed.
      if (w <= 0 || h <= 0) {
         return;
      }
      boolean dark = style == 2;
      int ink = dark ? 0xffffff : 0x1e1e1e;
      g.setColor(dark ? 0x20305a : 0xffffff);
      g.fillRect(bx, by, w, h);
      g.setColor(dark ? 0xd8d8d8 : 0x3c3f29);
      // The border is drawn as nested 1 px rectangles, moving inwards.
      for (int i = 0; i < border; i++) {
         g.drawRect(bx + i, by + i, w - 1 - 2 * i, h - 1 - 2 * i);
      }
      int cx = bx + edge();
      int cy = by + edge();
      int cw = w - 2 * edge();
      int ch = h - 2 * edge();
      // The caller's clip is saved here and restored at the end, because clipRect only narrows it.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect(cx, cy, cw, ch);
      boolean centred = layout != null && layout[1] == 11;
      int anchor = Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT);
      g.setColor(ink);
      if (title != null) {
         g.setFont(font(true));
         g.drawString(title, centred ? cx + cw / 2 : cx, cy, anchor);
         cy += titleHeight();
      }
      // The space between the title and the icon row, inside the padding.
      int bodyH = Math.max(0, by + edge() + ch - cy - iconRowHeight());
      int picW = pictureWidth();
      // The picture stack is centred vertically in the body; each picture is centred across the
      // column.
      int py = cy + Math.max(0, (bodyH - pictureHeight()) / 2);
      for (int i = 0; i < pictures.size(); i++) {
         Object p = pictures.elementAt(i);
         if (p instanceof Image) {
            Image img = (Image) p;
            g.drawImage(img, cx + (picW - img.getWidth()) / 2, py, Graphics.TOP | Graphics.LEFT);
            py += img.getHeight();
         } else {
            ImageSource s = (ImageSource) p;
            s.draw(g, cx + (picW - s.getWidth()) / 2 + s.getOffsetX(), py + s.getOffsetY());
            py += s.getHeight();
         }
      }
      // Passes the full box width, as measureHeight does, so the cached lines are reused.
      Vector text = textLines(w);
      Font font = font(false);
      int fh = font.getHeight();
      // At least one line is shown even when the body is shorter than a line.
      visibleLines = Math.max(1, bodyH / fh);
      // Keeps scroll valid after a resize or a text change; with 5 lines and 3 visible it stays
      // between 0 and 2.
      scroll = Math.max(0, Math.min(scroll, text.size() - visibleLines));
      int tx = cx + (picW > 0 ? picW + GAP : 0);
      int tw = cx + cw - tx;
      g.setFont(font);
      g.setColor(ink);
      // When fewer lines exist than fit, the block is centred vertically.
      int ty = cy + Math.max(0, (bodyH - Math.min(text.size(), visibleLines) * fh) / 2);
      for (int i = scroll; i < text.size() && i < scroll + visibleLines; i++) {
         g.drawString((String) text.elementAt(i), centred ? tx + tw / 2 : tx, ty, anchor);
         ty += fh;
      }
      if (icons != null) {
         int rowH = iconRowHeight();
         // The row of cells is centred across the content area and starts under the body.
         int ix = cx + (cw - iconRowWidth()) / 2;
         int iy = cy + bodyH;
         // Stops at the shorter of the icon and width arrays.
         for (int i = 0; i < icons.length && i < iconWidths.length; i++) {
            int cell = iconWidths[i];
            int align = iconAligns == null ? 0 : iconAligns[i];
            ImageSource s = icons[i];
            if (s != null) {
               // Align bit 1 centres the icon across its cell and bit 2 centres it down the row;
               // otherwise it sits at the cell's top left.
               int sx = (align & 1) != 0 ? ix + (cell - s.getWidth()) / 2 : ix;
               int sy = (align & 2) != 0 ? iy + (rowH - s.getHeight()) / 2 : iy;
               s.draw(g, sx + s.getOffsetX(), sy + s.getOffsetY());
            }
            if (iconTexts != null && iconTexts[i] != null) {
               g.setColor(ink);
               // The caption is anchored to the bottom of the row and centred in its cell, so it
               // may overlap a tall icon.
               g.drawString(iconTexts[i], ix + cell / 2, iy + rowH, Graphics.BOTTOM | Graphics.HCENTER);
            }
            ix += cell;
         }
      }
      g.setClip(clipX, clipY, clipW, clipH);
   }
}
