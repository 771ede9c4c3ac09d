/*
 * Drives one sysfs GPIO line as a pulse output. initPin maps a pin number to a kernel channel,
 * re-exports that channel, sets its direction to out and keeps its value file open in
 * g_pinChannel. Because on, off and move all write "1" or "0" through that writer, initPin must
 * run first. move sends numClicks high/low pulses, with a short high time for "F" and a longer one
 * for any other direction, each followed by 20 ms low.
 */
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

public class OnOffMove
{
  final static String GPIO_OUT="out";
  final static String GPIO_ON="1";
  final static String GPIO_OFF="0";
  
  /**
   * Pin number to sysfs channel number, built on the first initPin call; for a pin not in the map,
   * get returns null and the channel string becomes "null".
   */
  Map<Integer,Integer> gpioToChannel;
  
  FileWriter g_pinChannel;
  
  public static void main (String[] args) throws Throwable
  {
    int pin=0;
    OnOffMove s = new OnOffMove();
    s.initPin(pin);

    s.move("F", 1);
    Thread.sleep(1000);
    
    s.move("F", 1);
    Thread.sleep(1000);
    s.move("B", 3);
  }
  
  public FileWriter initPin(int pin) throws Throwable
  {
    if( gpioToChannel == null )
    {
      gpioToChannel = new HashMap<Integer,Integer>();
      gpioToChannel.put(7, 4);
      gpioToChannel.put(0, 17);
      gpioToChannel.put(2, 2);
      gpioToChannel.put(3, 22);
    }
    System.out.println("INITIALIZING FOR PIN " + pin + "...");
     
    System.out.println("Opening exp/unexp file handles...");
    FileWriter unexp = new FileWriter("/sys/class/gpio/unexport");
    FileWriter exp = new FileWriter("/sys/class/gpio/export");

    String channel = "" + gpioToChannel.get(pin);
    System.out.println(channel);
    File f = new File("/sys/class/gpio/gpio" + channel);
    // An existing gpioN directory means the channel is already exported, so it is unexported first
    // and the export below starts fresh.
    if( f.exists() )
    {
      System.out.println("     reset");
      unexp.write(channel);
      unexp.flush();
    }
    
    System.out.println("     set for use");
    exp.write(channel);
    exp.flush();
    
    System.out.println("     get in/out control");
    // The direction file only appears after the export write, so this open has to follow it.
    FileWriter dir = new FileWriter("/sys/class/gpio/gpio" + channel + "/direction");

    System.out.println("     set for output");
    dir.write(GPIO_OUT);
    dir.flush();
    dir.close();
    exp.close();
    unexp.close();

    System.out.println("Setting up GPIO [" + channel + "] ...");
    // The value writer stays open after initPin returns, so later pulses need no reopen.
    g_pinChannel = new FileWriter("/sys/class/gpio/gpio" + channel + "/value");
    
    return g_pinChannel;
  }
  
  public void on() throws Throwable
  {
    System.out.println("WRITING  ON . . .");
    g_pinChannel.write(GPIO_ON);
    g_pinChannel.flush();
  }

  public void off() throws Throwable
  {
    System.out.println("TURNING OFF...");
    g_pinChannel.write(GPIO_OFF);
    g_pinChannel.flush();
  }
  
/**
 * Any exception is printed and swallowed here, so a caller cannot tell whether the pulses were
 * sent.
 */
public void move(String dir, int numClicks)
  {
    int sleepMillis = 20;
    try
    {
      if( dir.equals("F") )
      {
        System.out.println("MOVE");
        for( int mm = 0 ; mm < numClicks ; mm ++ )
        {
          g_pinChannel.write(GPIO_ON);
          g_pinChannel.flush();
          // Requests 0 ms plus 150 ns high, the short pulse for forward.
          Thread.sleep( 0 , 150);

          g_pinChannel.write( GPIO_OFF );
          g_pinChannel.flush();
          Thread.sleep(sleepMillis);
        }
      }
      else
      {
        System.out.println("MOVE COUNTER CLOCKWISE ...");
        for( int mm = 0 ; mm < numClicks ; mm ++ )
        {
          g_pinChannel.write(GPIO_ON);
          g_pinChannel.flush();
          // Requests 2 ms plus 1000 ns high, the longer pulse for every direction other than "F".
          Thread.sleep( 2 , 1000);
          
          g_pinChannel.write( GPIO_OFF );
          g_pinChannel.flush();
          Thread.sleep(sleepMillis);
        }
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      System.out.println("ERROR moving servo ^");
    }
  }
}
