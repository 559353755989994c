/*
 * Signs PDFs through the window and checks the result: sign() picks the file and token and clicks,
 * after which each test answers the save chooser and the message dialog. The PDFs come from
 * IssuePdf, which stores TOKEN and an encrypted TIME. The signed file is read back with the PDF
 * library to verify the signature and the encrypted serial, and the refusals must leave the folder
 * as it was.
 */
package com.zenreto;

import static com.zenreto.Gui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.zenreto.stubs.IssuePdf;

public class SignPdfTest {
	/**
	 * Combo indexes: item 0 holds a token in date, item 2 the one valid only through 2020.
	 */
	private static final int VALID = 0, EXPIRED = 2;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		closeAll();
	}

	/** Chooses the PDF and the token in the window, then clicks "Ký PDF". */
	private static void sign(JFrame frame, File pdf, int token) throws Exception {
		AbstractButton btnSign = button(frame, "Ký PDF");
		JComboBox<?> cbToken = find(frame, JComboBox.class);
		// The combo must hold all three tokens before an index is chosen.
		await(() -> btnSign.isEnabled() && cbToken.getItemCount() == 3);
		click(button(frame, "Chọn PDF.."));
		JFileChooser fc = dialogWith(JFileChooser.class);
		// invokeAndWait returns after the chooser closes and the token is set, so the click queued
		// next sees both.
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(pdf);
			fc.approveSelection();
			cbToken.setSelectedIndex(token);
		});
		click(btnSign);
	}

	private static JFileChooser saveDialog() throws InterruptedException {
		JFileChooser fc = dialogWith(JFileChooser.class);
		assertEquals("Chọn đường dẫn để lưu", fc.getDialogTitle());
		return fc;
	}

	@Test
	public void signsAnIssuedPdf() throws Exception {
		File pdf = new File(folder.getRoot(), "ho-so_unsigned.pdf");
		IssuePdf.main(new String[] { pdf.getPath(), "T0KEN-42" });
		JFrame frame = start();
		AbstractButton btnSign = button(frame, "Ký PDF");
		await(btnSign::isEnabled);
		List<String> offEdt = changesOffEventThread(btnSign, button(frame, "Tìm TOKEN"));
		sign(frame, pdf, VALID);
		JFileChooser fc = saveDialog();
		File signed = new File(folder.getRoot(), "ho-so_signed.pdf");
		// For ho-so_unsigned.pdf the chooser proposes ho-so_signed.pdf in the same folder.
		assertEquals(signed, fc.getSelectedFile());
		SwingUtilities.invokeLater(fc::approveSelection);
		assertEquals("Ký file thành công!", answer(JOptionPane.OK_OPTION));
		await(btnSign::isEnabled);
		assertEquals(List.of(), offEdt);

		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		String name = (String) fields.getSignatureNames().get(0);
		assertTrue(fields.signatureCoversWholeDocument(name));
		PdfPKCS7 pkcs7 = fields.verifySignature(name);
		assertTrue(pkcs7.verify());
		assertEquals("Ký nộp hồ sơ", pkcs7.getReason());
		Company company = (Company) find(frame, JComboBox.class).getItemAt(VALID);
		assertEquals(company.getSerial(), pkcs7.getSigningCertificate().getSerialNumber());
		// HASH in /PieceInfo/DATA must decrypt under the file's token to the signing certificate's
		// serial.
		String hash = reader.getCatalog().getAsDict(new PdfName("PieceInfo")).getAsDict(PdfHelper.DATA)
				.getAsString(PdfHelper.HASH).toUnicodeString();
		assertEquals(company.getSerial(), Utils.bytesToObject(Utils.decrypt(hash, "T0KEN-42")));
	}

	@Test
	public void refusalsWriteNothing() throws Exception {
		// A PDF written directly has no /PieceInfo/DATA, hence no token.
		File plain = folder.newFile("plain.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(plain));
		document.open();
		document.add(new Paragraph("x"));
		document.close();
		File old = new File(folder.getRoot(), "old.pdf");
		// A TIME of 2020-01-01 lies before the file's own last change, which is how
		// FileInfo.isValidTime tells a changed file.
		IssuePdf.main(new String[] { old.getPath(), "T0KEN-1", "2020-01-01T00:00" });
		File pdf = new File(folder.getRoot(), "ho-so.pdf");
		IssuePdf.main(new String[] { pdf.getPath() });
		// The names are taken before any signing, so the last check proves that no refusal wrote a
		// file.
		String[] files = folder.getRoot().list();
		JFrame frame = start();

		sign(frame, plain, VALID);
		assertEquals("Tệp tin đang được dùng hoặc không phải tải về từ hệ thống", answer(JOptionPane.OK_OPTION));
		sign(frame, old, VALID);
		assertEquals("Tệp tin đã bị thay đổi, vui lòng tải lại từ hệ thống", answer(JOptionPane.OK_OPTION));
		sign(frame, pdf, EXPIRED);
		assertTrue(answer(JOptionPane.OK_OPTION).matches(
				"TOKEN của MST: 0309998887 không đúng hạn sử dụng từ 01/01/2020 \\d\\d:\\d\\d đến 31/12/2020 \\d\\d:\\d\\d"));
		sign(frame, pdf, VALID);
		JFileChooser fc = saveDialog();
		SwingUtilities.invokeLater(() -> {
			// Saving over the source is refused.
			fc.setSelectedFile(pdf);
			fc.approveSelection();
		});
		assertEquals("Không thể ký lên tệp tin nguồn!", answer(JOptionPane.OK_OPTION));
		assertArrayEquals(files, folder.getRoot().list());
	}
}
