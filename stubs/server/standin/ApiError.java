package standin;

/**
 * Part of the stand-in server (see StandInServer): a refusal, answered with a non-2xx status and the company
 * server's error envelope {"records":{"userMessage":"...","applicationCode":"..."}}.
 */
final class ApiError extends RuntimeException {
    final int status;
    final String applicationCode;

    ApiError(int status, String userMessage) {
        this(status, userMessage, null);
    }

    ApiError(int status, String userMessage, String applicationCode) {
        super(userMessage);
        this.status = status;
        this.applicationCode = applicationCode;
    }
}
