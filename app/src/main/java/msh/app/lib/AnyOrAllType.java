/*
 * Two constants, ANY and ALL, with no behaviour of their own.
 */
package msh.app.lib;

public enum AnyOrAllType {
	ANY,
	ALL
}
