/*
 * Composes and sends a new message from a template. A VariablesParser bound to the triggering
 * message resolves the recipient, subject, sender, body, attachment paths and header names and
 * values. proceed reads the template text and builds a multipart message for the local SMTP host,
 * with one body part followed by any attachments. It then adds the optional stamp header and the
 * descriptor's headers and sends. A failing descriptor header is logged and skipped, while any
 * other exception ends the run through exception(e); proceed returns false in both cases.
 */
package msh.app.lib.action;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.HeaderTokenizer;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.util.Properties;

import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.iface.IFile;
import msh.app.lib.iface.IFileCollection;
import msh.app.lib.iface.IFilePath;
import msh.app.lib.message.MessageContentFromTemplate;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

public class NewMessageAction extends ActionBase<NewMessageActionDesc>
{
	private Message message;
	private IContext context;
	/**
	 * Optional header added to the message before the descriptor's headers; null means none is
	 * added.
	 */
	private MimeHeader stampHeader;
	private String templatesDirPath;	
	private TemplateCollection templates;
	
	public NewMessageAction(IContext ctx, Message message, String templatesDirPath, TemplateCollection templates, MimeHeader stampHeader)
	{
		super(ctx);
		this.context = ctx;		
		this.message = message;
		this.stampHeader = stampHeader;
		this.templatesDirPath = templatesDirPath;
		this.templates = templates;
	}
	
