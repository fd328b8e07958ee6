package uk.co.velmefen.chordgenie;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

/**
 * Tables, fonts and helpers shared by the screens: note names and spellings,
 * instrument tunings, the chord type table, and the licence key check.
 */
public final class ChordData {

	// Octave up (9ths, 11ths, 13ths), never doubled, optional
	private static final char O = 0x80, N = 0x100, P = 0x200;

	// Note index 0 is A; index 12 marks a string the instrument lacks
	public static final char[][] noteNames = {
		{'A'}, {'A', '#'}, {'B'}, {'C'}, {'C', '#'}, {'D'}, {'D', '#'},
		{'E'}, {'F'}, {'F', '#'}, {'G'}, {'G', '#'}, {'X'}
	};

	/**
	 * Equals the index of the 'X' row in noteNames, so an absent string prints as X.
	 */
	public static final int NO_STRING = 12;

	// Spelling of every note for each root: [root][note]
	public static final char[][][] sharpNames = new char[12][12][];
	/**
	 * Indexed by root, then by the sounding note rather than the interval; sharpNames has the same
	 * layout.
	 */
	public static final char[][][] flatNames = new char[12][12][];

	// Strings low to high, one row a tuningIndex & 0xF
	public static final int[][] tunings = {
		{7, 0, 5, 10, 2, 7},                 // Guitar: E A D G B E
		{10, 3, 7, 0, NO_STRING, NO_STRING}, // C-Ukulele: G C E A
		{0, 5, 9, 2, NO_STRING, NO_STRING},  // D-Ukulele: A D F# B
		{5, 10, 2, 5, NO_STRING, NO_STRING}, // Banjo: D G B D
		{10, 5, 0, 7, NO_STRING, NO_STRING}, // Mandolin: G D A E
		{3, 10, 5, 0, NO_STRING, NO_STRING}, // Tenor Guitar: C G D A
		{5, 10, 2, 7, NO_STRING, NO_STRING}, // Other 4 String: D G B E
		{3, 10, 5, 0, 7, NO_STRING},         // 5 String: C G D A E
		{5, 0, 5, NO_STRING, NO_STRING, NO_STRING} // 3 String: D A D
	};

	/**
	 * Same order as the rows of tunings, so one index picks both name and strings.
	 */
	public static final String[] instrumentNames = {
		"Guitar", "C-Ukulele", "D-Ukulele", "Banjo", "Mandolin", "Tenor Guitar",
		"Other 4 String", "5 String", "3 String"
	};

