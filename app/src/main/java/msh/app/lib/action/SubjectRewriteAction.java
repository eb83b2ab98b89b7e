/*
 * Replaces the whole subject with the desc's pattern after resolving its variables, then sets it
 * MIME-encoded. It always reports the action as applied. Nothing of the old subject survives
 * unless the pattern refers to it through a variable, as the example above does.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import lombok.SneakyThrows;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Replaces the subject by the desc's pattern with its variables resolved, e.g. "[EXT] {subject}".
 */
public class SubjectRewriteAction extends ActionBase<SubjectRewriteActionDesc> {
    public SubjectRewriteAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @SneakyThrows
    @Override
    public boolean proceed(SubjectRewriteActionDesc desc) {
        String subject = resolve(desc.getPattern());
        info("New subject: %s", subject);
        message.setHeader(Header.SUBJECT, MimeUtility.encodeText(subject));
        return true;
    }
}
