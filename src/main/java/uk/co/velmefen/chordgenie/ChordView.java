package uk.co.velmefen.chordgenie;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a fretboard diagram for the selected chord; the fingering search runs on a worker thread
 * through run(), which first holds the intro screen for two seconds.
 */
public final class ChordView extends Canvas implements Runnable {
  // ChordFinder
  private ChordFinder ch = null;
  // Note name of each string
  private char[][] stringNames = new char[6][];
  // Note index of each string
  private int[] stringNotes = new int[6];
  // Selected root note index
  private int chordIndex;
  // If true then render using sharps, if false then render using flats
  private boolean sharps = true;
  // Bass note, or -1 for none
  private int bassNote = -1;
  // Selected chord data
  private char[][] chord;
  // Selected chord as index into chordList
  private int listIndex = 0;
  // Fret and finger for each string
  private char[][] fingers = new char[6][2];
  // Number of the first visible fret
  private int baseFret = 1;
  // Code bytes checked against codeHash
  private byte[] codeBytes;
  // Expected hash of the code bytes
  private byte[] codeHash;

  // Cached marker images
  private Image[] smallDots = null;
  private Image[] largeDots = null;
  private Image crossSmall;
  private Image cross5;
  private Image circleSmall;
  private Image circle5;

  // We cache the display
  private Display display;

  // Indicates if chord is mirrored
  private boolean reversed = false;

  private boolean showingIntro = true;
  // Instrument selected
  private int instrument;

  private Thread worker;

  private CommandListener commandListener;
  private Command leftCommand;
  private Command rightCommand;

  /**
   * A null display leaves ch null: no fingering search, no code check, and drawDisplay uses the
   * compact layout without the title panel.
   */
  public ChordView(Display display) {
    this.display = display;
    if (this.display != null)
      ch = new ChordFinder();

  }

  protected final void showNotify() {
    onShow();
  }

  public final boolean isBusy() {
    return worker != null && worker.isAlive();
  }

  public final void setCommandListener(CommandListener commandListener) {
    this.commandListener = commandListener;
    super.setCommandListener(commandListener);
  }

  public final void setLeftCommand(Command leftCommand) {
    this.leftCommand = leftCommand;
  }

  public final void setRightCommand(Command rightCommand) {
    this.rightCommand = rightCommand;
  }

  public final void setInstrument(int instrument) {
    this.instrument = instrument;
  }

  // Show selected chord
  public final void showSelected() {
    // An empty chordList gives index -1 here and elementAt throws.
    int s = ChordGridCanvas.chordList.size();
    if (listIndex >= s) {
      listIndex = s - 1;
    }
    setChord((char[][]) ChordGridCanvas.chordList.elementAt(listIndex));
  }

  // Set whether chord is mirrored
  public final void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  public final boolean isReversed() {
    return reversed;
  }

  public final int getBaseFret() {
    return baseFret;
  }

  public final void setBaseFret(int baseFret) {
    this.baseFret = baseFret;
  }

  // Select the root note; returns false if the code check fails
  public final boolean selectChord(int sel) {
    int x = 0;
    byte[] hash = null;
    if (display != null) {
      // Root 0 is always allowed; any other root needs both code arrays set.
      if (sel != 0 && (codeBytes == null || codeHash == null)) {
        // 20 is a probe: it runs the check without showing the unlock form and never changes the
        // root.
        if (sel != 20)
          display.setCurrent(ChordData.unlockForm);
        return false;
      }

      if (sel != 0 && codeBytes != null && codeHash != null) {
        int sum;
        // The last code byte is overwritten with a weighted sum of the others, weights cycling 1,
        // 2, 3; for {1, 2, 3, 0} it becomes 1 + 4 + 9 = 14.
        for (sum = 0; x < codeBytes.length - 1; x++)
          sum += codeBytes[x] * (x % 3 + 1);
        codeBytes[x] = (byte) (sum % 256);
        hash = ChordData.keyCheck(codeBytes);
        // Only the first 12 bytes of the hash are compared.
        for (x = 0; x < 12; x++) {
          if (codeHash[x] != hash[x]) {
            if (sel != 20)
              display.setCurrent(ChordData.unlockForm);
            return false;
          }
        }
      }
    }
    if (sel == 20)
      return true;

    if (chordIndex != sel && (hash == null || hash[x - 1] == codeHash[x - 1])) {
      chordIndex = sel;
      if (ch != null)
        ch.setRoot(sel);

    }
    return true;
  }

