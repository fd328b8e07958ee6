/*
 * Runs a chord-reference app as a single MIDlet. The constructor loads the saved songs, checks
 * whether the media API is present and creates every Command. On first start, startApp builds each
 * menu and screen once, makes this object the listener for all of them, and shows a splash screen.
 * After that, commandAction is the one dispatcher: it picks the next Displayable from the command
 * and the screen it came from, and keeps the chord view and the chord finder showing the same
 * chord. The field pendingAction carries the add-to-songbook and rename flows across screens.
 * Settings go to a 25-byte record in the "Settings" store and a 12-byte key goes to the "Tempo"
 * store; loadSettings and saveSettings push these values into the screens and read them back.
 */
package uk.co.velmefen.chordgenie;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Acts as the CommandListener for every screen it builds, so each screen's commands come back to
 * commandAction together with that screen.
 */
public class App extends MIDlet implements CommandListener {
	
	/**
	 * Values for pendingAction, where 0 means no flow is pending. ADD_TO_SONGBOOK makes picking a
	 * song add the shown chord instead of opening the song. RENAME_SONG makes Save in songNameBox
	 * rename the selected song instead of creating one.
	 */
	private static final byte ADD_TO_SONGBOOK = 1;
	private static final byte RENAME_SONG = 2;
	/**
	 * Cleared when a chord is added, when a rename is saved or cancelled, and when the songbook is
	 * opened from the main menu.
	 */
	private byte pendingAction = 0;
	/**
	 * A 19-byte block: six fixed header bytes, then key bytes. Bytes 6 to 18 are saved at offsets
	 * 10 to 22 of the settings record. It is created either by saveSettings on first run or by
	 * loadSettings.
	 */
	private byte[] storedRecord;
	/**
	 * The 12-byte key from the "Tempo" store. It is handed to the chord view, finder, metronome
	 * and tuning screen.
	 */
	private byte[] tempoRecord;
	
	private Display display;
	private TextBox songNameBox;
	private String originalSongName;
	private Form welcomeForm;
	/**
	 * Created on first use by productKeyCommand and reused after that.
	 */
	private MenuCanvas productKeyScreen;
	/**
	 * Shared by the remove-chord and delete-song confirmations. It is set to null once the action
	 * is confirmed, so a later BACK check does not match a stale form.
	 */
	private Displayable confirmForm;
	private Displayable confirmDeleteForm;
	/**
	 * When false, the Hear, Metronome, Pitch Pipe and related help items are never added to any
	 * menu.
	 */
	public boolean mmapiAvailable;

	/**
	 * Runs before startApp, so the songbook Vector and mmapiAvailable are ready when the menus are
	 * built. A Command's priority orders it among the others on its screen.
	 */
	public App() throws RecordStoreException {
		songbook = SongbookScreen.loadSongs();
		mmapiAvailable = isMmapiAvailable();
				
		// Several commands are used as menu-item tags: each item is an Object array of {command,
		// label[, data]}, and commandAction compares the command and reads the data back with
		// getSelectedData.
		browseCommand = new Command("Browse", Command.ITEM, 1);
		findCommand = new Command("Find", Command.ITEM, 2);
		// Back, Demo and Main all have type BACK, so commandAction's BACK branch handles all
		// three. For example, Demo on the welcome form matches no named screen and falls through
		// to the main menu.
		backCommand = new Command("Back", Command.BACK, 0);
		demoCommand = new Command("Demo", Command.BACK, 0);
		
		exitCommand = new Command("Exit", Command.EXIT, 7);
		mainCommand = new Command("Main", Command.BACK, 0);
		optionsCommand = new Command("Options", Command.ITEM, 1);
		songbooksCommand = new Command("Songbooks", Command.ITEM, 3);
		toolsCommand = new Command("Tools", Command.ITEM, 4);
		metronomeCommand = new Command("Metronome", Command.ITEM, 1);
		builderCommand = new Command("Builder", Command.ITEM, 3);
		pitchPipeCommand = new Command("Pitch Pipe", Command.ITEM, 2);
		settingsCommand = new Command("Settings", Command.ITEM, 6);
		helpCommand = new Command("Help", Command.HELP, 7);
		buyCommand = new Command("Buy", Command.ITEM, 2);
		newSongCommand = new Command("New Song", Command.ITEM, 7);
		// Has an empty label because each song item shows its own title; the song object itself
		// rides along as the item data.
		selectSongCommand = new Command("", Command.ITEM, 8);
		saveCommand = new Command("Save", Command.OK, 1);
		addToSongbookCommand = new Command("Add", Command.ITEM, 1);
		nextCommand = new Command("Next", Command.ITEM, 2);
		prevCommand = new Command("Prev", Command.ITEM, 2);
		hearCommand = new Command("Hear", Command.ITEM, 3);
		deleteCommand = new Command("Delete", Command.ITEM, 4);
		// Kept as one array instance so refreshChordOptions can remove and re-add exactly the same
		// item.
		deleteChordTypeItem = new Object[] {deleteCommand, "Delete Chord Type"};
		removeCommand = new Command("Remove", Command.ITEM, 1);
		renameCommand = new Command("Rename", Command.ITEM, 2);
		deleteSongCommand = new Command("Delete", Command.ITEM, 3);
		leftCommand = new Command("Left", Command.ITEM, 1);
		rightCommand = new Command("Right", Command.ITEM, 2);
		changeInstrumentCommand = new Command("Inst", Command.ITEM, 3);
		tuningCommand = new Command("Tuning", Command.ITEM, 4);
		basicCommand = new Command("Std", Command.ITEM, 5);
		advancedCommand = new Command("Adv", Command.ITEM, 6);
		instrumentPickCommand = new Command("", Command.ITEM, 1);
		productKeyCommand = new Command("Next", Command.ITEM, 2);
		gettingStartedCommand = new Command("GS", Command.ITEM, 1);
		songbookHelpCommand = new Command("Sbk", Command.ITEM, 1);
		hearHelpCommand = new Command("HC", Command.ITEM, 1);
		metronomeHelpCommand = new Command("M", Command.ITEM, 1);
		pitchPipeHelpCommand = new Command("PP", Command.ITEM, 1);
		chordBuilderHelpCommand = new Command("CB", Command.ITEM, 1);
		alternateTuningCommand = new Command("AT", Command.ITEM, 1);
		aboutCommand = new Command("A", Command.ITEM, 1);
	}

