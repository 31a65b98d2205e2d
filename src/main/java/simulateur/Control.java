/*
 * Runs the simulator's TCP side and converts between the applet's widgets and frames. startServer
 * binds a listening socket, trying up to 51 consecutive ports, waits in accept for one client,
 * then hands both data streams to a ReturningThread. getNextTrame reads the applet's toggles,
 * sliders and GPS into a Trame of numbered messages that ends with an end marker. updateValues
 * writes decoded slots back onto the same widgets. When the thread stops, threadStopped tells the
 * applet, or, with no applet, closes everything and exits.
 */
package simulateur;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Control
{
  private ServerSocket listenSocket = null; 
  private Socket toClientSocket = null;
  private DataInputStream inStream = null;
  private DataOutputStream outStream = null;
  private ReturningThread theThread = null;
  private MesTraces trace = null;
  private AppletSimulateur applet = null;

  public Control(MesTraces stream)
  {
    trace = stream;
  }
  
  public Control (MesTraces stream, AppletSimulateur as)
  {
	  trace = stream;
	  applet = as;
  }
  
  public boolean startServer(int port)
  {
    return startServer(port, false);
  }

  /**
   * Start the TCP server.
   *    The primary loop is a dedicated thread
   * @param isARestart Is it a normal connection, or a restart after a reset
   * @return <pre>
   *    true -> connected
   *   false -> not connected
   * </pre>
   */
  public boolean startServer(int port, boolean isARestart)
  {
    trace.write("[Starting TCP server]\n");
    // Clears the previous client's streams and thread first, so a failed start leaves none of them
    // set.
    inStream = null;
    outStream = null;
    toClientSocket = null;
    theThread = null;
    try 
    {
      boolean connected = false;
      int essai = 0;
      // Once bound, the listening socket is kept, and the next start only calls accept again.
      if (listenSocket==null)
      {
        while ((!connected) && essai <= 50) 
        {
          try 
          {
            listenSocket = new ServerSocket(port);
            listenSocket.setReuseAddress(true);
            connected = true;
          }
          catch (IOException e) 
          {
            trace.write("[Warning] Port " +port+ " still in use.\n");
            essai++;
            // Example: if 5000 is busy the loop moves to 5001, and so on up to port+50; only the
            // trace tells which port was taken.
            port++;
            trace.write("[Warning] Using another port:" +port+ "\n");
          }
        }
        if (!connected) 
        {
          trace.write("[Error] Did not find any open port.\n");
          return false;
        }
      }
      toClientSocket = listenSocket.accept();// On attend une connexion client
      inStream = new DataInputStream(
        toClientSocket.getInputStream());// On recupere les infos envoyees par le client
      outStream = new DataOutputStream(
        toClientSocket.getOutputStream());// On envoie les infos au client

      trace.write("[Starting listening thread]\n");
      theThread = new ReturningThread(inStream, outStream, trace, 100,
        toClientSocket, this);
      theThread.start();
      // Frame numbering restarts at 0 for each new client.
      trameNumber=0;
      return true;
    } 
    catch (IOException f) 
    {
      // Any I/O failure closes and drops the sockets and retries once with isARestart set. A second
      // failure gives up.
      try
      {
        // Close errors are ignored; listenSocket is nulled so the retry binds a new socket.
        if (toClientSocket!=null)
          toClientSocket.close();
        listenSocket.close();
      }
      catch (IOException g)
      {
      }
      listenSocket = null;
      // The search loop may already have moved port, so the retry starts from the last port tried.
      if (!isARestart)
        return startServer(port, true);
      else
      {
        trace.write("[Server failed to start]\n");
        return false;
      }
    }
  }

  /**
   * Each close is tried on its own and any exception, including one from a null field, is
   * swallowed, so a partly opened connection is closed as far as it got.
   */
  public void stopServer()
  {
    try
    {
      inStream.close();
    } catch (Exception f)
    {
    }
    try
    {
      outStream.close();
    } 
    catch (Exception f)
    {
    }
    try
    {
      toClientSocket.close();
    } catch (Exception f)
    {

    }
    try
    {
      listenSocket.close();
    } catch (Exception f)
    {
    }
    trace.write("[TCP Connection closed]\n");
    trace.write("\n------------------\n");
    inStream = null;
    outStream = null;
    toClientSocket = null;
    theThread = null;
    if (applet==null)
    {
      // Fin du programme Ok
      System.exit(0);
    }
    
  }

  /**
   * With an applet, only the indicator is reset here; the sockets are left as they are.
   */
  public void threadStopped()
  {
	  if (applet!=null)
	  {
		  applet.serverStopped();
	  }
	  else
	  {
		  stopServer();
	  }
  }

  /**
   * A short, so it wraps from 32767 to -32768.
   */
  private short trameNumber=0;
  
  public Trame getNextTrame()
  {
	  Trame t=new Trame();
	  t.add(new message(0,trameNumber));
	  trameNumber++;
	  // Toggle i adds 2^i: with toggles 0 and 3 selected the word is 1 + 8 = 9.
	  short bts=(short) ((applet.jButton1.isSelected()?1:0)+
			  			(applet.jButton2.isSelected()?2:0)+
			  			(applet.jButton3.isSelected()?4:0)+
			  			(applet.jButton4.isSelected()?8:0)+
			  			(applet.jButton5.isSelected()?16:0)+
			  			(applet.jButton6.isSelected()?32:0)+
			  			(applet.jButton7.isSelected()?64:0)+
			  			(applet.jButton8.isSelected()?128:0));
	  t.add(new message(1,bts)); // Buttons
	  t.add(new message(2,applet.pot1.getValue())); // Potentiometer 1
	  t.add(new message(3,applet.pot2.getValue())); // Potentiometer 2
	  t.add(new message(4,applet.rotor1.getValue())); // Rotor 1
	  t.add(new message(5,applet.rotor2.getValue())); // Rotor 2
	  t.add(new message(10,1)); // GPS quality
	  Point2D.Double p=applet.gps.getNextPosition();
	  // Each coordinate becomes hundredths plus a remainder in millionths: 12.345678 gives x1 =
	  // 1234 and x2 about 5678. The sign stays in the first part, and the remainder is made
	  // non-negative. The *100 cast wraps beyond about ±327.67.
	  short x1= (short) (p.getX()*100);
	  short x2= (short) Math.abs((int) ((p.getX()-x1/100.0)*1000000));
	  short y1= (short) (p.getY()*100);
	  short y2= (short) Math.abs((int) ((p.getY()-y1/100.0)*1000000));
	  t.add(new message(11,x1));
	  t.add(new message(12,x2));
	  t.add(new message(13,y1));
	  t.add(new message(14,y2)); // GPS lattitude and longitude
	  t.add(new message(15,applet.altitude.getValue())); // GPS altitude
	  t.add(new message(16,applet.gps.getVitesse()));  //GPS vitesse
	  t.add(new message(17,applet.gps.getAngle()));   //GPS heading
	  t.add(new message(18,applet.satellites.getValue())); // GPS satellite
	  // Hour, minute and second come from the local clock at the moment the frame is built.
	  Calendar c=new GregorianCalendar();
	  t.add(new message(19,c.get(Calendar.HOUR_OF_DAY))); // GPS heure
	  t.add(new message(20,c.get(Calendar.MINUTE))); // GPS minute
	  t.add(new message(21,c.get(Calendar.SECOND))); // GPS seconde
	  t.add(new message(50,Integer.parseInt(applet.interleaves.getText()))); //Delay between messages
	  t.add(new message(128,32896)); //Code of end trame
	  return t;
  }
  
  private Color valToColor(short s,int mask)
  {
    Color on=	Color.green;
    Color off=	Color.red;
	if ((s&mask)!=0)
		return on;
	else
		return off;
  }
  
  /**
   * Buttons are recoloured from slot 1 on every call, whether or not it is flagged; when called
   * from send, an unflagged slot holds 0 and all eight turn red. Other widgets change only for
   * flagged slots, and slots not named here are ignored.
   */
  public void updateValues(boolean[] status,short[] values)
  {
    applet.jButton1.setBackground(valToColor(values[1],1));
    applet.jButton2.setBackground(valToColor(values[1],2));
    applet.jButton3.setBackground(valToColor(values[1],4));
    applet.jButton4.setBackground(valToColor(values[1],8));
    applet.jButton5.setBackground(valToColor(values[1],16));
    applet.jButton6.setBackground(valToColor(values[1],32));
    applet.jButton7.setBackground(valToColor(values[1],64));
    applet.jButton8.setBackground(valToColor(values[1],128)); 
    if (status[2]==true)
    	applet.pot1.setValue(values[2]); //Potentiometer 1
    if (status[3]==true)
    	applet.pot2.setValue(values[3]); // Potentiometer 2
    if (status[4]==true)
    	applet.rotor1.setValue(values[4]); // Rotor 1
    if (status[5]==true)
    	applet.rotor2.setValue(values[5]); // Rotor 2
    // If any coordinate part arrives, the missing parts come from the GPS's current position, so
    // sending only slot 13 moves the first latitude part and keeps the rest.
    if (status[11]!=false || status[12]!=false || status[13]!=false || status[14]!=false)
    {
    	if (status[11]==false)
    		values[11]=applet.gps.getCurrentLong1();
    	if (status[12]==false)
    		values[12]=applet.gps.getCurrentLong2();
    	if (status[13]==false)
    		values[13]=applet.gps.getCurrentLat1();
    	if (status[14]==false)
    		values[14]=applet.gps.getCurrentLat2();
    	applet.gps.add(values[11],values[12],values[13],values[14]);
    }
    if (status[15]==true)
    	applet.altitude.setValue(values[15]); // GPS altitude
    if (status[18]==true)
    	applet.satellites.setValue(values[18]); // GPS satellites
    if (status[50]==true)
    	applet.interleaves.setText(""+values[50]); //Delay between messages in ms
  }

  /**
   * Falls back to 10 when the field is not a whole number.
   */
  public int getDelay()
  {
	  int res=10;
	  try
	  {
		  res=Integer.parseInt(applet.interleaves.getText());
	  }
	  catch (Exception e)
	  {
	  }
	  return res;
  }
}
