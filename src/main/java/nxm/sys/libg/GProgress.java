package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Command;
import nxm.sys.lib.Message;

/**
 *  A progress window: a text, a progress bar and a row of buttons. A button sends a message
 *  named by setLabel, with the button's name in upper case as its data, to the message handler.
 */
public class GProgress {

	private JFrame frame;
	private JProgressBar bar;
	/**
	 * Volatile: set on the caller's thread, read on the event thread at a click; null until
	 * setLabel.
	 */
	private volatile String label;

	/**
	 *  @param buttons the button names, a comma list
	 *  @param x, y    the window's place, width its width (0: default)
	 */
	public GProgress(Command cmd, String title, String buttons, String text,
		int x, int y, int width, MessageHandler mh){
		// All Swing work runs on the event thread. Later setProgress and close calls queue behind
		// this one, so they find frame and bar set.
		SwingUtilities.invokeLater(() -> {
			frame = new JFrame(title);
			// A range of 0 to 1000 shows progress in steps of 0.1%.
			bar = new JProgressBar(0, 1000);
			JPanel row = new JPanel(new FlowLayout());
			for (String name : buttons.split(",")){
				JButton button = new JButton(name);
				// Label is read at click time, so setLabel may come after construction.
				button.addActionListener(e -> mh.processMessage(new Message(label, 0, name.toUpperCase())));
				row.add(button);
			}
			frame.add(new JLabel(text), BorderLayout.NORTH);
			frame.add(bar, BorderLayout.CENTER);
			frame.add(row, BorderLayout.SOUTH);
			frame.pack();
			// Only the width is forced; the height stays as pack chose it.
			if (width > 0) frame.setSize(width, frame.getHeight());
			frame.setLocation(x, y);
			frame.setVisible(true);
		});
	}

	public void setLabel(String label){
		this.label = label;
	}

	/** Shows f from 0 to 1 on the bar; below 0 the progress is shown as unknown. */
	public void setProgress(double f){
		SwingUtilities.invokeLater(() -> {
			bar.setIndeterminate(f < 0);
			// Capped at 1; f=0.4567 shows as 456.
			if (f >= 0) bar.setValue((int)(1000*Math.min(f, 1)));
		});
	}

	public void close(){
		SwingUtilities.invokeLater(() -> frame.dispose());
	}
}