	/**
	 * The null check on chordGenieMenu means a restart after pauseApp reuses the existing screens
	 * instead of rebuilding them. Screens must exist before loadSettings, which writes into them,
	 * and saveSettings reads them back.
	 */
	public void startApp() {
		if (chordGenieMenu == null) {
			display = Display.getDisplay(this);
			chordGenieMenu = new MenuCanvas("ChordGenie", false);
			chordGenieMenu.addItem(new Object[] {findCommand, "Find Chord"});
			chordGenieMenu.addItem(new Object[] {browseCommand, "Browse Chords"});
			chordGenieMenu.addItem(new Object[] {songbooksCommand, "View Songbook"});
			chordGenieMenu.addItem(new Object[] {toolsCommand, "Tools"});
			
			toolsMenu = new MenuCanvas("Tools", false);
			toolsMenu.addCommand(backCommand);
			
			if (mmapiAvailable) {
				toolsMenu.addItem(new Object[] {metronomeCommand, "Metronome"});
				toolsMenu.addItem(new Object[] {pitchPipeCommand, "Pitch Pipe"});
			}
			
			toolsMenu.addItem(new Object[] {builderCommand, "Chord Builder"});
			toolsMenu.setCommandListener(this);        
	      
			// The Integer in each item is an instrument code, and the codes do not follow menu
			// order: Banjo is 3 and C-Ukulele is 1. The chosen code goes to both the tuning screen
			// and the chord view.
			instrumentMenu = new MenuCanvas("Change Instrument", true, true);
			instrumentMenu.addCommand(backCommand);
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "Guitar", new Integer(0)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "Banjo", new Integer(3)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "Mandolin", new Integer(4)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "C-Ukulele", new Integer(1)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "D-Ukulele", new Integer(2)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "Tenor Guitar", new Integer(5)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "Other 4 String", new Integer(22)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "5 String", new Integer(23)});
			instrumentMenu.addItem(new Object[] {instrumentPickCommand, "3 String", new Integer(24)});
			instrumentMenu.setCommandListener(this); 
			
			chordGenieMenu.addItem(new Object[] {settingsCommand, "Settings"});
			chordGenieMenu.addItem(new Object[] {helpCommand, "Help"});
			chordGenieMenu.addCommand(exitCommand);      
			chordGenieMenu.setCommandListener(this);      
			songListMenu = new MenuCanvas("Select Song", true, true);
			songListMenu.addCommand(backCommand);
			songListMenu.addItem(new Object[] {newSongCommand, "New Song"});
			
			// Each saved song is wired the same way a new song is wired in the Save branch: Back,
			// Options, an optional Hear action and this listener.
			for (Enumeration e = songbook.elements(); e.hasMoreElements();) {
				SongbookScreen song = (SongbookScreen) e.nextElement();
				song.addCommand(backCommand);
				song.addCommand(optionsCommand);
				
				if (mmapiAvailable)
					song.setAction(hearCommand);

				song.setCommandListener(this);
				// The song object is the item data, so selecting the item gives the screen to
				// show.
				songListMenu.addItem(new Object[] {selectSongCommand, song.getSongTitle(), song});
			}
		
			songListMenu.setCommandListener(this);
			songOptionsMenu = new MenuCanvas("Options", false);
			songOptionsMenu.addCommand(backCommand);
			
			if (mmapiAvailable)
				songOptionsMenu.addItem(new Object[] {hearCommand, "Hear Chord"});
			
			songOptionsMenu.addItem(new Object[] {findCommand, "Add New Chord"});
			songOptionsMenu.addItem(new Object[] {removeCommand, "Remove Chord"});
			songOptionsMenu.addItem(new Object[] {renameCommand, "Rename Song"});
			songOptionsMenu.addItem(new Object[] {deleteSongCommand, "Delete Song"});
			songOptionsMenu.setCommandListener(this);   
			settingsMenu = new MenuCanvas("Settings", true);
			settingsMenu.addCommand(backCommand);
			settingsMenu.addItem(new Object[] {leftCommand, "Left Hand View"});
			settingsMenu.addItem(new Object[] {rightCommand, "Right Hand View"});
			settingsMenu.addItem(new Object[] {tuningCommand, "Tuning"});
			settingsMenu.addItem(new Object[] {changeInstrumentCommand, "Change Instrument"});
			settingsMenu.addItem(new Object[] {basicCommand, "Basic Chords"});
			settingsMenu.addItem(new Object[] {advancedCommand, "Advanced Chords"});
			settingsMenu.setCommandListener(this);
	      
			helpMenu = new MenuCanvas("Help", true, true);
			helpMenu.addCommand(backCommand);
			helpMenu.addItem(new Object[] {gettingStartedCommand, "Getting Started"});
			helpMenu.addItem(new Object[] {songbookHelpCommand, "Songbook"});
			if (mmapiAvailable)
				helpMenu.addItem(new Object[] {hearHelpCommand, "Hear Chord"});
			helpMenu.addItem(new Object[] {alternateTuningCommand, "Alternate Tuning"});
			if (mmapiAvailable) {
				helpMenu.addItem(new Object[] {metronomeHelpCommand, "Metronome"});
				helpMenu.addItem(new Object[] {pitchPipeHelpCommand, "Pitch Pipe"});
			}
			helpMenu.addItem(new Object[] {chordBuilderHelpCommand, "Chord Builder"});
			helpMenu.addItem(new Object[] {aboutCommand, "About"});
			helpMenu.setCommandListener(this);
	      
			chordOptionsMenu = new MenuCanvas("Options", false, true);
			chordOptionsMenu.addCommand(backCommand);
			chordOptionsMenu.addItem(new Object[] {addToSongbookCommand, "Add to Songbook"});
	      
			if (mmapiAvailable)
				chordOptionsMenu.addItem(new Object[] {hearCommand, "Hear Chord"});

			chordOptionsMenu.addItem(new Object[] {nextCommand, "Next Inversion"});
			chordOptionsMenu.addItem(new Object[] {prevCommand, "Previous Inversion"});
			chordOptionsMenu.addItem(new Object[] {findCommand, "Find Chord"});
			
			chordOptionsMenu.addItem(new Object[] {builderCommand, "Chord Builder"});
			chordOptionsMenu.setCommandListener(this);
	      
			chordFinder = new ChordGridCanvas(display);
			chordFinder.addCommand(mainCommand);
			chordFinder.setCommandListener(this);
			// Starts the finder and the chord view on root index 0 and the first preset, so both
			// agree before any settings are applied.
			chordFinder.setRootIndex(0);
			chordFinder.selectChord(ChordData.chordPresets[0]);
			chordCanvas = new ChordView(display);
			chordCanvas.addCommand(mainCommand);
			chordCanvas.addCommand(optionsCommand);
			chordCanvas.setLeftCommand(findCommand);
			if (mmapiAvailable)
				chordCanvas.setRightCommand(hearCommand);
		
			chordCanvas.setCommandListener(this);
			chordCanvas.selectChord(0);
			chordCanvas.setChord(ChordData.chordPresets[0]);
			tuningCanvas = new TuningCanvas(display);
			tuningCanvas.addCommand(backCommand);
			tuningCanvas.addCommand(saveCommand);
			tuningCanvas.setCommandListener(this);
	      
			metronome = new MetronomeScreen(display);
			metronome.addCommand(backCommand);
			metronome.setCommandListener(this);
			chordBuilder = new ChordEditor(display);
			chordBuilder.addCommand(backCommand);
			chordBuilder.addCommand(saveCommand);
			chordBuilder.setCommandListener(this);
	      
			// When settings load, the tuning screen copies the strings and handedness that
			// loadSettings just gave the chord view. Otherwise both screens get the default key
			// data and the first tuning.
			if (loadSettings()) {
				tuningCanvas.setStrings(chordCanvas.getStrings());
				tuningCanvas.setReversed(chordCanvas.isReversed());
			} else {
				chordCanvas.setCodeBytes(ChordData.defaultKey);
				tuningCanvas.setKeyData(ChordData.defaultKey);
				chordCanvas.setStrings(ChordData.tunings[0]);
				tuningCanvas.setStrings(ChordData.tunings[0]);
			} 
	            
