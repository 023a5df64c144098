package Serialio.xmodem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

public class XModemPort implements XModem, XMConstants {

	private  String xmpVer = "1.6";
	
	private OutputStream m_streamOut;
	private InputStream m_streamIn;
        private RcvTask reader;
        private SndTask writer;

	private RandomAccessFile m_fileInput;
	private RandomAccessFile m_fileOutput;
	private File m_fileOutputDescr;

	private int m_byteCnt;
	private int m_checksum;
	private String m_xModemFileName;
	private byte[] m_txBuffer;
	private byte[] m_rxBuffer;
	private int m_fileSent;
	private int m_fileReceived;
	private int m_fileSkipped;
	private int m_rxBytesLeft;

	private Vector m_listeners;

	private FileOutputStream m_logFile;

	/*  XMODEM variables  */
	private int m_filesLeft = 0;
	private long m_txBytesLeft = 0;
	private char m_xmitType = BINARY;
	private boolean m_recvFlag;
	private boolean m_sendFlag;
	private boolean m_batchFlag;
	private boolean m_crcMode;
	private boolean m_delFlag;
	private boolean m_longPack = true;

	private boolean m_mdm7Bat;
	private boolean m_YmodemBat = false;
	private boolean m_tooBusy;
	private boolean m_delayFlag;
	private boolean m_noEot = true;
	private boolean m_canCan;
	private boolean m_YmodemG;
	private boolean m_checkLength;
	private boolean canCancelFlag = false;

	private int m_nbChr;
	//Bytes transferred so far, for progress notification
	private long m_currentBytes;
	private int startRxRetryTime = 0;
    private int startRxRetryCount = 60;
    private int startRxSwapCount = 30;
    private boolean closeOnCancel = false;
    private Logger logger = Logger.getLogger(getClass());
	
	public XModemPort() 
	{
		initVars();
	}

	/**
	* Creates XModemPort object and initializes it with input/output streams
	* @see Serialio.xmodem.XModemPort
	*/

	public XModemPort(OutputStream streamOut, InputStream streamIn) 
	{
		initVars();
		m_streamOut = streamOut;
		m_streamIn = streamIn;
	}

	/**
	* Sets the output stream to send
	* @see java.io.OutputStream
	*/

	public void setOutputStream(OutputStream stream) 
	{
		m_streamOut = stream;
	}

	public OutputStream getOutputStream() 
	{
		return m_streamOut;
	}

	/**
	* Sets the input stream to receive responses from a remote host
	* @see java.io.InputStream
	*/

	public void setInputStream(InputStream stream) 
	{
		m_streamIn = stream;
	}

	public InputStream getInputStream() 
	{
		return m_streamIn;
	}

	/**
	* Sets the buffer for sending data from.
	*/

	public void setTxBuffer(byte[] buffer) 
	{
		m_txBuffer = buffer;
	}

	public byte[] getTxBuffer() 
	{
		return m_txBuffer;
	}

	/**
	* Sets the buffer for receiving data into.
	*/

	public void setRxBuffer(byte[] buffer) 
	{
		m_rxBuffer = buffer;
	}

	public byte[] getRxBuffer() 
	{
		return m_rxBuffer;
	}

	/**
	* Returns the sent-files counter.
	*/

	public int getFileSent() 
	{
		return m_fileSent;
	}

	/**
	* Returns the received-files counter.
	*/

	public int getFileReceived() 
	{
		return m_fileReceived;
	}

	/**
	* Sets the transfer mode. Valid values are: 'b'inary/'t'ext/'a'scii. 
	* By default the binary mode is set.
	* @see Serialio.xmodem.XMConstants
	*/

	public void setTransferMode(char mode) 
	{
		m_xmitType = mode;
	}

	public char getTransferMode() 
	{
		return m_xmitType;
	}

	/**
	* Sets the 1024 packet size mode. Used in XModem 1024 mode. By default 
	* the 1K packet is set. 
	* If set to false the 128 byte packet will be used.
	*/

	public void setLongPack(boolean flag) 
	{
		m_longPack = flag;
	}

	public boolean getLongPack() 
	{
		return m_longPack;
	}

	public void setYmodemBat(boolean flag) 
	{
		m_YmodemBat = flag;
	}

	public boolean getYmodemBat() 
	{
		return m_YmodemBat;
	}

	public void setModem7Bat(boolean flag) 
	{
		m_mdm7Bat = flag;
	}

	public boolean getModem7Bat() 
	{
		return m_mdm7Bat;
	}

	public void setMCRCMode(boolean flag) 
	{
		m_crcMode = flag;
	}

	public boolean getMCRCMode() 
	{
		return m_crcMode;
	}

	public void setYmodemG(boolean flag) 
	{
		m_YmodemG = flag;
	}

	public boolean getYmodemG() 
	{
		return m_YmodemG;
	}
	
	public void setXModemFileName(String name) 
	{
		m_xModemFileName = name;
	} 
	
	public String getXModemFileName()
	{
		return m_xModemFileName;
	}
	
	void setTransferException(Exception newValue)
	{
		transferException = newValue;
	}
	
	public void setStartRxRetryTimeout(int tmoRetry)
	{
		this.startRxRetryTime = tmoRetry;	
	}
	
	public void setStartRxRetryCount(int cnt)
	{
		startRxRetryCount = cnt;	
	}
	
	public void setStartRxSwapCount(int crcSwap)
	{
		startRxSwapCount = crcSwap;	
	}

	
	public Exception getTransferException()
	{
		return transferException;
	}
	
	public void setCloseOnCancel(boolean onOff)
	{
		this.closeOnCancel = onOff;	
	}
	
	public boolean getCloseOnCancel()
	{
		return closeOnCancel;
	}
	
	private synchronized void setCanCancelFlag(boolean aFlag)	
	{
		canCancelFlag = aFlag;
	}
	
	private synchronized boolean getCanCancelFlag()	
	{
		return canCancelFlag;
	}

	/**
	* Close input/output streams
	*/

	public void close() throws IOException 
	{
		if (m_streamOut != null) m_streamOut.close();
		if (m_streamIn != null) m_streamIn.close();	
	}

	/**
	* Sets the file name to send and call the send method 
	* to start transfer
	* @see XModemPort#sendImpl
	*/

	public void send(File source) throws IOException
	{
		File[] sources = new File[]{source};
		
		sendImpl(sources);
	}
	
	public void send(String fileName) throws IOException
	{
		send(new File(fileName));
	}

	/**
	* Sets the file names to send and call the send method
	* to send them all in a batch transfer
	* @see XModemPort#sendImpl
	*/

	public void send(File[] sources) throws IOException 
	{
		sendImpl(sources);
	}
	
