/*
 * Unchecked exception that may carry an ErrorInfo; toString prints its code and message when
 * present, otherwise the standard RuntimeException text.
 */
package unnamed;

public class ErrorException extends RuntimeException {

	private ErrorInfo info;

	public ErrorException(ErrorInfo info) {
		this.info = info;
	}
	public ErrorException(String message) {
		super(message);
	}

	/**
	 * A wrapped cause is always tagged UNSPECIFIED.
	 */
	public ErrorException(Throwable cause) {
		super(cause);
		this.info = ErrorCode.UNSPECIFIED;
	}

	public ErrorInfo getInfo() {
		return info;
	}

	@Override
	public String toString() {
		if (info == null) {
			return super.toString();
		}
		return "exception: "+info.getCode()+" "+info.getMessage();
	}
}
