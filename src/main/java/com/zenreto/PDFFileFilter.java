package com.zenreto;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Chỉ hiện thư mục và tệp tin PDF
 */
public class PDFFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf");
	}

	@Override
	public String getDescription() {
		return "PDF (*.pdf)";
	}
}
