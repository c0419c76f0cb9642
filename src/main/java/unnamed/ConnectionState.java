/*
 * Groups an index, a freshly created StreamReader and a DecodeState field that starts null.
 */
package unnamed;

class ConnectionState {
    public int index = 0;
    public StreamReader reader = new StreamReader();
    public DecodeState decoder;

    public ConnectionState() {}
}
