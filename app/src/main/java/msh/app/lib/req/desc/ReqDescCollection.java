/*
 * A list of recipient conditions that carries whether any or all must match; conditionState is
 * fixed at construction.
 */
package msh.app.lib.req.desc;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.req.iface.IReqDescCollection;

@Getter
@AllArgsConstructor
public class ReqDescCollection extends ArrayList<MessageRecipientReqDesc> implements IReqDescCollection {
	private static final long serialVersionUID = 1L;

	private final AnyOrAllType conditionState;
}
