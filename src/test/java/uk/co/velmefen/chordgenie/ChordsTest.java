/*
 * End-to-end checks of the chord screens, each starting from a fresh demo. They cover the Find
 * Chord grid with a slash bass, the chord view stepping through chords and positions, the alert
 * when nothing fits, the demo's locked root, and playback. Phone sends keys and commands to the
 * current screen and waits for the event thread, and chordView waits for the fingering worker, so
 * every assertion reads settled state.
 */
package uk.co.velmefen.chordgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static uk.co.velmefen.chordgenie.Phone.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class ChordsTest {

	@Test
	public void findChordPicksATypeAndASlashBassForTheChordView() throws Exception {
		demo();
		select("Find Chord");
		ChordGridCanvas grid = (ChordGridCanvas) current();
		// After Down, Right and Left move along the chord types; one net step right from the first
		// type gives m.
		game(Canvas.DOWN);
		game(Canvas.RIGHT);
		game(Canvas.RIGHT);
		game(Canvas.LEFT);
		assertEquals("m", new String(grid.getCurrentChord()[0]));
		key(Canvas.KEY_NUM3);
		game(Canvas.GAME_B);
		game(Canvas.GAME_B);
		game(Canvas.GAME_A);
		// Bass 1 is A# in ChordData's note order, and NUM7 sets the bass to -1, meaning no slash
		// bass.
		assertEquals(1, grid.getBassNote());
		key(Canvas.KEY_NUM7);
		assertEquals(-1, grid.getBassNote());
		key(Canvas.KEY_NUM3);
		key(Canvas.KEY_NUM3);
		key(Canvas.KEY_NUM3);
		key(Canvas.KEY_NUM1);
		command("Select");
		ChordView view = chordView();
		assertEquals("m", new String(view.getChord()[0]));
		assertEquals(1, view.getBassNote());
		// Am over A#: the A string's first fret sounds A# under the Am shape x12210.
		assertEquals("x12210", fingering(view));
	}

	@Test
	public void chordViewShowsFingeringsStepsThroughChordsAndPositions() throws Exception {
		demo();
		select("Browse Chords");
		ChordView view = chordView();
		assertEquals("x02220", fingering(view));
		// Down and Up step to the next chord type (Am, x02210) and back. Fire moves to another
		// position of A and GAME_A returns to the first, and the Next and Previous Inversion items
		// do the same.
		game(Canvas.DOWN);
		assertEquals("x02210", fingering(chordView()));
		game(Canvas.UP);
		assertEquals("x02220", fingering(chordView()));
		game(Canvas.FIRE);
		String second = fingering(chordView());
		assertFalse(second.equals("x02220"));
		game(Canvas.GAME_A);
		assertEquals("x02220", fingering(chordView()));
		command("Options");
		select("Next Inversion");
		assertEquals(second, fingering(chordView()));
		command("Options");
		select("Previous Inversion");
		assertEquals("x02220", fingering(chordView()));
	}

	@Test
	public void aChordWithMoreNotesThanStringsHasNoFingering() throws Exception {
		demo();
		select("Settings");
		select("Change Instrument");
		select("3 String");
		// Choosing an instrument raises an alert and then shows the tuning screen; the two Backs
		// lead to the main menu.
		alert();
		command("Back");
		command("Back");
		select("Find Chord");
		game(Canvas.DOWN);
		// Fourteen steps right from the first type land on maj9, whose root, third, seventh and
		// ninth are all required: four notes for three strings.
		for (int i = 0; i < 14; i++)
			game(Canvas.RIGHT);
		command("Select");
		assertEquals("maj9", new String(((ChordView) get(app(), "chordCanvas")).getChord()[0]));
		assertEquals("No valid fingerings found", alert());
	}

	@Test
	public void theRootNoteIsLockedInTheDemo() throws Exception {
		demo();
		select("Find Chord");
		game(Canvas.RIGHT);
		assertSame(ChordData.unlockForm, current());
		command("Back");
		select("Browse Chords");
		chordView();
		// Left on the root in the chord view is locked as well, and afterwards the view still
		// shows chord index 0.
		game(Canvas.LEFT);
		assertSame(ChordData.unlockForm, current());
		command("Back");
		select("Browse Chords");
		assertEquals(0, chordView().getChordIndex());
	}

	@Test
	public void hearChordPlaysEachStringOfTheFingering() throws Exception {
		demo();
		select("Browse Chords");
		chordView();
		// GAME_D plays the shown fingering; a non-null player field on ChordPlayer shows that
		// playback has begun.
		game(Canvas.GAME_D);
		waitFor("the chord to play", new Condition() {
			public boolean met() {
				return get(ChordPlayer.getInstance(), "player") != null;
			}
		});
		// A major, x02220: A2 E3 A3 C#4 E4, each struck and then held together
		List<Integer> expected = Arrays.asList(45, 52, 57, 61, 64, 45, 52, 57, 61, 64);
		// Open guitar strings are MIDI 40, 45, 50, 55, 59 and 64, so x02220 gives 45, 50+2, 55+2,
		// 59+2 and 64.
		assertEquals(expected, notesPlayed());
		command("Options");
		select("Hear Chord");
		assertEquals(expected, notesPlayed());
		// Waiting until the player clears means the next test starts with nothing playing.
		waitFor("the end of the chord", new Condition() {
			public boolean met() {
				return get(ChordPlayer.getInstance(), "player") == null;
			}
		});
	}

	/** The notes switched on by the MIDI sequence that ChordPlayer last wrote. */
	static List<Integer> notesPlayed() throws Exception {
		// Reads ChordPlayer's private midiBuffer and parses it as a standard MIDI file, which must
		// hold a single track.
		byte[] midi = (byte[]) get(ChordPlayer.getInstance(), "midiBuffer");
		Track[] tracks = MidiSystem.getSequence(new ByteArrayInputStream(midi)).getTracks();
		assertEquals(1, tracks.length);
		List<Integer> notes = new ArrayList<Integer>();
		for (int i = 0; i < tracks[0].size(); i++) {
			MidiEvent event = tracks[0].get(i);
			if (event.getMessage() instanceof ShortMessage) {
				ShortMessage message = (ShortMessage) event.getMessage();
				// In MIDI a Note On with velocity 0 acts as a Note Off, so only positive
				// velocities count as notes played.
				if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0)
					notes.add(message.getData1());
			}
		}
		return notes;
	}
}