  public final void setCodeBytes(byte[] codeBytes) {
    this.codeBytes = codeBytes;
  }

  public final void setCodeHash(byte[] codeHash) {
    this.codeHash = codeHash;
  }

  // Set the bass note
  public final void setBassNote(int bassNote) {
    if (this.bassNote != bassNote) {
      this.bassNote = bassNote;
      if (ch != null)
        ch.setBassNote(bassNote);

    }
  }

  public final int getChordIndex() {
    return chordIndex;
  }

  public final int getBassNote() {
    return bassNote;
  }

  // Set the chord
  public final void setChord(char[][] chord) {
    setChord(chord, false);
  }

  // Set the chord ignoring cache if necessary
  public final void setChord(char[][] chord, boolean forceSet) {
    // Compared by reference, so an equal but distinct array is still applied; forceSet reapplies
    // the same array.
    if (this.chord == chord && !forceSet)
      return;

    this.chord = chord;
    // Becomes -1 if the chord is not in chordList.
    listIndex = ChordGridCanvas.chordList.indexOf(this.chord);
    // Row 0 is the name, row 1 the wrap offsets and row 2 the flags; any flag equal to 3 switches
    // labels to flats.
    char[] mc = this.chord[2];
    // Flags
    sharps = true;
    for (int i = 0; i < mc.length; i++) {
      if ((mc[i] & 0xff) == 3) {
        sharps = false;
        break;
      }
    }
    if (ch != null)
      ch.setNotes(mc);

  }

  // Return chord
  public final char[][] getChord() {
    return chord;
  }

  public final char[][] getFingers() {
    return fingers;
  }

  public final void setFingers(char[][] fingers) {
    this.fingers = fingers;
  }

  // Set the note of each string
  public final void setStrings(int[] stringNotes) {
    try {
      // Needs at least six entries, each a valid noteNames index; otherwise the exception is
      // swallowed and stringNotes is left unchanged, though stringNames may already be partly
      // updated.
      for (int i = 0; i < 6; i++)
        stringNames[i] = ChordData.noteNames[stringNotes[i]];

      System.arraycopy(stringNotes, 0, this.stringNotes, 0, this.stringNotes.length);
      if (ch != null)
        ch.setStrings(this.stringNotes);

    } catch (ArrayIndexOutOfBoundsException ex) {
    }
  }

  public final int[] getStrings() {
    return stringNotes;
  }

  public final void nextInversion() {
    if (ch != null)
      ch.next();

  }

  public final void previousInversion() {
    if (ch != null)
      ch.previous();

  }

  private void onShow() {
    startWorker(false);
  }

  // Start the worker thread if the finder has pending work
  private void startWorker(boolean rebuild) {
    if (ch != null) {
      // rebuild lets run() start a fresh worker while its own thread still counts as alive.
      if (!isBusy() || rebuild) {
        // Nothing starts unless the finder has pending work.
        if (ch.isDirty()) {
          worker = new Thread(this);
          worker.start();
          repaint();
        }
      }
    }
  }

