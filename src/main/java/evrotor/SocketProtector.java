/*
 * Callback for one descriptor number; FilterService backs it with VpnService.protect.
 */
package evrotor;

public interface SocketProtector {
	boolean protect(int fd);
}
