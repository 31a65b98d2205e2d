/*
 * Swing applet front end for a TCP simulator: jbInit builds three tabs (a text trace with a hex
 * entry line, a hardware panel of toggles and sliders, a zoomable map) and a bottom bar with port,
 * start button and connection indicator. init wraps the trace area in MesTraces and creates the
 * Control that runs the server. Control reads the package-private widgets to build frames and
 * writes decoded values back into them. The start thread and serverStopped both lock ctrl, so
 * their indicator updates run one after the other.
 */
package simulateur;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import oracle.jdeveloper.layout.VerticalFlowLayout;

public class AppletSimulateur extends JApplet
{
  private JTextArea messagesTrace = new JTextArea();
  private JPanel jPanel1 = new JPanel();
  private JLabel jLabel1 = new JLabel();
  private JTextField portField = new JTextField();
  private JButton connectButton = new JButton();
  private JCheckBox networkStatus = new JCheckBox();
  
  private MesTraces traces;
  private Control ctrl;
  private JTabbedPane jTabbedPane1 = new JTabbedPane();
  private JPanel hwPanel = new JPanel();
  private VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  private JPanel RotorsPanel = new JPanel();
  private JPanel GPSPanel = new JPanel();
  private JPanel BtnsPanel = new JPanel();
  private JLabel jLabel2 = new JLabel();
  private JLabel jLabel3 = new JLabel();
  private JLabel jLabel4 = new JLabel();
  /**
   * Keeps the last 2048 appended entries; GPS writes into it and jScrollPane2 shows it.
   */
  private BoundedTextArea positions = new BoundedTextArea(2048);
  private InteractiveMap theMap = new InteractiveMap();
  /**
   * Package-private, like the toggles and sliders below, because Control reads and writes them
   * directly. jbInit later passes it to theMap.setGPS, so map and GPS refer to each other.
   */
  GPS gps = new GPS(positions, theMap);
  /**
   * Toggles labelled 0 to 7: Control packs their states into one buttons word with weights 1 to
   * 128, and recolours them from the bits of opcode 1.
   */
  JToggleButton jButton1 = new JToggleButton();
  JToggleButton jButton2 = new JToggleButton();
  JToggleButton jButton3 = new JToggleButton();
  JToggleButton jButton4 = new JToggleButton();
  JToggleButton jButton5 = new JToggleButton();
  JToggleButton jButton6 = new JToggleButton();
  JToggleButton jButton7 = new JToggleButton();
  JToggleButton jButton8 = new JToggleButton();
  private JPanel jPanel2 = new JPanel();
  private JLabel jLabel5 = new JLabel();
  /**
   * Delay in milliseconds held as text; Control.getDelay falls back to 10 when it is not a number,
   * while getNextTrame parses it with no fallback.
   */
  JTextField interleaves = new JTextField();
  private JLabel jLabel6 = new JLabel();
  private JScrollPane jScrollPane2 = new JScrollPane(positions);
  private JLabel jLabel7 = new JLabel();
  private JPanel jPanel3 = new JPanel();
  private VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();
  private JPanel jPanel4 = new JPanel();
  private VerticalFlowLayout verticalFlowLayout3 = new VerticalFlowLayout();
  private JPanel jPanel5 = new JPanel();
  private VerticalFlowLayout verticalFlowLayout4 = new VerticalFlowLayout();
  private JLabel jLabel8 = new JLabel();
  JSlider rotor1 = new JSlider();
  JSlider rotor2 = new JSlider();
  private JPanel jPanel6 = new JPanel();
  private JLabel jLabel9 = new JLabel();
  private JLabel jLabel10 = new JLabel();
  JSlider pot1 = new JSlider();
  JSlider pot2 = new JSlider();
  private JPanel jPanel7 = new JPanel();
  private JLabel jLabel11 = new JLabel();
  JSlider altitude = new JSlider();
  private JLabel jLabel12 = new JLabel();
  JSlider satellites = new JSlider();