			// No settings were read, so save once to create storedRecord and write the defaults. A
			// failed write is ignored here.
			if (storedRecord == null) {
		
				try {
					saveSettings();
				} catch (RecordStoreException e1) {
					// Ignore
				}
			}
		
			ChordData.unlockForm = new Form("ChordGenie");
			ChordData.unlockForm.addCommand(backCommand);
		
			StringBuffer buffer = new StringBuffer();
			
			if (storedRecord != null) {
				// product key: four groups of six characters plus a checksum
				String name = ChordData.toText(storedRecord);
				// Shows characters 12 to 35 of the key text as four space-separated groups of six,
				// then a checksum of those same 24 characters.
				buffer.append(name.substring(12, 18));
				buffer.append(' ');
				buffer.append(name.substring(18, 24));
				buffer.append(' ');
				buffer.append(name.substring(24, 30));
				buffer.append(' ');
				buffer.append(name.substring(30, 36));
				buffer.append(' ');
				buffer.append(computeChecksum(name.substring(12, 36)));
				buffer.append(
					"\n\nTo unlock go to apps.example on your PC and quote the " +
					"above product key."
				);
	        	ChordData.unlockForm.addCommand(productKeyCommand);
			}			
			else		
				buffer.append("Error accessing the device's record store");

			ChordData.unlockForm.append(buffer.toString());
			ChordData.unlockForm.setCommandListener(this);
			// Song names are limited to 25 characters; constraint 0 allows any text.
			songNameBox = new TextBox("Add New Song", null, 25, 0);
			songNameBox.addCommand(backCommand);
			songNameBox.addCommand(saveCommand);
			songNameBox.setCommandListener(this);
			
			Displayable splashLink = null;
			
			// When selectChord(20) returns false, the splash screen leads to a welcome form with
			// Demo and Buy; otherwise it leads straight to the main menu. The same call is used as
			// a test when saving a chord and after a product key is entered.
			if (!chordCanvas.selectChord(20)) {			
				welcomeForm = new Form("ChordGenie");
				welcomeForm.append(
					"Welcome to ChordGenie!\n\n" +
					"This demo includes all screens with some limitations. E.g., you must buy a license key to change the root note.\n\n" +
					"Hear Chord, Metronome, and Pitch Pipe require an MMAPI enabled handset."
				);
				welcomeForm.addCommand(demoCommand);
				welcomeForm.addCommand(buyCommand);
				welcomeForm.setCommandListener(this);
				splashLink = welcomeForm;
			} else {
				splashLink = chordGenieMenu;
			}
			
