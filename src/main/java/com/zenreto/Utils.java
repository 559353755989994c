/*
 * Signs PDF files with a certificate taken from the Windows certificate store, and lists the
 * store's certificates as selectable companies. getToken walks the store, pulls a tax code out of
 * each certificate subject and builds Company objects that carry the entry's position and serial
 * number. signPdf later reopens the store using a token read from the PDF and finds the entry with
 * that same position and serial. It checks the entry's validity dates, asks for a save path and
 * passes the key and chain to doSignPdf. doSignPdf embeds an encrypted copy of the serial and
 * stamps a visible signature; encrypt and decrypt share one salt-plus-ciphertext text format.
 */
package com.zenreto;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Kí file PDF
 */
public class Utils {
	
	/**
	 * Opens the current Windows user's "MY" certificate store through the SunMSCAPI provider,
	 * passing the token as the load password; getToken passes an empty string here.
	 */
	private static KeyStore getKeyStore(String token)
			throws Exception {
		KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		// The stream is null because this store is read from the operating system rather than from
		// a file.
		ks.load(null, token.toCharArray());
		return ks;
	}
	
	/**
	 * Ghi exception vào file log
	 * @param type
	 * @param ex
	 */
	private static void writeLog(String type, Exception ex){
		// Each exception type gets its own text file in a fixed directory; a new PrintStream
		// replaces earlier content, so only the latest stack trace for each type is kept.
		File file = new File("C:\\SCTDigitalLogs");
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(file, type + ".txt");
		PrintStream ps = null;
		try {
			ps = new PrintStream(file);
			ex.printStackTrace(ps);
		} catch(Exception e2){
			
		} finally {
			IOUtils.closeQuietly(ps);
		}
	}

