/*
 * Builds the list of addresses an autoreply is sent from. With a fixed-sender setting it uses only
 * that address. Otherwise it collects addresses from the matched requirements, skipping
 * duplicates. It then applies the send-one rule: more than one collected address is replaced by a
 * single configured address. Call proceed() once, then read getAutoreplySendersList().
 */
package msh.app.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.lib.base.iface.IContext;

/**
 * Decides which addresses an autoreply is sent from. Nothing resets the list between calls, so a
 * second proceed() call appends to the first result.
 */
public class MultiRecipientsMatcher {
    /**
     * Insertion-ordered and duplicate-free, because every add except the fixed-sender and send-one
     * paths checks contains() first. The getter returns this same list, not a copy.
     */
    private List<String> autoreplySendersList = new ArrayList<>();
    private AutoreplyMessageActionDesc autoreply = null;
    private Message message = null;
    private IContext context = null;

    public MultiRecipientsMatcher(IContext context, AutoreplyMessageActionDesc autoreplyDesc, Message originalMessage) {
        autoreply = autoreplyDesc;
        message = originalMessage;
        this.context = context;
    }

    /**
     * Keys of matched are requirement descriptor classes. An empty map adds nothing, so with
     * non-fixed senders the list stays empty.
     */
    public void proceed(Map<Class<?>, List<String>> matched) {
        // check senders type

        if (autoreply.getAutoreplySenderIsFrom().equals(AutoreplySenderIsFromType.SENDER_IS_FIXED)) {
            String email = autoreply.getAutoreplySenderFromEmailAddress();
            info(String.format("Using for autoresponse fixed mail: '%s'", email));
            autoreplySendersList.add(email);
            return;
        }

        info("Using for auto response matched recipient(s) e-mail address(es).");

        // check requirements types

        // add senders

        for (Class<?> req : matched.keySet()) {
            // Identity comparison on the Class object. Only the recipient requirement contributes
            // its matched values directly.
            if (req == MessageRecipientReqDesc.class) {
                info("Recipient requirement.");

                List<String> list = matched.get(req);

                for (String val : list) {
                    if (!autoreplySendersList.contains(val)) {
                        info(String.format("Sender for auto response: '%s'", val));
                        autoreplySendersList.add(val);
                    }
                }
            } else {
                info(String.format("Misc requirement [%s]", req.toString()));

                // Any other requirement contributes every To and Cc recipient of the message; Bcc
                // recipients are not included.
                List<Participant> recipientsList = message.getRecipients(List.of(ParticipantType.TO, ParticipantType.CC)).stream().toList();
                info(String.format("Recipients count: '%d'", recipientsList.size()));

                for (Participant recipient : recipientsList) {
                    String recipientEmailAddress = recipient.mailAddress().getAddress();

                    if (!autoreplySendersList.contains(recipientEmailAddress)) {
                        info(String.format("Sender for auto response: '%s'", recipientEmailAddress));
                        autoreplySendersList.add(recipientEmailAddress);
                    }
                }
            }
        }

        // check senders type and sending type

        if (autoreply.getAutoreplySendSeveral().equals(AutoreplySendSeveralType.SEND_ONE) && autoreplySendersList.size() > 1) {
            info(String.format("Multiple senders and single delivery type is set. Using sender: '%s'", autoreply.getAutoreplySendOneEmailAddress()));

            autoreplySendersList.clear();
            autoreplySendersList.add(autoreply.getAutoreplySendOneEmailAddress());
        } else {
            info(String.format("Multiple recipients delivery type is set. Count: '%d'", autoreplySendersList.size()));
        }
    }

    public List<String> getAutoreplySendersList() {
        return autoreplySendersList;
    }

    /**
     * Does nothing when the context holds no IMessageProcessingTrace.
     */
    private void info(String message) {
        IMessageProcessingTrace logger = context.get(IMessageProcessingTrace.class);
        if (logger == null) return;
        logger.info(message);
    }
}
