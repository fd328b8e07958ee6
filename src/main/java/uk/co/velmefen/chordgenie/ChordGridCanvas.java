/*
 * Shows a header with a root note and an optional slash note above a grid of chord labels taken
 * from the shared chordList. loadCategory fills that list from a fixed preset subset or the whole
 * ChordData.chords table, then appends stored user chords flagged with the 0x4000 bit. On every
 * repaint, paint works out the column and row counts from the screen and font sizes, then moves
 * scrollOffset so the selected cell stays visible. keyPressed changes selectedIndex, rootIndex or
 * bassNote, but changes the root only when isUnlocked matches a key check of keyData against
 * expectedData. A thread started in showNotify blinks the selection until hideNotify clears
 * animating, and Select and FIRE are handed to the listener given to setCommandListener.
 */
package uk.co.velmefen.chordgenie;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Shows the chords as a scrollable grid below a header with the root note
 * and the optional slash note.
 */
public final class ChordGridCanvas extends Canvas implements CommandListener, Runnable
{
    // Category modes
    private final static int PRESET_CATEGORY = 0, ALL_CATEGORY = 1;

    /**
     * Last value passed to loadCategory; selectLast reloads the list with it.
     */
    private int category;

    /**
     * Index into ChordData.noteNames of the header's root; header navigation wraps it within 0 to
     * noteNames.length - 2.
     */
    private int rootIndex;

    /**
     * Index into ChordData.noteNames of the slash note, or -1 when no slash note is drawn.
     */
    private int bassNote = -1;

    /**
     * Chord at selectedIndex after key handling; row 0 is the label drawn in a cell, and bit
     * 0x4000 of row 2's first char marks it for blue drawing.
     */
    private char[][] currentChord;

    /**
     * Static, so every instance shares one list that loadCategory clears and refills; the capacity
     * leaves five spare slots past the full table and grows five at a time.
     */
    public static Vector chordList = new Vector(ChordData.chords.length + 5, 5);

    private Vector presetChords;

    /**
     * Index of the chord shown in the top-left cell; the scroll methods move it one grid row
     * (columns entries) at a time.
     */
    private int scrollOffset = 0;

    private int selectedIndex = 0;

    /**
     * Grid rows needed for the whole list, that is size divided by columns rounded up; set by
     * paint and used to detect the last row.
     */
    private int pageCount;

    /**
     * Recomputed by every paint from screen and font sizes; key handling relies on the values from
     * the last paint.
     */
    private int columns, rows;

    /**
     * Bytes given to setKeyData; isUnlocked runs them through ChordData.keyCheck.
     */
    private byte[] keyData;

    /**
     * Bytes the key check result has to match for isUnlocked to return true.
     */
    private byte[] expectedData;

    private Image upImage = null;

    private Image downImage = null;

    /**
     * The scroll flags decide whether the arrow images are drawn; headerFocused routes keys to the
     * root header instead of the grid.
     */
    private boolean canScrollUp = false, canScrollDown = false, headerFocused;

    /**
     * highlightOn is the blink phase of the selection, and animating keeps the blink loop in run
     * going.
     */
    private boolean highlightOn = false, animating = false;

    /**
     * run loops only while this field refers to its own thread, so assigning a new thread ends an
     * older loop.
     */
    private Thread blinker;

    private Display display;

    /**
     * Receives forwarded commands; the inherited listener slot always holds this canvas itself,
     * because setCommandListener is overridden to store here.
     */
    private CommandListener listener = null;

    private final static Command selectCommand = new Command("Select", Command.OK, 1);

