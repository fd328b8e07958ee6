/*
 * Unit checks of ChordFinder's solver against ChordData's tunings and chord note lists, with the
 * root fixed at A. Each check gives a fresh finder one tuning row and one chord's notes, solves
 * into a six-string finger array, and compares the returned base and the frets as text. A base of
 * 99 with every string muted means that no fingering fits.
 */
package uk.co.velmefen.chordgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** ChordFinder's rules, for the root the demo allows (A). */
public class ChordFinderTest {

	@BeforeClass
	public static void host() throws Exception {
		// Boots the app once in the headless emulator for the class; if it had already been
		// started, Phone first deletes the record stores.
		Phone.start();
	}

	private static String solve(int tuning, int chord) {
		ChordFinder finder = new ChordFinder();
		finder.setStrings(ChordData.tunings[tuning]);
		finder.setNotes(ChordData.chords[chord][2]);
		return shape(finder, new char[6][2]);
	}

	private static String shape(ChordFinder finder, char[][] fingers) {
		// solve fills fingers with a fret per string and returns the base; strings the tuning
		// lacks also come out as 0x80, so a ukulele shape ends in x x.
		int base = finder.solve(fingers);
		StringBuffer shape = new StringBuffer();
		for (int i = 0; i < 6; i++)
			shape.append(fingers[i][0] == 0x80 ? "x" : Integer.toString(fingers[i][0])).append(' ');
		// trim drops the space that follows the last fret.
		return base + ": " + shape.toString().trim();
	}

	@Test
	public void findsOpenShapesOnGuitarAndFourStrings() {
		assertEquals("1: x 0 2 2 2 0", solve(0, 0));
		assertEquals("1: x 0 2 0 2 0", solve(0, 19));
		assertEquals("1: 2 1 0 0 x x", solve(1, 0));
		assertEquals("1: 2 0 0 0 x x", solve(1, 1));
		assertEquals("1: 2 2 4 0 x x", solve(4, 0));
	}

	@Test
	public void dropsOptionalNotesButNotMandatoryOnesToFitTheStrings() {
		// A7 has an optional fifth: three strings still take it
		assertFalse(solve(8, 19).startsWith("99"));
		// Amaj9 has four notes that must sound: too many for three strings
		assertEquals("99: x x x x x x", solve(8, 25));
	}

	@Test
	public void nextAndPreviousStepThroughThePositions() {
		ChordFinder finder = new ChordFinder();
		finder.setStrings(ChordData.tunings[0]);
		finder.setNotes(ChordData.chords[0][2]);
		char[][] fingers = new char[6][2];
		String first = shape(finder, fingers);
		// Stepping back from the first position leaves the finder clean, so the first shape is
		// still the current one before next is called.
		finder.previous();
		assertFalse(finder.isDirty());
		finder.next();
		String second = shape(finder, fingers);
		assertFalse(second, second.equals(first));
		finder.next();
		String third = shape(finder, fingers);
		assertFalse(third.equals(second));
		finder.previous();
		assertEquals(second, shape(finder, fingers));
		finder.previous();
		assertEquals(first, shape(finder, fingers));
	}
}