	// Chord types: {name, breaks in the name, notes (root first)}
	public static final char[][][] chords = {
		{"".toCharArray(), {}, {0, 4, 7}},
		{"m".toCharArray(), {}, {0, 3, 7}},
		{"6/9".toCharArray(), {}, {0, 4, 7 | P, 9, 2 | O}},
		{"madd9".toCharArray(), {1}, {0, 3, 7, 2 | O}},
		{"m(maj7)".toCharArray(), {1}, {0, 3, 7 | P, 11}},
		{"m7add11".toCharArray(), {2}, {0, 3, 7 | P, 10, 5 | O}},
		{"9sus4".toCharArray(), {1}, {0, 5, 7 | P, 10, 2 | O}},
		{"7sus2".toCharArray(), {1}, {0, 2, 7, 10}},
		{"7b9".toCharArray(), {1}, {0, 4, 7 | P, 10, 1 | O}},
		{"6sus4".toCharArray(), {1}, {0, 5, 7, 9}},
		{"m7#5".toCharArray(), {2}, {0, 3, 8, 10}},
		{"maj13#11".toCharArray(), {5}, {0, 4, 11, 2 | O, 6 | O, 9 | O}},
		{"add9".toCharArray(), {}, {0, 4, 7, 2 | O}},
		{"11".toCharArray(), {}, {0, 4 | P, 7 | P, 10, 2 | O, 5 | O}},
		{"13".toCharArray(), {}, {0, 4, 7 | P, 10, 2 | O | P, 9 | O}},
		{"7#11".toCharArray(), {1}, {0, 4, 7 | P, 10, 6 | O}},
		{"9#11".toCharArray(), {1}, {0, 4, 10, 2 | O, 6 | O}},
		{"m9b5".toCharArray(), {2}, {0, 3, 6, 10, 2 | O}},
		{"maj7b5".toCharArray(), {4}, {0, 4, 6, 11}},
		{"7".toCharArray(), {}, {0, 4, 7 | P, 10}},
		{"m7".toCharArray(), {}, {0, 3, 7 | P, 10}},
		{"add11".toCharArray(), {3}, {0, 4, 7, 5 | O}},
		{"maj7".toCharArray(), {}, {0, 4, 7 | P, 11}},
		{"m9".toCharArray(), {}, {0, 3, 7 | P, 10, 2 | O}},
		{"madd11".toCharArray(), {1}, {0, 3, 7, 5 | O}},
		{"maj9".toCharArray(), {}, {0, 4, 7 | P, 11, 2 | O}},
		{"7b13".toCharArray(), {1}, {0, 4, 10, 8 | O}},
		{"m6/9".toCharArray(), {2}, {0, 3, 7 | P, 9, 2 | O}},
		{"sus4".toCharArray(), {}, {0, 5, 7}},
		{"aug7".toCharArray(), {3}, {0, 4, 8, 10}},
		{"9b5".toCharArray(), {1}, {0, 4, 6, 10, 2 | O}},
		{"9#5".toCharArray(), {1}, {0, 4, 8, 10, 2 | O}},
		{"7b5".toCharArray(), {1}, {0, 4, 6, 10}},
		{"m11".toCharArray(), {}, {0, 3, 7 | P, 10, 2 | O | P, 5 | O}},
		{"maj13".toCharArray(), {3}, {0, 4, 7 | P, 11, 2 | O | P, 9 | O}},
		{"7#5b9".toCharArray(), {3}, {0, 4, 8, 10, 1 | O}},
		{"7#5#9".toCharArray(), {3}, {0, 4, 8, 10, 3 | O}},
		{"7b5b9".toCharArray(), {3}, {0, 4, 6, 10, 1 | O}},
		{"7b5#9".toCharArray(), {3}, {0, 4, 6, 10, 3 | O}},
		{"13b9".toCharArray(), {2}, {0, 4, 10, 1 | O, 9 | O}},
		{"7sus4".toCharArray(), {1}, {0, 5, 7 | P, 10}},
		{"13#9".toCharArray(), {2}, {0, 4, 10, 3 | O, 9 | O}},
		{"13#11".toCharArray(), {2}, {0, 4, 10, 6 | O, 9 | O}},
		{"11b9".toCharArray(), {2}, {0, 7, 10, 1 | O, 5 | O}},
		{"7#9".toCharArray(), {1}, {0, 4, 7 | P, 10, 3 | O}},
		{"sus2".toCharArray(), {}, {0, 2, 7}},
		{"m7b9".toCharArray(), {2}, {0, 3, 7 | P, 10, 1 | O}},
		{"m11b5".toCharArray(), {3}, {0, 3, 6, 10, 5 | O}},
		{"maj9#11".toCharArray(), {4}, {0, 4, 11, 2 | O, 6 | O}},
		{"maj7#5".toCharArray(), {4}, {0, 4, 8, 11}},
		{"maj9#5".toCharArray(), {4}, {0, 4, 8, 11, 2 | O}},
		{"m(maj9)".toCharArray(), {1}, {0, 3, 7 | P, 11, 2 | O}},
		{"6".toCharArray(), {}, {0, 4, 7, 9}},
		{"m13".toCharArray(), {}, {0, 3, 7 | P, 10, 2 | O | P, 9 | O}},
		{"sus24".toCharArray(), {3}, {0, 2, 5, 7}},
		{"7sus4b9".toCharArray(), {5}, {0, 5, 10, 1 | O}},
		{"add2".toCharArray(), {}, {0, 2, 4, 7}},
		{"dim7".toCharArray(), {}, {0, 3, 6, 9}},
		{"add4".toCharArray(), {}, {0, 4, 5, 7}},
		{"madd4".toCharArray(), {1}, {0, 3, 5, 7}},
		{"madd2".toCharArray(), {1}, {0, 2, 3, 7}},
		{"m6".toCharArray(), {}, {0, 3, 7, 9}},
		{"mb6".toCharArray(), {1}, {0, 3, 7, 8}},
		{"9".toCharArray(), {}, {0, 4, 7 | P, 10, 2 | O}},
		{"13sus4".toCharArray(), {2}, {0, 5, 10, 2 | O, 9 | O}},
		{"m7b5b9".toCharArray(), {4}, {0, 3, 6, 10, 1 | O}},
		{"7add11".toCharArray(), {1}, {0, 4, 7 | P, 10, 5 | O}},
		{"m7b5".toCharArray(), {2}, {0, 3, 6, 10}},
		{"7/6".toCharArray(), {1}, {0, 4, 7 | P, 9, 10}},
		{"9b13".toCharArray(), {1}, {0, 4, 10, 2 | O, 8 | O}},
		{"maj11".toCharArray(), {3}, {0, 4, 7 | P, 11, 2 | O | P, 5 | O}},
		{"dim".toCharArray(), {}, {0, 3, 6}},
		{"7#9b13".toCharArray(), {3}, {0, 4, 10, 3 | O, 8 | O}},
		{"7b9#11".toCharArray(), {3}, {0, 4, 10, 1 | O, 6 | O}},
		{"7b9b13".toCharArray(), {3}, {0, 4, 10, 1 | O, 8 | O}},
		{"7#9#11".toCharArray(), {3}, {0, 4, 10, 3 | O, 6 | O}},
		{"13b5".toCharArray(), {2}, {0, 4, 6, 10, 9 | O}},
		{"6sus2".toCharArray(), {1}, {0, 2, 7, 9}},
		{"maj7/6".toCharArray(), {4}, {0, 4, 7 | P, 9, 11}},
		{"augadd9".toCharArray(), {3}, {0, 4, 8, 2 | O}},
		{"maj7#11".toCharArray(), {4}, {0, 4, 7 | P, 11, 6 | O}},
		{"5".toCharArray(), {}, {0, 7 | N}},
		{"7no3".toCharArray(), {1}, {0, 7, 10}},
		{"aug".toCharArray(), {}, {0, 4, 8}}
	};

