/*
 * Builds a small Swing window where the user picks an entry from a token list and a PDF file, then
 * signs that file on a background thread. Token loading runs at startup and on request, filling
 * the combo box through Utils.getToken. The chooser stores the file in selectedFile, and the sign
 * button checks both choices before calling Utils.signPdf. The shared thread field lets only one
 * worker run at a time, while both buttons stay disabled until it finishes.
 */
package com.zenreto;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class Digital {

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) throws Exception {
        // If the look and feel cannot be loaded or is unsupported, the exception is ignored and
        // Swing keeps its default.
        try {
            // Only a first argument exactly equal to "skipWindow" skips it; null or empty args
            // still try the Windows look and feel.
            if (args == null || args.length == 0 || !args[0].equals("skipWindow")) {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            }
        } catch (Exception ignored) {
        }

        // The window is built on the event dispatch thread; construction errors are printed, not
        // rethrown.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    new Digital();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}

	public Digital() {
        initialize();
        frame.setVisible(true);
        frame.setIconImage(Utils.getImage("images/logo.png"));
	}
	
	// Properties
	private JFrame frame = new JFrame();
	/**
	 * Null until the chooser approves a file; signing is refused while it is null.
	 */
	private File selectedFile;
	/**
	 * Last worker started; while it is alive, further load or sign requests are dropped without
	 * notice.
	 */
	private QueueThread thread;

	private void initialize() {
		frame.setTitle("Ch\u1eef k\u00fd s\u1ed1 - S\u1edf C\u00f4ng Th\u01b0\u01a1ng TP. HCM - V1.1");
		frame.setFont(new Font("Arial", Font.PLAIN, 12));
        frame.setResizable(false);

		frame.setBounds(100, 100, 450, 147);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Centring on screen overrides the 100,100 position from setBounds, so only the 450x147
		// size takes effect.
		frame.setLocationRelativeTo(null);
		frame.getContentPane().setLayout(new BorderLayout(0, 0));
		
		JPanel panel_2 = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel_2.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		frame.getContentPane().add(panel_2, BorderLayout.NORTH);
		
		final JComboBox<Company> cbToken = new JComboBox<>();
		panel_2.add(cbToken);
		
		final JButton btnLoadToken = new JButton("T\u00ecm TOKEN");
		// Created before the load listener because both the load and sign paths disable and
		// re-enable it.
		final JButton btnSign = new JButton("K\u00fd PDF", Utils.getIcon("images/save.png"));
		btnLoadToken.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doLoadToken(cbToken, btnLoadToken, btnSign);
			}
		});
		panel_2.add(btnLoadToken);
		
		JPanel panel_3 = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) panel_3.getLayout();
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		frame.getContentPane().add(panel_3, BorderLayout.SOUTH);
		
		btnSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// -1 means no selection, which includes an empty token list.
				if (cbToken.getSelectedIndex() == -1) {
					JOptionPane.showMessageDialog(frame, "Vui l\u00f2ng ch\u1ecdn m\u1ed9t TOKEN!", "Th\u00f4ng b\u00e1o", JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (selectedFile == null) {
					JOptionPane.showMessageDialog(frame, "Vui l\u00f2ng ch\u1ecdn t\u1ec7p tin PDF!", "Th\u00f4ng b\u00e1o", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				doSignToken(cbToken, btnLoadToken, btnSign);
			}
		});
		panel_3.add(btnSign);
		
		JPanel panel = new JPanel();
		FlowLayout flowLayout_2 = (FlowLayout) panel.getLayout();
		flowLayout_2.setAlignment(FlowLayout.LEFT);
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		
		final TextField textField = new TextField();
		panel.add(textField);
		textField.setEditable(false);
		textField.setColumns(30);
		
		JButton btnChoosePdf = new JButton("Ch\u1ecdn PDF..", Utils.getIcon("images/folder.png"));
		panel.add(btnChoosePdf);
		btnChoosePdf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setAcceptAllFileFilterUsed(false);
				fc.setFileFilter(new PDFFileFilter());
				
				// Reopening the chooser preselects the previously chosen file.
				if (selectedFile != null) {
					fc.setSelectedFile(selectedFile);
				}
				
				int returnVal = fc.showOpenDialog(frame);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					selectedFile = fc.getSelectedFile();
					// Only the name is shown; the full path stays in selectedFile.
					textField.setText(selectedFile.getName());
				}
			}
		});
		
		// Runs inside initialize, so token loading starts before the constructor makes the frame
		// visible.
		doLoadToken(cbToken, btnLoadToken, btnSign);
	}
	
	private void doLoadToken(final JComboBox<Company> cbToken, final JButton btnLoadToken, final JButton btnSign) {
		if(thread == null || !thread.isAlive()) {
			// Both buttons are disabled so no second job can be requested while this one runs.
			btnLoadToken.setEnabled(false);
			btnSign.setEnabled(false);
			thread = QueueThread.openThread(new QueueMethod() {
				public void doAction() throws Exception {
					try {
						// The model is built on the worker thread but installed on the event
						// dispatch thread, where Swing components must be changed.
						final ComboBoxModel<Company> cbmModel = new DefaultComboBoxModel<>(
								Utils.getToken(frame));
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								cbToken.setModel(cbmModel);
							}
						});
					} finally {
						// Re-enabling sits in finally so the buttons come back even if getToken
						// throws; that exception then reaches QueueThread.run and is printed.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								btnLoadToken.setEnabled(true);
								btnSign.setEnabled(true);
							}
						});
					}
				}
			});
			thread.start();
		}
	}
	
	private void doSignToken(final JComboBox<Company> cbToken, final JButton btnLoadToken, final JButton btnSign) {
		if(thread == null || !thread.isAlive()) {
			btnLoadToken.setEnabled(false);
			btnSign.setEnabled(false);
			thread = QueueThread.openThread(new QueueMethod() {
				public void doAction() throws Exception {
					try {
						// The selected item and file are read when the worker runs, not when the
						// button was clicked.
						Utils.signPdf((Company) cbToken.getSelectedItem(), selectedFile, frame);
					} finally {
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								btnLoadToken.setEnabled(true);
								btnSign.setEnabled(true);
							}
						});
					}
				}
			});
			thread.start();
		}
	}
}