	public void send(String[] fileNames) throws IOException
	{
		File[] sources = new File[fileNames.length];
		
		for(int k = 0; k < fileNames.length; k++) {
		  sources[k] = new File(fileNames[k]);		
		}
	    sendImpl(sources);
	}
	/**
	* This is a top level send implementation method
	* Required fields: inputStream, outputStream
	* Optional fields: 
	* txBuffer default to size 1024
	*/

	protected void sendImpl(File[] sources ) throws IOException 
	{
		if (m_streamOut == null) 
			throw new XMException("Output stream is null");
			
		if (m_streamIn == null) 
			throw new XMException("Responce stream is null");

		if (m_txBuffer == null || m_txBuffer.length < 1024)
		{
			m_txBuffer = new byte[1024];
		}

		if (m_rxBuffer == null || m_rxBuffer.length < 1024)
		{
			m_rxBuffer = new byte[1024];
		}
		
		m_filesLeft = sources.length;
		m_txBytesLeft = 0;
		
		for(int k = 0; k < sources.length; k++) {
		  m_txBytesLeft += sources[k].length();
		}
		
		//The SndTask will call sfile method
        writer = new SndTask(this, sources);
        writer.start();
	}

    //===============================================================================
    //SndTask class
    //===============================================================================
	class SndTask extends Thread
	{
	  long begTime, endTime, totTime;
	  private File[] m_sources;
	  private XModemPort xmp = null; 

		SndTask(XModemPort xModemPort, File[] sources)
		{
		  m_sources = sources;		
		  xmp = xModemPort;
		  xmp.setTransferException(null);
		  xmp.setCanCancelFlag(false);
		}

		public void run()
		{
		  XModemPort.this.log("XModemPort SndTask is running");

		  m_currentBytes = 0;

		  ++m_fileSent;
		    
		  try {
			m_batchFlag = m_YmodemBat || m_mdm7Bat;
			for(int k = 0; k < m_sources.length; k++) {
			  sfile(m_sources[k]);
			  sleep(100);
			}
		    
			if (m_batchFlag) {
			  sfile(null);					 
			}
		  }
		  catch(Exception ex) {
		      log("SndTask: " + ex);
		      ex.printStackTrace(System.out);
		      xmp.setTransferException(ex);
		  }

		  // close file streams on the end
		  try {
			  if (m_fileInput != null) {
				 m_fileInput.close();
			  }
			  m_fileInput = null;
		  }
		  catch(Exception ex) {
		  }
		  
		  notifyTransferDone();
		}
	}

	/**
	* Main method to send a file
	*/

