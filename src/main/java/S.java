/*
 * Exports each channel in GpioChannels (only "17") as an output through sysfs. It then opens the
 * first channel's value file and loops forever. Each round sends 25 pulses of about 0.8 ms high,
 * then 25 of about 2.2 ms high, with 20 ms low after each pulse. Only an exception ends the loop,
 * with a stack trace.
 */
import java.io.File;
import java.io.FileWriter;

public class S
{
  final static String GPIO_OUT="out";
  final static String GPIO_ON="1";
  final static String GPIO_OFF="0";
  
  static String [] GpioChannels = {"17" } ;

  public static void main (String[] args)
  {
    try
    {
      FileWriter unexp = new FileWriter("/sys/class/gpio/unexport");
      FileWriter exp = new FileWriter("/sys/class/gpio/export");

      for( String channel : GpioChannels )
      {
        System.out.println( channel);
        File f = new File("/sys/class/gpio/gpio" + channel);
        // Unexport first if the channel is already exported, so the following export starts fresh.
        if( f.exists() )
        {
          unexp.write(channel);
          unexp.flush();
        }
        
        exp.write(channel);
        exp.flush();
        
        FileWriter dir = new FileWriter("/sys/class/gpio/gpio" + channel + "/direction");
  
        dir.write(GPIO_OUT);
        dir.flush();
      }

      // Only the first channel is pulsed, even though every listed channel was set up.
      FileWriter fw = new FileWriter("/sys/class/gpio/gpio" + GpioChannels[0] + "/value");
      
      // 800000 ns is 0.8 ms, within the 0..999999 range that Thread.sleep accepts for its nanos
      // argument.
      int delayNanos = 800000;
      int sleepMillis = 20;
      int numPositions = 25;
      
      while( true)
      {
        System.out.println("FWD ...");
        for( int mm = 0 ; mm < numPositions ; mm ++ )
        {
          fw.write(GPIO_ON);
          fw.flush();
          Thread.sleep( 0 , delayNanos);

          fw.write( GPIO_OFF );
          fw.flush();
          Thread.sleep(sleepMillis);
        }
        
        System.out.println("BCK");
        for( int mm = 0 ; mm < numPositions ; mm ++ )
        {
          fw.write(GPIO_ON);
          fw.flush();
          // 2 ms plus 200000 ns gives the 2.2 ms high time for the backward pulses.
          Thread.sleep( 2 , 200000);
          
          fw.write( GPIO_OFF );
          fw.flush();
          Thread.sleep(sleepMillis);
        }
      } 
    }
    catch(Exception t)
    {
      t.printStackTrace();
    }
  }
}
