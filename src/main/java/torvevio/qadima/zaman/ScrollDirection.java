/*
 * Declares an enum of three scroll directions, where NONE means no movement.
 */
package torvevio.qadima.zaman;

public enum ScrollDirection {

	NONE,

	DOWN,

	UP
}