	protected void sfile(File fileSend) throws IOException 
	{
		byte[] blockbuf = new byte[1030];
		RandomAccessFile fileInput = null;
		int firstchar, attempts = 0;
		boolean nlflag, sendfin, closeout, startup, tmode, amode, filepack, buf1024;
		int bufctr, bbufcnt;
		int bufsize;
		int c;
		int sectnum, checksum;
		byte sendresp;
		long expsect, sentsect;
		long start, delta;
		
		nlflag = sendfin = closeout = startup = filepack = buf1024 = false;
		tmode = amode = false;
		bbufcnt = firstchar = bufsize = 0;
		sendresp = 0;
		sentsect = expsect = 0;
		start = 0;
		m_nbChr = 0;
		m_crcMode = false;
		m_YmodemG = false;

		buf1024 = m_longPack;
    	closeout = false;
    	startup = true;
    	filepack = false;
    	
		tmode = (m_xmitType == TEXT);
		amode = (m_xmitType == ASCII);
		
		//===============================================================
		//batch transfer mode
		//either Modem7 or YModem Batch
		
		if (fileSend == null) {//m_batchFlag is set for YModem and Modem7 batches
			if (!m_batchFlag) {
			  sendbyte((byte) 24); // CAN
			  sendbyte((byte) 24);
			  sendbyte((byte) 24);
			  throw new XMException("NULL file name in send");
			}
			else {
				//end of a batch
				//go to closeout part
				closeout = true;
			}
		}
		
		if (!closeout) {
		  log("XMODEM Send Function");
    
			try {
				m_fileInput = fileInput = new RandomAccessFile(fileSend, "r");
			}
			catch (Exception ex) {
				sendbyte((byte) 24);
				sendbyte((byte) 24);
				sendbyte((byte) 24);
				throw new XMException("Can't open file " + fileSend.getName());
			}
    
			expsect = (fileSend.length() / 128) + 1;
			log("File Name:" + fileSend.getName() + "  expsect=" + expsect);
      
			notifyTransferBegin(fileSend.getName(), fileSend.length());  	
		}
		else {
		  log("XMODEM Send Function");
		  log("Closing down Batch Transmission");
		}
    
		//===============================================================
		//resolve the size of buffer to use
		
		bufsize = (buf1024) ? 1024 : 128;
		if (buf1024 && !closeout) {
		  log("1K packet mode chosen on command line");
		}

		//===============================================================
		//wait for NAK, C or G; receiver starts the handshaking
		
		nlflag = sendfin = false;
		attempts = 0;
		
		do {
			do {
			  firstchar = zread(10);
			
			  // NAK, 'C', 'G' or CAN
			  if ((firstchar != 21) && (firstchar != 67) && (firstchar != 71) && (firstchar != 24))
			  {
				  if (++attempts > 120) {
					if (m_mdm7Bat && startup) {
					  sendbyte((byte) 6); // ACK
					  sendbyte((byte) 4); // EOT
					}
					throw new XMException("Remote System Not Responding");
				  }
			  }
			  else  {
				if ( (firstchar & 0177) == 24) { //account for a parity bits
				  if (zread(30) == 24) {
					throw new XMException("Send Canceled by CAN-CAN");  
				  }
				}  
			  }
			} while ((firstchar != 21) && (firstchar != 67) && (firstchar != 71));
			
			//'G' selects YMODEM-G with CRC
			if (firstchar == 71) {
			  m_crcMode = true;
			  m_YmodemG = true;
			  m_canCan = true;
			  if (!closeout) { 
			    log("Receiver invoked YMODEM-G and CRC modes");
			  }  
			}
			//'C' selects CRC, optionally followed by 'K' for 1K packets
			if (firstchar == 67) {
			  m_crcMode = true;
			  if (!closeout) { 
			    log("Receiver invoked CRC mode");
			  }
			  if (zread( 10) == 75) {
			    buf1024 = true;
			    log("Receiver invoked 1K packet mode");  
			  }	
			}

			// handshake received
			if (firstchar == 21 || firstchar == 67 || firstchar == 71) 
			{
			  if (m_mdm7Bat && closeout) {
			    //send ACK and next prompt			 
					log("m_mdm7Bat && closeout");
					sendbyte((byte) 6);
					sendbyte((byte) 4);
					m_streamOut.flush();
					zread(20);
				return;
			  }
			  
			  // Send file name in the MODEM7 batch protocol
			  if (!m_mdm7Bat || !startup) break;

			  if (send_name( fileSend.getName()) == -1) {
			    attempts = 0;
			  }
			  else {
				  startup = false;
				  attempts = 0;
			  }
			}
		}
		while (true);    

		//===============================================================
		//begin of a data transfer block
		
		sectnum = 1;
		if (m_YmodemBat) {
			sectnum = 0;
			bufsize = 128;
			filepack = true;
		}
    
		attempts = 0;
		sentsect = 0;
		start = System.currentTimeMillis();

		do {
			if (closeout && m_YmodemBat && sectnum == 1) return;
			
			if (m_YmodemBat && sectnum == 1) {
				//YModem start
				//wait for C
				bufsize = (buf1024) ? 1024 : 128;
				do {
				  firstchar = zread(20);
						
				  if ((firstchar != 67) && (firstchar != 71) && (firstchar != 21) 
				       && (firstchar != 24)) 
				  {
					  if (++attempts > 10) {
						throw new XMException("YMODEM protocol botch, C or G expected");
					  }
				  }
				  else {
					if ( (firstchar & 0177) == 24) { //account for a parity bits
					  if (zread(30) == 24) 
					  {
						throw new XMException("Send Canceled by CAN-CAN");  
					  }
					}  
				  }
				} while ((firstchar != 67) && (firstchar != 71) && (firstchar != 21));
				
				attempts = 0;
			}
			
			//handle errors locally
			if (bufsize == 1024 && attempts > 5) {
			 bufsize = 128;
			 log("Reducing packet size to 128 due to excessive errors");
   	    }

			if (bufsize == 1024 && expsect  - sentsect < 8) {
			 bufsize = 128;
			 log("Reducing packet size to 128 for tail end of file");
			}
		
			if (sectnum > 0) {
				//send a data block
			
				bufctr = 0;
				
				while (bufctr < bufsize) {
					if (nlflag) {
					  m_txBuffer[bufctr++] = 10; // LF
					  nlflag = false;
					}
        
					c = fileInput.read();
					  
					if (c != -1) {
					  	//account for text and ascii
				      	if (tmode && c == 10) {
					  		m_txBuffer[bufctr++] = 13; // CR
				      		if (bufctr < bufsize) {
								m_txBuffer[bufctr++] = 10;	
					  		}
				      		else {
								nlflag = true;
				      		}
				      	}
				      	else if (amode && c == 10) {
							m_txBuffer[bufctr++] = 13;
						}
				      	else {
							m_txBuffer[bufctr++] = (byte)c; 
				      	}
					}
					else {
						sendfin = true;
						if (bufctr == 0) {
							break;
						}
						//pad the rest of the block with SUB
						m_txBuffer[bufctr++] = 26;
					}
				}

				if (bufctr == 0) 
				{
					break;
				}
		  	} 
		  	else {
				//YModem batch mode
				for (bufctr = 0; bufctr < 1024 ; ++bufctr) { 
			  		m_txBuffer[bufctr] = 0;
				}
				
				if (!closeout) {
				  int mode = 0x8000; //IFREG
				  		
				  //fill pathname part
				  if (!fileSend.canRead()) {			  
					throw new  XMException("Can't read from " + fileSend.getName());
				  }
				  mode |= 0x100;
					  
				  if (fileSend.canWrite()) {		  
					mode |= 0x80;
				  }
				  
				  String title = fileSend.getName() 
				   + '\u0000' 
				   + fileSend.length() 
				   + ' '
				   + Long.toOctalString(fileSend.lastModified() / 1000)
				   + ' '
				   + Integer.toOctalString(mode) 
				   + ' ' 
				   + "0"  //program's serial number
				   + ' ' 
				   + m_filesLeft 	//number of files left to send
				   + ' ' 
				   + m_txBytesLeft 	//number of bytes left to send
				   + ' ' 
				   + "0"  //program dependent transmission options 
				   ;

				log("YMODEM header information: " + title);

				if (title.length() >= 125) {
					bufsize = 1024;
					log("YMODEM header sent in 1024 byte packet");
				}

				System.arraycopy(title.getBytes(), 0, m_txBuffer, 0, title.length());
				m_txBuffer[bufsize - 2] = (byte)(expsect & 0xFF);
				m_txBuffer[bufsize - 1] = (byte)((expsect >> 8) & 0xFF);				
				m_txBytesLeft -= fileSend.length();
				
				if ( --m_filesLeft <= 0) m_filesLeft = 0;
				if (m_filesLeft < 0) m_filesLeft = 0;
				}
			}
				
			log("sector " + sectnum);
			bbufcnt = 0;

			blockbuf[bbufcnt++] = ((bufsize == 1024) ? (byte) 2 : (byte) 1); // STX : SOH
			blockbuf[bbufcnt++] = (byte)sectnum;
			blockbuf[bbufcnt++] = (byte) ~sectnum;

			checksum = 0;
		
			for (bufctr = 0; bufctr < bufsize; ++bufctr) {
				blockbuf[bbufcnt++] = m_txBuffer[bufctr];
				 
				if (m_crcMode) {
					checksum = CRCCalc.updateCRC(m_txBuffer[bufctr], checksum);
				}
				else {
					checksum = (checksum + m_txBuffer[bufctr]) & 0xFF;
				}
			}

			if (m_crcMode) {
				checksum &= 0xffff;
				blockbuf[bbufcnt++] = (byte) ((checksum >> 8) & 0xFF);
				blockbuf[bbufcnt++] = (byte) (checksum & 0xFF);		 
			}
			else {
				blockbuf[bbufcnt++] = (byte)checksum;
			}
			
			attempts = 0;
			
			//YModem-G mode never waits for ACK 
			do {
			  m_streamOut.write(blockbuf, 0, bbufcnt);
			  m_currentBytes+= bbufcnt;
			  notifyTransferData(m_currentBytes);
                          

			  if (!m_YmodemG) {
				m_streamOut.flush();
			  }
			  
			  log(bbufcnt + " byte Packet " + blockbuf[1] + " (" + blockbuf[2] +
			    ") sent, checksum " + blockbuf[bufsize + 3] + " " + blockbuf[bufsize + 4]);			  
			  
				++attempts;
				sendresp = (m_YmodemG) ? (byte) 6 : (byte)zread(100);

				if (sendresp != 6) {
				  if (sendresp == -1) {
					log("Timeout on sector " + sectdisp(sentsect, bufsize, 1));
				  }
				  
				  if (sendresp == 24) {
					if ((m_canCan)) {
					  //a second CAN aborts the transfer
					  if (zread(30) == 24) {
						throw new XMException("Send Canceled by CAN-CAN");  
					  }					  
					}
					else {
					  log("ignored CAN on sector" + sectdisp(sentsect, bufsize, 1)); 	
					}
				  }
				  else if (sendresp == 21) {
					log("NAK on sector " + sectdisp(sentsect, bufsize, 1));
				  } 
				  else {
					log("Non-ACK on sector " + sectdisp(sentsect, bufsize, 1));  
				  }	  
				}
				else {
				  //cancel requested through cancel(true)
				  if (this.getCanCancelFlag()) {
					throw new XMException("Sender has cancelled by sending CAN-CAN"); 
				  }
				}  
			} while (sendresp != 6 && attempts < 10);
			
			++sectnum;
			if (! filepack) {
				sentsect += (bufsize == 128) ? 1 /* sector */: 8 /* sectors */;
			}
			filepack = false;
			
			if (sentsect % 32 == 0) {
				log("Sector " + sectdisp(sentsect , bufsize, 0) + " sent");
			}
		}
		while((!sendfin) && (attempts < 10));

		//=======================================================
		//end of a data transfer block
		//Sender has sent a last block of data
		
		if (attempts >= 10) {
			for (int k = 0; k < 5; ++k) {
				sendbyte((byte) 24);
			}
			throw new XMException("Too many errors in transmission");
		}
		else {
			sendbyte((byte) 4); // EOT
			log("EOT sent");
			attempts = 0;
			
			while (zread(150) != 6 && attempts++ < 10) {
				if (attempts > 1) {
					log("EOT not ACKed, try " + attempts);
				}
      
				sendbyte((byte) 4);
			}
			
			if (attempts > 10) {
				throw new XMException("Remote System Not Responding on Completion");
			}
		}
		 
		fileInput.close();
		delta = System.currentTimeMillis() - start; 
		log("Send Complete Time=" + delta + " ms");
		
		return;
	}

