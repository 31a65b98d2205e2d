package simulateur;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One 3-byte message of a frame: its code as a byte, then its data as a signed 16-bit big-endian
 * value. Its text is the same 6 hex digits that the hex field reads, for example "0203FF".
 */
public class message
{
  byte codeOp;
  short data;

  public message(int code, int value)
  {
    codeOp = (byte) code;
    data = (short) value;
  }

  public void write(DataOutputStream out) throws IOException
  {
    out.writeByte(codeOp);
    out.writeShort(data);
  }

  public String toString()
  {
    return String.format("%02X%04X", codeOp & 0xFF, data & 0xFFFF);
  }
}