  private JPanel jp = new JPanel();
  private JPanel textualPanel = new JPanel();
  private BorderLayout bl1 = new BorderLayout();
  private BorderLayout bl2 = new BorderLayout();
  private JLabel jl = new JLabel();
  private JTextField toSend = new JTextField();
  private JButton send = new JButton();

  
  public AppletSimulateur()
  {
  }

  private void jbInit() throws Exception
  {
    this.getContentPane().setLayout(new BorderLayout());
    this.setSize(new Dimension(500, 500));
    
    jLabel1.setText("127.0.0.1    ");
    
    portField.setPreferredSize(new Dimension(100, 24));
    portField.setMinimumSize(new Dimension(70, 24));
    // When this port is busy, Control.startServer moves on to the next ones and reports the port
    // it used in the trace, not in this field.
    portField.setText("5000");
    portField.setSize(new Dimension(70, 24));
    
    connectButton.setText("Start Server");
    connectButton.addActionListener(new ActionListener()
    {

      public void actionPerformed(ActionEvent e)
      {
        connectButton_actionPerformed(e);
      }
    });
    networkStatus.setSelected(false);
    // Paints the indicator red with "TCP not connected" before ctrl exists, since the handler
    // touches only widgets. A later click on the checkbox also goes only through this handler and
    // starts or stops nothing.
    networkStatus_actionPerformed();
    networkStatus.addActionListener(new ActionListener()
    {

      public void actionPerformed(ActionEvent e)
      {
        networkStatus_actionPerformed();
      }
    });

    hwPanel.setLayout(verticalFlowLayout1);
    BtnsPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    BtnsPanel.setLayout(verticalFlowLayout2);
    jLabel2.setText("Rotor 1:");
    jLabel3.setText("                Rotor 2:");
    jLabel4.setText("GPS card");
    gps.setPreferredSize(new Dimension(100, 100));
    gps.setMinimumSize(new Dimension(100, 100));
    gps.setMaximumSize(new Dimension(100, 100));
    gps.setBorder(BorderFactory.createLineBorder(Color.black,1));
    gps.setBackground(new Color(115, 165, 255));
    jButton1.setText("0");
    jButton2.setText("1");
    jButton3.setText("2");
    jButton4.setText("3");
    jButton5.setText("4");
    jButton6.setText("5");
    jButton7.setText("6");
    jButton8.setText("7");
    jLabel5.setText("Messages interleaves:");
    interleaves.setColumns(5);
    interleaves.setText("2000");
    interleaves.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel6.setText("ms");
    jScrollPane2.setPreferredSize(new Dimension(300, 100));
    jScrollPane2.setMinimumSize(new Dimension(300, 100));
    jLabel7.setText("Buttons card");
    jPanel4.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    jPanel4.setLayout(verticalFlowLayout3);
    jPanel5.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    jPanel5.setLayout(verticalFlowLayout4);
    jLabel8.setText("Status ");
    // Rotors run 0 to 255 and potentiometers 0 to 1023; the slider model clamps any value set by
    // updateValues that falls outside its range.
    rotor1.setPreferredSize(new Dimension(100, 16));
    rotor1.setMaximum(255);
    rotor2.setPreferredSize(new Dimension(100, 16));
    rotor2.setMaximum(255);
    jLabel9.setText("Potentiometer 1:");
    jLabel10.setText("Potentiometer 2:");
    pot1.setPreferredSize(new Dimension(100, 16));
    pot1.setMaximum(1023);
    pot2.setPreferredSize(new Dimension(100, 16));
    pot2.setMaximum(1023);
    jLabel11.setText("Altitude:");
    altitude.setPreferredSize(new Dimension(100, 16));
    // Altitude spans the whole short range, so every short from updateValues fits; satellites run
    // 0 to 31.
    altitude.setMinimum(Short.MIN_VALUE);
    altitude.setMaximum(Short.MAX_VALUE);
    jLabel12.setText("   Satellites:");
    satellites.setPreferredSize(new Dimension(100, 16));
    satellites.setMaximum(31);
    jp.setLayout(bl2);
    
    messagesTrace.setFont(new Font("Monospaced", Font.PLAIN, 14));
    JScrollPane jScrollPane1 = new JScrollPane(messagesTrace);
    jl.setText("Code hexad\u00e9cial \u00e0 envoyer");
    send.setText("Send");
    send.addActionListener(new ActionListener()
    {

      public void actionPerformed(ActionEvent e)
      {
        send_actionPerformed();
      }
    });
    toSend.setColumns(20);
    toSend.addActionListener(new ActionListener()
    {

      public void actionPerformed(ActionEvent e)
      {
        send_actionPerformed();
      }
    });

    jp.add(jl, BorderLayout.WEST);
    jp.add(toSend, BorderLayout.CENTER);
    jp.add(send, BorderLayout.EAST);
    textualPanel.setLayout(bl1);
    textualPanel.add(jp, BorderLayout.NORTH);
    textualPanel.add(jScrollPane1, BorderLayout.CENTER);
    
    
    jTabbedPane1.addTab("Textual trace",textualPanel);
    RotorsPanel.add(jLabel2, null);
    RotorsPanel.add(rotor1, null);
    RotorsPanel.add(jLabel3, null);
    RotorsPanel.add(rotor2, null);
    GPSPanel.add(gps, null);
    GPSPanel.add(jScrollPane2, null);
    jPanel3.add(jButton1, null);
    jPanel3.add(jButton2, null);
    jPanel3.add(jButton3, null);
    jPanel3.add(jButton4, null);
    jPanel3.add(jButton5, null);
    jPanel3.add(jButton6, null);
    jPanel3.add(jButton7, null);
    jPanel3.add(jButton8, null);
    BtnsPanel.add(jLabel7, null);
    BtnsPanel.add(jPanel3, null);
    hwPanel.add(jPanel4, null);
    hwPanel.add(BtnsPanel, null);
    jPanel4.add(jLabel4, null);
    jPanel4.add(GPSPanel, null);
    jPanel2.add(jLabel5, null);
    jPanel2.add(interleaves, null);
    jPanel2.add(jLabel6, null);
    jPanel5.add(jLabel8, null);
    jPanel5.add(jPanel6, null);
    jPanel5.add(RotorsPanel);
    jPanel5.add(jPanel7, null);
    jPanel6.add(jLabel9, null);
    jPanel6.add(pot1, null);
    jPanel6.add(jLabel10, null);
    jPanel6.add(pot2, null);
    jPanel5.add(jPanel2);
    jPanel7.add(jLabel11, null);
    jPanel7.add(altitude, null);
    jPanel7.add(jLabel12, null);
    jPanel7.add(satellites, null);
    hwPanel.add(jPanel5, null);
    jTabbedPane1.addTab("Hardware interface", hwPanel);
    jTabbedPane1.addTab("Zoom",theMap);
    theMap.setGPS(gps);
    this.getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
    jPanel1.add(jLabel1, null);
    jPanel1.add(portField, null);
    jPanel1.add(connectButton, null);
    jPanel1.add(networkStatus, null);
    this.getContentPane().add(jPanel1, BorderLayout.SOUTH);
  }

