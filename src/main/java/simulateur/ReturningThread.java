package simulateur;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The connection thread: sends a frame every Control.getDelay() ms and applies the frames that the
 * client sends back. One wait for the client's bytes lasts at most timeout ms, so that the frames
 * still go out on time.
 */
public class ReturningThread extends Thread
{
  private DataInputStream inStream;
  private DataOutputStream outStream;
  private MesTraces trace;
  private int timeout;
  private Socket toClientSocket;
  private Control ctrl;
  // The frame being received: which opcodes 0..51 it set, their values and its messages.
  private boolean[] status = new boolean[52];
  private short[] values = new short[52];
  private Trame received = new Trame();

  public ReturningThread(DataInputStream in, DataOutputStream out, MesTraces stream, int timeout,
    Socket socket, Control control)
  {
    inStream = in;
    outStream = out;
    trace = stream;
    this.timeout = timeout;
    toClientSocket = socket;
    ctrl = control;
  }

  public void run()
  {
    byte[] bytes = new byte[3];
    int read = 0;
    long nextTrame = System.currentTimeMillis() + ctrl.getDelay();
    try
    {
      while (read >= 0)
      {
        if (System.currentTimeMillis() >= nextTrame)
        {
          Trame t = ctrl.getNextTrame();
          t.write(outStream);
          trace.write("[Sent] " + t + "\n");
          nextTrame = System.currentTimeMillis() + ctrl.getDelay();
        }
        toClientSocket.setSoTimeout((int) Math.max(1, Math.min(timeout, nextTrame - System.currentTimeMillis())));
        try
        {
          // A message may come in parts: the bytes already read wait for the rest.
          int n = inStream.read(bytes, read, 3 - read);
          read = (n < 0) ? n : read + n;
        }
        catch (SocketTimeoutException e)
        {
        }
        if (read == 3)
        {
          read = 0;
          try
          {
            receive(bytes[0], (short) ((bytes[1] << 8) | (bytes[2] & 0xFF)));
          }
          catch (ExceptionCodeInconnu e)
          {
            trace.write("[Warning] " + e.getMessage() + ", message skipped\n");
          }
        }
      }
      trace.write("[Client closed the connection]\n");
    }
    catch (IOException e)
    {
      trace.write("[Error] Connection lost: " + e.getMessage() + "\n");
    }
    finally
    {
      try
      {
        inStream.close();
        outStream.close();
      }
      catch (IOException e)
      {
      }
      try
      {
        toClientSocket.close();
      }
      catch (IOException e)
      {
      }
      ctrl.threadStopped();
    }
  }

  /**
   * Keeps codes 0..51 until the end message, which applies the frame and starts a new one.
   */
  private void receive(byte codeOp, short data) throws ExceptionCodeInconnu
  {
    message m = new message(codeOp, data);
    if (codeOp == -128 && data == -32640)
    {
      received.add(m);
      ctrl.updateValues(status, values);
      trace.write("[Received] " + received + "\n");
      status = new boolean[52];
      values = new short[52];
      received = new Trame();
    }
    else if (codeOp < 0 || codeOp >= status.length)
    {
      throw new ExceptionCodeInconnu(codeOp, data,
        String.format("Unknown code %02X with data %04X", codeOp & 0xFF, data & 0xFFFF));
    }
    else
    {
      status[codeOp] = true;
      values[codeOp] = data;
      received.add(m);
    }
  }
}
