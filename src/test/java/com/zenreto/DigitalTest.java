/*
 * Checks the main window end to end through Gui: its title and token list, a second search against
 * an empty store, choosing a PDF and then cancelling, and the PDF filter. tearDown disposes every
 * window and clears the token path, so each start reads the default store.
 */
package com.zenreto;

import static com.zenreto.Gui.*;
import static org.junit.Assert.*;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DigitalTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("zenreto.token");
		closeAll();
	}

	@Test
	public void startListsTheTokensWithMst() throws Exception {
		JFrame frame = start();
		assertEquals("Chữ ký số - Sở Công Thương TP. HCM - V1.1", frame.getTitle());
		assertNotNull(button(frame, "Ký PDF").getIcon());
		JComboBox<?> cbToken = find(frame, JComboBox.class);
		// The tokens are loaded after the window shows, so this polls up to 400 × 50 ms, 20
		// seconds, for all three to arrive.
		await(() -> cbToken.getItemCount() == 3);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < cbToken.getItemCount(); i++) {
			// Drops a trailing date such as " - 31/12/2020" so the names compare without it; item
			// 2 keeps its date for the next check.
			names.add(cbToken.getItemAt(i).toString().replaceAll(" - \\d\\d/\\d\\d/20\\d\\d$", ""));
		}
		assertEquals(List.of("0312345678 - CONG TY TNHH TH...ENRETO VIET NAM", "0301112223-001 - CHI NHANH ZENRETO",
				"0309998887 - CONG TY HET HAN"), names);
		assertTrue(cbToken.getItemAt(2).toString().endsWith(" - 31/12/2020"));

		// "Tìm TOKEN" searches again; an empty store gives the warning and an empty list.
		KeyStore empty = KeyStore.getInstance("PKCS12");
		// Loading with null makes a new empty store; it is saved with 123456 because the stub
		// opens every file with that password.
		empty.load(null, null);
		File store = folder.newFile("empty.p12");
		try (FileOutputStream out = new FileOutputStream(store)) {
			empty.store(out, "123456".toCharArray());
		}
		System.setProperty("zenreto.token", store.getPath());
		ComboBoxModel<?> before = cbToken.getModel();
		// The list and the buttons are changed on the event thread only.
		List<String> offEdt = changesOffEventThread(cbToken, button(frame, "Tìm TOKEN"), button(frame, "Ký PDF"));
		click(button(frame, "Tìm TOKEN"));
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Không tìm thấy TOKEN, "));
		// before was kept so that this waits for a new model, not an emptied old one, and for the
		// sign button to come back on.
		await(() -> cbToken.getModel() != before && button(frame, "Ký PDF").isEnabled());
		assertEquals(0, cbToken.getItemCount());
		assertEquals(List.of(), offEdt);
	}

	@Test
	public void choosePdfShowsItsNameAndCancelKeepsIt() throws Exception {
		JFrame frame = start();
		File pdf = folder.newFile("ho so.pdf");
		TextField field = find(frame, TextField.class);
		click(button(frame, "Chọn PDF.."));
		JFileChooser fc = dialogWith(JFileChooser.class);
		assertFalse(fc.isAcceptAllFileFilterUsed());
		// The chooser is modal, so it is answered from a later event instead of from this thread.
		SwingUtilities.invokeLater(() -> {
			fc.setSelectedFile(pdf);
			fc.approveSelection();
		});
		await(() -> "ho so.pdf".equals(field.getText()));

		click(button(frame, "Chọn PDF.."));
		JFileChooser again = dialogWith(JFileChooser.class);
		// A second choice opens on the file chosen before.
		assertEquals(pdf, again.getSelectedFile());
		SwingUtilities.invokeLater(again::cancelSelection);
		await(() -> showing(JDialog.class) == null);
		assertEquals("ho so.pdf", field.getText());
	}

	@Test
	public void filterShowsFoldersAndPdfFilesOnly() throws Exception {
		PDFFileFilter filter = new PDFFileFilter();
		assertTrue(filter.accept(folder.getRoot()));
		assertTrue(filter.accept(new File("a.pdf")));
		assertTrue(filter.accept(new File("B.PDF")));
		assertFalse(filter.accept(new File("a.pdf.txt")));
		// Only the suffix .pdf counts, in any case, so a bare name pdf and a.pdf.txt are refused
		// while any directory passes.
		assertFalse(filter.accept(new File("pdf")));
	}
}