  public final void drawDisplay(Graphics g, int x, int y, int w, int h) {
    g.setColor(0xeff9ff);
    g.fillRect(x, y, w, h);
    g.setColor(0x000000);

    // The intro shows until run() clears the flag, or straight away when there is no finder.
    if (showingIntro && ch != null) {
      g.setFont(ChordData.captionFont);
      g.drawString("Instrument Selected:", w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
      g.setFont(ChordData.textFont);
      g.drawString(ChordData.instrumentNames[instrument & 0x0f], w / 2, h / 2 + ChordData.titleFont.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
    } else {
      showingIntro = false;
      // Computed variables
      int lb = 1; // Draw string labels when non-zero

      // Number of strings being displayed (Removes unplayed ones from the right)
      int strs = 6;
      // Right edge of the side panel
      int frames_width = 0;
      // Chord name
      char[] chname = null;
      // Breaks in the chord name
      char[] breaks = null;
      // Fonts
      Font hf = ChordData.titleFont;
      Font vf = ChordData.largeFont;
      Font mf = ChordData.titleFont;
      Font ff = ChordData.largeFont;
      Font nf = ChordData.smallFont;
      Font df = ChordData.captionFont;

      // Reduces the number of strings drawn
      // Of course this doesn't work for chosen fingerings which
      // require the strings to be drawn!!!!
      if (stringNotes[5] == ChordData.NO_STRING) {
        strs--;
        if (stringNotes[4] == ChordData.NO_STRING) {
          strs--;
          if (stringNotes[3] == ChordData.NO_STRING)
            strs--;

        }
      }

      // Narrow devices are drawn differently
      if (w <= ChordData.narrowWidth) // Narrow phone
        lb = 0;

      if (chord != null) {
        chname = chord[0];
        breaks = chord[1];
      }
      // Left edge of the fret board
      int mw;
      // Small devices
      if (display == null) {
        frames_width = x;
        x += ChordData.textFont.charWidth('0');
        w -= ChordData.textFont.charWidth('0') * 2;
        mw = x;
        nf = ChordData.captionFont;
      } else // Large devices
      {
        // The fretboard starts at 15/36 of the width, e.g. 100 pixels on a 240-pixel screen.
        mw = w * 15 / 36;
      }
      // Grid dimensions
      int gridY = y;
      int frames_right = x + w;
      int displayHeight = y + h;
      int board_span = frames_right - mw;
      gridY += 10;
      // Space for grid overlay
      if (lb != 0) {
        gridY += nf.getHeight();
        displayHeight -= ChordData.captionFont.getHeight();
      }
      // Calculate grid cell dimensions
      int fret_line_height = (displayHeight - gridY) / 5;
      int headerHeight = fret_line_height / 5;
      int top = gridY;

      int boardTop = gridY + headerHeight;

      // Adjust display height to give a whole number of fret lines
      int fret_bottom = boardTop + (displayHeight - boardTop) / 5 * 5;
      int fret_board_height = fret_bottom - boardTop;

      // Calculate grid cell dimensions
      int fret_height = fret_board_height / 5;
      int fw = board_span / (strs - 1);

      // Round up for large fonts
      int marker_size;
      if (h >= 120)
        marker_size = Math.min(fret_height, fw) * 16 / 17;
      else // Round down because the fonts are small
        marker_size = fret_height - 2;

      int marker_radius = marker_size / 2;

      // The right edge moves in by the marker radius, at least 8, so a dot on the last string is
      // not clipped.
      if (marker_radius < 8) // Condensing view on narrow displays

        frames_right -= 8;
      else
        frames_right -= marker_radius;

      // Adjust string display column fret width for small devices
      if (display == null)
        mw += Math.max(ChordData.textFont.charWidth('0'), marker_radius);

      // Calculate the width for 6 frets display
      int fret_board_width = frames_right - mw;

      int string_gap = fret_board_width / (strs - 1);
      if (h >= 120)
        marker_size = Math.min(fret_height, string_gap) * 16 / 17;

      // Recalculate marker radius for correct width
      marker_radius = marker_size / 2;
      int half_fret = fret_height / 2;

      // Arrange strings according to orientation
      int[] iStrings = new int[strs];
      int pVal = 0;
      // Unmirrored, the last string sits on the right edge; mirrored, the first does, and pVal
      // picks whichever string lies leftmost.
      if (!reversed) {
        iStrings[strs - 1] = frames_right;
        for (int i = strs - 2; i >= 0; --i)
          iStrings[i] = iStrings[i + 1] - string_gap;

        pVal = 0;
      } else {
        iStrings[0] = frames_right;
        for (int i = 1; i < strs; i++)
          iStrings[i] = iStrings[i - 1] - string_gap;

        pVal = strs - 1;
      }

      int x1 = iStrings[pVal];
      // Draw string frame
      g.drawRect(x1, boardTop, frames_right - x1, fret_board_height);

      for (int i = 1; i < strs - 1; i++) {
        int line_x = iStrings[i];
        g.drawLine(line_x, boardTop, line_x, fret_bottom);
      }
      int frets[] = new int[5];
      frets[0] = boardTop + fret_height;
      for (int i = 1; i < 5; i++)
        frets[i] = frets[i - 1] + fret_height;
      // Only four lines are drawn because the fifth fret lies on the bottom of the frame.
      for (int i = 0; i < 4; i++) // Draw frets
        g.drawLine(x1, frets[i], frames_right, frets[i]);

      // Fill in header
      g.fillRect(x1 - 1, top, frames_right - x1 + 3, headerHeight);
      // Draw note labels for various instruments
      if (lb != 0) {
        for (int i = 0; i < strs; i++) {
          g.setFont(nf);
          drawNoteLabel(g, stringNames[i], iStrings[i], y);
          // Sounded-note labels are skipped while a search is pending, since fingers may be stale.
          if (ch == null || !ch.isDirty())
            drawFingerSymbol(g, fingers[i][0], stringNotes[i], iStrings[i], y + h, ChordData.captionFont);

        }
      }

      // Draw the title panel only when a display is assigned
      if (display != null) {
        frames_width = x1 - Math.max(ChordData.textFont.charWidth('0'), marker_radius) - ChordData.largeFont.charWidth('0');
        int header_height = 1 + ChordData.titleFont.getHeight() + ChordData.largeFont.getHeight();
        int mlb = frames_width - 2 - x;
        // If not long enough, try smaller fonts
        if (mlb <= mf.charsWidth(ChordData.subtitle, 0, ChordData.subtitle.length)) {
          mf = ChordData.captionFont;
          hf = ChordData.captionFont;
        }
        if (mlb <= ff.charsWidth(chname, 0, chname.length)) {
          ff = ChordData.textFont;
          if (mlb <= ff.charsWidth(chname, 0, chname.length)) {
            ff = ChordData.smallFont;
            if (mlb <= ff.charsWidth(chname, 0, chname.length)) {
              ff = ChordData.captionFont;
            }
          }
        }

        // Title & display area
        g.setColor(0x6096c8);
        g.fillRect(x, y, frames_width, header_height);
        g.setColor(0xffffff);
        g.setFont(hf);
        g.drawChars(ChordData.title, 0, ChordData.title.length, 2, 1, Graphics.LEFT | Graphics.TOP);
        if (mlb <= vf.charsWidth(ChordData.noteNames[chordIndex], 0, ChordData.noteNames[chordIndex].length)) {
          vf = ChordData.textFont;
          if (mlb <= vf.charsWidth(ChordData.noteNames[chordIndex], 0, ChordData.noteNames[chordIndex].length)) {
            vf = ChordData.smallFont;
            if (mlb <= vf.charsWidth(ChordData.noteNames[chordIndex], 0, ChordData.noteNames[chordIndex].length)) {
              vf = ChordData.captionFont;
            }
          }
        }
        g.setFont(vf);
        g.drawChars(ChordData.noteNames[chordIndex], 0, ChordData.noteNames[chordIndex].length, 2, ChordData.titleFont.getHeight() + 1, Graphics.LEFT | Graphics.TOP);

        int panelY = header_height + 5;

        g.setColor(0xff9900);
        g.fillRect(x, panelY, frames_width, h - panelY);
        g.setColor(0xffffff);

        g.setFont(mf);
        panelY++;
        g.drawChars(ChordData.subtitle, 0, ChordData.subtitle.length, 2, panelY, Graphics.LEFT | Graphics.TOP);
        int textY = panelY + ChordData.titleFont.getHeight();
        g.setFont(ff);
        textY = drawWrappedText(g, chname, breaks, 0, 0, 2, textY, Graphics.LEFT | Graphics.TOP, mlb, ff);

        // Draw the bass note if there is one
        if (bassNote != -1 && bassNote != chordIndex) {
          g.drawChar('/', 2, textY, Graphics.LEFT | Graphics.TOP);
          g.drawChars(ChordData.noteNames[bassNote], 0, Math.min(ChordData.noteNames[bassNote].length, 2), 2 + ff.charWidth('/'), textY, Graphics.LEFT | Graphics.TOP);

        }
      }
      // Label first box with chord's base index (because it displays a range of frets)
      g.setFont(ChordData.textFont);
      g.setColor(0x888888);
      int ind = 0;
      // When the leftmost drawn string is fretted at a base fret above 9, the label moves down one
      // row and shows the next fret; the value shown is never below 1.
      if (baseFret > 9 && fingers[reversed ? strs - 1 : 0][0] == baseFret)
        ind = 1;

      g.drawString(Integer.toString(Math.max(baseFret + ind, 1)), frames_width + 1, frets[ind], Graphics.RIGHT | Graphics.BASELINE);
      g.setColor(0x000000);
      if (ch != null && ch.isDirty()) {
        int loadingX = x1 + (frames_right - x1) / 2 - ChordData.textFont.stringWidth("Loading...") / 2;
        g.setColor(0xff9900);
        g.fillRect(loadingX - 1, h / 2, ChordData.textFont.stringWidth("Loading...") + 2, ChordData.textFont.getHeight());
        g.setColor(0xffffff);
        g.setFont(ChordData.textFont);
        g.drawString("Loading...", loadingX, h / 2, Graphics.LEFT | Graphics.TOP);
        // Markers are skipped while loading so stale fingers are not drawn over the notice.
        return;

      }
      g.setFont(ChordData.captionFont);
      g.setColor(0x000000);
      int[] fretPos = new int[5];
      int[] fretHigh = new int[5];
      int[] fretLow = new int[5];
      int fret_bar_width = marker_size < 16 ? 3 : 6;
      // Clear arrays
      for (int i = 0; i < 5; i++) {
        fretPos[i] = 0;
        // 99 marks a finger not yet seen on any string.
        fretHigh[i] = 99;
        fretLow[i] = 0;
      }

      // Fill fret position array
      for (int i = 0; i < fingers.length; i++) {
        char index;
        // Only fingers 1 to 4 can form bars; 0 is left out.
        if ((index = fingers[i][1]) > 0 && index < 5) {
          fretPos[index] = fingers[i][0];
          // fretHigh keeps the first string a finger touches and fretLow the last, giving the bar
          // ends.
          if (fretHigh[index] == 99) // Set to low fret index
            fretHigh[index] = i;

          fretLow[index] = i;
        }
      }

      g.setColor(0x5a5a5a);

      for (int i = 0; i < 5; i++) {
        if (fretHigh[i] != 99) {
          // If a fret is indexed in our fretHigh array
          // but the index for the fret is the same for low and high
          // then there is only one finger over the board.
          // Don't draw a mini-bar for this fret, because we want
          // the finger marker to show. The call to drawDot below will handle this.
          if (fretHigh[i] != fretLow[i]) {
            // The fret must lie within the five frets from the base fret, or the frets lookup
            // throws.
            int barY = frets[fretPos[i] - Math.max(baseFret, 1)] - half_fret - fret_bar_width / 2;
            // If reversed, high <=> low frets
            if (!reversed) {
              g.fillRect(iStrings[fretHigh[i]], barY, iStrings[fretLow[i]] - iStrings[fretHigh[i]], fret_bar_width);
            } // Else high frets are now low frets
            else
              g.fillRect(iStrings[fretLow[i]], barY, iStrings[fretHigh[i]] - iStrings[fretLow[i]], fret_bar_width);
          }
        }
      }
      for (int i = 0; i < strs; i++) {
        // Fret 0 means open and 0x80 muted; both get a marker above the board instead of a dot.
        if (fingers[i][0] != 0 && fingers[i][0] != 0x80) {
          g.setColor(0x000000);
          drawDot(g, marker_size, fingers[i][1], iStrings[i], frets[fingers[i][0] - Math.max(baseFret, 1)] - half_fret, Graphics.VCENTER | Graphics.HCENTER);
        } else {
          g.setFont(df);
          g.setColor(0x888888);
          drawMarkerImage(g, fingers[i][0], iStrings[i], top, string_gap);
        }
      }
    }
  }

  protected final void paint(Graphics g) {
    drawDisplay(g, 0, 0, getWidth(), getHeight());
  }

  protected final void keyPressed(int keyCode) {
    if (!isBusy()) {
      // Keys are ignored while a worker is alive; onShow then starts a search if the action left
      // work pending.
      switch (getGameAction(keyCode)) {
      case UP:
        listIndex--;
        if (listIndex < 0)
          listIndex = 0;
        if (listIndex >= ChordGridCanvas.chordList.size())
          listIndex = ChordGridCanvas.chordList.size() - 1;
        setChord((char[][]) ChordGridCanvas.chordList.elementAt(listIndex));
        break;
      case LEFT:
        selectChord(chordIndex - 1);
        // A rejected selection leaves chordIndex unchanged, so the wrap only happens when the move
        // took effect; both directions wrap within 0 to noteNames.length - 2.
        if (chordIndex < 0)
          selectChord(ChordData.noteNames.length - 2);
        break;
      case RIGHT:
        selectChord(chordIndex + 1);
        if (chordIndex + 1 >= ChordData.noteNames.length)
          selectChord(0);
        break;
      case DOWN:
        listIndex++;
        if (listIndex >= ChordGridCanvas.chordList.size())
          listIndex = ChordGridCanvas.chordList.size() - 1;
        setChord((char[][]) ChordGridCanvas.chordList.elementAt(listIndex));
        break;
      case FIRE:
      case GAME_B:
        nextInversion();
        break;
      case GAME_A:
        previousInversion();
        break;
      // GAME_C and GAME_D act as the left and right commands when a listener is set.
      case GAME_C:
        if (this.commandListener != null && this.leftCommand != null) {
          this.commandListener.commandAction(this.leftCommand, this);
        }
        break;

      case GAME_D:
        if (this.commandListener != null && this.rightCommand != null) {
          this.commandListener.commandAction(this.rightCommand, this);
        }
        break;
      }
      onShow();
    }
  }

  /**
   * colour must be 0 to 4; images load once, and a load or draw failure just leaves the dot
   * undrawn.
   */
  private void drawDot(Graphics g, int markerSize, int colour, int xPos, int yPos, int alignment) {
    try {
      // Tiny markers are drawn as a rounded square clamped to 4 to 6 pixels.
      if (markerSize < 8) {
        int off = markerSize / 2;
        int sz = Math.min(Math.max(markerSize, 4), 6);
        g.fillRoundRect(xPos - off, yPos - off, sz, sz, 3, 3);
      } else if (markerSize < 16) {
        if (smallDots == null) {
          smallDots = new Image[5];
          smallDots[0] = Image.createImage("/9-0.png");
          smallDots[1] = Image.createImage("/9-1.png");
          smallDots[2] = Image.createImage("/9-2.png");
          smallDots[3] = Image.createImage("/9-3.png");
          smallDots[4] = Image.createImage("/9-4.png");
        }
        g.drawImage(smallDots[colour], xPos, yPos, alignment);
      } else {
        if (largeDots == null) {
          largeDots = new Image[5];
          largeDots[0] = Image.createImage("/16-0.png");
          largeDots[1] = Image.createImage("/16-1.png");
          largeDots[2] = Image.createImage("/16-2.png");
          largeDots[3] = Image.createImage("/16-3.png");
          largeDots[4] = Image.createImage("/16-4.png");
        }
        g.drawImage(largeDots[colour], xPos, yPos, alignment);
      }
    } catch (Exception e) {
    }
  }

  // Draw text wrapped at the given break positions; returns the y below the last line
  private int drawWrappedText(Graphics g, char[] value, char[] breaks, int offset, int breaksIndex, int x, int y, int alignment, int width, Font f) {
    y += f.getHeight();

    // If the remaining value to display is wider than what we have, then chunk
    if (width <= f.charsWidth(value, offset, value.length - offset) && breaksIndex < breaks.length) {
      // Value included up to the breaksIndex'th element
      g.drawChars(value, offset, breaks[breaksIndex] - offset, x, y - f.getHeight(), alignment);

      // Continue with the rest on the next line
      return drawWrappedText(g, value, breaks, breaks[breaksIndex], breaksIndex + 1, x, y, alignment, width, f);
    }
    g.drawChars(value, offset, value.length - offset, x, y - f.getHeight(), alignment);
    return y;
  }

  private void drawNoteLabel(Graphics g, char[] label, int x, int y) {
    g.drawChar(label[0], x, y, Graphics.TOP | Graphics.HCENTER);

    if (label.length > 1) {
      int x1 = x + g.getFont().charWidth(label[0]) / 2 + 1;
      int y1 = y + 1;
      if (label[1] == '#')
        drawSharp(g, x1, y1);
      else
        drawFlat(g, x1, y1);

    }
  }

  // Draw the note sounded by a string
  private void drawFingerSymbol(Graphics g, int fret, int stringNote, int x, int y, Font scaleFont) {
    g.setFont(scaleFont);
    // If string is not muted then mark it with the corresponding scale note
    if (fret != 128) {
      char[][][] scale = isSharps() ? ChordData.sharpNames : ChordData.flatNames;
      char[][] notes = scale[chordIndex];
      char[] note = notes[(fret + stringNote) % 12];

      g.drawChar(note[0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
      if (note.length > 1) {
        // Label draws from the middle of the char's bounding box
        int x1 = x + scaleFont.charWidth(note[0]) / 2 + 1;
        int y1 = y - scaleFont.getHeight() + 1;
        if (note[1] == '#')
          drawSharp(g, x1, y1);
        else if (note[1] == 'x')
          drawDoubleSharp(g, x1, y1);
        else
          drawFlat(g, x1, y1);

      }
    }
  }

  public final boolean isSharps() {
    return sharps;
  }

  public final void setSharps(boolean sharps) {
    this.sharps = sharps;
  }

  // Draw a sharp symbol
  // (x, y) points to the corner
  private static void drawSharp(Graphics g, int x, int y) {
    // Vertical strokes
    g.drawLine(x, y, x, y + 4);
    g.drawLine(x + 2, y, x + 2, y + 4);

    // Horizontal strokes
    g.drawLine(x - 1, y + 1, x + 3, y + 1);
    g.drawLine(x - 1, y + 3, x + 3, y + 3);
  }

  private static void drawDoubleSharp(Graphics g, int x, int y) {
    g.drawLine(x - 1, y, x + 2, y + 3);
    g.drawLine(x + 2, y, x - 1, y + 3);
  }

  // Draw a flat symbol
  private static void drawFlat(Graphics g, int x, int y) {
    g.drawLine(x, y, x, y + 4);
    g.drawLine(x, y + 1, x + 2, y + 3);
    g.drawLine(x + 2, y + 3, x, y + 4);
  }

  /**
   * Uses the full-size images when they fit in the string gap and the 5x5 versions otherwise,
   * placed above the board by the cross height plus one.
   */
  private void drawMarkerImage(Graphics g, int finger, int x, int y, int markerSize) {
    try {
      if (circleSmall == null)
        circleSmall = Image.createImage("/o.png");

      if (crossSmall == null)
        crossSmall = Image.createImage("/x.png");
      if (circle5 == null)
        circle5 = Image.createImage("/o5x5.png");

      if (cross5 == null)
        cross5 = Image.createImage("/x5x5.png");
      Image o = circleSmall.getWidth() <= markerSize ? circleSmall : circle5;
      Image x1 = crossSmall.getWidth() <= markerSize ? crossSmall : cross5;
      y -= x1.getHeight() + 1;
      if (finger == 0)
        g.drawImage(o, x, y, Graphics.TOP | Graphics.HCENTER);

      if (finger == 0x80)
        g.drawImage(x1, x, y, Graphics.TOP | Graphics.HCENTER);

    } catch (Exception e) {
    }
  }

  public final void run() {
    if (ch != null) {
      // Intro on startup
      if (showingIntro) {
        try {
          Thread.sleep(2000);
        } catch (InterruptedException ignore) {
        }
        showingIntro = false;
        // This thread is still alive here, so the restart must bypass the busy check.
        startWorker(true);
        return;

      }
      baseFret = ch.solve(fingers);
      // 99 means the finder found no fingering; the diagram falls back to base fret 1.
      if (baseFret == 99) {
        Alert alert = new Alert("ChordGenie", "No valid fingerings found", null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        // display is non-null here because ch is only created when it is.
        display.setCurrent(alert);
        baseFret = 1;
      }
      repaint();
    }
  }
}
