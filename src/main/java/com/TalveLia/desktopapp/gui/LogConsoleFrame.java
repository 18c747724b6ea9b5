package com.TalveLia.desktopapp.gui;

import com.TalveLia.desktopapp.FA.FontLoader;
import com.TalveLia.desktopapp.lic.Application;
import com.TalveLia.desktopapp.utils.OverrideDefaultCharset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Log window that captures System.out and System.err, with case-insensitive search and optional
 * auto-scroll.
 */
public class LogConsoleFrame extends JFrame {
	private static LogConsoleFrame instance = null;

	private JTextArea textArea;

	private JToggleButton autoScrollToggle;
	/**
	 * Static, and read on the event dispatch thread by CustomOutputStream whenever it appends.
	 */
	private static boolean autoScrollEnabled = true;

	private String version;

	private JComboBox<String> searchField;
	private JButton searchButton;
	private DefaultComboBoxModel<String> searchHistory;
	private Highlighter.HighlightPainter highlightPainter;

	// Define a JLabel to display the current highlighted item's index
	private JLabel searchInfoLabel;

	public LogConsoleFrame(String version) {
		this.version = version;
		initializeConsoleFrame();
	}

	/**
	 * Only the first call builds the frame and uses version. Later calls reshow it and clear its
	 * text, keeping the first title.
	 */
	public static LogConsoleFrame getInstance(String version) {
		if (instance == null) {
			instance = new LogConsoleFrame(version);
		} else {
			// Shows the frame again even after Escape has disposed it.
			instance.setVisible(true);
			instance.textArea.setText("");
		}
		return instance;
	}