	protected int send_name(String name) throws IOException 
	{
		byte data[] = new byte[name.length()];
		int checksum;
		int firstchar, index;
		
		checksum = 0;
		for (int k = 0; k < data.length; ++k) {
			data[k] = (byte)name.charAt(k);
			checksum += data[k];
		}
		
		checksum &= 0xFF;
		log("send_name: cksum=" + checksum);
	
		sendbyte((byte) 6); // ACK
	
		index = 0;
		while (index < data.length) {
       		sendbyte(data[index++]);
			
			firstchar = zread( 150);
			switch (firstchar)
			{
				case 6:
					break;
				case -1:
        			log("Timeout while sending MODEM7 filename");
					sendbyte((byte) 117); // MODEM7 'u' (not acknowledged)
					return -1;
				default:
					log("Error while sending MODEM7 filename");
					sendbyte((byte) 117); 
					return -1;
    		}
		}
		
		sendbyte((byte) 0); /* NULL terminator */
		sendbyte((byte) 26);
	
		firstchar = zread( 160);
		if (firstchar != checksum) {
			log("Bad checksum while sending MODEM7 filename: " + firstchar + " expected " + checksum);
			sendbyte((byte) 117); /* invalid checksum */
			return -1;
		}
		
		sendbyte((byte) 6); /* acknowledge reception */
		
		return 0;
	}
	
	String sectdisp(long recvsectcnt, int bufsize, int plus1) 
	{	
		String str;
		
		if (plus1 > 0) {
			recvsectcnt += (bufsize == 128) ? 1 : 8;
		}
			
		if (bufsize == 128 || recvsectcnt == 0) {
			str = Long.toString(recvsectcnt);
		} 
		else {
			str = "" + (recvsectcnt - 7) + '-' + recvsectcnt;
		}
	
		return str;
	}

	//====================================================
	//receiving
	
	/**
	* Sets the current directory as a default destination directory to receive the files
	* and call the receive method to start transfer
	* @see #receive(File)
 	*/

	public void receive() throws IOException 
	{
		receive(new File("."));
	}

	/**
	* Sets the specific directory as a destination directory to receive the files
	* and call the receive method to start transfer
	* @see #receive(File)
	*/

	public void receive(File dir) throws IOException 
	{
			/*
				Required fields: inputStream, outputStream
				Optional fields: 
					rxBuffer default to size 1024
					dir
			*/
	
			if (m_streamIn == null) 
				throw new XMException("Input stream is null");
				
			if (m_streamOut == null) 
				throw new XMException("Output stream is null");
	 
			if (m_txBuffer == null)  { 
				m_txBuffer = new byte[1024];
			}
	
			if (m_rxBuffer == null) { 
				m_rxBuffer = new byte[1024];
			}
	
			//the RcvTask calls rfile until the transfer ends
                        reader = new RcvTask(this, dir);
                        reader.start();
	}
        
        public void cancel(boolean doCanCan) throws IOException{
            if (m_streamOut != null) {
                if (doCanCan == true) {
                    this.setCanCancelFlag(true);
                    sendbyte((byte) 24);
                    sendbyte((byte) 24);
                    sendbyte((byte) 24);
                }
                else {
                    if (reader != null) {
                        log("reader.interrupt()");
                        reader.interrupt();
                    }
                    if (writer != null) {
                        writer.interrupt();
                    }
                }

                if (closeOnCancel) {
                    this.close();
                }
            }      
        }

        //===============================================================================
        //RcvTask class
        //===============================================================================

	class RcvTask extends Thread
	{
	  private File m_dir;
	  private XModemPort xmp = null; 
	  
	  RcvTask(XModemPort xModemPort, File dir)
	  {
		m_dir = dir;
		xmp = xModemPort; 
		xmp.setTransferException(null);
		xmp.setCanCancelFlag(false);
	  }
  
	  public void run()
	  {
		log("XModemPort RcvTask is running");

		m_currentBytes = 0;
		
	    ++m_fileReceived;
	  
	    try
	    {
	      while (rfile(m_dir)) 
	      {	
		sleep(100);
	      }
	    }
	    catch (Exception ex) {
				closeOutputFile();
				log("RcvTask: " + ex);
				ex.printStackTrace(System.out);
				xmp.setTransferException(ex);
	    }
	    
	    notifyTransferDone();
	  }
	}
	
	private void cancelReceive(RandomAccessFile fileOutput, File fOutput, boolean openflag) throws IOException
	{
	  	reallyflush();
			
		if (openflag) {
		  if (fileOutput != null) {
			fileOutput.close();
		  }
		  if (fOutput != null) {
			fOutput.delete();
		  }
			  
	      throw new XMException("Reception Canceled by CAN-CAN; partial file deleted");
		}
		else {
		  throw new XMException("Reception Canceled by CAN-CAN");
		}				 
	}
	
