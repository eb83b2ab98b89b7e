package msh.app.lib.iface;

/**
 * A rule of a rules group: it has an id, and ActionProcessor checks its scheduler.
 */
public interface IRule {
	String getId();
}
