package uk.co.velmefen.chordgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uk.co.velmefen.chordgenie.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;

public class ToolsTest {

	@Test
	public void chordBuilderSavesANewChordTypeThatComesBackAfterARestart() throws Exception {
		demo();
		select("Tools");
		select("Chord Builder");
		name("sus");
		notes(0, 5, 7);
		command("Save");
		assertEquals("Saved", alert());
		select("Find Chord");
		assertTrue(current() instanceof ChordGridCanvas);
		char[][] last = (char[][]) ChordGridCanvas.chordList.lastElement();
		assertEquals("sus", new String(last[0]));
		assertTrue((last[2][0] & 0x4000) != 0);
		assertEquals("\u4000\u0005\u0007", new String(last[2]));

		restart();
		command("Demo");
		select("Browse Chords");
		chordView();
		for (int i = 0; i < 33; i++) {
			game(Canvas.DOWN);
			chordView();
		}
		ChordView view = chordView();
		assertEquals("sus", new String(view.getChord()[0]));
		assertEquals("x00230", fingering(view));
		command("Options");
		select("Delete Chord Type");
		assertEquals("Delete sus?", text(current()));
		command("Delete");
		assertEquals("Deleted", alert());
		assertEquals(33, ChordGridCanvas.chordList.size());
	}

	@Test
	public void chordBuilderLoadsAChordTypeAndRefusesNamelessAndUsedNamesAndMakesTheFirstNoteTheRoot() throws Exception {
		demo();
		select("Browse Chords");
		chordView();
		game(Canvas.DOWN);
		chordView();
		game(Canvas.DOWN);
		assertEquals("7", new String(chordView().getChord()[0]));
		command("Options");
		select("Chord Builder");
		ChordEditor editor = (ChordEditor) current();
		assertEquals("[0, 4, 7, 10, -1, -1]", java.util.Arrays.toString((int[]) get(editor, "slotChords")));
		assertEquals("[false, false, true, false, false, false]", java.util.Arrays.toString((boolean[]) get(editor, "slotOptional")));
		command("Back");

		select("Chord Builder");
		name("up");
		notes(2, 5, 9);
		command("Save");
		assertEquals("The first note must be the root - check chord definition.", alert());
		char[][] saved = (char[][]) ChordGridCanvas.chordList.lastElement();
		assertEquals("up", new String(saved[0]));
		assertEquals("\u4000\u0005\u0009", new String(saved[2]));
		select("Tools");
		select("Chord Builder");
		notes(0, 4);
		command("Save");
		assertEquals("Please name your chord before saving.", alert());
		name("m7");
		command("Save");
		assertEquals("Chord name already exists, please rename chord.", alert());
	}

	/** Names the chord in the builder's name box. */
	private static void name(String name) {
		game(Canvas.UP);
		game(Canvas.UP);
		game(Canvas.FIRE);
		((TextBox) current()).setString(name);
		command("Save");
	}

	/** Sets the builder's first slots to these notes (semitones above the root). */
	private static void notes(int... notes) {
		game(Canvas.DOWN);
		for (int slot = 0; slot < notes.length; slot++) {
			for (int i = 0; i <= notes[slot]; i++)
				game(Canvas.FIRE);
			game(Canvas.RIGHT);
		}
		for (int slot = notes.length; slot < 6; slot++)
			game(Canvas.RIGHT);
	}

	@Test
	public void metronomeClicksInALoopAndKeepsItsBeatsButNotItsTempoInTheDemo() throws Exception {
		demo();
		select("Tools");
		select("Metronome");
		MetronomeScreen metronome = (MetronomeScreen) current();
		game(Canvas.LEFT);
		game(Canvas.LEFT);
		assertEquals(2, metronome.getBeats());
		for (int i = 0; i < 8; i++)
			game(Canvas.RIGHT);
		assertEquals(8, metronome.getBeats());
		game(Canvas.UP);
		assertSame(ChordData.unlockForm, current());
		command("Back");
		select("Tools");
		select("Metronome");
		assertEquals(120, metronome.getTempo());
		int tone = ChordPlayer.getInstance().getVoicingIndex();
		game(Canvas.GAME_D);
		assertEquals((tone + 1) % 3, ChordPlayer.getInstance().getVoicingIndex());
		command("Start");
		Player player = (Player) get(ChordPlayer.getInstance(), "player");
		assertEquals(Player.STARTED, player.getState());
		assertTrue((Boolean) get(ChordPlayer.getInstance(), "looping"));
		command("Stop");
		assertEquals(Player.CLOSED, player.getState());
		command("Back");
		byte[] settings = (byte[]) readRecord("Settings");
		assertEquals(120, settings[8] & 0xFF);
		assertEquals(8, settings[9]);
		assertEquals((tone + 1) % 3, settings[24]);
	}

	@Test
	public void pitchPipePlaysTheSelectedStringUntilStoppedOrEnded() throws Exception {
		demo();
		select("Tools");
		select("Pitch Pipe");
		TuningCanvas pipe = (TuningCanvas) current();
		assertTrue(pipe.isPitchPipe());
		game(Canvas.RIGHT);
		command("Play");
		Player player = (Player) get(ChordPlayer.getInstance(), "player");
		assertEquals(Player.STARTED, player.getState());
		// the A string's A2 (45), repeated
		assertEquals(45, ChordsTest.notesPlayed().get(0).intValue());
		assertEquals(150, ChordsTest.notesPlayed().size());
		game(Canvas.LEFT);
		command("Stop");
		assertEquals(Player.CLOSED, player.getState());
		command("Play");
		// the host's end of the tone brings Play back
		ChordPlayer.getInstance().playerUpdate((Player) get(ChordPlayer.getInstance(), "player"), "endOfMedia", null);
		command("Play");
		command("Back");
		command("Back");

		select("Settings");
		select("Change Instrument");
		select("Other 4 String");
		alert();
		command("Back");
		command("Back");
		select("Tools");
		select("Pitch Pipe");
		assertEquals("Pitch pipe not available for instrument: Other 4 String", alert());
		assertFalse(current() instanceof TuningCanvas);
	}

	static Object readRecord(String name) throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} finally {
			store.closeRecordStore();
		}
	}
}
