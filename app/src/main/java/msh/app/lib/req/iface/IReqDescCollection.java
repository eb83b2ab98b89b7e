package msh.app.lib.req.iface;

import java.io.Serializable;
import java.util.List;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.req.desc.MessageRecipientReqDesc;

/**
 * The conditions (or exceptions) of a rule and whether any or all of them must match.
 */
public interface IReqDescCollection extends List<MessageRecipientReqDesc>, Serializable {
	AnyOrAllType getConditionState();
}
