/*
 * Fixed catalogue of errors, each pairing a string code with a message and exposing both through
 * ErrorInfo so ErrorException can carry and print them. Codes are not unique: UNSPECIFIED and
 * SOCKET_WRITE_EXCEPTION_51040 both use -100, so compare constants rather than code strings.
 */
package unnamed;

/**
 * Support error code
 */
public enum ErrorCode implements ErrorInfo {
	NORMAL("0", "normal staus"),
	UNSPECIFIED("-100","unknown exception"),
	SOCKET_WRITE_EXCEPTION_51040("-100","51040 socket write exception"),
	SOCKET_TIMEOUT_51040("-101","51040 socket read timeout"),
	SOCKET_DISCONNECT_51040("-102", "51040 socket disconnect"),
	SOCKET_TIMEOUT_51030("-103", "51030 socket timeout"),
	SOCKET_DISCONNECT_51030("-104", "51030 socket disconnect"),
	ENCODER_EXCEPTION("-105", "encode run exception");

	private String code;
	private String message;

	ErrorCode(String code, String msg){
		this.code = code;
		this.message = msg;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
