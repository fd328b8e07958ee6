package uk.co.velmefen.chordgenie;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives ChordGenie in MicroEmulator's headless mode, inside the test's JVM:
 * keys and commands go to the current screen, as a user's would.
 */
final class Phone {

	/**
	 * Headless.main runs only on the first start; later starts relaunch the MIDlet in the same
	 * emulator.
	 */
	private static boolean started;

	/** Starts ChordGenie on a new device: no record stores. */
	static void start() throws Exception {
		// Clearing the stores gives every test after the first a fresh device. On the first start
		// the emulator is not running yet.
		if (started)
			((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager().deleteStores();
		restart();
	}

	/** Starts ChordGenie again, keeping the record stores, and waits for the welcome form. */
	static void restart() throws Exception {
		if (!started) {
			started = true;
			// The system class loader makes the app's classes the same as the test's, so tests can
			// cast screens and read their fields.
			Headless.main(new String[] {"--usesystemclassloader", App.class.getName()});
		} else {
			// A new JVM would read the chord types back from the record store
			Field cache = ChordEditor.class.getDeclaredField("chordRecords");
			// The static cache survives a relaunch in this JVM, so clearing it makes the app read
			// the record store again.
			cache.setAccessible(true);
			cache.set(null, null);
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor("welcome form", new Condition() {
			public boolean met() {
				return current() instanceof Form && text(current()).startsWith("Welcome");
			}
		});
	}

	/** Starts ChordGenie and presses Demo, to the main menu. */
	static MenuCanvas demo() throws Exception {
		start();
		command("Demo");
		return (MenuCanvas) current();
	}

	static App app() {
		return (App) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses the key that the current canvas maps to the game action. */
	static void game(int action) {
		// The key code for an action depends on the device mapping, so it is asked of the canvas.
		key(((Canvas) current()).getKeyCode(action));
	}

	static void key(int keyCode) {
		// Press, release, then drain the event queue, so the handler has finished before any
		// assertion.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		idle();
	}

	/** Invokes the command of that label on the current screen. */
	static void command(String label) {
		final Displayable screen = current();
		final Command command = find(screen, label);
		// Runs on the event thread, where a real command would be handled.
		onEventThread(new Runnable() {
			public void run() {
				display().commandAction(command, screen);
			}
		});
		idle();
	}

	/** Selects the menu item of that label and fires it. */
	static void select(String label) {
		MenuCanvas menu = (MenuCanvas) current();
		for (int i = 0; !label.equals(item(menu)); i++) {
			// Gives up after 20 steps, rather than cycling forever through a menu that lacks the
			// label.
			if (i > 20)
				fail("no item " + label);
			game(Canvas.DOWN);
		}
		game(Canvas.FIRE);
	}

	static String item(MenuCanvas menu) {
		java.util.Vector items = (java.util.Vector) get(menu, "items");
		// Each item is an Object[] whose index 1 is the label.
		return (String) ((Object[]) items.elementAt(((Integer) get(menu, "selectedIndex")).intValue()))[1];
	}

	static String title(Displayable screen) {
		// A MenuCanvas keeps its title in its own field.
		return screen instanceof MenuCanvas ? (String) get(screen, "title") : screen.getTitle();
	}

	/** The text of a form or an alert. */
	static String text(Displayable screen) {
		if (screen instanceof Alert)
			return ((Alert) screen).getString();
		Form form = (Form) screen;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
			text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	/** Waits for an alert and dismisses it, returning its text. */
	static String alert() {
		waitFor("an alert", new Condition() {
			public boolean met() {
				return current() instanceof Alert;
			}
		});
		Alert alert = (Alert) current();
		String text = alert.getString();
		// Dismissed directly, not through onEventThread as commands are.
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		idle();
		return text;
	}

	/** Waits for the chord view's worker to finish its fingering. */
	static ChordView chordView() {
		final ChordView view = (ChordView) current();
		waitFor("a fingering", new Condition() {
			public boolean met() {
				return !view.isBusy();
			}
		});
		return view;
	}

	/** The fingering as a player writes it: x for a muted string, else the fret. */
	static String fingering(ChordView view) {
		StringBuffer shape = new StringBuffer();
		char[][] fingers = view.getFingers();
		// Stops at the first absent string, so the text is as long as the instrument's string
		// count.
		for (int i = 0; i < 6 && view.getStrings()[i] != ChordData.NO_STRING; i++)
			shape.append(fingers[i][0] == 0x80 ? "x" : Integer.toString(fingers[i][0]));
		return shape.toString();
	}

	static Command find(Displayable screen, String label) {
		// "Done" on an alert maps to the alert's dismiss command.
		if (screen instanceof Alert && label.equals("Done"))
			return Alert.DISMISS_COMMAND;
		java.util.Vector commands;
		try {
			// getCommands is called through reflection, with access checks off.
			java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			commands = (java.util.Vector) getCommands.invoke(screen);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label))
				return c;
		}
		fail("no command " + label + " on " + title(screen));
		// Not reached, because fail throws.
		return null;
	}

	static Object get(Object target, String name) {
		try {
			// Finds only fields declared on the runtime class itself, not on its superclasses.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	interface Condition {
		boolean met();
	}

	static void waitFor(String what, Condition condition) {
		// Each wait gets at most 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; showing " + current());
			pause();
		}
		assertTrue(condition.met());
	}

	private static void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Waits until the events queued so far, and those they queue, have been handled. */
	static void idle() {
		// Three empty tasks in turn flush events that were queued by events handled in the earlier
		// turns.
		for (int i = 0; i < 3; i++)
			onEventThread(new Runnable() {
				public void run() {
				}
			});
	}

	private static void onEventThread(final Runnable task) {
		// An array, so the inner class can set the flag.
		final boolean[] done = {false};
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notify();
					}
				}
			}
		});
		synchronized (done) {
			try {
				// Checked under the lock first, so a task that has already finished does not leave
				// a wait with no notify to come.
				if (!done[0])
					done.wait(15000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Fails if 15 seconds pass with the task still not run.
			assertTrue("the event thread is stuck", done[0]);
		}
	}
}