			// The splash canvas is given the screen to move on to.
			MenuCanvas splashScreen = new MenuCanvas(display, splashLink);
			display.setCurrent(splashScreen);
	      
		}
	}

	/**
	 * Weights each byte by (i % 9) + 1, so the weights cycle 1 to 9 and index 9 gets weight 1
	 * again. For example, bytes {2, 3} give 2*1 + 3*2 = 8. The cast to byte keeps the low eight
	 * bits even when a negative byte makes the sum negative, and that single byte is turned back
	 * into text.
	 */
	private static String computeChecksum(String name) {
		
		int checksum = 0;
		byte[] keyData = ChordData.toBytes(name);
		
		for (int i = 0; i < keyData.length; ++i)
			checksum+=keyData[i] * ((i % 9) + 1);
	
		return ChordData.toText(new byte[] { (byte) (checksum % 256) });
	}

	public void pauseApp() {
	    
	}

	public void destroyApp(boolean unconditional) {
	    
	}

	/**
	 * Every command is dropped while the chord view reports busy. Record-store failures in any
	 * branch end up as alerts at the bottom of this method.
	 */
	public void commandAction(Command c, Displayable d) {
		if (chordCanvas.isBusy())
			return;
		try {
			if (c.getCommandType() == Command.BACK) {
				// Leaving the chord view copies its root, chord and bass note into the finder, and
				// leaving the finder copies them the other way. Either way, both screens show the
				// same chord before the target screen is chosen below.
				if (d == chordCanvas) {
					chordFinder.setRootIndex(chordCanvas.getChordIndex());
					chordFinder.selectChord(chordCanvas.getChord());
					chordFinder.setBassNote(chordCanvas.getBassNote());				
				} else if (d == chordFinder) {
					chordCanvas.selectChord(chordFinder.getRootIndex());
					chordCanvas.setChord(chordFinder.getCurrentChord());
					chordCanvas.setBassNote(chordFinder.getBassNote());
				}
				
				// Back from a rename clears the box and returns to song options. Back from a
				// new-song box or a song screen returns to the song list.
				if (d == songNameBox && pendingAction == RENAME_SONG) {
					pendingAction = 0;
					songNameBox.setChars(null, 0, 0);
					display.setCurrent(songOptionsMenu);
				} else if (d == songNameBox || d instanceof SongbookScreen) {
					display.setCurrent(songListMenu);
				} else if (d == chordOptionsMenu) {
					display.setCurrent(chordCanvas);
				} else if (d == songListMenu && pendingAction == ADD_TO_SONGBOOK){
					display.setCurrent(chordOptionsMenu);
				} else if (d == songOptionsMenu) {
					// Back from song options returns to the song currently selected in the list.
					display.setCurrent((Displayable) songListMenu.getSelectedData());
				} else if (d == tuningCanvas && tuningCanvas.isTuning()) {
					tuningCanvas.setStrings(chordCanvas.getStrings());
					display.setCurrent(settingsMenu);
				} else if (d == instrumentMenu) {
					display.setCurrent(settingsMenu);
				} else if (d == confirmForm) {
					display.setCurrent(songOptionsMenu);
				} else if (d == confirmDeleteForm) {
					display.setCurrent(chordOptionsMenu);
				} else if ((d == tuningCanvas && tuningCanvas.isPitchPipe()) || d == metronome ||
					(d == chordBuilder && chordBuilder.isNotStored())) {
					display.setCurrent(toolsMenu);
					if (d == metronome) {
						try {
							saveSettings();
						} catch (Exception ignore) {
						}
					}
				} else if (d == productKeyScreen) {
					display.setCurrent(ChordData.unlockForm);
				} else if (d == chordBuilder) {
					display.setCurrent(chordCanvas);
				} else if (d == helpForm) {
					// Cleared so a later Back does not match an old help page.
					helpForm = null;
					display.setCurrent(helpMenu);
				} else {
					display.setCurrent(chordGenieMenu);
				}	
			} else if (d == chordFinder && c.getCommandType() == Command.OK) {
				chordCanvas.selectChord(chordFinder.getRootIndex());
				chordCanvas.setChord(chordFinder.getCurrentChord());
				chordCanvas.setBassNote(chordFinder.getBassNote());
				display.setCurrent(chordCanvas);				
			} else if (c == exitCommand) {
				destroyApp(false);
				notifyDestroyed();
			} else if (c == browseCommand) {
				chordCanvas.selectChord(chordFinder.getRootIndex());
				chordCanvas.setChord(chordFinder.getCurrentChord());
				chordCanvas.setBassNote(chordFinder.getBassNote());
				display.setCurrent(chordCanvas);				
			} else if (c == findCommand) {
				chordFinder.setRootIndex(chordCanvas.getChordIndex());
				chordFinder.selectChord(chordCanvas.getChord());
				chordFinder.setBassNote(chordCanvas.getBassNote());
				display.setCurrent(chordFinder);
			} else if (c == optionsCommand) {
				if (d instanceof SongbookScreen) {
					display.setCurrent(songOptionsMenu);
				}
				else {
					refreshChordOptions();
					display.setCurrent(chordOptionsMenu);
				}
			} else if (c == songbooksCommand) {
				pendingAction = 0;
				display.setCurrent(songListMenu);
			} else if (c == newSongCommand) {
				songNameBox.setTitle("Add New Song");
				display.setCurrent(songNameBox);
			} else if (c == selectSongCommand) {				
				// Here d is the song list, and the selected item's data is the song screen.
				SongbookScreen song = (SongbookScreen) ((MenuCanvas) d).getSelectedData();
				if (pendingAction == ADD_TO_SONGBOOK) {
					addChordToSongbook(song, chordCanvas);
				} else {
					// Applies the current handedness to the song before showing it.
					song.setReversed(chordCanvas.isReversed());
					display.setCurrent(song);
				}
			} else if (c == saveCommand) {				
				if (d == chordBuilder) {
					// Read before saveChord runs, because saving may change these flags.
					boolean notStored = chordBuilder.isNotStored();
					boolean newChord = chordBuilder.isNewChord(); 
					// saveChord returns 0 when saved and 1 to 3 for the warnings below. Any other
					// code returns at once with no alert and the screen unchanged.
					int errorCode = chordBuilder.saveChord(!chordCanvas.selectChord(20));					
					Alert infoBox = null;
					
					switch (errorCode) {
					case 1:
						infoBox = new Alert("ChordGenie", "Chord name already exists, please rename chord.", null, 
							AlertType.WARNING);
						break;
					case 2:
						infoBox = new Alert("ChordGenie", "Please name your chord before saving.", null, 
							AlertType.WARNING);
						break;
					case 3:
						infoBox = new Alert("ChordGenie", "The first note must be the root - check chord definition.", null, 
							AlertType.CONFIRMATION);
						break;
					case 0:
						infoBox = new Alert("ChordGenie", "Saved", null, 
							AlertType.CONFIRMATION);
						break;
					default:
						return;
					}
					
					infoBox.setTimeout(2000);
					
					// Code 3 is still treated as saved. A new or unstored chord moves the finder
					// to its last chord, hands that chord to the view and goes to the main menu.
					// An edited stored chord instead gets flag 0x4000 and is redrawn in place.
					if (errorCode == 0 || errorCode == 3) {
						if (notStored || newChord) {
							chordFinder.selectLast();
							chordCanvas.setChord(chordFinder.getCurrentChord());
							display.setCurrent(infoBox, chordGenieMenu);
						} else {
							// flag marks a user-defined chord type, which may be deleted
							chordCanvas.getChord()[2][0] |= 0x4000;
							chordCanvas.setChord(chordCanvas.getChord(), true);
							display.setCurrent(infoBox, chordCanvas);
						}
					} else {
						// Codes 1 and 2 return to the builder so the user can fix the name.
						display.setCurrent(infoBox, chordBuilder);
					}
				} else if (d == tuningCanvas) {
					// Copies the edited note indices into the chord view before saving, because
					// saveSettings reads the strings from the chord view.
					chordCanvas.setStrings(tuningCanvas.getNoteIndices());
					saveSettings();
					Alert alert = new Alert("ChordGenie", "Saved", null, AlertType.CONFIRMATION);
					alert.setTimeout(2000);
					display.setCurrent(alert, settingsMenu);
				} else if (d == productKeyScreen) {
					// Only the first 12 bytes of the entered key's byte form are kept. They are
					// written and handed to the four screens before the check, so the key stays
					// stored even when the check fails.
					byte[] keyData = new byte[12];
					String productKey = new String(productKeyScreen.getLicenseKey()); 
					System.arraycopy(ChordData.toBytes(productKey), 0, keyData, 0, 12);
					boolean success = false;
					// the license key is kept in the "Tempo" record store
					writeRecord(keyData, "Tempo");
					tempoRecord = keyData;
					chordCanvas.setCodeHash(tempoRecord);
					chordFinder.setExpectedData(tempoRecord);
					metronome.setCheckBytes(tempoRecord);
					tuningCanvas.setKeyCheck(tempoRecord);
					
					// Success is judged by the same selectChord(20) test used at start-up.
					if (chordCanvas.selectChord(20)) {
						saveSettings();
						Alert alert = new Alert("ChordGenie", "Thank you for purchasing ChordGenie!", null, AlertType.CONFIRMATION);
						alert.setTimeout(2000);
						display.setCurrent(alert, chordGenieMenu);
						success = true;
					}
					
					if (!success) {
						showAlert("Failed", AlertType.ERROR, 3000);
					}
				} else {
					Alert alert = new Alert("ChordGenie", "Saved", null, AlertType.CONFIRMATION);
					alert.setTimeout(2000);
					
					// An empty box does nothing. The name check is skipped only when a rename
					// keeps the same name: renaming "Blues" to "Blues" is allowed, but a new song
					// called "Blues" when one exists shows a warning and stays in the box.
					if (songNameBox.size() > 0) {
						String songName = songNameBox.getString();
	     
						if (!(pendingAction == RENAME_SONG && originalSongName.equals(songName)) && 
							songListMenu.containsLabel(songName)) {
						  
							alert = new Alert("ChordGenie", "A song already exists with this name, please enter a different name.", 
								null, AlertType.WARNING);
							alert.setTimeout(2000);
						  
							display.setCurrent(alert, songNameBox);
							return;
						} else if (pendingAction == RENAME_SONG) {
						  	pendingAction = 0;
						  	SongbookScreen selectedSong = (SongbookScreen) songListMenu.getSelectedData();
						  	selectedSong.setSongTitle(songName);
						  	// Relabels the list item too, so the duplicate check sees the new
						  	// name.
						  	songListMenu.setSelectedLabel(songName);
						  	display.setCurrent(alert, songOptionsMenu);
						} else {						  
							SongbookScreen newSong = SongbookScreen.createSong(songName);
							newSong.addCommand(backCommand);
							newSong.addCommand(optionsCommand);
							
							if (mmapiAvailable)
								newSong.setAction(hearCommand);

							newSong.setCommandListener(this);
							songbook.addElement(newSong);
							songListMenu.addItem(new Object[] {selectSongCommand, newSong.getSongTitle(), newSong});
				   
							// When the new song was created during an add, the chord goes straight
							// into it and the alert comes from addChordToSongbook.
							if (pendingAction == ADD_TO_SONGBOOK) {
								addChordToSongbook(newSong, chordCanvas);
							} else {
								display.setCurrent(alert, songListMenu);
							}
						}
		    	  
					// Reached only after a successful save; the duplicate case returns earlier and
					// keeps the typed text.
					songNameBox.delete(0, songNameBox.size());
				  }	            
				}
			} else if (c == removeCommand) {
				// Removing is two steps: Remove from song options builds a confirmation form that
				// carries the same command, and pressing it there does the removal. removeSelected
				// returning false is reported as an empty songbook.
				if (d == confirmForm) {
					confirmForm = null;
					SongbookScreen currentSong = (SongbookScreen) songListMenu.getSelectedData();
					Alert alert = currentSong.removeSelected() ? 
							new Alert("ChordGenie", "Chord Removed", null, AlertType.CONFIRMATION)
							: new Alert("ChordGenie", "Songbook empty!", null, AlertType.WARNING);
					alert.setTimeout(2000);
					display.setCurrent(alert, currentSong);
				} else {							
					SongbookScreen currentSong = (SongbookScreen) songListMenu.getSelectedData();
					char[] currentChordName = currentSong.getChordName();
			  
					// A null chord name means the song has no chords, so no confirmation is
					// offered.
					if (currentChordName != null) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("Remove ");
						buffer.append(currentChordName);
						buffer.append(" from ");
						buffer.append(currentSong.getSongTitle());
						buffer.append("?");
						Form confirmForm = new Form("Confirm Remove");
						confirmForm.append(new StringItem(null, buffer.toString()));
						confirmForm.addCommand(backCommand);		        
						confirmForm.addCommand(removeCommand);
						confirmForm.setCommandListener(this);
						this.confirmForm = confirmForm;		        
						display.setCurrent(this.confirmForm);
					} else {
						Alert alert = new Alert("ChordGenie", "Songbook empty!", null, AlertType.WARNING);
						alert.setTimeout(2000);
						display.setCurrent(alert, currentSong);
					}
				}					
			} else if (c == deleteSongCommand) {
				// Same two-step pattern: the song is deleted from storage, then from the songbook
				// Vector, then from the list menu, and the list is shown.
				if (d == confirmForm) {
					confirmForm = null;
					SongbookScreen selectedSong = (SongbookScreen) songListMenu.getSelectedData();
					selectedSong.deleteSong();
					songbook.removeElement(selectedSong);
					songListMenu.removeSelected();
					Alert alert = new Alert("ChordGenie", "Deleted", null, AlertType.CONFIRMATION);        
					alert.setTimeout(2000);
					display.setCurrent(alert, songListMenu);
				} else {										
					SongbookScreen selectedSong = (SongbookScreen) songListMenu.getSelectedData();
					StringBuffer buffer = new StringBuffer();
					buffer.append("Delete ");
					buffer.append(selectedSong.getSongTitle());
					buffer.append("?");
					Form confirmForm = new Form("Confirm Delete");
					confirmForm.addCommand(backCommand);
					confirmForm.append(new StringItem(null, buffer.toString()));
					confirmForm.addCommand(deleteSongCommand);
					confirmForm.setCommandListener(this);
					this.confirmForm = confirmForm;
					display.setCurrent(this.confirmForm);
				}
			} else if (c == renameCommand) {
				// Pre-fills the box with the current title and keeps it in originalSongName for
				// the duplicate check on Save.
				pendingAction = RENAME_SONG;
				SongbookScreen selectedSong = (SongbookScreen) songListMenu.getSelectedData();
				songNameBox.setTitle("Rename Song");
				String currentSongTitle = selectedSong.getSongTitle();
				songNameBox.setString(currentSongTitle);
				originalSongName = currentSongTitle;
	            display.setCurrent(songNameBox);	         
			} else if (c == addToSongbookCommand) {
				// The song list is shown with the flag set, so picking a song, or making a new
				// one, adds the shown chord.
				display.setCurrent(songListMenu);
				pendingAction = ADD_TO_SONGBOOK;
			} else if (c == nextCommand) {
				chordCanvas.nextInversion();
				display.setCurrent(chordCanvas);
			} else if (c == prevCommand) {
				chordCanvas.previousInversion();
				display.setCurrent(chordCanvas);		
			} else if (c == settingsCommand) {
				display.setCurrent(settingsMenu);			
			} else if (c == tuningCommand) {
				tuningCanvas.showTuning();
				display.setCurrent(tuningCanvas);
			} else if (c == leftCommand || c == rightCommand) {
				// Left and Right share one branch: the chord view and the tuning screen both
				// mirror, and the choice is saved.
				boolean leftHanded = (c == leftCommand);
				chordCanvas.setReversed(leftHanded);
				tuningCanvas.setReversed(leftHanded);
				saveSettings();				
				Alert alert = new Alert("ChordGenie", leftHanded ? "Left hand view activated" : "Right hand view activated", 
					null, AlertType.CONFIRMATION);
				alert.setTimeout(2000);
				// An alert shown without a next screen returns to the screen that was current
				// before it.
				display.setCurrent(alert);		
			} else if (c == buyCommand) {
				display.setCurrent(ChordData.unlockForm);
			} else if (c == hearCommand) {
				ChordPlayer play = ChordPlayer.getInstance();
	      
				// From the chord view or its options, the chord plays with the view's strings and
				// fingers and the tuning screen's index. From a song, the song's own tuning and
				// index are used.
				if (d == chordCanvas || d == chordOptionsMenu) {
					play.playChord(chordCanvas.getStrings(), chordCanvas.getFingers(), tuningCanvas.getTuningIndex());	        
				} else if (d == songOptionsMenu || d instanceof SongbookScreen) {
					SongbookScreen selectedSong = (SongbookScreen) songListMenu.getSelectedData();
					char[][] fingerings = selectedSong.getFingerings();
					
					if (fingerings != null) {
						play.playChord(selectedSong.getTuning(), fingerings, selectedSong.getTuningIndex());	        
					} else {
					  Alert box = new Alert("ChordGenie", "Songbook empty!", null, AlertType.WARNING);
					  box.setTimeout(2000);
					  display.setCurrent(box, selectedSong);
					}
				}
			} else if (c == basicCommand) {
				// Category 0 loads the basic list and 1 the advanced one; the choice is kept at
				// byte 7 of the settings.
				chordFinder.loadCategory(0);
				saveSettings();
				Alert alert = new Alert("ChordGenie", "Basic chord list activated", null, AlertType.CONFIRMATION);  
				alert.setTimeout(2000);
				display.setCurrent(alert);
			} else if (c == advancedCommand) {
				chordFinder.loadCategory(1);
				saveSettings();
				Alert alert = new Alert("ChordGenie", "Advanced chord list activated", null, AlertType.CONFIRMATION);
				alert.setTimeout(2000);
				display.setCurrent(alert);		
			} else if (c == instrumentPickCommand) {
				// The item's Integer is the instrument code. The tuning screen's note indices for
				// that instrument then become the chord view's strings, and the tuning screen is
				// opened so they can be checked.
				Integer instrumentCode = (Integer) instrumentMenu.getSelectedData();
				tuningCanvas.setTuning(instrumentCode.intValue());
				chordCanvas.setInstrument(instrumentCode.intValue());
				chordCanvas.setStrings(tuningCanvas.getNoteIndices());
				saveSettings();
				Alert alert = new Alert("ChordGenie", "Saved! Now check the tuning and change if necessary", null, AlertType.INFO);
				alert.setTimeout(3000);
				tuningCanvas.showTuning();
				display.setCurrent(alert, tuningCanvas);
			} else if (c == changeInstrumentCommand) {
				display.setCurrent(instrumentMenu);
			} else if (c == toolsCommand) {
				display.setCurrent(toolsMenu);
			} else if (c == metronomeCommand) {
				display.setCurrent(metronome);
			} else if (c == pitchPipeCommand) {
				// Bit 0x10 of the tuning index blocks the pitch pipe. The low four bits pick the
				// instrument name: for example, index 0x12 is blocked and names entry 2.
				if ((tuningCanvas.getTuningIndex() & 0x10) == 0) {
					tuningCanvas.showPitchPipe();
					display.setCurrent(tuningCanvas);
				} else {
					StringBuffer buffer = new StringBuffer();
					buffer.append("Pitch pipe not available for instrument: ");
					buffer.append(ChordData.instrumentNames[tuningCanvas.getTuningIndex() & 0xF]);
					Alert box = new Alert("ChordGenie", buffer.toString(), null, AlertType.INFO);
					box.setTimeout(2000);
					display.setCurrent(box, toolsMenu);
				}
			} else if (c == deleteCommand) {
				// Confirmed delete: the chord type is removed from the builder's storage and from
				// the shared static chord list, then the view moves to its selected chord and the
				// finder is resynced. The options are refreshed so the Delete item matches the new
				// chord.
				if (d == confirmDeleteForm) {
					confirmDeleteForm = null;
					char[][] chord = chordCanvas.getChord();
					chordBuilder.deleteChord(chord);
					ChordGridCanvas.chordList.removeElement(chord);
					chordCanvas.showSelected();					
					chordFinder.selectChord(chordCanvas.getChord());
					Alert box = new Alert("ChordGenie", "Deleted", null, AlertType.INFO);
					box.setTimeout(2000);
					refreshChordOptions();
					display.setCurrent(box, chordOptionsMenu);
				} else {										
					StringBuffer buffer = new StringBuffer();
					buffer.append("Delete ");
					// Element 0 of the chord array is shown here as the chord type's name.
					buffer.append(chordCanvas.getChord()[0]);
					buffer.append("?");
					Form confirmForm = new Form("Confirm Delete");	
					confirmForm.append(new StringItem(null, buffer.toString()));
					confirmForm.addCommand(backCommand);
					confirmForm.addCommand(deleteCommand);
					confirmForm.setCommandListener(this);
					this.confirmDeleteForm = confirmForm;		        
					display.setCurrent(confirmDeleteForm);
				}
			} else if (c == productKeyCommand) {
				if (productKeyScreen == null) {
					productKeyScreen = new MenuCanvas();
					productKeyScreen.addCommand(backCommand);
					productKeyScreen.addCommand(saveCommand);    
					productKeyScreen.setCommandListener(this);	
				}				
				display.setCurrent(productKeyScreen);
			} else if (c == builderCommand) {
				// From the chord options, the builder loads the shown chord for editing. From
				// Tools, it drops any edits and starts blank.
				if (d == chordOptionsMenu) {
					chordBuilder.loadChord(chordCanvas.getChord());
				} else {
					chordBuilder.discardEdits();
				}		
			
				display.setCurrent(chordBuilder);
			} else if (c == helpCommand) {
				display.setCurrent(helpMenu);
			} else if (c == gettingStartedCommand) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(
			    	"From the main menu, select Find Chord. The root note will start " +
			        "flashing at the top of the screen. Use RIGHT and LEFT to change " +
			        "the root note. Use DOWN to move onto the grid. Now use LEFT, " +
			        "RIGHT, UP, DOWN, to choose a chord type. Finally, press Select " +
			            "to display the chord box. On the chord box screen, the following " +
			            "options are available:\n\n" +
			            "Add to Songbook\n");

				if (mmapiAvailable)
					buffer.append("Hear Chord\n");

				buffer.append("Next Inversion\n" +
			                "Previous Inversion\n" +
			                "Find Chord\n" +
			                "Chord Builder\n\n");

				buffer.append("HOT KEYS");
				buffer.append("\nNext Inversion: ");
				// Key names come from the device's mapping of game actions, so the help text lists
				// this handset's real keys.
				buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_B)));
				buffer.append("\nPrev Inversion: ");
				buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_A)));
				buffer.append("\nFind chord: ");
				buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_C)));
				
				if (mmapiAvailable) {
					buffer.append("\nHear chord: ");
					buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_D)));
				}
			
				buffer.append("\n\n");
				buffer.append("For slash chords, on the Find Chord screen, use ");			
				// Builds the same game-action key names again for the slash-chord tip, with
				// number-key fallbacks.
				String leftKey = chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_B));
				
				// soft keys have no usable name here, so fall back to the number key
				if (leftKey.toLowerCase().indexOf("soft") != -1)
					leftKey = "3";							
				
				buffer.append(leftKey);
				buffer.append(" and ");
				
				String rightKey = chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_A));
				
				if (rightKey.toLowerCase().indexOf("soft") != -1)
					rightKey = "1";			
				
				buffer.append(rightKey);
				buffer.append(" to select the bass note. ");			
				
				String findKey = chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_C));
				
				if (findKey.toLowerCase().indexOf("soft") != -1)
					findKey = "7";							
				
				buffer.append(findKey);
				buffer.append(" to cancel slash note. ");			
				showHelp(buffer, "Getting Started");
			} else if (c == songbookHelpCommand) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(
					"The songbook is a great tool that allows you to bookmark chords " +
				    "and conveniently group them together for a particular song. It " +
				    "does not allow you to enter the words of the song against the " +
				    "chords as in a traditional song book. Rather it is a convenient " +
				    "tool to help you see the chords you need more quickly.\n\n");
				buffer.append("HOT KEYS");
				buffer.append("\nHear chord: ");
				buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_D)));
				buffer.append("\nZoom in: UP");			
				buffer.append("\nZoom out: DOWN");			
				showHelp(buffer, "Songbook");
			} else if (c == hearHelpCommand) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("When viewing a chord, select Options " +
			    	"and then Hear Chord. This is a great way to hear " +
			            "how the chord should sound!\n\n" +
			            "TIP: depending on your device, you may wish to adjust the volume " +
			            "whilst the chord is playing.\n\n");
				buffer.append("HOT KEYS");
				buffer.append("\nHear chord: ");
				buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_D)));			
				showHelp(buffer, "Hear Chord");
			} else if (c == metronomeHelpCommand) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("Select Tools from the main menu, and then select Metronome. " +
			    "Use UP and DOWN to change the tempo between 40 and 240 BPM. " +
			    "Use LEFT and RIGHT to change the beat between 1 and 8 beats per bar. " +
			    "3 tones are available to suit the capabilities of your device. \n\n");
				buffer.append("TIP: depending on your device, you may wish to adjust " +
			    "the volume once the metronome has started.");				
				showHelp(buffer, "Metronome");
			} else if (c == pitchPipeHelpCommand) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append(
	        		"The pitch pipe plays the note of each open string to help you " +
	        		"tune your instrument. Select Tools from the main menu, and then " +
	        		"select Pitch Pipe. Use LEFT and RIGHT to select a string, and " +
	        		"press Play to hear the note.\n\n");
	        	buffer.append("TIP: depending on your device, you may wish to adjust " +
	        		"the volume once the pitch pipe has started.");
	        	showHelp(buffer, "Pitch Pipe");	        	
	        } else if (c == chordBuilderHelpCommand) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append(
        			"If you know a little chord theory, you can use the Chord " +
        			"Builder to add new chord types to ChordGenie. From the main menu, " +
        			"select Tools, then select Chord Builder. Use LEFT, RIGHT, UP, " +
        			"DOWN to move the cursor. Press ");
	        	buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.FIRE)));
	        	buffer.append(" on <no name> to name your new chord type.\n\n" +
					"The 6 columns represent up to 6 possible notes that a chord can contain. " +
					"Many chord types have less than 6 notes. E.g., a major chord has " +
					"3: root, 3rd, Perfect 5th. Typically, you would start by moving " +
					"the cursor on to the X of the first column (from left to right). " +
					"Use ");
	        	buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.FIRE)));
	        	buffer.append(" or ");
	        	buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_B)));
	        	buffer.append(" to move to the next note relative to the root. Use ");
	        	buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.GAME_A)));
	        	buffer.append(" to go back to the previous " +
					"note. You need to define at least 2 notes " +
					"before you can save the chord type.\n\n" +
					"The O below each X represents whether the note in question is " +
					"optional. E.g., for 7th chords the perfect 5th is often " +
					"considered to be optional. With the Cursor over the O, press ");
	        	buffer.append(chordGenieMenu.getKeyName(chordGenieMenu.getKeyCode(Canvas.FIRE)));
	        	buffer.append(" to toggle the O on or off.\n\n" +
					"The D refers to whether doubling up is disabled for the note. " +
					"When a chord has more notes than your instrument has strings, " +
					"some notes are doubled up so that more strings of the instrument " +
					"are played. If the D is enabled, the note will not be doubled up.");
	        	showHelp(buffer, "Chord Builder");	        	
	        } else if (c == alternateTuningCommand) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append(
			        "With ChordGenie, you are not limited to the standard tuning " +
			        "for your instrument. If you are playing in an alternate tuning, " +
			        "select Settings from the main menu, and then select Tuning. On " +
			        "the tuning screen, use LEFT and RIGHT to move between the " +
			        "strings, and UP and DOWN to change the note. Press Save to " +
			        "confirm the tuning, or Back to cancel.");
	        	showHelp(buffer, "Alternate Tuning");	        	
	        } else if (c == aboutCommand) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("ChordGenie");
	        	buffer.append(" 1.00\n");
	        	buffer.append("by Acme Software");
	        	showHelp(buffer, "About ChordGenie");	        	
	        } else {
	    	
				// Reached by any command not matched above.
				showAlert("Not yet implemented", AlertType.WARNING, 3000);
			}
		} catch (RecordStoreFullException e) {
			showAlert("The device's record store is full!",
					AlertType.ERROR, 3000);
		} catch (RecordStoreException e) {
			showAlert("Error accessing the device's record store",
					AlertType.ERROR, 3000);
		}
	}
	
	/**
	 * Adds the shared footer and stores the form in helpForm, so Back can recognise it and return
	 * to the help menu.
	 */
	private void showHelp(StringBuffer buffer, String title) {
		Form helpResult = new Form(title);    
    
        helpResult.addCommand(backCommand);
		buffer.append("\n\nVisit apps.example for full instructions, articles, hints and tips!");
    
		helpResult.append(new StringItem(null, buffer.toString()));
		helpResult.setCommandListener(this);
		helpForm = helpResult;
		display.setCurrent(helpForm);    
	}
	
	/**
	 * Always removes the item first so it can never appear twice, then re-adds it at the end when
	 * the shown chord carries flag 0x4000, the flag the builder save sets.
	 */
	private void refreshChordOptions() {
		chordOptionsMenu.removeItem(deleteChordTypeItem); 
		
		// only user-defined chord types can be deleted
		if ((chordCanvas.getChord()[2][0] & 0x4000) != 0) {        	
			chordOptionsMenu.addItem(deleteChordTypeItem);
		}
	}

	/**
	 * Status 0 clears pendingAction and shows the alert over the given screen. Statuses 1 to 3
	 * show an error over the current screen and keep pendingAction, so another song can be picked.
	 * Any other status shows nothing.
	 */
	private void addChordToSongbook(SongbookScreen song, Displayable current) throws RecordStoreException {
		int status = song.addChord(chordCanvas.getChordIndex(),
		chordCanvas.getBassNote(), 
		chordCanvas.isSharps(), chordCanvas.getChord(),
		chordCanvas.getFingers(), chordCanvas.getBaseFret(),
		chordCanvas.getStrings(), tuningCanvas.getTuningIndex());
	
		switch (status) {
		case 0:
			pendingAction = 0;
			showAlertOver("Added to songbook", AlertType.CONFIRMATION, 2000, current);
			break;
		case 1:
			showAlert("This song is in a different tuning!", AlertType.ERROR, 3000);
			break;
		case 3:
			showAlert("This chord is already in the selected songbook!", AlertType.ERROR, 3000);
			break;
		case 2:
			showAlert("This song is for a different instrument!", AlertType.ERROR, 3000);
			break;
		}
	}

	private void showAlert(String text, AlertType type, int timeout) {
		showAlertOver(text, type, timeout, null);
	}

	/**
	 * Without a target screen, the display returns to whatever was current after the timeout.
	 */
	private void showAlertOver(String message, AlertType type, int timeout, Displayable over) {
		Alert info = new Alert("ChordGenie", message, null, type);
		info.setTimeout(timeout);
    
		if (over == null) {
			display.setCurrent(info);				
		} else {
			display.setCurrent(info, over);
		}
	}

	/**
	 * Record layout: bytes 0 to 5 are string notes, 6 is handedness, 7 is the chord category, 8 is
	 * tempo, 9 is beats, 10 to 22 are storedRecord bytes 6 to 18, 23 is the tuning index and 24 is
	 * the voicing. Byte 24 stays 0 without MMAPI.
	 */
	private void saveSettings() throws RecordStoreException {
	byte[] settings = new byte[25];
    int[] strings = chordCanvas.getStrings();

    // Assumes the chord view returns at least six strings.
    for (int i = 0; i < 6; i++) {
      settings[i] = (byte) strings[i];    
    }

    settings[6] = chordCanvas.isReversed() ? (byte) 1 : (byte) 0;
    settings[7] = (byte) chordFinder.getCategory();    
    // A tempo of 240 is stored as the signed byte -16; loadSettings masks it with 0xFF to get 240
    // back.
    settings[8] = (byte) metronome.getTempo();
    settings[9] = (byte) metronome.getBeats();

    // On the first save, a fixed header is followed by 12 random bytes from three ints. The last
    // array byte stays 0 but is still saved, because 13 bytes are copied from offset 6.
    if (storedRecord == null) {
      // fixed six byte header followed by twelve random bytes for the product key
      storedRecord = new byte[19];
      storedRecord[0] = 0x4C;
      storedRecord[1] = 0;
      storedRecord[2] = 0x45;
      storedRecord[3] = 0x44;
      storedRecord[4] = 0x34;
      storedRecord[5] = 0x4D;
      int pos = 6;
      Random rnd = new Random(System.currentTimeMillis());

      for (int i = 0; i < 3; ++i) {
        int u32 = rnd.nextInt();
        
    	for (int j = 0; j < 4; ++j) {
    	  // Takes the low byte first. Only eight bits are taken on each of the four shifts, so the
    	  // sign of the int makes no difference.
    	  storedRecord[pos++] = (byte) (u32 & 0xFF);
          u32>>=8;
        }
      }

      // The new block is handed to the same four screens that loadSettings feeds.
      chordFinder.setKeyData(storedRecord);
      chordCanvas.setCodeBytes(storedRecord);
      metronome.setPattern(storedRecord);
      tuningCanvas.setKeyData(storedRecord);      
    }

    System.arraycopy(storedRecord, 6, settings, 10, 13);
    settings[23] = (byte) tuningCanvas.getTuningIndex();    

    if (mmapiAvailable) {
      settings[24] = (byte) ChordPlayer.getInstance().getVoicingIndex();
    }
    
    writeRecord(settings, "Settings");    
  }

  /**
   * Keeps one record per store: it overwrites the first enumerated record or adds one when the
   * store is empty. The store is opened with create set to true, so a missing store is made.
   */
  private static void writeRecord(byte[] data, String fileName)
      throws RecordStoreException {
    
	RecordEnumeration recordEnum = null;
    RecordStore record = RecordStore.openRecordStore(fileName, true);
    
	try {
      recordEnum = record.enumerateRecords(null, null, false);

      if (recordEnum.hasNextElement()) {        
    	  record.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
      } else {
        record.addRecord(data, 0, data.length);        
      }
    } finally {
      // The enumeration and the store are always released, and a failure while closing is
      // swallowed so it cannot hide an exception from the write.
      try {
        if (recordEnum != null) {
        	recordEnum.destroy();
        }

        if (record != null) {
        	record.closeRecordStore();
        }
      } catch (Exception e2) {
        // Ignore
      }
    }    
  }

  /**
   * Returns true only when the "Settings" record has at least 23 bytes. The buffer holds 25, so
   * bytes a shorter record lacks stay 0: byte 24 reads as voicing 0 and byte 23 as tuning 0.
   */
  private boolean loadSettings() {
    byte data[] = new byte[25];
    boolean foundSettings = false;

    if (readRecord(data, "Settings") >= 23) {
      foundSettings = true;
      int[] strings = new int[6];
      tuningCanvas.setTuning(data[23]);
      chordCanvas.setInstrument(data[23]);

      if (mmapiAvailable) {
        ChordPlayer.getInstance().setVoicingIndex(data[24]);
      }

      for (int i = 0; i < 6; i++) {
        strings[i] = data[i];
      }

      chordCanvas.setStrings(strings);
      chordCanvas.setReversed(data[6] == 1);
      chordFinder.loadCategory(data[7]);
      metronome.setBeats(data[9]);
      metronome.setTempo(data[8] & 0xFF);

      // Rebuilds the fixed header if this is the first load, then fills bytes 6 to 18 from the
      // saved record.
      if (storedRecord == null) {
        storedRecord = new byte[19];
        storedRecord[2] = 0x45;
        storedRecord[0] = 0x4C;
        storedRecord[1] = 0;
        storedRecord[5] = 0x4D;
        storedRecord[3] = 0x44;
        storedRecord[4] = 0x34;
      }

      // Allocated even when the "Tempo" store is empty, but handed to the screens only when a
      // record was read.
      if (tempoRecord == null) {
        tempoRecord = new byte[12];
      }

      System.arraycopy(data, 10, storedRecord, 6, 13);
      chordFinder.setKeyData(storedRecord);
      chordCanvas.setCodeBytes(storedRecord);
      metronome.setPattern(storedRecord);
      tuningCanvas.setKeyData(storedRecord);

      if (readRecord(tempoRecord, "Tempo") != 0) {
        chordFinder.setExpectedData(tempoRecord);
        chordCanvas.setCodeHash(tempoRecord);
        metronome.setCheckBytes(tempoRecord);
        tuningCanvas.setKeyCheck(tempoRecord);
      }
    }

    return foundSettings;
  }

  /**
   * Returns the number of bytes copied into data. It returns 0 when the store is empty or a
   * RecordStoreException occurs, and it creates the store if it is missing.
   */
  private static int readRecord(byte[] data, String fileName) {
    RecordEnumeration recordEnum = null;
    RecordStore record = null;
    int recordSize = 0;
    
    try {
      record = RecordStore.openRecordStore(fileName, true);

      recordEnum = record.enumerateRecords(null, null,
          false);

      if (recordEnum.hasNextElement()) {
        recordSize = record.getRecord(recordEnum.nextRecordId(), data, 0);
      }    
    } catch (RecordStoreException e) {
      // Ignore
    } finally {
      try {
        if (recordEnum != null) {
          recordEnum.destroy();
        }

        if (record != null) {
          record.closeRecordStore();
        }
      } catch (Exception e) {
        // Ignore
      }
    }

  return recordSize;
  }


  /**
   * The media API counts as available only when both classes load; any Exception from the lookup
   * gives false.
   */
  private static boolean isMmapiAvailable() {
    try {
      Class.forName("javax.microedition.media.Manager");
      Class.forName("javax.microedition.media.Player");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * All menus are created in startApp, so commandAction relies on startApp having run first.
   */
  private MenuCanvas chordGenieMenu, chordOptionsMenu, songListMenu, 
      songOptionsMenu, settingsMenu, toolsMenu, instrumentMenu, helpMenu;
 
  private Command exitCommand, browseCommand, findCommand, optionsCommand,
    mainCommand, songbooksCommand, toolsCommand, metronomeCommand, builderCommand,
    pitchPipeCommand, settingsCommand, helpCommand, newSongCommand,
    selectSongCommand, saveCommand, addToSongbookCommand, nextCommand,
    prevCommand, hearCommand, deleteCommand, removeCommand,
    renameCommand, deleteSongCommand, tuningCommand, leftCommand, rightCommand,
    basicCommand, advancedCommand, backCommand, demoCommand, alternateTuningCommand,
    chordBuilderHelpCommand, pitchPipeHelpCommand, metronomeHelpCommand, 
    hearHelpCommand, songbookHelpCommand, gettingStartedCommand, aboutCommand,
    changeInstrumentCommand, instrumentPickCommand, productKeyCommand, buyCommand;
  /**
   * Holds the {deleteCommand, label} array that refreshChordOptions adds and removes.
   */
  private Object deleteChordTypeItem;
  /**
   * The help page on screen, or null once Back has left it.
   */
  private Displayable helpForm;
  /**
   * SongbookScreen objects in the same order they were added to the song list menu.
   */
  private Vector songbook;
  private ChordView chordCanvas;
  private ChordGridCanvas chordFinder;
  private MetronomeScreen metronome;
  private TuningCanvas tuningCanvas;
  private ChordEditor chordBuilder;
}
