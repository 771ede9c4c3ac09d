import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * caches new File contents for the configured dir and specified file name after a file change
 */
public class FileChangeNotifier {
	public static void main(String[] args) throws IOException, InterruptedException{

		String dir = "C:\\aaa\\tle";
		String fileName = "test.jpg";
		
		watchDir(dir, fileName);
		
	}
	private static int refresh=1000;

	private static Object wlock=new Object();

	/**file contents most recently read. be very careful about what thread may possibly be
	 * accessing this
	 */
	private static byte[] mostRecentBytes;
	/**last modified time of the file when mostRecentBytes were read
	 * 
	 */
	static long lastDate;
	protected static byte[] clone;
	static int size=0;
	public static byte[] getBytes(){
		byte[] b=null;
		synchronized (wlock) {
			if(mostRecentBytes==null) return(new byte[0]);
			
			b=new byte[mostRecentBytes.length];
			System.arraycopy(mostRecentBytes, 0, b, 0, b.length);
		}
		return(b);
	}
	/**returns the number of bytes read from the file by the last read
	 * @return
	 */
	public static int getSize(){
		return(size);
	}
	public static void watchDir(final String dir, final String fileName) throws IOException, InterruptedException{
		Thread t = new Thread() {
			public void run() {
				try {
					
					File imgFile=new File(new File(dir), fileName);
					while(true){
						if(imgFile.exists()){
							if(imgFile.lastModified()>lastDate || lastDate==0){
								
								readFile(imgFile);
								
							}
						}
						Thread.sleep(refresh);
					}
				} catch (Throwable t) {
					t.printStackTrace();
					System.err.println("UNEXPECTED ERR DURING THREAD INFINITE RUN");
				}
			}
		};
		t.setName("DirWatcher");
		t.start();
	}
	
	protected static void readFile(File imgFile) {
		InputStream stream = null;
		try{


			stream = new FileInputStream(imgFile);

				synchronized (wlock) {
					// read in full before the cache takes it, so a failed read keeps the last image
					byte[] bytes=new byte[(int) imgFile.length()];
					new DataInputStream(stream).readFully(bytes);
					size=bytes.length;
					mostRecentBytes=bytes;

					assert(size == imgFile.length());
					lastDate=imgFile.lastModified();

					if(mostRecentBytes.length==0){
					}
				}
		}catch(Throwable t){
			t.printStackTrace();
			System.err.println("ERROR READING FILE");

		}finally{
			if(stream!=null){
				try {
					stream.close();
				} catch (Throwable t) {
				}
			}
		}
	}
	public static void setRefresh(int rr){
		FileChangeNotifier.refresh=rr;
		System.out.println("     setting refresh to ["+rr+"]");

	}
}
