/**
 * A byte array with a read/write position, used for the 16-byte settings record
 * (GameScreen.readSaveByte/writeSaveByte set pos, then use data[pos++]).
 */
final class ByteStream {
    byte[] data;
    int pos;

    /**
     * pos starts at 0; the array is kept as given, so writes land in the caller's array.
     */
    ByteStream(byte[] data) {
        this.data = data;
    }
}