  /**
   * Order matters: Control needs the MesTraces built on messagesTrace. Any exception is only
   * printed, and the applet keeps whatever was built so far.
   */
  public void init()
  {
    try
    {
      this.jbInit();
      traces = new MesTraces(messagesTrace);
      ctrl = new Control(traces,this);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public void start()
  {
  }

  public void stop()
  {
  }

  public void destroy()
  {
  }

  /**
   * Reached through Control.threadStopped when the connection's thread ends; unticking the
   * indicator re-enables the start button for the next client.
   */
  public void serverStopped()
  {
    synchronized (ctrl)
    {
	    networkStatus.setSelected(false);
	    networkStatus_actionPerformed();
    }
  }
  
  /**
   * startServer waits in accept() until a client connects, so it runs on its own thread while the
   * start button stays disabled. A non-numeric port makes parseInt throw here.
   */
  private void connectButton_actionPerformed(ActionEvent e)
  {
    if (!networkStatus.isSelected())
    {
      final int port = Integer.parseInt(portField.getText());
      // Disabled before the thread starts, so a second click cannot launch another startServer
      // while accept is waiting.
      connectButton.setEnabled(false);
      new Thread()
      {
        public void run()
        {
          // serverStopped waits for ctrl, so a client that leaves at once is shown after this.
          synchronized (ctrl)
          {
            // startServer returns true only after a client has connected and the ReturningThread
            // has started, so green means a client is attached.
            networkStatus.setSelected(ctrl.startServer(port));
            networkStatus_actionPerformed();
          }
        }
      }.start();
    }
    else
    {
      networkStatus.setSelected(false);
      networkStatus_actionPerformed();
    }
  }

  /**
   * Maps the checkbox state to a colour, a text and whether the start button can be pressed; each
   * caller sets the selection first, then calls this.
   */
  private void networkStatus_actionPerformed()
  {
    if (networkStatus.isSelected())
    {
      networkStatus.setBackground(Color.GREEN);
      networkStatus.setText("TCP connected");
      connectButton.setEnabled(false);
    }
    else
    {
      networkStatus.setBackground(Color.RED);
      networkStatus.setText("TCP not connected");
      connectButton.setText("Start Server");      
      connectButton.setEnabled(true);
    }
  }

	/**
	 * Reads space-separated hex in which every 6 digits form one message: the top two digits are
	 * the opcode and the lower four the data. Tokens shorter than 6 are joined with the following
	 * ones while the total stays within 6 characters, so "02 03FF" becomes 0203FF. A longer token
	 * is cut into 6-digit pieces, and a shorter last piece is read alone. Non-hex text makes
	 * parseInt throw out of this handler.
	 */
	private void send_actionPerformed()
	{
		String[] messages = toSend.getText().split(" ");
		// One slot per opcode 0..51; status marks which opcodes this input set. Others are skipped.
		boolean[] status=new boolean[52];
		short[] values=new short[52];
		for (int i=0;i<status.length;i++)
		{
			status[i]=false;
		}
		// Text made only of spaces splits into no tokens and returns here; an empty field gives
		// one empty token, which parses nothing.
		if (messages.length==0)
		{
			return;
		}
		
		String message = "";
		
		for (int i=0;i<messages.length;i++)
		{
			message=messages[i];
			// Joining stops before 6 characters would be exceeded, so "0203 FFFF" stays two
			// messages, each read as opcode 0 (data 515, then FFFF = -1).
			while ((message.length()<6) && (messages.length>i+1) && (message.length()+messages[i+1].length()<=6))
			{
				i++;
				message+=messages[i];
			}
			while (message.length()>0)
			{
				int intMessage=0;
				if (message.length()<=6)
				{
				    intMessage = Integer.parseInt(message, 16);  // Parse message as hex
					message = "";
				}
				else
				{
					intMessage= Integer.parseInt(message.substring(0,6), 16);
					message=message.substring(6);
				}
				// Example: 0x0203FF = 132095; 132095/65536 = 2 is the opcode and 132095%65536 =
				// 1023 the data. The casts wrap, so opcodes 0x80 to 0xFF become negative bytes and
				// data above 0x7FFF becomes negative shorts.
				byte codeOp=(byte)(intMessage/65536);
				short data=(short)(intMessage%65536);
				// Opcodes 52 to 127 have no slot and are dropped; a repeated opcode keeps its last
				// value.
				if (codeOp>=0 && codeOp<status.length)
				{
					status[codeOp]=true;
					values[codeOp]=data;
				}
				else
				{
					// 808080 gives opcode 0x80, wrapped to -128, and data 0x8080 = 32896, wrapped
					// to -32640: the same end marker Control.getNextTrame appends. Only here are
					// the collected slots applied and the field cleared. Tokens after the marker
					// are ignored, and without the marker everything parsed is discarded.
					if (codeOp==-128&&data==-32640)
					{
					    ctrl.updateValues(status, values);
					    toSend.setText("");
					    this.repaint();
					    return;
					}
				}
			}
		}
		repaint();
	}
}
