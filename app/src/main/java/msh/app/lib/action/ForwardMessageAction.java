/*
 * Forwards a received mail as a new message. The original MIME message is written to a stream and
 * parsed into an independent copy bound to a session for the local SMTP host. A VariablesParser
 * built on the original resolves the descriptor's From, To and Subject patterns, and an optional
 * template is inserted through AddTemplateAction. Reply-tracking headers and the caller's extra
 * headers are then appended before Transport.send. Any exception goes to the base class's
 * exception handler, and proceed returns false whether or not sending succeeded.
 */
package msh.app.lib.action;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Optional;
import java.util.Properties;

import msh.app.lib.DisclaimerTopPositionFinder;
import msh.app.lib.EncodingConvertType;
import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.iface.ITemplateInserter;
import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

/**
 * 
 * FORWARD MESSAGE ACTION.
 * 
 *
 */
public class ForwardMessageAction extends ActionBase<ForwardMessageActionDesc>
{
	/**
	 * The received message. proceed reads its MIME content, participants, sender and Message-ID,
	 * while every header change here goes to the copy.
	 */
	private Message message;
	/**
	 * Extra headers added to the forward last, after the fixed reply headers, in the collection's
	 * iteration order.
	 */
	private MimeHeaderCollection headers;
	private IContext ctx;
	private TemplateCollection templates;
	private String templatesDirPath;	
	
	public ForwardMessageAction(IContext ctx, Message original, MimeHeaderCollection headers, TemplateCollection templates, String templatesDirPath) 
	{
		super(ctx);
		this.ctx = ctx;
		message = original;
		this.headers = headers;
		this.templates = templates;
		this.templatesDirPath = templatesDirPath;
	}

	@Override
	public boolean proceed(ForwardMessageActionDesc action) 
	{
		try
		{
			Properties sessionProperties = new Properties();
			sessionProperties.setProperty("mail.host", "localhost");		
			sessionProperties.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
			// the original's header text is kept as UTF-8, as in the message it is read from
			sessionProperties.setProperty("mail.mime.allowutf8", "true");
			// Writing the original to a stream and reparsing it gives a separate MimeMessage, so
			// the header edits below leave the original untouched. The copy gets the id "none" and
			// a new ParticipantCollection built from the original's.
			Message forwardMessage = new Message("none", new MimeMessage(Session.getInstance(
				sessionProperties), MimeMessageHelper.toInputStream(message.getMimeMessage())), new ParticipantCollection(message.getParticipantCollection()));			
			
			// The parser is bound to the original message, so variables in the patterns and
			// template resolve to the received mail's values, not to the forward being built.
			VariablesParser parser = new VariablesParser(ctx, message);			
			parser.add(new MessageVar(ctx));
			parser.add(new MessageSubjectVar());
			parser.add(new MiscVar());

			info("Resolving sender address pattern [%s]", action.getFrom());
			forwardMessage.setHeader(Header.FROM, parser.proceed(action.getFrom(), ContentFormatType.TEXT));
			info("Resolving recipient address pattern [%s]", action.getTo());
			forwardMessage.setHeader(Header.TO, parser.proceed(action.getTo(), ContentFormatType.TEXT));
			// Removing Cc keeps the original's Cc recipients from receiving the forward.
			forwardMessage.removeHeader(Header.CC);			
			info("Resolving subject pattern [%s]", action.getSubject());
			forwardMessage.setHeader(Header.SUBJECT, parser.proceed(action.getSubject(), ContentFormatType.TEXT));
			
			Optional<Template> templateDesc = this.templates.findById(action.getTemplateId());						
			// A missing template is only logged, and the forward is still sent with the copied
			// body.
			if (templateDesc.isEmpty()) {
				info("Forward template doesnt exist [%s]", action.getTemplateId());
			} else {
				Template template = templateDesc.get();
				info("Resolving template [%s]", template.name());
				
				ITemplatePositionFinder finder = new DisclaimerTopPositionFinder();
				ITemplateInserter inserter = new TemplateInserter(ctx, finder);
				
				AddTemplateAction templateAction = new AddTemplateAction(ctx, forwardMessage, templatesDirPath, inserter);
				templateAction.proceed(action.getTemplateId(), EncodingConvertType.ENCODING_FROM_TEMPLATE, template, parser);
			}
			
			//--------------------------------- HEADER ---------------------------------
			forwardMessage.addHeader(Header.AUTO_SUBMITTED, "auto-replied");			
			// Reply-To and Return-Path both point at the original sender, and In-Reply-To and
			// References carry the original Message-ID, tying the forward to the mail it came
			// from.
			String messageFrom = message.getSender().getAddress();
			forwardMessage.addHeader(Header.REPLY_TO, messageFrom);
			forwardMessage.addHeader(Header.RETURN_PATH, messageFrom);			
			String messageId = message.getMessageID();
			forwardMessage.addHeader(Header.IN_REPLY_TO, messageId);
			forwardMessage.addHeader(Header.REFERENCES, messageId);
						
			for (MimeHeader header : headers) {
				forwardMessage.addHeader(header.getName(), header.getValue());
			}
			//--------------------------------- HEADER ---------------------------------						
			
			info("Sending forward...");
			Transport.send(forwardMessage.getMimeMessage());
		} 
		catch (Exception e) 
		{
			exception(e);
		}
		return false;
	}
}