	private void initializeConsoleFrame() {
		// 20 rows by 150 columns sets the preferred size that pack uses.
		this.textArea = new JTextArea(20, 150);
		this.textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14)); // Set default font

		// The monospaced 14 pt font stays when loadFont returns null.
		Font customFont = FontLoader.loadFont("/fonts/JetBrainsMono-Regular.ttf", 15.0f);
		if (customFont != null) {
			textArea.setFont(customFont); // Apply custom font to the JTextArea
		}

		autoScrollToggle = new JToggleButton("Disable Autoscroll", true);
		autoScrollToggle.addActionListener(e -> {
			autoScrollEnabled = autoScrollToggle.isSelected();
			updateAutoScrollToggleText();
		});
		setTitle("Log " + version);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setLayout(new BorderLayout());
		add(autoScrollToggle, BorderLayout.NORTH);

		add(new JScrollPane(textArea), BorderLayout.CENTER);

		pack();
		setLocationRelativeTo(null);

		// Redirect System.out and System.err to the console frame text area
		PrintStream printStream = new PrintStream(new CustomOutputStream(this.textArea));
		// Redirected before the version line so that line reaches the text area, at most about 500
		// ms later via the flush schedule.
		System.setOut(printStream);
		System.setErr(printStream);
		// Log the startup text
		System.out.println("Version: " + version);

		// Print current Charset
		OverrideDefaultCharset.printCurrentCharset();

		// Initialize the search field and its history
		searchHistory = new DefaultComboBoxModel<>();
		searchField = new JComboBox<>(searchHistory);
		searchField.setPreferredSize(new Dimension(300, 30));
		searchField.setEditable(true);

		highlightPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);

		// Create a panel to hold the search field, navigation buttons and info label
		JPanel searchPanel = new JPanel();
		add(searchPanel, BorderLayout.SOUTH);

		searchField.addActionListener(new SearchAction());
		JButton nextButton = new JButton("Next");
		// Relies on SearchAction being the only action listener on searchField, so index 0 is it.
		nextButton.addActionListener(e -> ((SearchAction) searchField.getActionListeners()[0]).moveToNextHighlight());
		JButton prevButton = new JButton("Previous");
		prevButton.addActionListener(e -> ((SearchAction) searchField.getActionListeners()[0]).moveToPreviousHighlight());

		searchPanel.add(searchField);
		searchPanel.add(nextButton);
		searchPanel.add(prevButton);

		// Create the search info label to display the current highlighted item's index
		searchInfoLabel = new JLabel();
		searchPanel.add(searchInfoLabel);
		add(searchPanel, BorderLayout.SOUTH);

		// Add a KeyListener to the text area to focus on the search field when
		// Ctrl+F is pressed
		textArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+F only works while the text area has focus.
				if (e.getKeyCode() == KeyEvent.VK_F && (e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
					searchField.requestFocus();
				}
			}
		});

		((JComponent) getContentPane()).registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		setVisible(true);
		// Keeps the dashboard in front of the newly shown log window.
		Application.dashboard.toFront();
	}

	// for search function

	private class SearchAction implements ActionListener {
		/**
		 * Never changes, so every search scans from offset 0.
		 */
		private int lastSearchPos = 0;
		private int currentHighlightIndex = 0;
		private ArrayList<Integer> highlightStarts = new ArrayList<>();

		private String lastSearchText = "";

		@Override
		public void actionPerformed(ActionEvent e) {

			// Fires on Enter in the editor and on picking a history entry. The text is read from
			// the editor, not from the selected item.
			String searchText = ((JTextField) searchField.getEditor().getEditorComponent()).getText();

			// Check if the search text is the same as the last searched text
			if (searchText.equals(lastSearchText)) {
				// Move to the next highlighted item
				moveToNextHighlight();
				return;
			}
			lastSearchText = searchText;

			// Empty text and duplicates stay out of the history.
			if (!searchText.isEmpty() && searchHistory.getIndexOf(searchText) == -1) {
				searchHistory.addElement(searchText);
			}

			textArea.getHighlighter().removeAllHighlights();
			highlightStarts.clear();
			currentHighlightIndex = 0;

			// Both sides are lowercased char by char so matching ignores case and every offset stays
			// an offset in the text area (String.toLowerCase turns "\u0130" into two chars).
			String textAreaText = lowerCaseEachChar(textArea.getText());
			searchText = lowerCaseEachChar(searchText);

			// An empty search text would match at the same position forever
			int start = searchText.isEmpty() ? -1 : textAreaText.indexOf(searchText, lastSearchPos);
			while (start >= 0) {
				int end = start + searchText.length();
				try {
					textArea.getHighlighter().addHighlight(start, end, highlightPainter);
					highlightStarts.add(start);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The next search starts at the match end, also after a failed highlight, so matches
				// never overlap: "aa" in "aaaa" hits 0 and 2.
				start = textAreaText.indexOf(searchText, end);
			}

			currentHighlightIndex = 0;
			moveToFirstHighlight();
			updateSearchInfoLabel();
		}

		public void moveToFirstHighlight() {
			if (!highlightStarts.isEmpty()) {
				textArea.setCaretPosition(highlightStarts.get(0));
				currentHighlightIndex = 0; // Update the current index to 0
			}
			updateSearchInfoLabel();
		}

		public void moveToNextHighlight() {
			if (!highlightStarts.isEmpty()) {
				// Wraps around: with 3 matches, next from index 2 goes to 0.
				currentHighlightIndex = (currentHighlightIndex + 1) % highlightStarts.size();
				textArea.setCaretPosition(highlightStarts.get(currentHighlightIndex));
			}
			updateSearchInfoLabel();
		}

		public void moveToPreviousHighlight() {
			if (!highlightStarts.isEmpty()) {
				// Adding size keeps the value non-negative: from 0 with 3 matches, (0-1+3)%3 = 2.
				currentHighlightIndex = (currentHighlightIndex - 1 + highlightStarts.size()) % highlightStarts.size();
				textArea.setCaretPosition(highlightStarts.get(currentHighlightIndex));
			}
			updateSearchInfoLabel();
		}

		private String lowerCaseEachChar(String text) {
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = Character.toLowerCase(chars[i]);
			}
			return new String(chars);
		}

		private void updateSearchInfoLabel() {
			if (!highlightStarts.isEmpty()) {
				// Shown 1-based, e.g. "2/5".
				searchInfoLabel.setText((currentHighlightIndex + 1) + "/" + highlightStarts.size());
			} else {
				searchInfoLabel.setText("0/0");
			}
		}
	}

	// Update the autoscroll toggle's label to match its state
	private void updateAutoScrollToggleText() {
		if (autoScrollEnabled) {
			autoScrollToggle.setText("Disable Autoscroll");
		} else {
			autoScrollToggle.setText("Enable Autoscroll");
		}
	}

	// Helper class to redirect System.out and System.err to the console frame
	// text area
	public class CustomOutputStream extends OutputStream {
		private final JTextArea textArea;
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		/**
		 * One scheduler thread batches output and flushes every 500 ms, starting 500 ms after
		 * creation.
		 */
		private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

		public CustomOutputStream(JTextArea textArea) {
			this.textArea = textArea;
			executor.scheduleWithFixedDelay(this::flushBuffer, 500, 500, TimeUnit.MILLISECONDS);
		}

		@Override
		public void write(int b) {
			// Writers on any thread append under the buffer lock.
			synchronized (buffer) {
				buffer.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) {
			// Whole chunks under one lock, so a flush never splits a character's bytes.
			synchronized (buffer) {
				buffer.write(b, off, len);
			}
		}

		private void flushBuffer() {
			// An empty buffer skips the event-thread round trip.
			if (buffer.size() == 0) {
				return;
			}
			final String text;
			// Copy and clear under the same lock, so no byte written in between is lost or shown
			// twice.
			synchronized (buffer) {
				text = buffer.toString(StandardCharsets.UTF_8);
				buffer.reset();
			}
			// Swing text is changed on the event dispatch thread, so the batch is appended there.
			SwingUtilities.invokeLater(() -> {
				textArea.append(text);
				if (autoScrollEnabled) {
					// Moving the caret to the end makes the text area scroll to the newest output.
					textArea.setCaretPosition(textArea.getDocument().getLength());
				}
			});
		}

	}

}
