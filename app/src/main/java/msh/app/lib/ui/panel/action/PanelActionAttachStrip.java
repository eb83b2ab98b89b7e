/*
 * Form panel for a strip-attachments action, with a directory path, a template chosen from the
 * context's template collection, and a skip-inline text. The constructor lays out the fields and
 * fills the combo box from the collection. It then selects the template whose id matches the
 * description and loads the text fields. Each edit of the directory path recomputes whether OK may
 * be enabled and reports it through fireUpdateControlsEvent. getDesc later reads the trimmed
 * fields and the selected template's id into a new description.
 */
package msh.app.lib.ui.panel.action;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.ui.DescPanelEvent;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

public class PanelActionAttachStrip extends AbstractDescPanel<IActionDesc> {

	private static final long serialVersionUID = 4400414600771987894L;

	private JTextField wndTextFieldSkip;
	private JComboBox wndComboBoxTemplate;
	private JTextField wndTextFieldDirPath;
	private IContext context;

	public PanelActionAttachStrip(IContext context, AttachStripActionDesc desc) {
		this.context = context;

		JLabel wndLabelPath = new JLabel("Directory path:");
		wndLabelPath.setDisplayedMnemonic('d');
		wndTextFieldDirPath = new JTextField();
		wndTextFieldDirPath.setColumns(10);
		// Each kind of document change re-runs the check, so the OK state follows the path field
		// while typing; the skip field has no listener because it plays no part in the OK rule.
		wndTextFieldDirPath.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateControlsState();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateControlsState();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateControlsState();
			}
		});

		JLabel wndLabelTemplate = new JLabel("Template:");
		wndLabelTemplate.setDisplayedMnemonic('t');

		JLabel wndLabelSkip = new JLabel("Skip inline attachments:");
		wndLabelSkip.setDisplayedMnemonic('s');
		wndTextFieldSkip = new JTextField();
		wndTextFieldSkip.setColumns(10);

		wndComboBoxTemplate = new JComboBox();
		GroupLayout groupLayout = new GroupLayout(this);
		// All rows share one leading column that stretches horizontally between container gaps; a
		// minimum width of 1 lets the fields shrink below their column count.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(wndLabelPath)
										.addComponent(wndTextFieldDirPath,
												GroupLayout.DEFAULT_SIZE, 1, Short.MAX_VALUE)
										.addComponent(wndLabelTemplate)
										.addComponent(wndComboBoxTemplate, 0, 1, Short.MAX_VALUE)
										.addComponent(wndLabelSkip)
										.addComponent(wndTextFieldSkip,
												GroupLayout.DEFAULT_SIZE, 1, Short.MAX_VALUE))
								.addContainerGap()));
		// Each label sits above its control, with a related gap inside a pair and an unrelated gap
		// between pairs; the trailing gap absorbs extra height so the controls stay at the top.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(wndLabelPath)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(wndTextFieldDirPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(wndLabelTemplate)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(wndComboBoxTemplate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(wndLabelSkip)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(wndTextFieldSkip,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(1, Short.MAX_VALUE)));
		setLayout(groupLayout);

		// Without a collection in the context the combo box stays empty, and updateControlsState
		// then keeps OK disabled.
		TemplateCollection templates = context.get(TemplateCollection.class);
		if (templates != null) {
			templates.stream().forEach(t -> wndComboBoxTemplate.addItem(new ComboItem(t)));
			// Selecting through a freshly built ComboItem works because ComboItem.equals matches
			// ids ignoring case; if no id matches, the first added item stays selected, since the
			// default combo model selects the first element added.
			templates.findById(desc.getTemplateId()).ifPresent(t -> {
				wndComboBoxTemplate.setSelectedItem(new ComboItem(t));
			});

		}

		// setText on the path field already fires its listener, but the explicit call below still
		// reports the OK state when setting the text raises no document event.
		wndTextFieldDirPath.setText(desc.getDirPath());
		wndTextFieldSkip.setText(desc.getSkipInline());

		updateControlsState();
	}

	/**
	 * Trims both text values and takes the template id from the selected entry;
	 * updateControlsState enables OK only while an entry is selected.
	 */
	@Override
	public IActionDesc getDesc() {
		String dir = wndTextFieldDirPath.getText().trim();
		ComboItem item = (ComboItem) wndComboBoxTemplate.getSelectedItem();
		String skip = wndTextFieldSkip.getText().trim();
		return new AttachStripActionDesc(dir, item.getId(), skip);
	}

	@Override
	public String getDescription() {
		return "Provide an absolute directory path on the mail server where attachments will be saved. Select a template which will be inserted into message. Advanced variables can be used.";
	}

	@Override
	public String getWindowTitle() {
		return "Strip Attachments";
	}

	/**
	 * OK needs a non-blank directory path and a selected template; a path of three spaces trims to
	 * empty and disables it. The skip field is not checked.
	 */
	@Override
	public void updateControlsState() {
		boolean enableButtonOK = !wndTextFieldDirPath.getText().trim().isEmpty();

		if (wndComboBoxTemplate.getSelectedItem() == null) {
			enableButtonOK = false;
		}

		DescPanelEvent event = new DescPanelEvent(this);
		event.enableButtonOK = enableButtonOK;
		fireUpdateControlsEvent(event);
	}

	@Override
	public OnlineHelpUrl getHelpUrl() {
		return OnlineHelpUrl.ACTION_STRIP_ATTACHMENTS;
	}

	/**
	 * Combo box entry that carries a template's id for getDesc, while toString supplies the
	 * displayed name.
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
		 * Equality by id, ignoring case, lets a newly built item select the matching entry already
		 * in the list.
		 */
		@Override
		public boolean equals(Object obj) {
			ComboItem oth = (ComboItem) obj;
			return StringHelper.equalsIgnoreCase(oth.getId(), id);
		}
	}
}