	protected boolean rfile(File dir) throws IOException 
	{
		RandomAccessFile fileOutput = null;
		File fOutput = null;
		
		int checksum = 0;
		int firstchar = 0;
		int sectnum = 0;
		int sectcurr = 0;
		int sectcomp = 0;
		boolean tmode = false;
		boolean amode = false;
		int errors = 0;
		int sterrors = 0;
		boolean errorflag = false;
		boolean fatalerror = false;
		int inchecksum = 0;
		int expsect = 0;
		int firstwait = 0;
		boolean nocancanabort = false;
		int bufsize = 0;
		long recvsectcnt = 0;
		long start = 0;
		long modtime = 0;
		int filemode = 0;
		int serial = 0;
		int filesleft = 0;
		long totalleft = 0;
		boolean openflag = false;
		int yfiletype = 0;
		int readbackup = 0;
		int bufctr = 0;
		boolean batchMode = false;
		String str;
		String name = m_xModemFileName;

		long startTimeLimit = 0;
		
		log("XMODEM File Receive Function");
		
		if (m_crcMode) {
		  log("CRC mode requested on command line");
		}
		m_byteCnt = 0;
	  
		if (m_YmodemG) { 
		  log("YMODEM-G mode requested on command line");
		}
		
		batchMode = false;
		fatalerror = false; // fatal error occurred
		firstwait = 1;
		bufsize = 128;
		m_checkLength = false; //YMODEM receiver checks for YMODEM sender's end of file
		
		nocancanabort = false; // sender doesn't handle CANcan
		tmode= (m_xmitType == TEXT);
		amode= (m_xmitType == ASCII);
		
		log("tmode=" + tmode + "  amode=" + amode);

		// No sectors received yet
		sterrors = 0;
	  
		/* Begin the actual file reception */
		m_streamOut.flush();

		if (m_YmodemG) {
		  sendbyte((byte) 71); // 'G'
		}
		else { 
		  if (m_crcMode && !m_mdm7Bat) {
		  //if request mode is CRC and the sender is not Modem7 
			sendbyte((byte) 67); // 'C'
			if (m_longPack && !m_mdm7Bat) {
				//and 1k packet mode is accepted and the sender is not Modem7
				sendbyte((byte) 75); // 'K'
			}
		  }
		  else  {
			sendbyte((byte) 21); // NAK
		  }	  
		}
	  
		do {
			errorflag = false;
		
			do {
				firstchar = zread(firstwait * 500); 
				if (getCanCancelFlag()) { //receiving was canceled locally
				  if (firstchar == 6) { //the sender confirmed the cancel
				    cancelReceive(fileOutput, fOutput, openflag);
				  }
				}
			}
			// wait for SOH, STX, EOT, ACK (only before data), timeout or CAN
			while ((firstchar != 1) && (firstchar != 2) && (firstchar != 4) &&
				((firstchar != 6) || (recvsectcnt > 0)) && (firstchar != -1) &&
				((firstchar != 24) || nocancanabort));
				
			log("firstchar=" + firstchar);
			
			if (firstchar == 4 && !m_noEot) {
				m_streamOut.flush();
				sendbyte((byte) 21);
			
				if ((firstchar = zread(50)) != 4) {
					log("Spurious EOT detected; ignored");
					
					if ((firstchar != 1) && (firstchar != 2) && (!(firstchar == 6 && recvsectcnt == 0)) && (!(firstchar == 24 && !nocancanabort)) && (firstchar != -1)) {
					  	firstchar = 0;
					  	errorflag = true;
					}
				}
			}
      
			if (firstchar == -1) {
				if (recvsectcnt > 0) {
					log("Timeout on Sector " + sectdisp(recvsectcnt, bufsize, 1));
				}
				
				if (getCanCancelFlag()) {
		    	  cancelReceive(fileOutput, fOutput, openflag);
				}
		
				errorflag = true;
			}
		
			if (firstchar == 24) {
		  		if (( zread( 30) & 0177) == 24) 
				{
					if (openflag) {
						if (fileOutput != null) {
							fileOutput.close();
							fOutput.delete();
						}

						throw new XMException("Reception Canceled by CAN-CAN; partial file deleted");
					}
					else {
						throw new XMException("Reception Canceled by CAN-CAN");
					}
		  		}
		  		else {
					errorflag = true;
		    		log("Received single CAN character");
		  		}
			}
      
			if (firstchar == 6) {
				int i = 0;

				log("MODEM7 Batch Protocol");
	
				int counter = 0;
				int c;
				
				do {
		  			c = zread( 30);
		  			log("received c=" + c);
		  			if ( c == 24) {
						if( zread( 30) == 24) throw new XMException("Program Canceled by CAN-CAN");
						
						log("Received single CAN character in MODEM7 filename");
						
						errorflag = true;
						break;
		  			}
		
		  			if ( c == 4 &&  i++ == 0) 
					{
						sendbyte((byte) 6); /* ACK the EOT too */
		    			log("MODEM7 Batch Receive Complete");
		    
		    			return  false;
		  			}
		
		  			if ( c == -1 ) {
						log("Timeout waiting for MODEM7 filename character");
		    			errorflag = true;
		    			break;
		  			}
		
		  			if ( c == 117 ) {
						log("Error during MODEM7 filename transfer");
		    			errorflag = true;
		    			break;
		  			}
		
		  			if ( c == 0 ) break;
		
		  			m_rxBuffer[counter++] = (byte)(c & 0xFF);
		  			sendbyte((byte) 6);      
				}
				while(true);
			
				checksum = 0;
				
				for(int k = 0;  k < counter; k++) {
				  checksum += m_rxBuffer[k];	
				}
			
				checksum &= 0xff;
				name = new String(m_rxBuffer, 0, counter);
				
				log("Received file name: " + name + "  checksum=" + checksum);
		
				if (!errorflag) {
					c = zread( 30);
		
					if (c == 0x1A) {
			  			sendbyte((byte) checksum); 
			  
			  			if (zread( 150) == 6) { 
							batchMode = true;
							log("MODEM7 file name: " + name);
			  				errors = 0;
							try {
								Thread.sleep(2000);
							}
							catch(InterruptedException ex) {
								throw new IOException("rfile Interrupted");
							}
			  			}
			  			else {
							log("Checksum error in MODEM7 filename");
							errorflag = true;
			  			}
					}
					else {
		  				log("Length error in MODEM7 filename");
		  				errorflag = true;
					}
				}
			}
		
			if (firstchar == 1 || firstchar == 2) {
				bufsize = (firstchar == 1) ? 128 : 1024;
	    		    
				if (recvsectcnt == 0) {
					if (bufsize == 1024) { 
				  		log("1K packet mode chosen");
					}
	
					start = System.currentTimeMillis();
					errors = 0;
					firstwait = 5;
				}
		
				sectcurr = zread( 30);
				sectcomp = zread( 30);
		
				if ((sectcurr + sectcomp) == 0xFF) {
					if (sectcurr == ((sectnum + 1) & 0xFF)) {
						log("packet with sector number " + sectnum + " started");
						readbackup = m_rxBytesLeft;
		
						if (readbuf( bufsize, 1, tmode, amode, recvsectcnt) != -1) {
							checksum = m_checksum;
				 			bufctr = m_byteCnt;
				 			log("checksum=" + checksum + "  bufctr=" + bufctr);
				 			
                            m_currentBytes+= bufctr;
                            notifyTransferData(m_currentBytes);
                            
							if (m_crcMode) {
								  int hibyte, lobyte;
								 
								  checksum &= 0xffff;
								  hibyte = zread( 30);
								  lobyte = zread( 30);
								  inchecksum = (hibyte << 8) | lobyte;
								  log("hibyte=" + hibyte + "  lobyte=" + lobyte + "  inchecksum=" + inchecksum);
							  }
				  
							  else {
								 inchecksum = zread( 30) & 0xFF;
							  }
							  
							  if (inchecksum == checksum) {
							 	  log("checksum ok");
				  
								  errors = 0;
								  recvsectcnt += ((bufsize == 128) ? 1 : 8);
								  nocancanabort = !m_canCan;
								  sectnum = sectcurr;
		
								  if (!openflag) 
								  {
									openflag = true;
									try {

									  if (fileOutput != null) 
									  {
									    fileOutput.close();
									    fileOutput = null;
									  } 
									  log("Xmodem: Opening file " + name + "  dir=" + dir);
									  fOutput = outputFile(dir, name);

									  if (fOutput.exists()) {
									     fOutput.delete();
									  }
									  
				                      fileOutput = new RandomAccessFile(fOutput, "rw");
				                      m_fileOutput = fileOutput;

									  notifyTransferBegin(name, 0);
									}
									catch (IOException ex) {
										sendbyte((byte) 24);
										sendbyte((byte) 24);
										sendbyte((byte) 24);
										throw new XMException("Can't create file for receive");
									}
				  
									if (!batchMode) { 
									  log("File Name: " + name); 
									}
				  				}
					   
								try {
									fileOutput.write(m_rxBuffer, 0, bufctr); 
								}
								catch (IOException ex) {
									if (fileOutput != null) {
									  fileOutput.close();
									  fOutput.delete();
									}
									throw new XMException("File Write Error");
								}
	
							if ((recvsectcnt % 32) == 0) {
								   log("Sector " + sectdisp(recvsectcnt, bufsize, 0) + " received");
							  }
	
							  if (!m_YmodemG) {
								  m_streamOut.flush();
								  sendbyte((byte) 6);
							  }
						  }
						  else {
							  log("Checksum Error on Sector " + sectdisp(recvsectcnt, bufsize, 1));
							  log("Received checksum  : " + inchecksum);
							  log("Calculated checksum: " + checksum);
							  
							  m_rxBytesLeft = readbackup;
							  errorflag = true;
							  if (m_YmodemG) {
								fatalerror = true;
							  }
						  }
						}
						else {
							 log("Timeout while reading sector " + sectdisp(recvsectcnt, bufsize, 1));
							 m_rxBytesLeft = readbackup;
							 errorflag = true;
							 if (m_YmodemG) {
							   fatalerror = true;
							 }
						}
					}
					else if (sectcurr == 0 && recvsectcnt == 0) {
						//YMODEM filename sector
						log("YMODEM Batch Protocol");
		
						if (readbuf( bufsize, 1, false, false, recvsectcnt) != -1) {
							checksum = m_checksum;
							bufctr = m_byteCnt;
				 
							if (m_crcMode) {
								 int hibyte, lobyte;
								 checksum &= 0xffff;
								 
								 hibyte = zread( 30); 
								 hibyte &= 0xFF;
				
								 lobyte = zread( 30);
				
								 inchecksum = ((hibyte << 8) | (lobyte & 0xFF));
							}
							else {
								 inchecksum = zread( 30) & 0xFF;
							}
				
							if (inchecksum == checksum) {
								log("checksum ok");
								  
								int zeroPos = bufctr; 
								
								for (int k = 0; k < bufctr; k++) {
				      				if (m_rxBuffer[k] == 0) {
				      					zeroPos = k;
				      					break;
				      				}
								}
								
								name = new String(m_rxBuffer, 0, zeroPos);
								
								log("file name=" + name);
								zeroPos++;
									
								str = new String(m_rxBuffer, zeroPos, bufctr - zeroPos);
								
								log("zeroPos=" + zeroPos + "  bufctr=" + bufctr);
								log("Parsing string: " + str); 
								int spacePos = str.indexOf(" ");
								
								try {	
									if (spacePos >= 0) {
										m_rxBytesLeft = Integer.parseInt(str.substring(0, spacePos));
									}
									else {
								  		m_rxBytesLeft = 0;
									}
								}
								catch(NumberFormatException ex) {
									m_rxBytesLeft = 0;
									str = ""; 
									spacePos = -1;
								}
								
								str = str.substring(spacePos + 1);
								
								log("m_rxBytesLeft=" + m_rxBytesLeft);
								notifyTransferBegin(name, m_rxBytesLeft);																
								spacePos = str.indexOf(" ");
								log("str=" + str + "  spacePos=" + spacePos);
				
								try {
									if (spacePos == -1) {	
								  		modtime = (str.length() > 0) ? Long.parseLong(str, 8) : 0;
								  		str = "";
									} else {
								 		modtime = Long.parseLong(str.substring(0, spacePos), 8);
								 		str = str.substring(spacePos + 1);
									}
								}  
								catch(NumberFormatException ex) {
									modtime = 0;
									str = "";
				   				}
				   
								log("modtime=" + modtime);
								spacePos = str.indexOf(" ");
									
								try { 
									if (spacePos > 0) {
								  		filemode = Integer.parseInt(str.substring(0, spacePos), 8);
								  		str = str.substring(spacePos + 1);
									}
									else {
								  		filemode = 0;
									}
								}
								catch(NumberFormatException ex) {
									filemode = 0;
									str = "";
				  				
				  				}
				   
								log("filemode=" + filemode);
								spacePos = str.indexOf(" ");
				   
								// skip the serial number
								if (spacePos > 0) { 
								  str = str.substring(spacePos + 1);
								}
				   
								spacePos = str.indexOf(" ");
									
								try {
									if (spacePos > 0) {
								  		filesleft = Integer.parseInt(str.substring(0, spacePos));
								  		str = str.substring(spacePos + 1);
								 	}
									else { 
								  		filesleft = 0;
									}
								}
								catch(NumberFormatException ex) { 
									filesleft = 0;
									str = "";					
								}
								
								log("filesleft=" + filesleft);
									
								try {
									if (str.length() > 0) {
								  		totalleft = Long.parseLong(str);
									}
									else { 
								  		totalleft = 0;
									}
								}
								catch(NumberFormatException ex) {
								  log(ex.toString());
								}
								
								log("totalleft=" + totalleft);
								// sector estimate: high byte last, low byte before it
								expsect = ((m_rxBuffer[bufsize - 1] & 0xFF) << 8) | (m_rxBuffer[bufsize - 2] & 0xFF);
								 
								// set batch mode				
								batchMode = true;
								m_YmodemBat = true;
								
								// an empty file name ends the batch
								if (name.length() == 0) {
									m_streamOut.flush();
									sendbyte((byte) 6);
									log("YMODEM Batch Receive Complete");
					                  return false; //YMODEM batch receive is complete
								}
								
								m_byteCnt =  0;								
								if (m_rxBytesLeft > 0) {
									m_checkLength = true;
									log("YMODEM file size:" + m_rxBytesLeft);
								}
								else if (expsect != 0) {
									log("YMODEM estimated file length " + expsect + " sectors");
								}

								openflag = true;
								try {

								  if (fileOutput != null) 
								  {
								    fileOutput.close();
										fileOutput = null;
								      m_fileOutput = fileOutput;
								  } 
								  log("Ymodem: Opening file " + name + "  dir=" + dir);
								  
								  fOutput = outputFile(dir, name);

								  if (fOutput.exists()) {
								     fOutput.delete();
								  }
								  
		                          fileOutput = new RandomAccessFile(fOutput, "rw");

		                          m_fileOutput = fileOutput;
								}
								catch (IOException ex) {
								  sendbyte((byte) 24);
								  sendbyte((byte) 24);
								  sendbyte((byte) 24);
								  throw new XMException("Can't create file for receive");
								}
							
								if (!m_YmodemG) { 
								  m_streamOut.flush();
								  sendbyte((byte) 6);
								}
							
								if (m_YmodemG) { 
								  sendbyte((byte) 71);
								}
								else if (m_crcMode) {
								  sendbyte((byte) 67); // 'C' alone: 'K' belongs to the opening request
								}
								else { 
								  sendbyte((byte) 21);
								}
								
							    firstwait = 1;
							    sterrors = 0;
							}							
							else {
								log("checksum error on filename sector");
								errorflag = true;
								if (m_YmodemG) { 
								  fatalerror = true;
								}
							} 
						}
						else {
							log("Timeout while reading filename packet");
							errorflag = true;
							if (m_YmodemG) { 
							  fatalerror = true;
							}
						}
					}
					else if (sectcurr == sectnum) {
						log("Duplicate sector " + sectdisp(recvsectcnt, bufsize, 0) + " flushed");
						
						if (m_YmodemG) {
							errorflag = true;
							fatalerror = true;
						}
						else {
							// a block sent again changes nothing: keep the size count, read its checksum
							readbackup = m_rxBytesLeft;
							readbuf( bufsize, 1, tmode, amode, recvsectcnt);
							m_rxBytesLeft = readbackup;
							zread( 30);
							if (m_crcMode) zread( 30);
							sendbyte((byte) 6);
						}
					}
			  		else {
						log("Phase Error - Expected packet is " + sectdisp(recvsectcnt, bufsize, 1));
			 	 		errorflag = true;
			  			fatalerror = true;
					}
				}
				else {
					log("Header Sector Number Error on Sector " + sectdisp(recvsectcnt, bufsize, 1));
					errorflag = true;
					if (m_YmodemG) {
						fatalerror = true;
					}
					else {
						reallyflush();
					}	
				}
			}
	
			if (errorflag && !fatalerror) {
				if (recvsectcnt != 0) {
			 	 	if (++errors >= 10) {
						fatalerror = true;
			  		}
			  		else {
						reallyflush();
						sendbyte((byte) 21);
					}
				}
			}
			
			if (recvsectcnt == 0 && errorflag && !fatalerror && firstchar != 4) 
			{		
		 	 	++sterrors;
		 	 	
		 	 	if (this.startRxRetryTime == 0) {
			    	firstwait = 1 + sterrors;
			 	}
				else {
				  	firstwait = this.startRxRetryTime;
				}
		      
		 	 	if (sterrors >= this.startRxRetryCount) { //error while recvsectcnt == 0 
		 	 		throw new ExTransferStart("Failed to start file receive");
		 	 	} 
		 	 	
		 	 	if (m_crcMode && m_mdm7Bat && !batchMode) {
		 	 	  //this code is used only when Modem7 specifies CRC as the initial request
				  sendbyte((byte) 21);
				}
				else if (m_crcMode && sterrors == this.startRxSwapCount && !m_YmodemBat) {
					//the sender isn't responding
					//and the session may not be Batch mode
					m_crcMode = false;
					log("Sender not accepting CRC request, changing to checksum");
					sendbyte((byte) 21);       
				}
			  	else if (!m_crcMode && sterrors == this.startRxSwapCount && !m_YmodemBat) {
					m_crcMode = true;
					log("Sender not accepting checksum request, changing to CRC");
					sendbyte((byte) 67);
					if (m_longPack && !m_mdm7Bat) { 
				  		sendbyte((byte) 75);
					}
			  	}
			  	else { 
					if (m_YmodemG) {		
						sendbyte((byte) 71);
			     	}
			     	else if (m_crcMode) {
						sendbyte((byte) 67);
						if (m_longPack && !m_mdm7Bat) { 
						  sendbyte((byte) 75);
						}
			     	}
			     	else {
						sendbyte((byte) 21);
			     	}
			  	} 
			}  
		}
		while (firstchar != 4 && !fatalerror);
  
		if (firstchar == 4 && !fatalerror) {
			//EOT is received
			//a successful completion
			
			if (openflag) {
			  fileOutput.close();
			  fileOutput = null;
			  m_fileOutput = fileOutput;
			}
		
			sendbyte((byte) 6);
		
			log("Receive Complete");	
			double totalTime = System.currentTimeMillis() - start;
			totalTime = totalTime / 1000.0 ;
			log("Total Time: " + totalTime);
	
			if (batchMode) { 
				return true;
			}
			else  {
				return false;
			}
		}
  
		//EOT is not received
		//a not completed transmission
		if (openflag) { 
				sendbyte((byte) 24);
				sendbyte((byte) 24);
				sendbyte((byte) 24);
				sendbyte((byte) 24);	
				sendbyte((byte) 24);
			if (fileOutput != null) {
				fileOutput.close();
				fOutput.delete();
		  	}
	            
			reallyflush();
			throw new XMException("ABORTED -- Too Many Errors -- Deleting File");
		}
	
		if (recvsectcnt != 0) {
	  		sendbyte((byte) 24);
	  		sendbyte((byte) 24);
	  		sendbyte((byte) 24);
	  		sendbyte((byte) 24);	
	  		sendbyte((byte) 24);
			reallyflush();
			throw new XMException("ABORTED -- Too Many Errors");
		}

		reallyflush();
		throw new XMException("ABORTED -- Remote system is not responding");
	}
  
