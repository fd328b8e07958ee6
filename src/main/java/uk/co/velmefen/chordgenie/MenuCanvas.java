/*
 * Implements three screens in one canvas, with the mode fixed by the constructor used. The splash
 * mode shows two images for two seconds each and then switches the display to nextDisplayable. The
 * key mode edits 24 hexadecimal characters with a blinking cursor. The menu mode draws a titled
 * list whose items are Object arrays holding a Command, a label and optional data. Choosing an
 * item with Select or FIRE passes its Command to the listener given to setCommandListener. In menu
 * mode, firstVisible and lastVisible bound the drawn rows; paint narrows that window in paged
 * mode, and the arrow keys scroll it and wrap at both ends.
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

public final class MenuCanvas extends Canvas implements CommandListener, Runnable
{
    /**
     * mode is set only in the constructors, so it stays fixed for the life of an instance.
     */
    private static final int MENU_MODE = 0;

    private static final int SPLASH_MODE = 1;

    private static final int KEYS_MODE = 2;

    /**
     * The arrow images are loaded only by the menu constructor.
     */
    private Image upImage = null;

    private Image downImage = null;

    private String title;

    /**
     * Each element is an Object[]: index 0 is the Command to fire, index 1 the label and an
     * optional index 2 the data.
     */
    private Vector items;

    private CommandListener listener;

    /**
     * Created only by the menu constructor; in the other modes it is null.
     */
    private Command selectCommand;

    /**
     * In menu mode this is the item index; in key mode it is the cursor position within
     * licenseKey, from 0 to 23.
     */
    private int selectedIndex = 0;

    /**
     * When false, every showNotify moves the selection back to the top and resets the visible
     * window.
     */
    private boolean keepSelection;

    private boolean paged;

    /**
     * firstVisible and lastVisible are inclusive item indices of the rows paint draws.
     */
    private int firstVisible;

    private int lastVisible;

    /**
     * 24 characters that start as '-' and become 0 to 9 or A to F once edited.
     */
    private char[] licenseKey;

    private Image velmefenImage, logoImage, splashImage;

    private Display display;

    private Displayable nextDisplayable;

    private int mode = SPLASH_MODE;

    /**
     * Blink phase of the key cursor; the character under the cursor is hidden while it is false.
     */
    private boolean cursorOn = false;

    private boolean animating = false;

    public MenuCanvas(Display display, Displayable nextDisplayable)
    {
        items = new Vector(10);

        this.display = display;
        this.nextDisplayable = nextDisplayable;
        try
        {
            velmefenImage = Image.createImage("/velmefen.png");
            logoImage = Image.createImage("/logo.png");
            // The splash starts with the first image; the thread started next changes images and
            // then switches screens.
            splashImage = velmefenImage;
            (new Thread(this)).start();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Key-entry screen: adds no Select command and registers itself as the LCDUI listener through
     * the superclass.
     */
    public MenuCanvas()
    {
        items = new Vector(10);
        mode = KEYS_MODE;
        licenseKey = new char[24];
        for (int i = 0; i < licenseKey.length; i++)
        {
            licenseKey[i] = '-';
        }

        super.setCommandListener(this);
    }

    public MenuCanvas(String title, boolean keepSelection)
    {
        this(title, keepSelection, false);
    }

    /**
     * Menu screen: loads the arrow images and adds a Select command, which commandAction turns
     * into firing the selected item.
     */
    public MenuCanvas(String title, boolean keepSelection, boolean paged)
    {
        items = new Vector(10);
        mode = MENU_MODE;

        try
        {
            downImage = Image.createImage("/down.png");
            upImage = Image.createImage("/up.png");
        }
        catch (Exception e)
        {


        }

        this.title = title;
        this.keepSelection = keepSelection;

        selectCommand = new Command("Select", Command.OK, 1);
        addCommand(selectCommand);
        this.paged = paged;

        super.setCommandListener(this);
    }

    /**
     * Returns the optional data at index 2 of the selected item, or null when the item has only a
     * command and a label.
     */
    public final Object getSelectedData()
    {
        final Object[] item = (Object[]) items.elementAt(selectedIndex);
        if (item.length > 2)
        {
            return item[2];
        }
        return null;
    }

    /**
     * Replaces the label inside the stored item array, so the next paint shows the new text.
     */
    public final void setSelectedLabel(String newLabel)
    {
        final Object[] item = (Object[]) items.elementAt(selectedIndex);
        if (item.length > 1)
        {
            item[1] = newLabel;
        }
    }

    /**
     * Each addition widens the window to the whole list; in paged mode paint narrows it again when
     * the rows don't fit.
     */
    public final void addItem(Object newItem)
    {
        items.addElement(newItem);
        firstVisible = 0;
        lastVisible = items.size() - 1;
    }

    public final void removeSelected()
    {
        items.removeElementAt(selectedIndex);
        clampSelection();
    }

    public final void removeItem(Object item)
    {
        items.removeElement(item);
        clampSelection();
    }

    public final char[] getLicenseKey()
    {
        return licenseKey;
    }

    /**
     * Compares labels with equals called on the argument, so label has to be non-null.
     */
    public final boolean containsLabel(String label)
    {
        boolean found = false;
        for (int i = 0; i < items.size(); i++)
        {
            final Object[] item = (Object[]) items.elementAt(i);
            final String curLabel = (String) item[1];
            if (label.equals(curLabel))
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * After a removal, pulls the selection and the window's end back inside the list, and shifts
     * firstVisible up by one to keep the window's size. An empty list leaves selectedIndex at -1.
     */
    private void clampSelection()
    {
        if (selectedIndex >= items.size())
        {
            selectedIndex = items.size() - 1;
        }
        if (lastVisible >= items.size())
        {
            lastVisible = items.size() - 1;
            if (firstVisible > 0)
            {
                firstVisible--;
            }
        }
    }

    public final void setCommandListener(CommandListener listener)
    {
        this.listener = listener;
    }

    /**
     * The Select command fires the selected item's own Command instead of being passed on; other
     * commands are forwarded unchanged.
     */
    public final void commandAction(Command cmd, Displayable display)
    {
        if (cmd == selectCommand)
        {
            fireSelected();
            return;
        }

        if (listener != null)
        {
            listener.commandAction(cmd, display);
        }
    }

    protected final void hideNotify()
    {
        animating = false;
    }

    protected final void showNotify()
    {
        if (!keepSelection)
        {
            selectedIndex = 0;
            firstVisible = 0;
            lastVisible = items.size() - 1;
        }

        // Key mode starts a new blink thread every time the canvas is shown.
        if (mode == KEYS_MODE)
        {
            animating = true;
            cursorOn = true;
            (new Thread(this)).start();
        }
    }

    protected final void paint(Graphics g)
    {
        final int width = getWidth();
        final int height = getHeight();

        switch (mode)
        {
            case MENU_MODE:
                g.setColor(0xeff9ff);
                g.fillRect(0, 0, width, height);

                Font titleFont = ChordData.titleFont, itemFont = ChordData.itemFont, selFont = ChordData.selectedItemFont;

                // A title wider than the screen falls back to the selected-item font.
                if (titleFont.stringWidth(title) > width)
                {
                    titleFont = ChordData.selectedItemFont;
                }

                // Rows start below the title bar plus half a selected-font line.
                int yOffset = titleFont.getHeight() + selFont.getHeight() / 2;
                // Splits the remaining height among all items, capped at twice the selected font
                // height. Example: height 208, title 20, selected font 16 gives yOffset 28, so 10
                // items get 18 pixels each.
                int itemHeight = (height - yOffset) / items.size();
                int midX = width / 2;

                if (itemHeight > selFont.getHeight() * 2)
                {
                    itemHeight = selFont.getHeight() * 2;
                }

                // If the selected font fits a row, the small font is used only when some label
                // comes within 20 pixels of the screen width; if it doesn't fit, the small font is
                // always used.
                if (selFont.getHeight() <= itemHeight)
                {
                    for (int i = 0; i < items.size(); i++)
                    {
                        final Object[] item = (Object[]) items.elementAt(i);
                        if (selFont.stringWidth((String) item[1]) >= width - 20)
                        {
                            itemFont = ChordData.smallFont;
                            selFont = ChordData.smallFont;
                            break;
                        }
                    }
                }
                else
                {
                    itemFont = ChordData.smallFont;
                    selFont = ChordData.smallFont;
                }

                g.setColor(0x6096c8);
                g.fillRect(0, 0, width, titleFont.getHeight());
                g.setColor(0xffffff);
                g.setFont(titleFont);
                g.drawString(title, midX, 0, Graphics.TOP | Graphics.HCENTER);

                int gaugeHeight = itemFont.getHeight();
                // When the item font is taller than a row, paged mode uses full-font rows and ends
                // the window at as many rows as fit, less 6 pixels; otherwise rows overlap and the
                // orange bar shrinks to the row height.
                if (itemFont.getHeight() > itemHeight)
                {
                    if (paged)
                    {
                        lastVisible = firstVisible + ((height - yOffset - 6) / itemFont.getHeight()) - 1;
                        itemHeight = itemFont.getHeight();
                    }
                    else
                    {
                        gaugeHeight = itemHeight;
                    }
                }
                if (firstVisible > 0)
                {
                    g.drawImage(upImage, width / 2, yOffset - upImage.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
                }

                g.setColor(0xff9900);
                // The orange bar is placed by the selection's position within the visible window.
                g.fillRect(10, yOffset + (selectedIndex - firstVisible) * itemHeight, width - 20, gaugeHeight);

                for (int i = firstVisible; i <= lastVisible; i++)
                {
                    final Object[] item = (Object[]) items.elementAt(i);
                    final String text = (String) item[1];
                    if (i == selectedIndex)
                    {
                        g.setColor(0xffffff);
                        g.setFont(selFont);
                    }
                    else
                    {
                        g.setColor(0x000000);
                        g.setFont(itemFont);
                    }

                    if (text != null && text.length() != 0)
                    {
                        // See if the text will fit correctly
                        int len = text.length();
                        // Drops one character at a time until the label fits within the 20-pixel
                        // margin, keeping at least one character.
                        while (g.getFont().stringWidth(text.substring(0, len)) > width - 20 && --len != 1)
                        {

                        }

                        g.drawString(text.substring(0, len), midX, yOffset, Graphics.TOP | Graphics.HCENTER);
                    }
                    yOffset += itemHeight;
                }
                // yOffset now sits below the last drawn row, where the down arrow goes.
                if (lastVisible < items.size() - 1)
                {
                    g.drawImage(downImage, width / 2, yOffset + 1, Graphics.TOP | Graphics.HCENTER);
                }

                break;

            case SPLASH_MODE:
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
                g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case KEYS_MODE:
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
                g.setColor(0x000000);
                g.setFont(ChordData.itemFont);
                g.drawString("Enter license key:", 3, 0, Graphics.TOP | Graphics.LEFT);
                // A monospaced font keeps the key characters evenly spaced.
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                drawLicenseKey(g, 3, g.getFont().getHeight() * 2, width);

        }
    }

    /**
     * Displays the activation code as groups of six characters
     */
    private void drawLicenseKey(Graphics g, int x, int y, int screenWidth)
    {
        int xpos = x;
        int ypos = y;
        Font f = g.getFont();

        for (int i = 0; i < 4; i++)
        {
            // Before each six-character group, moves to a new line if six 'W' widths wouldn't fit.
            // Characters advance by the width of 'D', and groups are 6 pixels apart.
            if (xpos + f.charWidth('W') * 6 > screenWidth)
            {
                xpos = x;
                ypos += f.getHeight();
            }
            for (int j = i * 6; j < (i + 1) * 6; j++)
            {
                // Skips the cursor character while cursorOn is false, which makes it blink.
                if (j != selectedIndex || cursorOn)
                {
                    g.drawChar(licenseKey[j], xpos, ypos, Graphics.TOP | Graphics.LEFT);
                }
                xpos += f.charWidth('D');
            }
            xpos += 6;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        final int action = getGameAction(keyCode);

        switch (mode)
        {
            case MENU_MODE:

                switch (action)
                {
                    // Moves up. At the top of the window the window scrolls up a row; at item 0
                    // the selection wraps to the last item and keeps the window size. Example:
                    // window 0 to 5 with 20 items becomes 14 to 19.
                    case Canvas.UP:
                        selectedIndex--;
                        if (selectedIndex < firstVisible)
                        {
                            if (firstVisible > 0)
                            {
                                lastVisible--;
                                firstVisible--;
                            }
                            else
                            {
                                selectedIndex = items.size() - 1;
                                firstVisible = selectedIndex - (lastVisible - firstVisible);
                                lastVisible = selectedIndex;
                            }
                        }
                        break;

                    // Moves down. Past the window's end the window scrolls down a row; past the
                    // last item the selection wraps to 0 and the window spans the whole list
                    // again.
                    case Canvas.DOWN:
                        selectedIndex++;
                        if (selectedIndex > lastVisible)
                        {
                            if (lastVisible < items.size() - 1)
                            {
                                lastVisible++;
                                firstVisible++;
                            }
                            else
                            {
                                selectedIndex = 0;
                                firstVisible = 0;
                                lastVisible = items.size() - 1;
                            }
                        }
                        break;

                    case Canvas.FIRE:
                        fireSelected();
                        break;
                }

                break;

            case KEYS_MODE:

                switch (action)
                {
                    // LEFT and RIGHT wrap the cursor within 0 to 23 and hide the character under
                    // it until the next blink.
                    case Canvas.RIGHT:
                        cursorOn = false;
                        selectedIndex++;
                        if (selectedIndex >= licenseKey.length)
                        {
                            selectedIndex = 0;
                        }
                        break;

                    case Canvas.LEFT:
                        cursorOn = false;
                        selectedIndex--;
                        if (selectedIndex < 0)
                        {
                            selectedIndex = licenseKey.length - 1;
                        }
                        break;

                    // Steps through 0 to 9 and then A to F, wrapping. '-' plus one falls below '0'
                    // and becomes '0', ':' after '9' becomes 'A', and anything past 'F' returns to
                    // '0'.
                    case Canvas.UP:
                        cursorOn = true;
                        licenseKey[selectedIndex]++;
                        if (licenseKey[selectedIndex] < '0')
                        {
                            licenseKey[selectedIndex] = '0';
                        }
                        if (licenseKey[selectedIndex] > 'F')
                        {
                            licenseKey[selectedIndex] = '0';
                        }

                        if (licenseKey[selectedIndex] == (char) ('0' + 10))
                        {
                            licenseKey[selectedIndex] = 'A';
                        }
                        break;

                    // Steps the other way: going below '0', including from '-', gives 'F', and '@'
                    // below 'A' becomes '9'.
                    case Canvas.DOWN:
                        cursorOn = true;
                        licenseKey[selectedIndex]--;
                        if (licenseKey[selectedIndex] < '0')
                        {
                            licenseKey[selectedIndex] = 'F';
                        }
                        if (licenseKey[selectedIndex] == (char) ('A' - 1))
                        {
                            licenseKey[selectedIndex] = '9';
                        }
                        break;
                }
        }

        repaint();
    }

    /**
     * Sends the selected item's Command with this canvas as the source; a listener has to be set
     * first.
     */
    private void fireSelected()
    {
        final Object[] item = (Object[]) items.elementAt(selectedIndex);
        listener.commandAction((Command) item[0], this);
    }

    public final void run()
    {
        try
        {
            // Shows each splash image for two seconds, then hands the display to nextDisplayable
            // and ends the thread.
            if (mode == SPLASH_MODE)
            {
                // Draw the Velmefen logo
                repaint();
                Thread.sleep(2000);

                // Show the ChordGenie logo
                splashImage = logoImage;
                repaint();
                Thread.sleep(2000);

                // Activate the main UI
                display.setCurrent(nextDisplayable);
                return;
            }

            // Key mode: flips the cursor every 10 ticks of 50 ms and stops as soon as animating is
            // false.
            int counter = 0;
            while (true)
            {
                if (animating)
                {
                    counter++;
                    Thread.sleep(50);
                    if (counter >= 10)
                    {
                        cursorOn = !cursorOn;
                        counter = 0;
                        repaint();
                    }
                }
                else
                {
                    break;
                }
            }
        }
        catch (InterruptedException ex)
        {
            // An interrupt ends the thread without a further repaint.
            return;
        }
    }
}
