package msh.app.lib.req.iface;

/**
 * Runs every condition of a collection; the results are read with isAnyMatched / isAllMatched.
 */
public interface IReqProcessor {
	void proceed(IReqDescCollection reqs);

	boolean isAnyMatched();

	boolean isAllMatched();
}
