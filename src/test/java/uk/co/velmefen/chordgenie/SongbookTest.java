/*
 * End-to-end checks of the songbook: creating, renaming and deleting songs, adding and removing
 * chords, cell sizing and playback, and that a song refuses a chord from another tuning or
 * instrument. Chords reach a song from the chord view through Options and Add to Songbook.
 * addChord starts and ends on the main menu, so tests can chain calls to it. The first test
 * restarts with the record stores kept, to show that songs persist.
 */
package uk.co.velmefen.chordgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uk.co.velmefen.chordgenie.Phone.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SongbookTest {

	@Test
	public void songsKeepTheirChordsThroughEditsAndARestart() throws Exception {
		demo();
		select("View Songbook");
		// An empty name is not saved: the text box stays on screen.
		newSong("");
		assertTrue(current() instanceof TextBox);
		command("Back");
		newSong("Blues");
		assertEquals("Saved", alert());
		newSong("Ballad");
		assertEquals("Saved", alert());
		newSong("Blues");
		// A name already in use is refused with an alert.
		assertEquals("A song already exists with this name, please enter a different name.", alert());
		command("Back");
		command("Back");

		// Blues gets A and then Am, one step below it. Ballad gets the chord one step below Am,
		// because steps count from the chord last shown.
		addChord("Blues", 0);
		addChord("Blues", 1);
		addChord("Ballad", 1);

		select("View Songbook");
		select("Blues");
		SongbookScreen blues = (SongbookScreen) current();
		assertEquals("A", new String(blues.getChordName()));
		game(Canvas.RIGHT);
		assertEquals("Am", new String(blues.getChordName()));
		game(Canvas.UP);
		// Cell width starts at 75; Up narrows it by 5 and Down widens it back, within ChordData's
		// range of 75 down to 45.
		assertEquals(70, ((Integer) get(blues, "cellWidth")).intValue());
		game(Canvas.DOWN);
		assertEquals(75, ((Integer) get(blues, "cellWidth")).intValue());
		removeChord("Am", "Blues");
		command("Options");
		select("Rename Song");
		((TextBox) current()).setString("Slow Blues");
		command("Save");
		alert();
		command("Back");
		command("Back");
		select("Ballad");
		command("Options");
		select("Delete Song");
		command("Delete");
		assertEquals("Deleted", alert());

		// After the restart, Slow Blues still holds only A, in a tuning whose low string is E (7),
		// and the song list is down to two items.
		restart();
		command("Demo");
		select("View Songbook");
		select("Slow Blues");
		SongbookScreen song = (SongbookScreen) current();
		assertEquals("A", new String(song.getChordName()));
		assertEquals(1, ((Vector) get(song, "entries")).size());
		assertEquals(7, song.getTuning()[0]);
		command("Back");
		assertEquals(2, ((Vector) get(current(), "items")).size());
	}

	@Test
	public void aSongKeepsAChordSelectedWhenItsOnlyChordIsRemoved() throws Exception {
		demo();
		select("View Songbook");
		newSong("Riff");
		alert();
		select("Riff");
		// Pressing Right on a song with no chords, and later removing its only chord, must each
		// leave the song ready for the next add.
		game(Canvas.RIGHT);
		command("Back");
		command("Back");
		// once after RIGHT on the empty song, once after its only chord was removed
		for (int i = 0; i < 2; i++) {
			addChord("Riff", 0);
			select("View Songbook");
			select("Riff");
			removeChord("A", "Riff");
			command("Back");
			command("Back");
		}
	}

	@Test
	public void aSongRefusesChordsOfAnotherTuningOrInstrument() throws Exception {
		demo();
		select("View Songbook");
		newSong("Waltz");
		alert();
		select("Waltz");
		game(Canvas.GAME_D);
		// Playing a song with no chords gives an alert instead of sound.
		assertEquals("Songbook empty!", alert());
		command("Back");
		command("Back");
		addChord("Waltz", 0);
		select("View Songbook");
		select("Waltz");
		game(Canvas.GAME_D);
		// A song's chord plays the same MIDI notes as the chord view's.
		assertEquals(Arrays.asList(45, 52, 57, 61, 64, 45, 52, 57, 61, 64), ChordsTest.notesPlayed());
		command("Options");
		// Playback is stopped before the menu item, so the player check that follows concerns Hear
		// Chord.
		ChordPlayer.stop();
		select("Hear Chord");
		assertTrue(get(ChordPlayer.getInstance(), "player") != null);
		command("Back");
		command("Back");
		command("Back");
		// retune puts the chord view in a different tuning from Waltz's, so adding must give
		// refusal 1; switching to Mandolin then gives refusal 2.
		retune();
		select("Browse Chords");
		chordView();
		assertEquals(1, addChordResult(1));
		select("Settings");
		select("Change Instrument");
		select("Mandolin");
		alert();
		command("Back");
		command("Back");
		select("Browse Chords");
		chordView();
		assertEquals(2, addChordResult(2));
	}

	/** SongbookScreen's refusal of the chord view's chord, as App shows it. */
	private int addChordResult(int expected) throws Exception {
		// Indexed by the expected refusal: 1 for another tuning, 2 for another instrument.
		String[] alerts = {null, "This song is in a different tuning!", "This song is for a different instrument!"};
		command("Options");
		select("Add to Songbook");
		select("Waltz");
		assertEquals(alerts[expected], alert());
		SongbookScreen waltz = (SongbookScreen) ((MenuCanvas) get(app(), "songListMenu")).getSelectedData();
		// A refused chord is not added, so Waltz keeps its single entry.
		assertEquals(1, ((Vector) get(waltz, "entries")).size());
		command("Back");
		command("Back");
		command("Main");
		return expected;
	}

	private void retune() {
		select("Settings");
		select("Tuning");
		// Up raises the first string by one note before the tuning is saved.
		game(Canvas.UP);
		command("Save");
		alert();
		command("Back");
	}

	/** On a song screen: Options, Remove Chord, confirmed. */
	private void removeChord(String chord, String song) {
		command("Options");
		select("Remove Chord");
		// The confirmation names both the chord and the song.
		assertEquals("Remove " + chord + " from " + song + "?", text(current()));
		command("Remove");
		assertEquals("Chord Removed", alert());
	}

	static void newSong(String name) {
		MenuCanvas songs = (MenuCanvas) current();
		// Moves down to the New Song item; Save is pressed whatever the name, even an empty one.
		while (!"New Song".equals(item(songs)))
			game(Canvas.DOWN);
		game(Canvas.FIRE);
		((TextBox) current()).setString(name);
		command("Save");
	}

	/** From the main menu: the chord that many places below the one last shown, added to the song. */
	static void addChord(String song, int steps) {
		select("Browse Chords");
		chordView();
		for (int i = 0; i < steps; i++) {
			game(Canvas.DOWN);
			// Waits after each step for the view to finish fingering the new chord.
			chordView();
		}
		command("Options");
		select("Add to Songbook");
		select(song);
		assertEquals("Added to songbook", alert());
		// After adding, the app returns to the chord view, and Main then goes to the main menu.
		assertSame(get(app(), "chordCanvas"), current());
		command("Main");
	}
}
