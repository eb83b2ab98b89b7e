/*
 * Holds the settings of a new-message action: recipient address, subject, attachments, extra
 * headers, template id and body format. NewMessageAction reads them through the getters to build
 * and send the message. Copies go through the copy constructor, which clone also uses.
 */
package msh.app.lib.action.desc;

import msh.app.lib.FileCollection;
import msh.app.lib.MailAddress;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.iface.IFileCollection;
import msh.app.lib.req.iface.IDescDisplayable;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.iface.IContext;

public class NewMessageActionDesc extends ActionDescAdapter implements IDescDisplayable
{
	private static final long serialVersionUID = -5981622451133195276L;
	private MailAddress to = null;
	private String subject = null;
	private IFileCollection attachments = new FileCollection();
	private MimeHeaderCollection headers = new MimeHeaderCollection();
	private String templateId;
	/**
	 * New actions default to an HTML body.
	 */
	private ContentFormatType bodyFormat = ContentFormatType.HTML;
	
	public NewMessageActionDesc() {
		super();
	}

	/**
	 * The attachments and headers are put into new collection objects, so the copy's collections
	 * are separate instances. The recipient address object is shared with the source.
	 */
	public NewMessageActionDesc(NewMessageActionDesc oth) throws CloneNotSupportedException
	{				
		to = oth.getTo();
		subject = oth.getSubject();
		attachments = new FileCollection(oth.getAttachments());		
		headers = new MimeHeaderCollection(oth.getHeaders());
		templateId = oth.getTemplateId();
		bodyFormat = oth.getBodyFormat();
	}
	
	@Override
	public NewMessageActionDesc clone() throws CloneNotSupportedException
	{
		return new NewMessageActionDesc(this);
	}
	
	@Override
	public String getActionName() {
		return "New Message";
	}
	
	@Override
	public String getDisplayName() {
	    return "New Message";
	}
	
	@Override
	public String getDisplayValue(IContext context) {
		// A null recipient shows as "TO: ", and an address of a@x shows as "TO: a@x".
		return String.format("TO: %s", this.to == null ? "" : this.to.getAddress());
	}
	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public IFileCollection getAttachments() {
		return attachments;
	}

	public void setAttachments(IFileCollection attachments) {
		this.attachments = attachments;
	}

	public MimeHeaderCollection getHeaders() {
		return headers;
	}

	public void setHeaders(MimeHeaderCollection headers) {
		this.headers = headers;
	}

	/**
	 * NewMessageAction calls getAddress on this value, so the recipient must be set before the
	 * action runs.
	 */
	public MailAddress getTo() {
		return to;
	}

	public void setTo(MailAddress to) {
		this.to = to;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String template_id) {
		this.templateId = template_id;
	}

	/**
	 * NewMessageAction wraps only HTML bodies in html and body tags; every other format is sent as
	 * text/plain.
	 */
	public ContentFormatType getBodyFormat() {
		return bodyFormat;
	}

	public void setBodyFormat(ContentFormatType bodyFormat) {
		this.bodyFormat = bodyFormat;
	}

}
