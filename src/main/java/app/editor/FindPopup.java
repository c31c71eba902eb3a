package app.editor;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Holds a text field, a copy of the find items and a "Find" window whose panel
 shares the text field's down-arrow key binding. */
public class FindPopup 
{
	/**
	 * Field initializers run before this body, so listener and items already exist when they are
	 * used below.
	 */
	public FindPopup(JTextField textField, Window frame, ArrayList<String> items, 
			Color bgColor, Color textColor, Color highlightColor, float opacity)
	{
		this.textField = textField;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
		
		textField.getDocument().addDocumentListener(listener);
		setItems(items);
		
		window = new JWindow(frame);
		window.requestFocus();
		window.setName("Find");
		// a display without translucency (no compositing, as under Xvfb) refuses any opacity
		if(window.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT))
			window.setOpacity(opacity);
		panel = new JPanel();
		panel.setLayout(new GridLayout(0,1));
		panel.setBackground(bgColor);
		window.getContentPane().add(panel);
		
		//install our key bindings
		installKeyBindings();
	}
	
	public final ArrayList<String> items = new ArrayList<>();
	public final JTextField textField;
	public JWindow window;
	public JPanel panel;
	public Color textColor;
	public Color highlightColor;
	
	public JTextField getTextField() {
		return textField;
	}

	public DocumentListener listener = new DocumentListener() 
	{
		@Override
		public void insertUpdate(DocumentEvent de) 
		{
			// Logs each insertion with the field's whole text after the change.
			System.out.print(getClass().getSimpleName() + "@" + this.hashCode() + ".insertUpdate(de = " + de + "), text=\"" + textField.getText() + "\"\n");
			showMatches();

		}

		@Override
		public void removeUpdate(DocumentEvent de) 
		{
			System.out.print(getClass().getSimpleName() + "@" + this.hashCode() + ".removeUpdate(de = " + de + "), text=\"" + textField.getText() + "\"\n");
			showMatches();

		}

		// Plain text fields fire this only for attribute changes; nothing is done.
		@Override
		public void changedUpdate(DocumentEvent e) {

		}
	};
	
	public final void installKeyBindings()
	{
		InputMap textFieldInputMap = textField.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap textFieldActionMap= textField.getActionMap();
		
		Action listDown = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
			}
		};
		
		// The true flag binds the release of Down, not the press. The field reacts while it has
		// focus, and the panel reacts while any descendant has focus. Both use the same action
		// name, in separate action maps.
		textFieldInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true), "Down released");
		textFieldActionMap.put("Down released", listDown);
		panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true), "Down released");
		panel.getActionMap().put("Down released", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
			}
		});
	}
	
	/** The items that contain the text, ignoring case, in list order; all of them for "". */
	public static ArrayList<String> filter(ArrayList<String> items, String text)
	{
		ArrayList<String> found = new ArrayList<>();
		for(String item : items)
			if(item.toLowerCase().contains(text.toLowerCase()))
				found.add(item);
		return found;
	}

	/**
	 * Lists the items matching the typed text in the window under the text field, the first one
	 * (the one Enter takes) in the highlight colour; the window hides when nothing matches.
	 */
	public void showMatches()
	{
		ArrayList<String> found = filter(items, textField.getText());
		panel.removeAll();
		for(int i = 0; i < found.size(); i++)
		{
			JLabel label = new JLabel(found.get(i));
			label.setForeground(i == 0 ? highlightColor : textColor);
			panel.add(label);
		}
		window.pack();
		window.setLocation(textField.getLocationOnScreen().x, textField.getLocationOnScreen().y + textField.getHeight());
		window.setVisible(!found.isEmpty());
	}

	/** Replaces my items with a copy of the given list; null leaves them empty. */
	public void setItems(ArrayList<String> items)
	{
		this.items.clear();
		
		if(items == null)
			return;

		// Elements are copied one by one, so later edits to the caller's list do not show here.
		// The list object itself never changes, since the field is final.
		for(String item : items)
			this.items.add(item);
	}
}
