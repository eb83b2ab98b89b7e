/*
 * Puts the desc's text before the current subject and sets the result as the MIME-encoded Subject
 * header, always reporting the action as applied.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import lombok.SneakyThrows;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Puts the desc's text, and a space, before the subject.
 */
public class SubjectModifyAction extends ActionBase<SubjectModifyActionDesc> {
    public SubjectModifyAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @SneakyThrows
    @Override
    public boolean proceed(SubjectModifyActionDesc desc) {
        // For example, the text "[EXT]" and the subject "Hello" give "[EXT] Hello". trim drops the
        // joining space when either side is empty. The text is used as given, not resolved for
        // variables.
        String subject = "%s %s".formatted(desc.getText(), message.getSubject()).trim();
        info("New subject: %s", subject);
        message.setHeader(Header.SUBJECT, MimeUtility.encodeText(subject));
        return true;
    }
}