    public ChordGridCanvas(Display display)
    {
        this.display = display;

        // Insert preset chords
        presetChords = new Vector(28);
        // Cells in the preset category appear in this order; each number is a position in
        // ChordData.chords.
        presetChords.addElement(ChordData.chords[0]);
        presetChords.addElement(ChordData.chords[1]);
        presetChords.addElement(ChordData.chords[19]);
        presetChords.addElement(ChordData.chords[20]);
        presetChords.addElement(ChordData.chords[22]);
        presetChords.addElement(ChordData.chords[28]);
        presetChords.addElement(ChordData.chords[45]);
        presetChords.addElement(ChordData.chords[52]);
        presetChords.addElement(ChordData.chords[61]);
        presetChords.addElement(ChordData.chords[63]);
        presetChords.addElement(ChordData.chords[71]);
        presetChords.addElement(ChordData.chords[83]);
        presetChords.addElement(ChordData.chords[12]);
        presetChords.addElement(ChordData.chords[23]);
        presetChords.addElement(ChordData.chords[25]);
        presetChords.addElement(ChordData.chords[40]);
        presetChords.addElement(ChordData.chords[57]);
        presetChords.addElement(ChordData.chords[67]);
        presetChords.addElement(ChordData.chords[81]);
        presetChords.addElement(ChordData.chords[44]);
        presetChords.addElement(ChordData.chords[8]);
        presetChords.addElement(ChordData.chords[13]);
        presetChords.addElement(ChordData.chords[14]);
        presetChords.addElement(ChordData.chords[2]);
        presetChords.addElement(ChordData.chords[3]);
        presetChords.addElement(ChordData.chords[4]);
        presetChords.addElement(ChordData.chords[29]);
        presetChords.addElement(ChordData.chords[32]);
        presetChords.addElement(ChordData.chords[33]);
        presetChords.addElement(ChordData.chords[34]);
        presetChords.addElement(ChordData.chords[6]);
        presetChords.addElement(ChordData.chords[53]);
        presetChords.addElement(ChordData.chords[80]);

        // Loading a category here sets chordList and currentChord before the first paint can read
        // them.
        loadCategory(0);
        try
        {
            // If loading throws, the catch below ignores it and the image field stays null.
            downImage = Image.createImage("/down.png");
            upImage = Image.createImage("/up.png");
        }
        catch (Exception e)
        {

        }

        headerFocused = true;
        addCommand(selectCommand);
        // Calls the superclass directly because the overridden setCommandListener only records an
        // external listener.
        super.setCommandListener(this);
    }

    /**
     * Reloads the current category and selects its last entry, which is the last appended user
     * chord when any exist. It also sets that chord's mark bit so paint draws it in blue.
     */
    public final void selectLast()
    {
        loadCategory(category);
        selectedIndex = chordList.size() - 1;
        currentChord = (char[][]) chordList.elementAt(selectedIndex);
        currentChord[2][0] |= 0x4000;
    }

    public final int getCategory()
    {
        return category;
    }

    public final void setExpectedData(byte[] key)
    {
        expectedData = key;
    }

    public final void setRootIndex(int index)
    {
        rootIndex = index;
    }

    public final int getRootIndex()
    {
        return rootIndex;
    }

    public final void setBassNote(int index)
    {
        bassNote = index;
    }

    public final int getBassNote()
    {
        return bassNote;
    }

    /**
     * Vector.indexOf relies on equals, which for arrays is identity, so only a chord object that
     * is in chordList is found. Anything else falls back to the first entry.
     */
    public final void selectChord(char[][] chord)
    {
        currentChord = chord;
        selectedIndex = chordList.indexOf(currentChord);
        if (selectedIndex == -1)
        {
            selectedIndex = 0;
            currentChord = (char[][]) chordList.elementAt(0);
        }
    }

    public final char[][] getCurrentChord()
    {
        return currentChord;
    }