	private File outputFile(File dir, String name) throws IOException
	{
		File f = new File(dir, name);
		String base = ((dir != null) ? dir : new File("")).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!f.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("File name outside receive directory: " + name);
		}
		return f;
	}

	protected int zread( int timeout) throws IOException
	{
		while (m_streamIn.available() == 0) 
		{
			try 
			{
				Thread.sleep(10);
			}
			catch(InterruptedException ex) {
		    	throw new IOException("zread Interrupted");
		  	}
			
			--timeout;

			if (timeout == 0) 
			{
				return -1;
			}
		}
	
		int c = m_streamIn.read();
		log("zread: " + c);

		return c & 0xff;
	}
		
	protected int readbuf(int bufsize, int seconds, boolean tmode, boolean amode, long recvsectcnt) throws IOException 
	{
		boolean recfin = false;
		int readfd = 1;
		int chksm = 0;
		int counter  = 0;
		int timeout;
			
		for (int k = 0; k < bufsize ; ++k) 
		{
			timeout = seconds*100;
			
			while (m_streamIn.available() == 0) 
			{
				try 
				{
					Thread.sleep(10);
				}
				catch(InterruptedException ex) {
					return -1;
				}
				
				if (--timeout <= 0) return -1;
			}

			int c = m_streamIn.read() & 0xff;
			
			// write received character to rxBuffer
			m_rxBuffer[counter] = (byte)c; 
			if (recvsectcnt <= 3) {
				log(" " + (c & 0xff) + ","); 
			}
			
			if (m_crcMode) {
				chksm =  CRCCalc.updateCRC(c, chksm);
			}
			else {
				chksm = (chksm + c) & 0xff;
			}

			if (!m_checkLength || m_rxBytesLeft > 0) 
			{
				if (tmode) 
				{
					m_rxBuffer[counter] &= 0x7F ; //strip parity bit
					if (c != 0x0D && c != 0) 
					{
						if (c == 26) // CTRL-Z
							recfin = true;
						else 
							if (!recfin)
							{ //put the count up above the CTRLZ
								counter++;
								m_rxBytesLeft--;
							}
					} 
				}
				else if (amode) 
				{
					m_rxBuffer[counter] &= 0x7F ; //strip parity bit
					if (c != 0) 
					{
						if (c == 13) 
						{
							m_rxBuffer[counter] = 10; // CR becomes LF
						}
						else if (c == 26) 
						{
							recfin = true; //CTRLZ terminates ascii files
							continue;
						}
						if (!recfin) 
						{
							counter++; //skip for recfin
							m_rxBytesLeft--;
						}
					}
				}
				else 
				{
					counter++; //keep it nothing special
					m_rxBytesLeft--;
				}
			}
		}
		
		log("m_checkLength=" + m_checkLength + "  m_rxBytesLeft=" + m_rxBytesLeft);
		
	  	if (m_checkLength && m_rxBytesLeft <= 0) {
			log("File end from YMODEM length found in sector " + sectdisp(recvsectcnt, bufsize, 1));
	  	}
		
		log("chksm=" + chksm + "  counter=" + counter);
		m_checksum = chksm;
		m_byteCnt = counter;
		
		return 0;
	}

	protected void sendbyte( byte data) throws IOException 
	{
		log("sendbyte " + data);
		m_streamOut.write(data);
	}
	
	protected void reallyflush() throws IOException 
	{
		m_streamOut.flush();
	}

	/**
	* Add a XModemListener object to list on XModem transmission events
	* @see Serialio.xmodem.XModemListener
	* @see #removeXModemListener
	*/

	public void addXModemListener(XModemListener listener) 
	{
		m_listeners.addElement(listener);	
	}

	/**
	* Remove a XModemListener object from XModem listen list
	* @see #addXModemListener
	*/

	public void removeXModemListener(XModemListener listener) 
	{
		m_listeners.removeElement(listener);
	}

	public void notifyTransferBegin(String fname, long fileSize) 
	{
		for (int k = 0; k < m_listeners.size(); ++k) 
		{
			XModemListener listener = (XModemListener)m_listeners.elementAt(k);
			listener.transferBegin(fname, fileSize);
		}
	}

	public void notifyTransferData(long currentBytes) 
	{
		for (int k = 0; k < m_listeners.size(); ++k) 
		{
			XModemListener listener = (XModemListener)m_listeners.elementAt(k);
			listener.transferData(currentBytes);
		}
	}

	public void notifyTransferDone() 
	{
		for (int k = 0; k < m_listeners.size(); ++k) 
		{
			XModemListener listener = (XModemListener)m_listeners.elementAt(k);
			listener.transferDone();
		}
	}

	public synchronized void sleep(int pause) 
	{
		try { 
			Thread.sleep(pause); 
		} 
		catch (InterruptedException e) { /* ignore */ }
	}

	/**
	* Init variables
	*/
	protected void initVars() 
	{
		log("Acme Widgets XModemPort Version " + xmpVer
			+ "\nCopyright (C) Acme Widgets 1998-2002. All rights reserved.");

		m_fileSent = 0;
		m_fileReceived = 0;

		m_listeners = new Vector();
		m_logFile = null;
	}
	
	/**
	* Closes current file output stream and current filename
	*/

	public void closeOutputFile() {
		log("closeOutputFile");
		
		if (m_fileOutput != null) {
			try { 
				m_fileOutput.close(); 
			}
			catch(IOException e) { 
				/* ignore*/ 
			}
		}
		
		m_fileOutput = null;
		m_fileOutputDescr = null;
	}

	/**
	* Opens a file using FileOutputSteam for logging of all events.
	*/

	public void openLogFile(String name) 
	{
		try 
		{ 
			closeLogFile(); 
			m_logFile = new FileOutputStream(name); 
		} 
		catch (IOException e) 
		{
			System.out.println("openLogFile: " + e);
			m_logFile = null;
		}
	}

	/**
	* Closes a logging file output stream
	*/

	public void closeLogFile() 
	{
		try 
		{ 
			if (m_logFile != null) m_logFile.close(); 
		}
		catch (IOException e) 
		{
			System.out.println("closeLogFile: " + e);
		}

		m_logFile = null;
	}

    private String logFormat = "yyyy.MM.dd HH:mm:ss:SSS";
    private SimpleDateFormat logFmt = new SimpleDateFormat(logFormat);
	private Exception transferException = null;

	public synchronized void log(String entry) {
		if (m_logFile != null) {
			String msgTime = logFmt.format(new Date());
			String msg = msgTime + " -- " + entry + "\n";
        
			System.out.print(msg);
			System.out.flush();

			try {
				m_logFile.write(msg.getBytes());
				m_logFile.flush();
			}
			catch(Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
		else {
			logger.trace(entry);
		}
	}
}
