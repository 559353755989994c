package com.zenreto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the window as a user would: modal dialogs are opened with invokeLater and found among
 * the showing windows.
 */
class Gui {
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends Component> T find(Component c, Class<T> type) {
		return find(c, type, t -> true);
	}

	static AbstractButton button(Component c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Starts the program as its main does and returns its window. */
	static JFrame start() throws Exception {
		Digital.main(new String[0]);
		JFrame[] frame = new JFrame[1];
		await(() -> (frame[0] = showing(JFrame.class)) != null && frame[0].getIconImage() != null);
		return frame[0];
	}

	/** Clicks the button later, so that a modal dialog it opens does not block the test. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	static <T extends Component> T dialogWith(Class<T> type) throws InterruptedException {
		Object[] found = new Object[1];
		await(() -> {
			JDialog d = showing(JDialog.class);
			return d != null && (found[0] = find(d, type)) != null;
		});
		// A modal dialog shown off the event thread, as the program's jobs do, never returns if it
		// is hidden before its show() starts waiting: give it that moment.
		Thread.sleep(300);
		return type.cast(found[0]);
	}

	/** Answers the message dialog now showing and returns its message. */
	static String answer(int option) throws InterruptedException {
		JOptionPane pane = dialogWith(JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		SwingUtilities.invokeLater(() -> pane.setValue(option));
		await(() -> showing(JDialog.class) == null);
		return message;
	}

	/** Records the property changes made to these components off the event thread. */
	static List<String> changesOffEventThread(Component... components) {
		List<String> changes = new CopyOnWriteArrayList<>();
		for (Component c : components) {
			c.addPropertyChangeListener(e -> {
				if (!SwingUtilities.isEventDispatchThread()) {
					changes.add(e.getPropertyName());
				}
			});
		}
		return changes;
	}

	static void closeAll() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}
}
