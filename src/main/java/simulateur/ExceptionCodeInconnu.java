/*
 * Checked exception carrying a message's opcode byte and data short, with optional text; the
 * getters return them as given.
 */
package simulateur;

public class ExceptionCodeInconnu extends Exception
{
  byte codeOp;
  short data;
  ExceptionCodeInconnu(byte op,short value)
  {
    super();
    codeOp = op;
    data = value;
  }
  ExceptionCodeInconnu(byte op,short value,String mesg)
  {
    super(mesg);
    codeOp = op;
    data = value;
  }

  public byte getCodeOp()
  {
    return codeOp;
  }
  
  public short getData()
  {
    return data;
  }
}
