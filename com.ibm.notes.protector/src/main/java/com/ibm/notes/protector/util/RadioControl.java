/*
 * Builds a pair of mutually exclusive choices, block senders or block domains, each made of a
 * radio button and a wrapping label placed in a two-column grid. Clicking a label selects its
 * radio, clears the other one and fires a synthetic Selection event to listeners on the radio.
 * Focus on a radio draws a dotted rectangle around its label text.
 */
package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

class RadioControl {

	abstract class RadioButton implements Listener {

		private Button	radio;
		private Label	label;
		private boolean	_hasFocus;

		public RadioButton(Composite p_parent) {

			radio = new Button(p_parent, SWT.RADIO);
			GridData gridData = new GridData();
			radio.setLayoutData(gridData);
			// Focus changes on the radio trigger a redraw of the label, which paints the focus
			// rectangle.
			for (int i : new int[] { SWT.FocusIn, SWT.FocusOut }) {
				radio.addListener(i, this);
			}
			label = new Label(p_parent, SWT.WRAP);
			GridData labelGridData = new GridData(GridData.GRAB_HORIZONTAL);
			label.setLayoutData(labelGridData);

			for (int i : new int[] { SWT.Paint, SWT.MouseDown }) {
				label.addListener(i, this);
			}
		}

		public void setText(String text) {
			label.setText(text);
		}

		public void setSelection(boolean flag) {
			radio.setSelection(flag);
		}

		/**
		 * The base version ignores the flag and only delivers a Selection event, so listeners see
		 * label clicks as if the radio had been clicked. The subclasses set the states first.
		 */
		protected void select(boolean flag, Event p_event) {

			Event event = new Event();
			event.doit = true;
			event.display = p_event.display;
			event.time = p_event.time;
			event.type = SWT.Selection;
			event.widget = radio;
			radio.notifyListeners(SWT.Selection, event);
		}

		public boolean getSelection() {
			return radio.getSelection();
		}

		public void addListener(int p_event, Listener p_listener) {
			radio.addListener(p_event, p_listener);
		}

		public void setEnabled(boolean p_enabled) {
			radio.setEnabled(p_enabled);
			label.setEnabled(p_enabled);
		}

		public Button getRadioButton() {
			return radio;
		}

		public void handleEvent(Event event) {
			switch (event.type) {

			// listen to the focusIn and focusout listener to show the dotted
			// line
			case SWT.FocusIn:
			case SWT.FocusOut:

				if (event.widget == radio) {
					// Records focus, and the redraw triggers a Paint that draws or clears the
					// dotted rectangle.
					_hasFocus = event.type == SWT.FocusIn;
					label.redraw();
				}

				break;
			case SWT.MouseDown:
				// A click on a label whose radio is already selected does nothing, so no duplicate
				// Selection event is sent.
				if (!this.radio.getSelection()) {
					this.select(!this.radio.getSelection(), event);
					this.radio.setFocus();
				}
				break;
			case SWT.Paint:
				if (event.widget == label && _hasFocus) {
					GC gc = event.gc;
					gc.setLineDash(new int[] { 1 });
					int textExt = gc.textExtent(label.getText()).x;
					// The rectangle is one pixel wider than the text but clipped to the label. For
					// example, text 150 wide in a 200-wide label gives 151, and text 250 wide
					// gives 199.
					gc.drawRectangle(0, 0,
							Math.min(label.getBounds().width - 1, textExt + 1),
							label.getBounds().height - 1);
				}

				break;
			default:
				break;
			}

		}

	}

	protected RadioButton	blockSenders;
	protected RadioButton	blockdomains;
	private Composite		parent;

	public RadioControl(Composite p_parent) {

		parent = new Composite(p_parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		parent.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		parent.setLayout(gridLayout);

		blockSenders = new RadioButton(parent) {

			@Override
			protected void select(boolean p_flag, Event p_event) {
				// Both states are set before the event fires, so listeners that read
				// isBlockSenders see the new choice.
				blockSenders.setSelection(p_flag);
				blockdomains.setSelection(!p_flag);
				super.select(p_flag, p_event);
			}

		};
		blockdomains = new RadioButton(parent) {

			@Override
			protected void select(boolean p_flag, Event p_event) {
				blockdomains.setSelection(p_flag);
				blockSenders.setSelection(!p_flag);
				super.select(p_flag, p_event);
			}

		};

		blockSenders
				.setText(ProtectorPlugin
						.getResourceString("str.notes.protector.blocksender.msgdialog.blocksenders"));
		blockdomains
				.setText(ProtectorPlugin
						.getResourceString("str.notes.protector.blocksender.msgdialog.blockdomains"));
	}

	/**
	 * setSelection on an SWT button sends no Selection event, so listeners are not told about this
	 * change.
	 */
	public void selectBlockSenders(boolean selection) {
		blockSenders.setSelection(selection);
		blockdomains.setSelection(!selection);
	}

	public boolean isBlockSenders() {
		return blockSenders.getSelection();
	}

	public void addListener(int p_event, Listener p_listener) {
		blockSenders.addListener(p_event, p_listener);
		blockdomains.addListener(p_event, p_listener);
	}

	// select blocksenders as default option
	public void setDefaultOption() {
		// The default applies only when neither radio is selected, so an existing choice is kept.
		if (!blockSenders.getSelection() && !blockdomains.getSelection()) {
			selectBlockSenders(true);
		}
	}

}
