/*
 * Holds the settings of an autoreply action, with Lombok generating the getters, setters and
 * no-argument constructor. These cover subject handling, template id and body format, whether the
 * original is attached, the sender choice, the sending mode, extra headers and a message-count
 * protection. clone goes through the copy constructor, which gives the copy its own header
 * collection and protection object.
 */
package msh.app.lib.action.desc;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.req.desc.iface.IMessageCountProtectionReqDesc;
import msh.app.lib.req.iface.IDescDisplayable;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;

@Getter
@Setter
@NoArgsConstructor
public class AutoreplyMessageActionDesc extends ActionDescAdapter implements IDescDisplayable
{
	private static final long serialVersionUID = 1378837811234610115L;
	/**
	 * A new descriptor defaults to the original subject, an HTML body, no attached original, the
	 * message recipient as sender, and SEND_SEVERAL as the sending mode.
	 */
	private AutoreplySubjectUseType subjectUseType = AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT;
	private String subjectPrepend;
	private String subjectThis;
	private String templateId;
	private ContentFormatType format = ContentFormatType.HTML;
	private OriginalMessageAttachType originalMessageAttach = OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL;
	private AutoreplySenderIsFromType autoreplySenderIsFrom = AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT;
	private String autoreplySenderFromEmailAddress;
	private AutoreplySendSeveralType autoreplySendSeveral = AutoreplySendSeveralType.SEND_SEVERAL;
	private String autoreplySendOneEmailAddress;
	/**
	 * Each instance starts with its own empty header collection and protection descriptor, so
	 * default-built descriptors share neither.
	 */
	private MimeHeaderCollection headers = new MimeHeaderCollection();
	private IMessageCountProtectionReqDesc protection = new MessageCountProtectionReqDesc();
	
	public AutoreplyMessageActionDesc(AutoreplyMessageActionDesc oth) throws CloneNotSupportedException
	{
		subjectUseType = oth.getSubjectUseType();
		subjectPrepend = oth.getSubjectPrepend();
		subjectThis = oth.getSubjectThis();
		templateId = oth.getTemplateId();
		format = oth.getFormat();
		originalMessageAttach = oth.getOriginalMessageAttach();
		autoreplySenderIsFrom = oth.getAutoreplySenderIsFrom();
		autoreplySenderFromEmailAddress = oth.getAutoreplySenderFromEmailAddress();
		autoreplySendSeveral = oth.getAutoreplySendSeveral();
		autoreplySendOneEmailAddress = oth.getAutoreplySendOneEmailAddress();
		headers = new MimeHeaderCollection(oth.getHeaders());				
		// Cloning the protection is where CloneNotSupportedException can arise, and a source with
		// a null protection throws NullPointerException here.
		protection = (IMessageCountProtectionReqDesc) oth.getProtection().clone();
	}
		
	@Override
	public AutoreplyMessageActionDesc clone() throws CloneNotSupportedException
	{
		return new AutoreplyMessageActionDesc(this);
	}
	
	@Override
	public String getActionName() {
		return "Autoreply Message";
	}
	
	@Override
	public String getDisplayName() {
	    return this.getActionName();
	}	
}
