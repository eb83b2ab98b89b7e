package msh.app.lib.action.desc;

import java.io.Serializable;

import lombok.Value;

/**
 * Whether the rules after this one run when it was applied / when it was not.
 */
@Value
public class NextActionDesc implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final NextActionDesc CONTINUE = new NextActionDesc(true, true);

	boolean ifApplied;
	boolean ifNotApplied;
}
