/*
 * Runtime exception that carries a ServerError, with a static check that turns an empty
 * ResultContainer into a thrown exception.
 */
package jp.quatenex.linecamera.android.resource.exception;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.ServerError;

public class ServerErrorException extends RuntimeException {

    private static final long serialVersionUID = 5367734979368603320L;

    /**
     * Defaults to an empty ServerError, so toString has something to delegate to even when
     * setServerError is never called.
     */
    private ServerError serverError = new ServerError();

    public ServerErrorException() {
    }

    public ServerErrorException(String errorMessage) {
        super(errorMessage);
    }


    public void setServerError(ServerError error) {
        this.serverError = error;
    }

    @Override
    public String toString(){
        return serverError.toString();
    }

    /**
     * A non-empty container passes silently. An empty one throws whatever the container's error
     * builds, or an InvalidResponseException when no error is attached.
     */
    public static void checkError(ResultContainer resultContainer)
            throws ServerErrorException, InvalidResponseException {
        if (!resultContainer.isEmpty()) {
            return;
        }

        ServerError error = resultContainer.error;
        if (error != null) {
            throw error.buildException();
        } else {
            throw new InvalidResponseException("server data empty");
        }
    }
}
