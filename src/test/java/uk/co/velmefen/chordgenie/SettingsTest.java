/*
 * End-to-end checks of the Settings screens and of what they store: hand view, chord list size,
 * the demo's tuning limits, each instrument's default tuning, the help pages, and the persistence
 * of all of these. Each test starts from a fresh demo. The last test calls Phone.restart, which
 * keeps the record stores and clears ChordEditor's cache, so its assertions see only what App
 * reads back from storage.
 */
package uk.co.velmefen.chordgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uk.co.velmefen.chordgenie.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void handViewAndChordListsAreSet() throws Exception {
		demo();
		select("Settings");
		select("Left Hand View");
		assertEquals("Left hand view activated", alert());
		ChordView view = (ChordView) get(app(), "chordCanvas");
		// Left Hand View sets the reversed flag on the app's shared chord view, and Right Hand
		// View clears it again below.
		assertTrue(view.isReversed());
		select("Advanced Chords");
		assertEquals("Advanced chord list activated", alert());
		// 84 is every entry in ChordData.chords; the basic list has 33.
		assertEquals(84, ChordGridCanvas.chordList.size());
		select("Basic Chords");
		assertEquals("Basic chord list activated", alert());
		assertEquals(33, ChordGridCanvas.chordList.size());
		select("Right Hand View");
		assertEquals("Right hand view activated", alert());
		assertEquals(false, view.isReversed());
	}

	@Test
	public void tuningChangesUnlockedStringsRestoresAndRetunesTheChordView() throws Exception {
		demo();
		select("Settings");
		select("Tuning");
		TuningCanvas tuning = (TuningCanvas) current();
		// Up raises the low E (7) to F (8), and GAME_A brings it back to 7; after Down and then
		// KEY_NUM1 the string also reads 7.
		game(Canvas.UP);
		assertEquals(8, tuning.getNoteIndices()[0]);
		game(Canvas.GAME_A);
		assertEquals(7, tuning.getNoteIndices()[0]);
		game(Canvas.DOWN);
		key(Canvas.KEY_NUM1);
		assertEquals(7, tuning.getNoteIndices()[0]);
		// In the demo, strings 1 and 3 are locked: pressing Up on either opens the unlock form.
		locked(tuning, 1);
		// One step down on strings 0, 2, 4 and 5 takes E from 7 to 6, D from 5 to 4, B from 2 to 1
		// and E from 7 to 6, while the locked A (0) and G (10) stay, which gives the row checked
		// below.
		for (int string : new int[] {0, 2, 4, 5}) {
			while (!selected(tuning, string))
				game(Canvas.RIGHT);
			game(Canvas.DOWN);
		}
		locked(tuning, 3);
		assertEquals("[6, 0, 4, 10, 1, 6]", Arrays.toString(tuning.getNoteIndices()));
		command("Save");
		assertEquals("Saved", alert());
		command("Back");
		select("Browse Chords");
		// The view takes the saved tuning; on it x00231 is A major: A open, C# open, G+2 = A, A#+3
		// = C#, D#+1 = E.
		ChordView view = chordView();
		assertEquals("[6, 0, 4, 10, 1, 6]", Arrays.toString(view.getStrings()));
		// the retuned third string sounds C# open
		assertEquals("x00231", fingering(view));
	}

	/** A locked string opens the unlock form; then back to the tuning screen. */
	private static void locked(TuningCanvas tuning, int string) {
		// Moves right until the string is selected. Back from the unlock form lands on the main
		// menu, so Settings and then Tuning reopen the tuning screen.
		while (!selected(tuning, string))
			game(Canvas.RIGHT);
		game(Canvas.UP);
		assertSame(ChordData.unlockForm, current());
		command("Back");
		select("Settings");
		select("Tuning");
	}

	private static boolean selected(TuningCanvas tuning, int string) {
		return ((Integer) get(tuning, "selected")).intValue() == string;
	}

	@Test
	public void eachInstrumentHasItsTuningAndStrings() throws Exception {
		demo();
		select("Settings");
		select("Change Instrument");
		String[] names = {"Guitar", "Banjo", "Mandolin", "C-Ukulele", "D-Ukulele", "Tenor Guitar",
				"Other 4 String", "5 String", "3 String"};
		String[] tunings = {"E A D G B E", "D G B D", "G D A E", "G C E A", "A D F# B", "C G D A",
				"D G B E", "C G D A E", "D A D"};
		for (int i = 0; i < names.length; i++) {
			// Each pick saves the instrument, raises an alert and then shows the tuning screen
			// with that instrument's default notes, which the chord view's strings must match.
			select(names[i]);
			assertEquals("Saved! Now check the tuning and change if necessary", alert());
			TuningCanvas tuning = (TuningCanvas) current();
			StringBuffer notes = new StringBuffer();
			// Only stringCount strings are named, so the NO_STRING slots (12, shown as X) never
			// appear.
			for (int string = 0; string < (Integer) get(tuning, "stringCount"); string++)
				notes.append(' ').append(ChordData.noteNames[tuning.getNoteIndices()[string]]);
			assertEquals(names[i], tunings[i], notes.substring(1));
			assertEquals(Arrays.toString(tuning.getNoteIndices()),
					Arrays.toString(((ChordView) get(app(), "chordCanvas")).getStrings()));
			command("Back");
			select("Change Instrument");
		}
		command("Back");
		command("Back");
		select("Browse Chords");
		// The last pick was 3 String, and the chord view keeps it after both Backs.
		assertEquals(3, get(get(chordView(), "ch"), "stringCount"));
	}

	@Test
	public void helpPagesOpenAndGoBack() throws Exception {
		demo();
		select("Help");
		String[] pages = {"Getting Started", "Songbook", "Hear Chord", "Alternate Tuning", "Metronome",
				"Pitch Pipe", "Chord Builder", "About"};
		for (int i = 0; i < pages.length; i++) {
			select(pages[i]);
			Form help = (Form) current();
			assertTrue(help.getTitle(), help.getTitle().startsWith(pages[i]));
			// Every help page ends with the same closing words, and Back returns to the Help menu.
			assertTrue(text(help).endsWith("hints and tips!"));
			command("Back");
			assertEquals("Help", title(current()));
		}
	}

	@Test
	public void settingsComeBackAfterARestart() throws Exception {
		demo();
		select("Settings");
		select("Change Instrument");
		select("Mandolin");
		alert();
		// Mandolin's default row is 10 5 0 7; Down on the first string and then Save store 9 5 0
		// 7.
		game(Canvas.DOWN);
		command("Save");
		alert();
		select("Left Hand View");
		alert();
		select("Advanced Chords");
		alert();
		command("Back");
		select("Tools");
		select("Metronome");
		game(Canvas.LEFT);
		game(Canvas.GAME_D);
		// The metronome's beats, tempo and tone are changed here; the tone is recorded as a
		// voicing index so it can be compared after the restart.
		int tone = ChordPlayer.getInstance().getVoicingIndex();
		command("Back");

		// restart keeps the record stores, so every assertion below checks values read back from
		// storage.
		restart();
		command("Demo");
		App app = app();
		TuningCanvas tuning = (TuningCanvas) get(app, "tuningCanvas");
		// 4 is Mandolin's row in ChordData.tunings.
		assertEquals(4, tuning.getTuningIndex());
		assertEquals("[9, 5, 0, 7, 12, 12]", Arrays.toString(tuning.getNoteIndices()));
		ChordView view = (ChordView) get(app, "chordCanvas");
		assertEquals("[9, 5, 0, 7, 12, 12]", Arrays.toString(view.getStrings()));
		assertTrue(view.isReversed());
		assertEquals(84, ChordGridCanvas.chordList.size());
		MetronomeScreen metronome = (MetronomeScreen) get(app, "metronome");
		assertEquals(3, metronome.getBeats());
		assertEquals(120, metronome.getTempo());
		assertEquals(tone, ChordPlayer.getInstance().getVoicingIndex());
	}
}
