/*
 * Entry point of the MIDlet. It builds the BrowserCanvas on the first start and, on later starts,
 * resets its keys and a timer slot. It also offers a base64 encoder.
 */
import javax.microedition.midlet.MIDlet;

public class ReaderMidlet extends MIDlet {

	/**
	 * 0 until the first start, 1 afterwards.
	 */
	int initState=0;
	BrowserCanvas reader=null;
	public static int launchMode=0;
	boolean running = true;
	/**
	 * The first call builds the canvas. Later calls are resumes after a pause: they reset the
	 * canvas key and pointer state and restamp timer slot 3 with the current time.
	 */
	public void startApp() {
		running = true;
		if(initState==0){
			initState = 1;
			reader=new BrowserCanvas(this);
		} else if(reader!=null){
			reader.resetGameKeys();
			BrowserCanvas.timers[3] = System.currentTimeMillis();
		}
	}
	
	public void pauseApp(){
	}
	
	public void destroyApp(boolean unconditional){
	}
	
	static final byte[] base64Alphabet = 
	   {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
	    'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
	    'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
	    'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
	    'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
	    'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
	    'w', 'x', 'y', 'z', '0', '1', '2', '3',
	    '4', '5', '6', '7', '8', '9', '+', '/'};

	/**
	 * Encodes a byte array into base64.
	 */
	public static String encodeBase64(byte[] bytes) {
        int length = bytes.length;
        // Rounds up to whole 4-character groups: 4 input bytes give 8 characters.
        byte[] encoded = new byte[(length / 3 + (length % 3 == 0 ? 0 : 1)) * 4];
                                                            
        int i, pos, padding = 0;
    
        for(i = 0, pos = 0; i < length; i += 3) {
            int b0 = bytes[i] & 0xFF;
            int b1 = 0;
            int b2 = 0;
            
            // A short final group fills its missing bytes with zeros and records how many
            // characters will become padding.
            if(i + 2 < length) {
                b1 = bytes[i + 1] & 0xFF;
                b2 = bytes[i + 2] & 0xFF;
            } else if(i + 1 < length) {
                b1 = bytes[i + 1] & 0xFF;
                padding = 1;
            } else {
                padding = 2;
            }
    
            encoded[pos++] = base64Alphabet[b0 >> 2];
            encoded[pos++] = base64Alphabet[ ((b0 & 0x03) << 4) | (b1 >> 4) ];
            encoded[pos++] = base64Alphabet[ ((b1 & 0x0F) << 2) | (b2 >> 6) ];        
            encoded[pos++] = base64Alphabet[ (b2 & 0x3F) ];
        }
        // Overwrites the last characters with '='. For 4 bytes the last group holds one byte, so
        // the padding is 2 and the output ends in "==".
        for(int j=0;j<padding;j++) {
         encoded[pos-1-j]='=';
        }
        return new String(encoded);
	}
}