    protected final void paint(Graphics g)
    {
        final int width = getWidth();
        final int height = getHeight();

        g.setColor(0xeff9ff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x6096c8);

        Font chordFont = ChordData.chordFont;

        // Height of the header bar
        int yOffset = 1 + ChordData.titleFont.getHeight();
        int baselineY = ChordData.titleFont.getBaselinePosition();

        g.fillRect(0, 0, width, yOffset);
        // Returns the pixel width of the root name. When the header is focused and the highlight
        // is off, the name is drawn in the bar colour and vanishes, which makes it blink.
        int xOffset = drawHeader(g, headerFocused & !highlightOn ? 0x6096c8 : 0xffffff) + 4;
        if (bassNote != -1)
        {
            g.setColor(0xffffff);
            g.setFont(ChordData.itemFont);
            // Moves the top edge down by the difference of the two baselines so the slash text
            // sits on the title's baseline.
            g.drawChar('/', xOffset, baselineY - ChordData.itemFont.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            xOffset += g.getFont().charWidth('/');

            // Draws no more than the first two characters of the slash note's name.
            g.drawChars(ChordData.noteNames[bassNote],
                    0,
                    Math.min(ChordData.noteNames[bassNote].length, 2),
                    xOffset,
                    baselineY - ChordData.itemFont.getBaselinePosition(),
                    Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0x888888);

        // The width of chord 11's label plus one pixel sets the smallest cell width.
        int minCellWidth = 1 + chordFont.charsWidth(ChordData.chords[11][0], 0, ChordData.chords[11][0].length);
        int minCellHeight = 1; // Spacer

        // Gap below the header
        yOffset += 5;

        // Draw the grid
        int xEnd = width - 2;
        int yEnd = height - 1;
        int gridWidth = xEnd - 2;
        int gridHeight = yEnd - yOffset;

        // Calculate the number of columns / rows
        rows = gridHeight / (chordFont.getHeight() + minCellHeight);
        // Example: a 176-pixel-wide screen gives gridWidth 172; with a 30-pixel label,
        // minCellWidth is 31 and columns is 5.
        columns = gridWidth / minCellWidth;

        // We have more chords than can be fitted on screen
        if (columns * rows < chordList.size())
        {
            // Leave space for the upwards arrow
            yOffset += upImage.getHeight() + 1;

            // Leave space for the downwards arrow
            yEnd -= (downImage.getHeight() + 1);

            gridHeight = yEnd - yOffset;

            // Calculate the number of columns / rows
            columns = gridWidth / minCellWidth;
            rows = gridHeight / (chordFont.getHeight() + minCellHeight);
            if (!canScrollUp && !canScrollDown)
            {
                canScrollDown = true;
            }
        }

        // Spreads the leftover height and width evenly across the cells, so cells are at least as
        // large as the minimums.
        int cellHeight = gridHeight / rows;
        int cellWidth = gridWidth / columns;

        int[] xLine = new int[columns];
        int[] yLine = new int[rows];

        xLine[0] = 2;
        for (int i = 1; i < columns; i++)
        {
            xLine[i] = xLine[i - 1] + cellWidth;
        }

        // Right edge of the last column; it can stop short of the screen edge because of integer
        // division.
        xEnd = xLine[columns - 1] + cellWidth;
        int xEnd2 = xEnd - 2;

        // Vertical position
        yLine[0] = yOffset + cellHeight;
        int i = 1;
        // Stops adding rows once they cover the whole list, so a short list gets a shorter grid;
        // afterwards rows holds the number of rows actually laid out.
        while (i < rows && i * columns < chordList.size())
        {
            yLine[i] = yLine[i - 1] + cellHeight;
            i++;
        }
        rows = i;

        // Example: 33 preset chords over 5 columns gives 6, plus 1 for the remainder of 3, so 7.
        pageCount = chordList.size() / columns;
        if ((chordList.size() % columns) > 0)
        {
            pageCount++;
        }
        yEnd = yLine[i - 1];

        // Draw the rectangular outline
        g.drawRect(2, yOffset, xEnd2, yEnd - yOffset);

        // Draw the vertical columns
        for (i = 1; i < columns; i++)
        {
            g.drawLine(xLine[i], yOffset, xLine[i], yEnd);
        }

        // Draw the horizontal rows
        for (i = 0; i < rows - 1; i++)
        {
            g.drawLine(2, yLine[i], xEnd, yLine[i]);
        }
        // Runs before the cells are drawn so scrollOffset matches the selection under the current
        // rows and columns.
        scrollUpToSelection();

        scrollDownToSelection();

        // Cells are filled row by row starting at scrollOffset; any cell past the end of the list
        // stays empty.
        int index = scrollOffset;
        int xPadding = cellWidth / 2;

        g.setFont(chordFont);
        g.setColor(0x000000);

        for (i = 0; i < rows; i++)
        {
            for (int j = 0; j < columns; j++)
            {
                // Print list of chords
                if (index < chordList.size())
                {
                    // Draw the selection block
                    if (index == selectedIndex)
                    {
                        // With the grid focused the selected cell switches between orange and the
                        // background colour on each blink; with the header focused it stays grey.
                        if (!headerFocused)
                        {
                            g.setColor(highlightOn ? 0xff9900 : 0xeff9ff);
                        }
                        else
                        {
                            g.setColor(0xcccccc);
                        }
                        g.fillRect(xLine[j] + 1, 1 + yLine[i] - cellHeight, cellWidth - 1, cellHeight - 1);
                    }
                    g.setColor(0x000000);

                    char[][] chord = (char[][]) chordList.elementAt(index);
                    // Chords carrying the mark bit, which loadCategory and selectLast set, are
                    // drawn in blue.
                    if ((chord[2][0] & 0x4000) != 0)
                    {
                        g.setColor(0x0000ff);
                    }

                    // Centres the label horizontally and anchors its bottom one pixel above the
                    // row's bottom line.
                    g.drawChars(chord[0], 0, chord[0].length, xLine[j] + xPadding, yLine[i] - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
                index++;
            }
        }
        if (canScrollDown)
        {
            if (downImage != null)
            {
                g.drawImage(downImage, width / 2, yEnd + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (canScrollUp)
        {
            if (upImage != null)
            {
                g.drawImage(upImage, width / 2, (yOffset - upImage.getHeight() - 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        final int action = getGameAction(keyCode);

        // Setting the highlight on any key makes the new selection visible at once, whatever the
        // blink phase.
        highlightOn = true;
        if (!headerFocused)
        {
            switch (action)
            {
                // RIGHT and LEFT move through the list in order, crossing row ends and stopping at
                // the first and last chord.
                case Canvas.RIGHT:
                    if (selectedIndex < chordList.size() - 1)
                    {
                        selectedIndex++;
                    }
                    break;

                case Canvas.LEFT:
                    if (selectedIndex > 0)
                    {
                        selectedIndex--;
                    }
                    break;

                // UP from the top row of the list moves focus to the header instead of moving the
                // selection.
                case Canvas.UP:
                    if (selectedIndex >= columns)
                    {
                        selectedIndex = selectedIndex - columns;
                    }
                    else
                    {
                        headerFocused = true;
                    }
                    break;

                case Canvas.DOWN:
                    // Moves down a row unless already on the last one, then clamps to the last
                    // chord. Example: 33 chords, 5 columns, selectedIndex 29 goes to 34 and is
                    // clamped to 32.
                    if (selectedIndex / columns < pageCount - 1)
                    {
                        selectedIndex = selectedIndex + columns;
                        if (selectedIndex >= chordList.size())
                        {
                            selectedIndex = chordList.size() - 1;
                        }
                    }
                    break;

                case Canvas.GAME_B:
                    nextBassNote();
                    break;
                case Canvas.GAME_C:
                    bassNote = -1;
                    break;
                case Canvas.GAME_A:
                    previousBassNote();
                    break;

                case Canvas.FIRE:
                    if (listener != null)
                    {
                        listener.commandAction(selectCommand, this);
                    }
                    break;
                default:
                    // Keypad 1, 3 and 7 act like GAME_A, GAME_B and GAME_C when the key maps to
                    // none of the game actions above.
                    switch (keyCode)
                    {
                        case KEY_NUM1:
                            previousBassNote();
                            break;
                        case KEY_NUM3:
                            nextBassNote();
                            break;
                        case KEY_NUM7:
                            bassNote = -1;
                            break;
                    }
            }
            // Brings currentChord back in step after every grid key, including keys that only
            // change the slash note.
            currentChord = (char[][]) chordList.elementAt(selectedIndex);
        }
        else
        {
            switch (action)
            {
                case Canvas.UP:
                    break;

                case Canvas.RIGHT:
                    // Changing the root requires isUnlocked to pass; otherwise the unlock form
                    // from ChordData is shown. Example with 13 names: rootIndex 11 goes to 12, and
                    // since 12 + 1 >= 13 it becomes 0.
                    if (isUnlocked())
                    {
                        rootIndex++;
                        if (rootIndex + 1 >= ChordData.noteNames.length)
                        {
                            rootIndex = 0;
                        }
                    }
                    else
                    {
                        display.setCurrent(ChordData.unlockForm);
                    }
                    break;

                case Canvas.LEFT:
                    if (isUnlocked())
                    {
                        rootIndex--;
                        if (rootIndex < 0)
                        {
                            rootIndex = ChordData.noteNames.length - 2;
                        }
                    }
                    else
                    {
                        display.setCurrent(ChordData.unlockForm);
                    }

                    break;

                case Canvas.GAME_A:
                    previousBassNote();
                    break;

                case Canvas.GAME_B:
                    nextBassNote();
                    break;

                case Canvas.GAME_C:
                    bassNote = -1;
                    break;

                // DOWN and FIRE in the header both hand focus to the grid.
                case Canvas.DOWN:
                    headerFocused = false;
                    break;

                case Canvas.FIRE:
                    headerFocused = false;
                    break;

                default:
                    if (keyCode == KEY_NUM1)
                    {
                        previousBassNote();
                    }
                    if (keyCode == KEY_NUM3)
                    {
                        nextBassNote();
                    }
                    if (keyCode == KEY_NUM7)
                    {
                        bassNote = -1;
                    }
            }
        }

        repaint();
    }

    /**
     * Stops at -1, meaning no slash note, rather than wrapping.
     */
    private void previousBassNote()
    {
        bassNote--;
        if (bassNote < -1)
        {
            bassNote = -1;
        }
    }

    /**
     * Goes from -1 to 0 and wraps to 0 after noteNames.length - 2, so -1 can only come from
     * previousBassNote or the clear keys.
     */
    private void nextBassNote()
    {
        bassNote++;
        if (bassNote + 1 >= ChordData.noteNames.length)
        {
            bassNote = 0;
        }
    }

    /**
     * Scrolls up one grid row per step until the selection is visible, clamping at 0. The down
     * arrow is turned on, and the up arrow is turned off once the selection is in the first row.
     */
    private void scrollUpToSelection()
    {
        while (selectedIndex < scrollOffset)
        {
            scrollOffset -= columns;
            if (scrollOffset < 0)
            {
                scrollOffset = 0;
            }
            canScrollDown = true;

            if (selectedIndex < columns)
            {
                canScrollUp = false;
            }
        }
    }

    /**
     * Scrolls down one row per step while the selection is past the visible block of columns *
     * rows cells. Example: 5 columns, 10 rows and selectedIndex 50 give scrollOffset 5.
     */
    private void scrollDownToSelection()
    {
        while (selectedIndex >= scrollOffset + (columns * rows))
        {
            scrollOffset += columns;
            canScrollUp = true;
        }

        // Turns the down arrow off when the selection is on the last row of the list.
        if (selectedIndex / columns >= pageCount - 1)
        {
            canScrollDown = false;
        }
    }

    /**
     * Select with the header focused only moves focus into the grid and isn't passed on; every
     * other case, including Select from the grid, goes to the external listener.
     */
    public final void commandAction(Command cmd, Displayable display)
    {
        if (cmd == selectCommand)
        {
            if (headerFocused)
            {
                headerFocused = false;
                repaint();
                return;
            }
        }

        if (listener != null)
        {
            listener.commandAction(cmd, display);
        }
    }

    /**
     * Returns false if either array is null. Otherwise, keyCheck's result has to equal
     * expectedData at indices 0 to 10 in the loop and then at index 11, so both arrays need at
     * least 12 bytes.
     */
    private boolean isUnlocked()
    {
        if (keyData != null && expectedData != null)
        {
            int i = 0;
            byte[] encoded = null;

            if (keyData != null && expectedData != null)
            {
                encoded = ChordData.keyCheck(keyData);
                for (i = 0; i < 11; i++)
                {
                    if (expectedData[i] != encoded[i])
                    {
                        return false;
                    }
                }
            }

            if (expectedData[i] == encoded[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replacing blinker makes an older blink loop stop at its next check, so only one thread
     * toggles the highlight.
     */
    private void startBlinking()
    {
        animating = true;
        highlightOn = true;
        (blinker = new Thread(this)).start();
    }

    /**
     * Draws the root name at x 2, y 0 in the title font and returns its width, which paint uses to
     * place the slash note.
     */
    private int drawHeader(Graphics g, int foregroundColor)
    {
        g.setFont(ChordData.titleFont);
        g.setColor(foregroundColor);

        int xOffset = ChordData.titleFont.charsWidth(ChordData.noteNames[rootIndex], 0, ChordData.noteNames[rootIndex].length);
        g.drawChars(ChordData.noteNames[rootIndex],
                0,
                ChordData.noteNames[rootIndex].length,
                2,
                0,
                Graphics.TOP | Graphics.LEFT);
        return xOffset;
    }

    /**
     * The blink loop sees the cleared flag at its next 50 ms tick and ends.
     */
    protected final void hideNotify()
    {
        animating = false;
    }

    /**
     * Each time the canvas is shown, focus returns to the header and a new blink thread starts.
     */
    protected final void showNotify()
    {
        headerFocused = true;
        startBlinking();
    }

    public final void run()
    {
        // Sleeps 50 ms per tick and flips the highlight every 10 ticks, so the phase changes about
        // every half second.
        int counter = 0;
        try
        {
            while (animating && blinker == Thread.currentThread())
            {
                counter++;
                Thread.sleep(50);
                if (counter >= 10)
                {
                    highlightOn = !highlightOn;
                    counter = 0;
                    repaint();
                }
            }
        }
        catch (InterruptedException ex)
        {
            repaint();
        }
        finally
        {
            // Only the current blinker clears the flag, so an outdated thread ending doesn't stop
            // a newer one.
            if (blinker == Thread.currentThread())
            {
                animating = false;
            }
        }
    }

    /**
     * Overrides the LCDUI method to store the external listener only; the listener LCDUI calls is
     * still this canvas.
     */
    public final void setCommandListener(CommandListener listener)
    {
        this.listener = listener;
    }

    public final void loadCategory(int selectedCategory)
    {
        // Clearing the shared list affects every reader of chordList.
        chordList.removeAllElements();
        if (selectedCategory == PRESET_CATEGORY)
        {
            for (int i = 0; i < presetChords.size(); i++)
            {
                chordList.addElement(presetChords.elementAt(i));
            }
        }
        else if (selectedCategory == ALL_CATEGORY)
        {
            // Insert all chords
            for (int i = 0; i < ChordData.chords.length; i++)
            {
                chordList.addElement(ChordData.chords[i]);
            }
        }

        // Now finally, add user chords
        try
        {
            // User chords that are null or have an empty row 2 are skipped; the rest get the
            // 0x4000 mark. A RecordStoreException leaves only the built-in chords.
            Vector userChords = ChordEditor.loadRecords();
            char[][] chord;
            for (int i = 0; i < userChords.size(); i++)
            {
                chord = (char[][]) userChords.elementAt(i);
                if (chord != null && chord[2].length != 0)
                {
                    chord[2][0] |= 0x4000;
                    chordList.addElement(chord);
                }
            }
        }
        catch (RecordStoreException ex)
        {


        }

        // Resets scrolling and selection to the start; elementAt(0) requires the list to end up
        // with at least one chord.
        canScrollUp = false;
        canScrollDown = false;
        selectedIndex = 0;
        scrollOffset = 0;
        currentChord = (char[][]) chordList.elementAt(0);
        category = selectedCategory;
    }

    public final void setKeyData(byte[] keyData)
    {
        this.keyData = keyData;
    }
}
