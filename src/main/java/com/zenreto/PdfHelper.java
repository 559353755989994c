package com.zenreto;

import java.util.Date;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

/**
 * Đọc và ghi thông tin hệ thống trong /PieceInfo của catalog
 */
public class PdfHelper {
	private static final PdfName PIECEINFO = new PdfName("PieceInfo");
	public static final PdfName DATA = new PdfName("DATA");
	public static final PdfName HASH = new PdfName("HASH");
	public static final PdfName TOKEN = new PdfName("TOKEN");
	public static final PdfName TIME = new PdfName("TIME");

	private static PdfString getData(PdfReader reader, PdfName key) {
		PdfDictionary pieceInfo = reader.getCatalog().getAsDict(PIECEINFO);
		PdfDictionary data = pieceInfo == null ? null : pieceInfo.getAsDict(DATA);
		return data == null ? null : data.getAsString(key);
	}

	/**
	 * Returns the TOKEN text, or null where the PDF has none.
	 */
	public static String getToken(PdfReader reader) {
		PdfString token = getData(reader, TOKEN);
		return token == null ? null : token.toUnicodeString();
	}

	/**
	 * Returns the time up to which the file stays valid, encrypted under the token.
	 */
	public static Date getTime(PdfReader reader, String token) throws Exception {
		return (Date) Utils.bytesToObject(Utils.decrypt(getData(reader, TIME).toUnicodeString(), token));
	}

	/**
	 * Puts value under key in /PieceInfo/dict of the catalog, creating what is missing.
	 */
	public static void addPieceInfo(PdfReader reader, PdfName dict, PdfName key, PdfObject value) {
		PdfDictionary catalog = reader.getCatalog();
		PdfDictionary pieceInfo = catalog.getAsDict(PIECEINFO);
		if (pieceInfo == null) {
			pieceInfo = new PdfDictionary();
			catalog.put(PIECEINFO, pieceInfo);
		}
		PdfDictionary data = pieceInfo.getAsDict(dict);
		if (data == null) {
			data = new PdfDictionary();
			pieceInfo.put(dict, data);
		}
		data.put(key, value);
	}
}
