/*
 * Abstract text output whose error method prefixes "ERROR: " and routes the text through emit.
 */
package unnamed;

public abstract class MessageSink {

    public abstract void emit(String message);

    public void error(String message) {
        emit("ERROR: " + message);
    }
}
