package msh.app.lib.req.desc.iface;

import java.io.Serializable;

import msh.lib.base.IntervalUnitType;

/**
 * Loop protection: at most getMaxValue messages per getIntervalValue getPer.
 */
public interface IMessageCountProtectionReqDesc extends Serializable, Cloneable {
	boolean isActive();

	int getMaxValue();

	int getIntervalValue();

	IntervalUnitType getPer();

	Object clone() throws CloneNotSupportedException;
}
