/*
 * Contract for delivering a MIME message, with a trace attached to record processing.
 */
package msh.app.lib.sendmessage;

import jakarta.mail.internet.MimeMessage;

import msh.app.lib.log.iface.IMessageProcessingTrace;

public interface SendMessageService {
	void setMessageProcessingTrace(IMessageProcessingTrace messageProcessingTrace);

	void send(MimeMessage message);
}
