/*
 * Drives the app through the Phone helpers to check the start-up flow and the licence path. The
 * welcome form leads to the demo main menu, and Buy leads to the product key form and then the key
 * entry canvas. The tests also check that a wrong or untouched key is refused and that the app
 * stays locked after a restart.
 */
package uk.co.velmefen.chordgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uk.co.velmefen.chordgenie.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndLicenceTest {

	@Test
	public void startsAtTheWelcomeFormAndDemoOpensTheMainMenuUntilExit() throws Exception {
		start();
		Form welcome = (Form) current();
		find(welcome, "Buy");
		MenuCanvas menu = demo();
		assertEquals("ChordGenie", title(menu));
		assertEquals("Find Chord", item(menu));
		command("Exit");
		waitFor("the MIDlet to end", new Condition() {
			public boolean met() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof App);
			}
		});
	}

	@Test
	public void buyShowsTheProductKeyAndAWrongKeyFails() throws Exception {
		start();
		command("Buy");
		assertSame(ChordData.unlockForm, current());
		// The text must start with four groups of six hex digits and then two more hex digits,
		// followed by a blank line and the unlock text.
		assertTrue(text(current()), text(current()).matches("([0-9A-F]{6} ){4}[0-9A-F]{2}\n\nTo unlock.*"));
		command("Next");
		MenuCanvas keys = (MenuCanvas) current();
		game(Canvas.UP);
		game(Canvas.RIGHT);
		game(Canvas.UP);
		// The first UP turns an untouched '-' into '0', and RIGHT moves to the next character, so
		// the key reads "00" and the rest stay '-'.
		assertEquals("00----", new String(keys.getLicenseKey(), 0, 6));
		command("Save");
		assertEquals("Failed", alert());
		// selectChord returns false for chord 20 while the app is still locked.
		assertFalse(app() + " unlocked", ((ChordView) get(app(), "chordCanvas")).selectChord(20));
	}

	@Test
	public void theUntouchedKeyFailsAndStaysLockedAfterARestart() throws Exception {
		start();
		command("Buy");
		command("Next");
		command("Save");
		assertEquals("Failed", alert());
		restart();
		command("Demo");
		select("Find Chord");
		game(Canvas.RIGHT);
		// In the locked demo, moving right in Find Chord opens the unlock form instead.
		assertSame(ChordData.unlockForm, current());
	}

	@Test
	public void keyEntryWrapsThroughDigitsAndLettersAndAroundTheKey() throws Exception {
		start();
		command("Buy");
		command("Next");
		MenuCanvas keys = (MenuCanvas) current();
		char[] key = keys.getLicenseKey();
		for (int i = 0; i < 10; i++)
			game(Canvas.UP);
		assertEquals('9', key[0]);
		game(Canvas.UP);
		assertEquals('A', key[0]);
		for (int i = 0; i < 5; i++)
			game(Canvas.UP);
		assertEquals('F', key[0]);
		game(Canvas.UP);
		// Ten UPs reach '9', one more gives 'A', five more give 'F', and the next wraps to '0'
		// rather than back to '-'.
		assertEquals('0', key[0]);
		game(Canvas.DOWN);
		assertEquals('F', key[0]);
		for (int i = 0; i < 6; i++)
			game(Canvas.DOWN);
		assertEquals('9', key[0]);
		game(Canvas.LEFT);
		game(Canvas.DOWN);
		// LEFT from the first character wraps to index 23, and DOWN from its '-' gives 'F'.
		assertEquals('F', key[23]);
		command("Back");
		assertSame(ChordData.unlockForm, current());
	}
}
