/**
 * Contract for a block checksum: its length and a block's value.
 */
public interface CRC {
  int getCRCLength();

  long calcCRC(byte[] block);
}
