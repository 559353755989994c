package com.zenreto.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.zenreto.PdfHelper;
import com.zenreto.Utils;

/**
 * Stand-in for the online system's download (a server this machine can't have): writes a PDF, a
 * one-page document or a copy of a given one, carrying TOKEN and TIME in /PieceInfo/DATA. TIME, up to
 * which the file stays valid, is a serialized Date encrypted under the token by the program's own
 * Utils.encrypt, in the format that Utils.decrypt reads.
 *
 * Usage: IssuePdf OUT.pdf [TOKEN [yyyy-MM-dd'T'HH:mm [SOURCE.pdf]]]; by default a random token and
 * one day ahead.
 */
public class IssuePdf {
	public static void main(String[] args) throws Exception {
		String token = args.length > 1 ? args[1] : Long.toHexString(new SecureRandom().nextLong());
		Date time = args.length > 2 ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(args[2])
				: new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
		PdfReader reader = args.length > 3 ? new PdfReader(args[3]) : new PdfReader(onePage());
		Method objectToBytes = Utils.class.getDeclaredMethod("objectToBytes", Object.class);
		Method encrypt = Utils.class.getDeclaredMethod("encrypt", byte[].class, String.class);
		objectToBytes.setAccessible(true);
		encrypt.setAccessible(true);
		String hashTime = (String) encrypt.invoke(null, objectToBytes.invoke(null, time), token);
		PdfHelper.addPieceInfo(reader, PdfHelper.DATA, PdfHelper.TOKEN, new PdfString(token));
		PdfHelper.addPieceInfo(reader, PdfHelper.DATA, PdfHelper.TIME, new PdfString(hashTime));
		try (FileOutputStream out = new FileOutputStream(args[0])) {
			new PdfStamper(reader, out).close();
		}
	}

	private static byte[] onePage() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, bytes);
		document.open();
		document.add(new Paragraph("Ho so"));
		document.close();
		return bytes.toByteArray();
	}
}
