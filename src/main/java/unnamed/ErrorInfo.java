/*
 * Contract for a code and message pair, implemented by ErrorCode.
 */
package unnamed;

public interface ErrorInfo {

	public String getCode();

	public String getMessage();

}
