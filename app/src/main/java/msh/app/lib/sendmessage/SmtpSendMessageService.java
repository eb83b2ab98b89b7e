/*
 * Delivers messages over SMTP to localhost. send copies the message into a session built from
 * buildProperties and hands the copy to Transport. A failure is recorded on the trace set through
 * the setter, or raised as IllegalStateException when no trace is set.
 */
package msh.app.lib.sendmessage;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import lombok.NoArgsConstructor;
import lombok.Setter;

import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.log.iface.IMessageProcessingTrace;

@NoArgsConstructor
public class SmtpSendMessageService implements SendMessageService {

	@Setter
	private IMessageProcessingTrace messageProcessingTrace;

	@Override
	public void send(MimeMessage message) {
		try {
			Session session = Session.getInstance(buildProperties());
			// Transport.send uses the message's own session. The message is serialized and
			// re-parsed into the new session so that this host and port are used.
			MimeMessage copy = new MimeMessage(session, MimeMessageHelper.toInputStream(message));
			Transport.send(copy);
		} catch (MessagingException | IOException e) {
			logException(e);
		}
	}

	private Properties buildProperties() {
		Properties props = new Properties();
		props.put("mail.host", "localhost");
		// Without the mail.smtp.port system property the SMTP default port 25 is used.
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		props.put("mail.transport.protocol", "smtp");
		return props;
	}

	/**
	 * The failure goes to the trace; without a trace it reaches the caller.
	 */
	private void logException(Exception e) {
		Optional.ofNullable(messageProcessingTrace)
				.orElseThrow(() -> new IllegalStateException("Message not sent", e))
				.exception(e);
	}

}
