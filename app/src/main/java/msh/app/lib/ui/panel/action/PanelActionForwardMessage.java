/*
 * Form panel for a forward-message action, with validated From, To and Subject fields and a
 * template chosen from the context's template collection. The constructor builds and lays out the
 * controls and fills the combo box from the collection. It then selects the template matching the
 * description's id, loads the three text fields and computes the OK state. Any text change in the
 * three fields calls updateControlsState, which fires an event telling listeners whether OK may be
 * enabled. getDesc reads the trimmed values and the selected template's id into a new description.
 */
package msh.app.lib.ui.panel.action;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.ui.DescPanelEvent;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;
import msh.lib.ui.textfield.AbstractTextFieldWithValidator;
import msh.lib.ui.textfield.TextFieldWithSimpleValidator;

public class PanelActionForwardMessage extends AbstractDescPanel<IActionDesc> {

	private static final long serialVersionUID = 4400414600771987894L;

	private TextFieldWithSimpleValidator wndTextFieldFrom;
	private JComboBox<ComboItem> wndComboBoxTemplate;
	private TextFieldWithSimpleValidator wndTextFieldTo;
	private TextFieldWithSimpleValidator wndTextFieldSubject;
	private IContext context;

	public PanelActionForwardMessage(IContext context, ForwardMessageActionDesc desc) {

		this.context = context;

		JLabel lblFrom = new JLabel("From:");
		lblFrom.setDisplayedMnemonic('f');
		wndTextFieldFrom = new TextFieldWithSimpleValidator();
		wndTextFieldFrom.setColumns(10);
		// Each validated field reports its changes through this callback, so OK is re-evaluated on
		// every edit of From, To or Subject.
		wndTextFieldFrom.addTextChangeListener(new AbstractTextFieldWithValidator.ITextFieldChangeEvent() {
			@Override
			public void update() {
				updateControlsState();
			}
		});

		JLabel lblTemplates = new JLabel("Template:");
		lblTemplates.setDisplayedMnemonic('t');
		// No listener is attached to the combo box; its selection is checked only when a text
		// field changes or the constructor finishes.
		wndComboBoxTemplate = new JComboBox<ComboItem>();

		JLabel lblTo = new JLabel("To:");
		lblTo.setDisplayedMnemonic('o');
		wndTextFieldTo = new TextFieldWithSimpleValidator();
		wndTextFieldTo.setColumns(10);
		wndTextFieldTo.addTextChangeListener(new AbstractTextFieldWithValidator.ITextFieldChangeEvent() {
			@Override
			public void update() {
				updateControlsState();
			}
		});

		JLabel lblSubject = new JLabel("Subject:");
		lblSubject.setDisplayedMnemonic('s');
		wndTextFieldSubject = new TextFieldWithSimpleValidator();
		// Subject is cleared before its listener is attached; its real value is loaded near the
		// end of the constructor.
		wndTextFieldSubject.setText(null);
		wndTextFieldSubject.setColumns(10);
		wndTextFieldSubject.addTextChangeListener(new AbstractTextFieldWithValidator.ITextFieldChangeEvent() {
			@Override
			public void update() {
				updateControlsState();
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		// One stretching leading column holds every control; the To and Subject labels get fixed
		// widths of 28 and 82, and the combo box may shrink to zero width.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(wndTextFieldFrom,
												GroupLayout.DEFAULT_SIZE, 1, Short.MAX_VALUE)
										.addComponent(lblFrom)
										.addComponent(lblTo, GroupLayout.PREFERRED_SIZE, 28,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(wndTextFieldTo,
												GroupLayout.DEFAULT_SIZE, 1, Short.MAX_VALUE)
										.addComponent(wndTextFieldSubject, GroupLayout.DEFAULT_SIZE, 1,
												Short.MAX_VALUE)
										.addComponent(lblTemplates)
										.addComponent(wndComboBoxTemplate, 0, 0,
												Short.MAX_VALUE)
										.addComponent(lblSubject, GroupLayout.PREFERRED_SIZE, 82,
												GroupLayout.PREFERRED_SIZE))
								.addContainerGap()));
		// Rows run From, To, Subject, then Template, each label above its control; the consecutive
		// preferred gaps after From and after To add up, and the trailing gap takes any extra
		// height.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(lblFrom)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(wndTextFieldFrom, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(lblTo)
								.addGap(6)
								.addComponent(wndTextFieldTo, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(lblSubject)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(wndTextFieldSubject, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(lblTemplates)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(wndComboBoxTemplate, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addContainerGap(1, Short.MAX_VALUE)));
		setLayout(groupLayout);

		// With no collection the combo box stays empty, so updateControlsState keeps OK disabled.
		TemplateCollection templates = context.get(TemplateCollection.class);
		if (templates != null) {
			templates.stream().forEach(t -> wndComboBoxTemplate.addItem(new ComboItem(t)));
			// Selection relies on ComboItem.equals matching ids ignoring case; when the id is not
			// found, the first added template stays selected, because the default combo model
			// selects its first element.
			templates.findById(desc.getTemplateId()).ifPresent(t -> {
				wndComboBoxTemplate.setSelectedItem(new ComboItem(t));
			});

		}

		// The fields are loaded after the combo box, so the final updateControlsState sees both
		// the template selection and the field values.
		wndTextFieldFrom.setText(desc.getFrom());
		wndTextFieldTo.setText(desc.getTo());
		wndTextFieldSubject.setText(desc.getSubject());

		updateControlsState();
	}

	/**
	 * Trims each field and takes the template id from the selected entry; OK is enabled only while
	 * an entry is selected.
	 */
	@Override
	public IActionDesc getDesc() {
		String from = wndTextFieldFrom.getText().trim();
		String to = wndTextFieldTo.getText().trim();
		String subject = wndTextFieldSubject.getText().trim();
		ComboItem item = (ComboItem) wndComboBoxTemplate.getSelectedItem();
		return new ForwardMessageActionDesc(from, to, subject, item.getId());
	}

	@Override
	public String getDescription() {
		return "Provide all needed data to send a forward message.";
	}

	@Override
	public String getWindowTitle() {
		return "Forward Message";
	}

	/**
	 * OK requires isValid on all three fields and a selected template; for example, a valid From
	 * and To with an invalid Subject leaves OK disabled. What isValid checks is decided by
	 * TextFieldWithSimpleValidator.
	 */
	@Override
	public void updateControlsState() {
		boolean enableButtonOK = wndTextFieldFrom.isValid() && wndTextFieldTo.isValid() && wndTextFieldSubject.isValid();

		if (wndComboBoxTemplate.getSelectedItem() == null) {
			enableButtonOK = false;
		}

		DescPanelEvent event = new DescPanelEvent(this);
		event.enableButtonOK = enableButtonOK;
		fireUpdateControlsEvent(event);
	}

	/**
	 * Combo entry that shows the template name while carrying its id for getDesc.
	 */
	private class ComboItem {
		private String id;
		private String name;

		public ComboItem(Template t) {
			this.id = t.id();
			this.name = t.name();
		}

		public String getId() {
			return id;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Matching by id, ignoring case, lets setSelectedItem find the list entry for a newly
		 * built item.
		 */
		@Override
		public boolean equals(Object obj) {
			ComboItem oth = (ComboItem) obj;
			return StringHelper.equalsIgnoreCase(oth.getId(), id);
		}
	}
}