	// The chord first shown: the major chord
	public static final char[][][] chordPresets = {chords[0]};

	/**
	 * All fonts are fetched once, when the class loads; screens share these instances.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font selectedItemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font chordFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font helpFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// Labels over the root and over the chord type
	public static final char[] title = "Root".toCharArray();
	/**
	 * Kept as char arrays, as the other names here are.
	 */
	public static final char[] subtitle = "Chord".toCharArray();

	// Widths at or below this drop the string labels
	public static final int narrowWidth = 60;

	// Songbook cells: widths step by 5 from 75 down to 45, plus the offset
	public static final int cellSizeOffset = 0;
	/**
	 * 60 is a step of the 45 to 75 range, so the compact width is one the songbook steps through.
	 */
	public static final int compactCellWidth = 60 + cellSizeOffset;

	// Key data used before the settings record exists
	public static final byte[] defaultKey = {0x4C, 0, 0x45, 0x44, 0x34, 0x4D, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	// The screen that tells a demo user how to unlock; App creates it
	public static Form unlockForm;

	static {
		// Letters A to G as note indexes, and the scale step of each interval
		final int[] letters = {0, 2, 3, 5, 7, 8, 10};
		// Letters above the root for each interval. Root A, interval 4: sharp step 2 gives C, and
		// the note C# spells "C#".
		final int[] sharpSteps = {0, 1, 1, 1, 2, 3, 3, 4, 4, 5, 6, 6};
		// Same as sharpSteps, except intervals 3, 6, 8 and 10 take the higher letter and are
		// spelled as flats or naturals.
		final int[] flatSteps = {0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6};
		for (int root = 0; root < 12; root++) {
			// A sharp root spells from its letter. Root A# (index 1) starts from A.
			int letter = noteNames[root][0] - 'A';
			for (int interval = 0; interval < 12; interval++) {
				// The note sounding this interval above the root; % 12 wraps past G#.
				int note = (root + interval) % 12;
				sharpNames[root][note] = spell(letter + sharpSteps[interval], note, letters);
				flatNames[root][note] = spell(letter + flatSteps[interval], note, letters);
			}
		}
	}

	/**
	 * Spells a note on a given letter. letter may run past G, and % 7 wraps it back to A.
	 */
	private static char[] spell(int letter, int note, int[] letters) {
		char name = (char) ('A' + letter % 7);
		// The +12 keeps the left side non-negative, because Java's % keeps the sign of the
		// dividend. Offsets 1, 2 and 11 give a sharp, a double sharp ('x') or a flat; every other
		// offset gives the bare letter.
		switch ((note - letters[letter % 7] + 12) % 12) {
		case 1:
			return new char[] {name, '#'};
		case 2:
			return new char[] {name, 'x'};
		case 11:
			return new char[] {name, 'b'};
		default:
			return new char[] {name};
		}
	}

	/**
	 * Index = nibble value, so the output is always upper case.
	 */
	private static final String HEX = "0123456789ABCDEF";

	// Upper-case hex of the bytes
	public static String toText(byte[] data) {
		// Each byte becomes two characters, high nibble first. An empty array gives "".
		StringBuffer buffer = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The & 0xF is needed because bytes are signed: 0xF0 >> 4 is -1, not 15.
			buffer.append(HEX.charAt((data[i] >> 4) & 0xF));
			buffer.append(HEX.charAt(data[i] & 0xF));
		}
		return buffer.toString();
	}

	// Bytes of hex text; a character that is not a hex digit reads as all bits set
	public static byte[] toBytes(String text) {
		// An odd trailing character is ignored. Empty text gives an empty array.
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// & binds tighter than |, so only the low digit is masked; the cast drops the high
			// digit's extra bits. Example: "4C" gives 0x4C.
			data[i] = (byte) (Character.digit(text.charAt(2 * i), 16) << 4 | Character.digit(text.charAt(2 * i + 1), 16) & 0xF);
		}
		return data;
	}

	// The licence key for the device whose random bytes are data[6..17]
	public static byte[] keyCheck(byte[] data) {
		// The key starts as zeros, so the first round sets each byte and the later rounds XOR more
		// into it.
		byte[] key = new byte[12];
		// data must hold at least 18 bytes. Any index from 6 to 17 can be read.
		int hash = 0x2F6B;
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < 12; i++) {
				// 5 and 12 share no factor, so each round reads all twelve bytes once, in a
				// different order. & 0xFF reads each byte as unsigned. hash * 31 wraps on int
				// overflow, and the key depends on that wrap.
				hash = hash * 31 + (data[6 + (i * 5 + round) % 12] & 0xFF) + round;
				// The cast keeps only the low 8 bits of the mixed hash.
				key[i] ^= (byte) (hash ^ (hash >>> 13));
			}
		}
		return key;
	}
}
