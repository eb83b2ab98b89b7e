package msh.app.lib.settings;

import java.time.ZoneId;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescAdapter;
import msh.app.lib.iface.IRule;
import msh.app.lib.req.desc.SchedulerReqDesc;

/**
 * A rule: conditions, exceptions, scheduler (always on by default), its actions and what follows it.
 */
@Getter
@Setter
public class Rule extends ActionDescAdapter implements IRule {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public Rule() {
		setScheduler(new SchedulerReqDesc(true, ZoneId.systemDefault().getId(), List.of()));
	}

	@Override
	public String getActionName() {
		return name;
	}
}