	@Override
	public boolean proceed(NewMessageActionDesc desc)
	{
		try 
		{
			info("Preparing to send new message...");
			VariablesParser parser = new VariablesParser(context, message);
			parser.add(new MessageVar(context));
			parser.add(new MessageSubjectVar());
			parser.add(new MiscVar());
			
			//---------- CONTENT
			String to = desc.getTo().getAddress();
			info(String.format("Resolving recipient address pattern '%s'.", to));
			to = parser.proceed(to, ContentFormatType.TEXT); 
			info("Recipient address: '%s'", to);
			String subject = desc.getSubject();
			info(String.format("Resolving subject pattern '%s'.", subject));
			subject = parser.proceed(subject, ContentFormatType.TEXT);
			info("Subject: '%s'", subject);
						
			IEnvContext env = context.get(IEnvContext.class);
			// Without an IEnvContext, the thrown exception reaches the outer catch, so nothing is
			// built or sent.
			if (env == null) {
				throw new UnsupportedOperationException("[INTERNAL ERROR] Provide valid IEnvContext implementation.");
			}
						
			String templateContent = getMessageBodyContent(desc.getBodyFormat(), desc.getTemplateId());
			info(String.format("Template content read. Characters: %d", templateContent.length()));
			
			// Stays null when the descriptor has no FROM header, and in that case the mail.from
			// property is not set.
			String sender = null;
			MimeHeaderCollection headers = desc.getHeaders();
			MimeHeader headerFrom = headers.getHeader("FROM");
			if (headerFrom != null){ 
				String headerFromValue = headerFrom.getValue();
				info(String.format("Resolving header from pattern '%s'.", headerFromValue));
				sender = parser.proceed(headerFromValue, ContentFormatType.TEXT);				
			}
						
			//---------- SESSION
			Properties props = new Properties();
			props.setProperty("charset", "utf-8");
			props.put("mail.host", "localhost");
			// Without the mail.smtp.port system property the SMTP default port 25 is used.
			props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
			props.put("mail.transport.protocol", "smtp");
			Session session = Session.getInstance(props, null);
			MimeMessage email = new MimeMessage(session);			
			if (sender != null) {
				info(String.format("'mail.from' property: %s", sender));
				props.put("mail.from", sender);
			}
			
			//---------- HEADERS
			info(String.format("Recipient TO: %s", to));
			// setRecipients with a String parses it as a comma-separated address list, so a
			// pattern that resolves to two addresses joined by a comma yields two To recipients.
			email.setRecipients(jakarta.mail.Message.RecipientType.TO, to);
			info(String.format("Subject: %s", subject));
			email.setSubject(subject, "UTF-8");
		
			MimeMultipart mp = new MimeMultipart();			
									
			//---------- BODY CONTENT
			info("Resolving template content pattern.");
			// The body is resolved with the descriptor's body format, unlike the other patterns,
			// which are resolved as TEXT.
			templateContent = parser.proceed(templateContent, desc.getBodyFormat());
			// quote adds quotes only when the value holds MIME special characters. "utf-8" has
			// none, so this is charset=utf-8, and the HTML part gets type "text/html;
			// charset=utf-8".
			String charset = "charset=" + MimeUtility.quote("utf-8", HeaderTokenizer.MIME);
			
			switch (desc.getBodyFormat())
			{
				case HTML -> {
					MimeBodyPart htmlPart = new MimeBodyPart();
					templateContent = String.format("<html><body>%s</body></html>", templateContent);
					htmlPart.setContent(templateContent, "text/html; " + charset);					
					info("Body content in Html format.");
					mp.addBodyPart(htmlPart);
				}
				// Every format other than HTML becomes a text/plain part with no wrapping.
				default -> {
					MimeBodyPart textPart = new MimeBodyPart();
					textPart.setContent(templateContent, "text/plain; " + charset);
					info("Body content in Text format.");
					mp.addBodyPart(textPart);
				}
			}
			
			//---------- ADD ATTACHMENTS
			IFileCollection attachments = desc.getAttachments();
			for (IFile file : attachments) 
			{				
				// Only path-based files are attached; other IFile kinds are skipped without a log
				// line.
				if (file instanceof IFilePath path) 
				{
					info(String.format("Resolving attach path pattern '%s'.", path.getPath()));
					String attachFilePath = parser.proceed(path.getPath(), ContentFormatType.TEXT);
					File attachFile = new File(attachFilePath);
					// A resolved path with no file behind it is logged and skipped, and the
					// message is still sent without it.
					if(!attachFile.exists()) {
						info(String.format("File not exists '%s'. Attachment not added to message.", attachFilePath));
						continue;
					}
					MimeBodyPart attachPart = new MimeBodyPart();
					DataSource source = new FileDataSource(attachFilePath);
					attachPart.setDataHandler(new DataHandler(source));
					// The attachment keeps only the file's last name segment, so a resolved path
					// ending in reports/may.pdf is attached as may.pdf.
					attachPart.setFileName(attachFile.getName());
					info(String.format("Attachment from file '%s'.", attachFilePath));
					mp.addBodyPart(attachPart);
				}
			}
			if(attachments.isEmpty()) {
				info("No attachments.");
			}
			
			//---------- STAMP HEADER
			if (stampHeader != null) {				
				email.addHeader(stampHeader.getName(), stampHeader.getValue());
			}
			
			//---------- HEADERS
			for (MimeHeader header : headers) 
			{
				// Each header is resolved and added in its own try, so one bad name or value is
				// logged and the remaining headers are still added. The FROM header is also added
				// here, resolved like the rest.
				try 
				{
					info(String.format("Resolving header name pattern '%s'.", header.getName()));
					String name = parser.proceed(header.getName(), ContentFormatType.TEXT);
					info(String.format("Resolving header value pattern '%s'.", header.getValue()));
					String value = parser.proceed(header.getValue(), ContentFormatType.TEXT);
					info(String.format("Header '%s: %s'", name, value));
					email.addHeader(name, value);
				}
				catch (Exception e) {
					exception(e);
				}
			}
			if(headers.isEmpty()) {
				info("No headers.");
			}
			
			//---------- SENDING
			info("Preparing for sending.");
			email.setContent(mp);			
			// saveChanges updates the MIME headers, such as Content-Type, from the multipart set
			// just before, ahead of sending.
			email.saveChanges();
			
			info("Sending...");
			Transport.send(email);			
		} 
		catch (Exception e) 
		{
			exception(e);
		}										
		return false;
	}
	
	/**
	 * Returns the raw template text for the given id and format; the variables in it are resolved
	 * later in proceed.
	 */
	private String getMessageBodyContent(ContentFormatType contentFormatType, String templateId)
	{
		return MessageContentFromTemplate.builder()
				.context(this.context)
				.templatesDescCollection(this.templates)
				.templateId(templateId)
				.contentFormatType(contentFormatType)
				.templatesDirPath(this.templatesDirPath)
				.build()
				.get();
	}
}