	/**
	 * Reads input through PdfReader and writes the signed result to output; every failure is
	 * logged under its exception type and reported in a dialog instead of being thrown.
	 */
	private static void doSignPdf(File input, Company company, File output, JFrame frame, PrivateKey key, Certificate[] chain){
		FileOutputStream out = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(input);
			out = new FileOutputStream(output);
			PdfReader reader = new PdfReader(in);
			
			// Mã hoá thông tin phục vụ đối chiếu tính hợp lệ của tệp tin
			String hashData = encrypt(objectToBytes(company.getSerial()), PdfHelper.getToken(reader));
			
			// Ghi thông tin cần thiết vào văn bản
			PdfHelper.addPieceInfo(reader, PdfHelper.DATA, PdfHelper.HASH, new PdfString(hashData));
			
			// '\0' keeps the PDF version, a null temp file builds the result in memory, and true
			// appends the signature as an incremental update so existing content is left as is.
			PdfStamper stp = PdfStamper.createSignature(reader, out, '\0', null, true);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			
			// The key and chain come from the store entry chosen by signPdf; no CRLs are passed,
			// and WINCER_SIGNED selects iText's Windows certificate signature filter.
			sap.setCrypto(key, chain, null,
					PdfSignatureAppearance.WINCER_SIGNED);
			
			// Đặt thông tin liên lạc
			Font font = new Font(BaseFont.createFont("TAHOMA.TTF", BaseFont.IDENTITY_H, true), 11, Font.NORMAL);
			// The layer-2 text uses Tahoma embedded with Identity-H encoding so the Vietnamese
			// reason and location can be drawn, here in red.
			font.setColor(255, 0, 0);
			sap.setContact("Điện thoại: (84-8) 00.000.000 - 0900 000 000 Fax: (84-8)00.000.001. Email: info@signing.example");
			sap.setLayer2Font(font);
			sap.setReason("Ký nộp hồ sơ");
			sap.setLocation("Sở Công Thương TP. HCM");
			sap.setSignDate(Calendar.getInstance());
			// A box from (10,10) to (400,100) in PDF units on page 1; the null field name lets
			// iText create a new signature field.
			sap.setVisibleSignature(new Rectangle(10, 10, 400, 100), 1, null);
			
			// Closing the stamper is what computes and writes the signature, so the success dialog
			// appears only after it returns.
			stp.close();
			reader.close();
			JOptionPane.showMessageDialog(null, "Ký file thành công!",
					"Thông báo", JOptionPane.INFORMATION_MESSAGE);
		} catch (FileNotFoundException e) {
			writeLog("FileNotFoundException", e);
			JOptionPane.showMessageDialog(null,
					"Lỗi, tệp tin dùng để ký đang sử dụng hoặc không tồn tại!",
					"Thông báo", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (DocumentException e) {
			writeLog("DocumentException", e);
			JOptionPane.showMessageDialog(
					null,
					"Lỗi văn bản, định dạng hoặc nội dung không đọc được!",
					"Thông báo", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IOException e) {
			writeLog("IOException", e);
			JOptionPane.showMessageDialog(null,
					"Lỗi không thể tải hoặc lưu tệp tin!", "Thông báo", JOptionPane.ERROR_MESSAGE);
			return;
		}  catch (ExceptionConverter e) {
			writeLog("ExceptionConverter", e);
			JOptionPane
					.showMessageDialog(
							null,
							"Lỗi không thể ký do hủy mã PIN hoặc Lỗi trong quá trình ký!",
							"Thông báo", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (Exception e) {
			writeLog("Exception", e);
			JOptionPane.showMessageDialog(null, "Lỗi dữ liệu! " + e.getMessage(),
					"Thông báo", JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			// Streams are closed on both success and failure; the reader is closed only on the
			// success path.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Returns a FileInfo whose token stays null when the file cannot be opened or parsed; a
	 * failure partway through can leave the time unset.
	 */
	private static FileInfo getInfo(File file){
		FileInfo fileInfo = new FileInfo();
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			PdfReader reader = new PdfReader(in);
			fileInfo.setToken(PdfHelper.getToken(reader));
			fileInfo.setTime(PdfHelper.getTime(reader, fileInfo.getToken()));
		} catch(Exception ex){
			return fileInfo;
		} finally {
			IOUtils.closeQuietly(in);
		}
		return fileInfo;
	}
	
	/**
	 * Runs its checks in order: the file exists, the file holds a token, and FileInfo accepts its
	 * time. Only then is the store opened, with that token as its password.
	 */
	protected static void signPdf(Company company, File file,
			JFrame frame) {
		if(!file.exists()){
			JOptionPane.showMessageDialog(frame, "Không tìm thấy tệp tin PDF", "Thông báo",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		FileInfo info = getInfo(file);
		if(info.getToken() == null){
			JOptionPane.showMessageDialog(frame, "Tệp tin đang được dùng hoặc không phải tải về từ hệ thống", "Thông báo",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if(!info.isValidTime(file)){
			JOptionPane.showMessageDialog(frame, "Tệp tin đã bị thay đổi, vui lòng tải lại từ hệ thống", "Thông báo",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			KeyStore keystore = getKeyStore(info.getToken());
			Enumeration<String> enums = keystore.aliases();
			String alias;
			X509Certificate x;
			// Gives the 1-based position of each alias in enumeration order, matching the pk that
			// getToken stored for the same store.
			int pk = 0;
			Date from, to, current;
			boolean has = false;
			while (enums.hasMoreElements()) {
				pk = pk + 1;
				alias = enums.nextElement();
				x = (X509Certificate) keystore.getCertificate(alias);
				// An entry is used only when both its position and its serial number match the
				// company.
				if (pk != company.getPk()
						|| x.getSerialNumber().compareTo(company.getSerial()) != 0) {
					continue;
				}
				has = true;
				from = x.getNotBefore();
				to = x.getNotAfter();
				current = new Date();
				// Rejects a certificate whose notBefore is later than now or whose notAfter is
				// earlier than now; for example, one ending 01/01 and used on 02/01 shows this
				// warning.
				if (from.compareTo(current) > 0 || to.compareTo(current) < 0) {
					JOptionPane.showMessageDialog(
							frame,
							"TOKEN của MST: "
									+ company.getCode()
									+ " không đúng hạn sử dụng từ "
									+ formatDate(from, "dd/MM/yyyy HH:mm")
									+ " đến "
									+ formatDate(to, "dd/MM/yyyy HH:mm"),
							"Thông báo", JOptionPane.WARNING_MESSAGE);
					continue;
				}
				
				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new PDFFileFilter());
				fc.setDialogTitle("Chọn đường dẫn để lưu");
				// Suggests a name in the source folder: "report_unsigned.pdf" gives base
				// "report_unsigned", which loses its first "_unsigned" and becomes
				// "report_signed.pdf".
				fc.setSelectedFile(new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()).replaceFirst("_unsigned", "") + "_signed" + ".pdf"));
				int userSelection = fc.showSaveDialog(frame);
				if (userSelection == JFileChooser.APPROVE_OPTION) {
					File fileToSave = fc.getSelectedFile();
					boolean yes = true;
					// Writing over the source is refused because the source is still being read
					// while the output is written.
					if(fileToSave.getAbsolutePath().equals(file.getAbsolutePath())){
						yes = false;
						JOptionPane.showMessageDialog(frame, "Không thể ký lên tệp tin nguồn!", "Thông báo",
								JOptionPane.WARNING_MESSAGE);
					} else if (fileToSave.exists()) {
						yes = false;
						int dialogButton = JOptionPane.showConfirmDialog(null,
								"Tệp tin bạn chọn đã tồn tại, ghi đè lên tệp tin này?", "Lưu tệp tin",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (dialogButton == JOptionPane.YES_OPTION) {
							yes = true;
						}
					}
					if (yes) {
						// The token doubles as the key password; a null key or a null chain leads
						// to the "token not found" warning instead of signing.
						PrivateKey key = (PrivateKey) keystore.getKey(alias, info.getToken().toCharArray());
						Certificate[] chain = keystore.getCertificateChain(alias);
						if (key != null && chain != null) {
							doSignPdf(file, company, fileToSave, frame, key, chain);
						} else {
							JOptionPane
									.showMessageDialog(
											frame,
											"Không tìm thấy TOKEN phù hợp, vui lòng đảm bảo đã cắm USB TOKEN và chạy chương trình quản lý Token!",
											"Thông báo", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
				// Stops after the first matching entry with valid dates, whether the user saved or
				// cancelled the dialog.
				break;
			}
			if (!has) {
				JOptionPane.showMessageDialog(
						frame,
						"Không tìm thấy TOKEN của MST: "
								+ company.getCode()
								+ " vui lòng đảm bảo đã cắm USB và chạy chương trình quản lý Token",
						"Thông báo", JOptionPane.WARNING_MESSAGE);
			}
		} catch (SecurityException ex) {
			writeLog("SecurityException", ex);
			JOptionPane.showMessageDialog(frame,
					"Không thể đọc được thông tin TOKEN do Lỗi bảo mật","Thông báo", JOptionPane.WARNING_MESSAGE);
		} catch (Exception ex) {
			writeLog("Exception", ex);
			JOptionPane.showMessageDialog(frame,
					"Lỗi! " + ex.getMessage(),
					"Thông báo", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Returns an empty Vector when the store fails or holds no entry with a tax code. The
	 * LinkedHashSet keeps enumeration order and drops duplicates as Company's equality decides.
	 */
	public static Vector<Company> getToken(JFrame frame) {
		Set<Company> model = new LinkedHashSet<Company>();
		try {
			KeyStore keystore = getKeyStore("");
			Enumeration<String> enums = keystore.aliases();
			String alias;
			X509Certificate x;
			int pk = 0;
			Map<String, String> subjects;
			String mst;
			Matcher m;
			Company company;
			String name;
			// Matches "MST:" followed by digits, optionally one non-digit and more digits, in any
			// letter case; for example, "MST:0123456789-001" yields "0123456789-001" after the
			// split at ":".
			Pattern p = Pattern.compile("MST:\\d+[^\\d]?(\\d+)?", Pattern.CASE_INSENSITIVE);
			while (enums.hasMoreElements()) {
				pk = pk + 1;
				alias = enums.nextElement();
				x = (X509Certificate) keystore.getCertificate(alias);
				// Subject attributes are keyed by upper-cased name, so the lookups below for "O"
				// and "CN" work whatever case the subject uses.
				subjects = toMap(x.getSubjectDN().toString());
				mst = null;
				for (Map.Entry<String, String> en : subjects.entrySet()) {
					m = p.matcher(en.getValue());
					if (m.find()) {
						mst = m.group().split(":")[1];
						break;
					}
				}
				if (mst != null) {
					company = new Company();
					// The id joins the notBefore millis, the notAfter millis and the serial number
					// with hyphens.
					company.setId(x.getNotBefore().getTime() + "-"
							+ x.getNotAfter().getTime() + "-"
							+ x.getSerialNumber());
					company.setPk(pk);
					company.setSerial(x.getSerialNumber());
					company.setCode(mst);
					name = subjects.get("O");
					if(name == null){
						name = subjects.get("CN");
					}
					// Names longer than 30 characters keep their last 15 characters and shorten
					// the rest; a 40-character name gives l=25, so its first 15 characters plus
					// "..." are followed by characters 25 to 39, 33 characters in all.
					if(name.length() > 30){
						int l = name.length() - 15;
						name = toMaxlength(name.substring(0, l), 15) + name.substring(l, name.length());
					}
					company.setName(mst + " - " + name
							+ " - " + formatDate(x.getNotAfter(), "dd/MM/yyyy"));
					model.add(company);
				}
			}
			if (model.isEmpty()) {
				JOptionPane
						.showMessageDialog(
								frame,
								"Không tìm thấy TOKEN, vui lòng đảm bảo đã cắm USB "
										+ "và chạy chương trình quản lý Token",
										"Thông báo", JOptionPane.WARNING_MESSAGE);
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(frame,
					"Không thể đọc được thông tin TOKEN do Lỗi bảo mật","Thông báo", JOptionPane.WARNING_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(frame,
					"Lỗi! " + ex.getMessage(),
					"Thông báo", JOptionPane.WARNING_MESSAGE);
		}
		return new Vector<Company>(model);
	}
	
	/**
	 * Derives a PBEWithMD5AndDES key from the password using 8 random salt bytes and 1000
	 * iterations. It returns Base64(salt) followed by Base64(ciphertext); 8 salt bytes always
	 * encode to 12 characters, which decrypt relies on.
	 */
	private static String encrypt(byte[] data, String password) 
			throws Exception
	{
		byte[] salt = new byte[8];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);

		int iterations = 1000;

		char[] code = password.toCharArray();
		PBEParameterSpec paramspec = new PBEParameterSpec(salt, iterations);
		PBEKeySpec keyspec = new PBEKeySpec(code);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey key = keyfactory.generateSecret(keyspec);
		
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init (Cipher.ENCRYPT_MODE, key, paramspec);
		byte[] ciphertext = cipher.doFinal(data);

		Base64 encoder = new Base64();
		String strsalt = new String(encoder.encode(salt));
		String strcipher = new String(encoder.encode(ciphertext));
		return strsalt + strcipher;
	}

	public static byte[] decrypt(String cipherText, String password) 
			throws Exception{
		Base64 decoder = new Base64();
		
		// Splits at character 12, the fixed length of the encoded salt written by encrypt.
		String salt = cipherText.substring(0, 12);
		String ciphertext = cipherText.substring(12,cipherText.length());

		byte[] saltarray = decoder.decode(salt.getBytes());
		byte[] ciphertextarray = decoder.decode(ciphertext.getBytes());

		char[] code = password.toCharArray();

		// The algorithm and the iteration count must equal encrypt's, or the derived key differs.
		int iterations = 1000;

		PBEKeySpec keyspec =  new PBEKeySpec(code);

		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey key = keyfactory.generateSecret(keyspec);

		PBEParameterSpec paramspec = new PBEParameterSpec(
				saltarray, iterations
				);
		Cipher cipher = Cipher.getInstance(
				"PBEWithMD5AndDES"
				);
		cipher.init(Cipher.DECRYPT_MODE, key, paramspec);

		return cipher.doFinal(ciphertextarray);
	}
	
	/**
	 * Uses Java serialization, so bytesToObject can rebuild the value only where the same class is
	 * on the classpath.
	 */
	private static byte[] objectToBytes(Object object) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(out);
			oos.writeObject(object);
			return out.toByteArray();
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(oos);
		}
	}
	
	/**
	 * Reverses objectToBytes; the bytes decide the class of the result, so callers cast it.
	 */
	public static Object bytesToObject(byte[] data) throws Exception{
		ByteArrayInputStream bin = null;
		ObjectInputStream ois = null;
		try {
			bin = new ByteArrayInputStream(data);
			ois = new ObjectInputStream(bin);
			return ois.readObject();
		} finally {
			IOUtils.closeQuietly(bin);
			IOUtils.closeQuietly(ois);
		}
	}
	
	/**
	 * Format thời gian
	 * @param date
	 * @param pattern
	 * @return
	 */
	private static String formatDate(Date date, String pattern) {
		// Builds a new SimpleDateFormat on each call, using the default time zone and locale.
		return new SimpleDateFormat(pattern).format(date);
	}
	
	/**
	 * Split info subjects token to Map
	 * @param str
	 * @return
	 */
	protected static Map<String, String> toMap(String str) {
		Map<String, String> maps = new HashMap<String, String>();
		// Splits on every comma. A piece without "=" fails at strs2[1] and is skipped by the empty
		// catch, and a later duplicate key overwrites an earlier one.
		String[] strs = str.split(",");
		for (String str2 : strs) {
			try {
				String[] strs2 = str2.trim().split("=", 2);
				maps.put(strs2[0].toUpperCase(), strs2[1]);
			} catch (Exception ex) {
			}
		}
		return maps;
	}
	
	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	protected static ImageIcon getIcon(String path) {
		// The leading "/" resolves the path from the classpath root through Digital's class
		// loader.
		URL imgURL = Digital.class.getResource("/" + path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/**
	 * Returns an Image, or null if the path was invalid.
	 */
	protected static Image getImage(String path) {
		URL imgURL = Digital.class.getResource("/" + path);
		if (imgURL != null) {
			return Toolkit.getDefaultToolkit().getImage(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}
	
	/**
	 * Cắt chuỗi về tối đa maxlength ký tự, thêm "..." nếu bị cắt
	 * @param str
	 * @param maxlength
	 * @return
	 */
	protected static String toMaxlength(String str, int maxlength) {
		// For example, ("abcdef", 3) gives "abc..." and null gives "". A negative maxlength makes
		// substring throw, and the catch then returns str unchanged.
		try {
			if (str == null) {
				return "";
			}
			if (maxlength >= str.length()) {
				return str;
			}
			return str.substring(0, maxlength) + "...";
		} catch (Exception ex) {
			return str;
		}
	}
}
