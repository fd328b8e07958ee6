/*
 * Shows the notes of up to six strings of a fretted instrument and lets the user either retune
 * them with the keypad or, in pitch pipe mode, pick one and have it played. setStrings or
 * setTuning load note indices, updateLabels turns them into labels in display order (mirrored when
 * reversed), and paint draws those labels with a title and a footer. Key presses change the
 * selected slot or a note and then repaint; in tuning mode a second thread toggles blink so the
 * selected note flashes. Commands reach this canvas first: back and save go on to the outside
 * listener, while Play and Stop drive ChordPlayer.
 */
package uk.co.velmefen.chordgenie;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The tuning canvas allows the user to tune a fretted instrument.
 * It can also act as a pitch pipe, playing the note of the selected string.
 */
public final class TuningCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Labels in display order, one per slot; only the first stringCount slots are filled.
     */
    private char[][] noteLabels = new char[6][];
    /**
     * Note index per string in instrument order; ChordData.NO_STRING marks an absent string.
     */
    private int[] noteIndices = new int[6];
    private int stringCount = 6;
    /**
     * Display slot under the cursor, from 0 to stringCount - 1; keyPressed and playSelected turn
     * it into a string index, which differs from the slot when reversed.
     */
    private int selected;
    /**
     * Only the low four bits pick the tuning table and instrument name; the whole value is passed
     * to ChordPlayer.
     */
    private int tuningIndex = 0;

    /**
     * Outside listener for back and save commands, stored by the overridden setCommandListener
     * rather than the Canvas one.
     */
    private CommandListener listener;
    private Command saveCommand;
    private Command playCommand;
    private Command stopCommand;

    private byte[] keyData;
    private byte[] keyCheck;

    private boolean reversed = false;
    private boolean pitchPipeMode = false;
    private boolean playing = false;
    /**
     * While false in tuning mode the selected label is not drawn; run flips it to make that label
     * flash.
     */
    private boolean blink = false;
    private boolean running = false;
    /**
     * Current blink thread; run exits once a newer thread is stored here.
     */
    private Thread blinker;
    private Display display;
    private static String restoreHint;
    private static String tuningName;
    private static String instrumentLabel = "Instrument: ";

    public TuningCanvas(Display display) {
        this.display = display;
        selected = 0;
        // Built from whatever key the device maps to GAME_A, so the hint names the real key.
        restoreHint = "Press " + getKeyName(getKeyCode(Canvas.GAME_A)) + " to restore";
        tuningName = "standard tuning";
        playCommand = new Command("Play", Command.OK, 1);
        stopCommand = new Command("Stop", Command.OK, 1);
        // Registers with Canvas itself, so every command arrives at commandAction here and is
        // filtered before reaching listener.
        super.setCommandListener(this);
    }

    /*
     Set the canvas to default operation, showing tuning strings of the instrument
    */
    public final void showTuning() {
        pitchPipeMode = false;
    }

    /*
     Set the canvas to operate as a pitch pipe.
    */
    public final void showPitchPipe() {
        pitchPipeMode = true;
    }

    /*
     Check if the canvas is in pitch pipe mode
    */
    public final boolean isPitchPipe() {
        return pitchPipeMode;
    }

    /*
     Check if the canvas is in tuning mode
    */
    public final boolean isTuning() {
        return !pitchPipeMode;
    }

    public final void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    public final void setKeyCheck(byte[] keyCheck) {
        this.keyCheck = keyCheck;
    }

    public final void setStrings(int[] indices) {
        // Copies exactly six entries, so indices must hold at least six.
        System.arraycopy(indices, 0, noteIndices, 0, noteIndices.length);
        stringCount = 6;
        // Trailing absent strings shrink the count, down to no fewer than three; only strings 5, 4
        // and 3 are checked. For example, with strings 5 and 4 absent and 3 present, stringCount
        // ends at 4.
        if (noteIndices[5] == ChordData.NO_STRING) {
            stringCount--;
            if (noteIndices[4] == ChordData.NO_STRING) {
                stringCount--;
                if (noteIndices[3] == ChordData.NO_STRING) {
                    stringCount--;
                }
            }
        }
        updateLabels();
    }

    public final int[] getNoteIndices() {
        return noteIndices;
    }

    public final void setTuning(int tuning) {
        if (tuningIndex != tuning) {
            tuningIndex = tuning;
            // Loading the default notes for the new tuning discards any manual changes.
            setStrings(ChordData.tunings[tuning & 0xF]);
            updateLabels();
        }
    }

    public final int getTuningIndex() {
        return tuningIndex;
    }

    public final void setReversed(boolean rev) {
        reversed = rev;
        updateLabels();
    }

    public final void setCommandListener(CommandListener l) {
        listener = l;
    }

    /**
     * An OK command added from outside is remembered as the save command; Play and Stop are also
     * OK commands but go through super.addCommand, so they are not captured here.
     */
    public final void addCommand(Command cmd) {
        if (cmd.getCommandType() == Command.OK) {
            saveCommand = cmd;
        }
        super.addCommand(cmd);
    }

    protected final void showNotify() {
        selected = 0;
        // Removes whatever the previous mode added, so a mode switch between shows never leaves
        // both Play and Save on screen.
        clearCommands();
        if (pitchPipeMode) {
            if (playing) stopPlaying();
            super.addCommand(playCommand);
        } else {
            running = true;
            blink = true;
            (blinker = new Thread(this)).start();
            if (saveCommand == null) {
                return;
            } else {
                super.addCommand(saveCommand);
            }
        }
    }

    protected final void hideNotify() {
        // Lets the blink loop end at its next 50 ms check.
        running = false;
        if (pitchPipeMode) stopPlaying();
    }

    /*
      Play the currently selected sound, when in pitch pipe mode
    */
    private void playSelected() {
        int index;
        if (!reversed) {
            index = selected;
        } else {
            // Maps the display slot back to the string index; with four strings reversed, slot 0
            // is string 3.
            index = stringCount - selected - 1;
        }
        if (noteIndices[index] != ChordData.NO_STRING) {
            removeCommand(playCommand);
            super.addCommand(stopCommand);
            // Play is swapped for Stop before starting so the user can halt the note; this canvas
            // and stopCommand are handed to the player along with the tuning.
            ChordPlayer.getInstance().playWithCallback(noteIndices, index, this, stopCommand, tuningIndex);
            playing = true;
        }
    }

    /*
     Stop playing the sound that is currently playing
    */
    private void stopPlaying() {
        removeCommand(stopCommand);
        super.addCommand(playCommand);
        ChordPlayer.getInstance().stop();
        playing = false;
    }

    /*
      Checks that the user's key data matches its check bytes. Required before
      the second and fourth strings may be changed.
    */
    private boolean verifyKey() {
        byte[] valid = null;
        int n = 0;
        // Without both arrays the check fails, which keeps strings 1 and 3 locked.
        if (keyData == null || keyCheck == null) return false;
        if (keyData != null && keyCheck != null) {
            valid = ChordData.keyCheck(keyData);
            // Compares the first eleven bytes here, then the twelfth below once the loop leaves n
            // at 11, so both arrays need at least twelve entries.
            for (n = 0; n < 11; n++) {
                if (keyCheck[n] != valid[n]) {
                    return false;
                }
            }
        }
        if (keyCheck[n] == valid[n]) {
            return true;
        }
        return false;
    }

    /*
     Clears all commands from the canvas.
    */
    private void clearCommands() {
        if (saveCommand != null) removeCommand(saveCommand);
        removeCommand(playCommand);
        removeCommand(stopCommand);
    }

    /*
      Refreshes the note labels of each string, in display order
    */
    private void updateLabels() {
        for (int n = 0; n < stringCount; n++) {
            // Reversing mirrors the slot: with five strings, string 0 goes to slot 4 and string 4
            // to slot 0.
            noteLabels[(!reversed) ? n : (stringCount - n - 1)] = ChordData.noteNames[noteIndices[n]];
        }
    }

    protected final void paint(Graphics gfx) {
        // draw tuning values
        int w = getWidth();
        int h = getHeight();
        int midX = w / 2;
        int midY = h / 3;
        // Seven columns across the width leave room for six labels plus margins.
        int divX = w / 7;
        int x, y;
        Font font = ChordData.largeFont;
        int[] xpos = new int[stringCount];

        gfx.setColor(0xeff9ff);
        gfx.fillRect(0, 0, w, h);
        gfx.setColor(0);
        // The width of a two-character label decides the font; if seven do not fit, the small font
        // and narrower columns are used. For example, w = 130 gives divX = 20 and a first column
        // at 20 * 16 / 15 = 21.
        int fw = font.charsWidth(ChordData.noteNames[1], 0, 2);
        x = divX;
        if ((fw * 7) > w) {
            font = ChordData.smallFont;
            x = (divX = (2 * w) / 13) * 16 / 15;
            fw = font.charsWidth(ChordData.noteNames[1], 0, 2);
        }
        int fh = font.getHeight();
        for (int n = 0; n < stringCount; n++) {
            // Subtracting half the label width centres each label on its column.
            xpos[n] = x + (n * divX) - (fw / 2);
        }

        // Draw title for tuning screen. It will display "Tuning" or "Pitch Pipe"
        gfx.setColor(0x6096c8);
        gfx.setFont(ChordData.titleFont);
        gfx.fillRect(0, 0, w, ChordData.titleFont.getHeight());
        gfx.setColor(0xffffff);
        if (!pitchPipeMode) {
            gfx.drawString("Tuning", midX, 0, Graphics.HCENTER | Graphics.TOP);
            gfx.setColor(0);
        } else {
            gfx.drawString("Pitch Pipe", midX, 0, Graphics.HCENTER | Graphics.TOP);
            gfx.setColor(0x888888);
        }

        gfx.setFont(font);
        // Keeps the text colour just chosen, black for tuning or grey for pitch pipe, for labels
        // and footer.
        int colr = gfx.getColor();
        for (int n = 0; n < stringCount; n++) {
            // Labels starting with X are drawn light grey.
            gfx.setColor((noteLabels[n][0] == 'X') ? 0xcccccc : colr);
            // The selected label is skipped while blink is false, except in pitch pipe mode, where
            // a box marks the selection instead.
            if (n != selected || blink || pitchPipeMode) {
                gfx.drawChars(noteLabels[n], 0, Math.min(2, noteLabels[n].length), xpos[n], midY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // If in pitch pipe mode, draw box around current selected sound we are using
        if (pitchPipeMode) {
            // Grey while a note plays, orange otherwise.
            gfx.setColor((playing) ? 0xcccccc : 0xff9900);
            int xp = xpos[selected] - 2;
            int yp = midY - 2;
            gfx.drawRect(xp, yp, fw + 3, fh + 4);
            // A second rectangle one pixel further out on each side makes the frame two pixels
            // thick.
            yp--;
            xp--;
            fw += 2;
            fh += 2;
            gfx.drawRect(xp, yp, fw + 3, fh + 4);
        }

        // Draw tuning description at the bottom
        y = h - 1;
        gfx.setColor(colr);
        gfx.setFont(ChordData.smallFont);
        int tune = tuningIndex & 0xF;
        if (!pitchPipeMode) {
            gfx.drawString(tuningName, 2, y, Graphics.LEFT | Graphics.BOTTOM);
            y -= ChordData.smallFont.getHeight();
            gfx.drawString(restoreHint, 2, y, Graphics.LEFT | Graphics.BOTTOM);
            y -= ChordData.smallFont.getHeight();
        }
        gfx.drawString(instrumentLabel, 2, y, Graphics.LEFT | Graphics.BOTTOM);
        // The name starts at the label's width, measured in the small font now set.
        gfx.drawString(ChordData.instrumentNames[tune], gfx.getFont().stringWidth(instrumentLabel), y, Graphics.LEFT | Graphics.BOTTOM);
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int n;
        // Converts the selected slot to the string index it shows, as playSelected does.
        if (!reversed) {
            n = selected;
        } else {
            n = stringCount - selected - 1;
        }
        switch (action) {
            case UP:
                if (!pitchPipeMode) {
                    blink = true;
                    // Strings 1 and 3 change only after verifyKey passes; otherwise the unlock
                    // form is shown.
                    if ((n != 1 && n != 3) || verifyKey()) {
                        noteIndices[n]++;
                        // Wraps to 0 before reaching the last noteNames entry, so stepping covers
                        // indices 0 to length - 2; DOWN wraps the other way to length - 2.
                        if (noteIndices[n] >= ChordData.noteNames.length - 1) {
                            noteIndices[n] = 0;
                        }
                        updateLabels();
                    } else {
                        display.setCurrent(ChordData.unlockForm);
                    }
                }
                break;
            case DOWN:
                if (!pitchPipeMode) {
                    blink = true;
                    if ((n != 1 && n != 3) || verifyKey()) {
                        noteIndices[n]--;
                        if (noteIndices[n] < 0) {
                            noteIndices[n] = ChordData.noteNames.length - 2;
                        }
                        updateLabels();
                    } else {
                        display.setCurrent(ChordData.unlockForm);
                    }
                }
                break;
            case LEFT:
                if (!playing) {
                    // Moving hides the newly selected label until the next blink toggle; moves are
                    // ignored while a note plays.
                    blink = false;
                    selected--;
                    if (selected < 0) selected = stringCount - 1;
                }
                break;
            case RIGHT:
                if (!playing) {
                    blink = false;
                    selected++;
                    if (selected > stringCount - 1) selected = 0;
                }
                break;
            case FIRE:
                if (!pitchPipeMode) {
                    // In tuning mode FIRE acts as save, sending saveCommand to the outside
                    // listener.
                    listener.commandAction(saveCommand, this);
                } else {
                    playSelected();
                }
                break;
            case Canvas.GAME_A:
                restoreTuning();
                break;
            default:
                // Key 1 restores too, alongside GAME_A.
                if (keyCode == Canvas.KEY_NUM1) {
                    restoreTuning();
                }
                break;
        }
        repaint();
    }

    /*
      Restores the strings to the default tuning of the current instrument.
    */
    private void restoreTuning() {
        if (!pitchPipeMode) {
            // Reloads the default notes without changing tuningIndex, discarding manual changes;
            // does nothing in pitch pipe mode.
            setStrings(ChordData.tunings[tuningIndex & 0xF]);
            repaint();
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Back and save are passed on unrepainted; play and stop are handled here and then
        // repainted.
        if (cmd.getCommandType() == Command.BACK || cmd == saveCommand) {
            if (listener != null) {
                listener.commandAction(cmd, displayable);
            }
            return;
        } else if (cmd == playCommand) {
            playSelected();
        } else if (cmd == stopCommand) {
            stopPlaying();
        } else {
            // unknown command, ignore.
            return;
        }
        repaint();
    }

    public final void run() {
        int count;
        try {
            count = 0;
            // Ends when the canvas is hidden or a newer thread has replaced this one.
            while (running && blinker == Thread.currentThread()) {
                count++;
                Thread.sleep(50);
                // Ten sleeps of 50 ms give a toggle about every half second.
                if (count >= 10) {
                    blink = !blink;
                    repaint();
                    count = 0;
                }
            }
        } catch (InterruptedException iex) {
        }
    }
}
