/*
 * Writes the IPv4 address of a network interface into a file in place of a marked placeholder
 * string. main takes the file path and interface name from the arguments, replace finds the marker
 * and overwrites the characters after it, and the changed bytes are written back over the same
 * file. The address is padded with spaces to the placeholder's length, so the file size stays the
 * same.
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class IpGet {


	/**
	 * @param args
	 * @throws Throwable 
	 */
	public static void main(String[] args) throws Throwable {
		String classFile="/var/www/Ip.class";
		String iface="wlan0";
		String ipPlaceholder = "?xxx.xxx.xxx.xxx";

		// Both arguments are optional. With none, the defaults stay; with one, only the file path
		// changes, because args[1] throws after classFile is set.
		try{
			classFile=args[0];
			iface=args[1];
		}catch(Throwable tt){
			//ok
		}

		byte[] b=replace(/*in file*/classFile,//
				ipPlaceholder,
				getIp(iface));

	    FileOutputStream outFile = new FileOutputStream(new File(classFile));

	    //construct buffered object
	    BufferedOutputStream out = new BufferedOutputStream(outFile);

	    //write bytes to file

	    out.write(b);

	    //close object
	    out.close();
		System.out.println("replace complete");
		

		
		
	}
	
	public static byte[] replace(String file, String search, String replace) throws Throwable{
		byte[] b=readFile(file);
		
		// Only the first match counts, since startIdx<0 blocks later ones, though the loop still
		// prints every byte.
		byte sb=search.getBytes()[0];
		int startIdx=-1;
		for(int i=0;i<b.length;i++){
			// Requiring the next 15 bytes to look like the placeholder or an address lets the tool
			// run again on an already patched file, because the marker byte itself is never
			// overwritten.
			if(b[i]==sb && startIdx<0 && isIpEntry(b, i+1, search.length()-1)){
				System.out.println(+i+": "+b[i]+" ***");
				startIdx=i;
			}else{
				System.out.println(+i+": "+b[i]+" ");
			}
		}
		if(startIdx<0) throw new IOException("["+search+"] not found in "+file);
		startIdx++;
		int endIdx=startIdx+(search.length()-1)-1;
		
		System.out.println("size of file: ["+b.length+"]");
		System.out.println("search str: ["+search+"]");
		System.out.println("repl str: ["+replace+"]");
		System.out.println("searchByte: ["+sb+"]");
		System.out.println("start idx: ["+startIdx+"]");
		System.out.println("end idx:   ["+endIdx);
		
		System.arraycopy(replace.getBytes(), 0, b, startIdx, replace.length());
		
		int remainder=(search.length()-1)-replace.length();
		System.out.println("remainder : ["+remainder+"]");
		if(remainder>0){
			for(int i=0;i<remainder;i++){
				int r = startIdx+replace.length()+i;
				System.out.println("r: "+r);
				b[r]=" ".getBytes()[0];
			}
		}

		printBytes(b,startIdx,endIdx);

		System.out.println("");

	    return b;
	    
	}
	/** after the marker, the placeholder or an address patched in before, padded with spaces */
	private static boolean isIpEntry(byte[] b, int start, int len) {
		for(int i=start;i<start+len;i++){
			if(i>=b.length || "0123456789.x ".indexOf(b[i])<0) return false;
		}
		return true;
	}

	private static void printBytes(byte[] b, int start, int end) {
		for(int i=0;i<b.length;i++){
			// Flags index start-1, the marker byte kept in front of the address.
			if(i==start-1){
				System.out.println(i+" : "+b[i]+" ***** ");
			}else{
				System.out.println(i+" : "+b[i]);
			}
		}
		
	}

	public static byte[] readFile(String file) throws Throwable{

		File f=new File(file);
	    //declare byte array of size file
	    byte[] b= new byte[(int)f.length()];
	
	    DataInputStream in = new DataInputStream (new FileInputStream( f ) );
	    //read file to byte array
	    in.readFully(b);
	
	    //close object
	    in.close();
	    return(b);
		}
	
	public static String getIp(
			String iface
			) throws Throwable {
        // getByName returns null for an unknown name, and then nif.getInetAddresses() throws.
        NetworkInterface nif = NetworkInterface.getByName(iface);
        Enumeration<InetAddress> nifAddresses = nif.getInetAddresses();
        // the entry holds an IPv4 address, so IPv6 ones are passed over
        while (nifAddresses.hasMoreElements()) {
            InetAddress ia = nifAddresses.nextElement();
            if (ia instanceof Inet4Address)
                return ia.getHostAddress();
        }
        // Null when the interface has no IPv4 address.
        return null;
		
	}

}
