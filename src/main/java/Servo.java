/*
 * Sets up sysfs GPIO channel 17 as an output, then runs a console loop on standard input. "F n"
 * sends n short pulses, and any other first word sends n longer pulses, with 20 ms low after each
 * pulse. Q, X or end of input stop the loop, and H prints an example. Any I/O exception ends the
 * program with a stack trace.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class Servo
{
  final static String GPIO_OUT="out";
  final static String GPIO_ON="1";
  final static String GPIO_OFF="0";
  
  static String [] GpioChannels = {"17" } ;

  public static void main (String[] args)
  {
    System.out.println("STARTING...");

    try
    {
      System.out.println("Opening exp/unexp file handles...");
      FileWriter unexp = new FileWriter("/sys/class/gpio/unexport");
      FileWriter exp = new FileWriter("/sys/class/gpio/export");

      System.out.println("looping through ports ...");
      for( String channel : GpioChannels )
      {
        System.out.println( channel);
        File f = new File("/sys/class/gpio/gpio" + channel);
        // An existing gpioN directory means the channel is already exported, so it is unexported
        // before being exported again.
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
        // The direction file only exists after the export write above.
        FileWriter dir = new FileWriter("/sys/class/gpio/gpio" + channel + "/direction");

        System.out.println("     set for output");
        dir.write(GPIO_OUT);
        dir.flush();
        dir.close();
      }

      System.out.println("Setting up GPIO [" + GpioChannels[0] + "] ...");
      // Kept open for the whole command loop, so each pulse is just a write and a flush.
      FileWriter pinChannel = new FileWriter("/sys/class/gpio/gpio" + GpioChannels[0] + "/value");
      
      int sleepMillis = 20;
      int numClicks;

      BufferedReader br = new BufferedReader(new InputStreamReader( System.in));
      String ll;
      while( true)
      {
        System.out.println("CMD [F/B NUM] -->");
        ll = br.readLine();
        // readLine returns null at end of input, which is treated like a quit command.
        if( ll == null 
            || ll.equalsIgnoreCase("Q") 
            || ll.equalsIgnoreCase("X") )
        {
          break;
        }
        else if( ll.equalsIgnoreCase("H") )
        {
          System.out.println("Example: F 3  move FORWARD 3 TIMES");
        }
        else
        {
          // Splits on single spaces, so "F  3" gives ["F", "", "3"]; s[1] is empty, parseInt fails
          // and the prompt is shown again.
          String [] s = ll.split(" ");
          if( s.length < 2 )
          {
            System.out.println("Enter F/B NumClicks");
          }
          else
          {
            String fOrB = s[0].toUpperCase();
            String sNumClicks = s[1].toUpperCase();
            
            try
            {
              // Zero or a negative count parses fine, but the pulse loops then run no times.
              numClicks = Integer.parseInt(sNumClicks);
            }
            catch( Throwable t )
            {
              System.out.println("Enter F/B NumClicks");
              continue;
            }
            
            System.out.println("DEBUG User entered [" + fOrB + "] [" + sNumClicks + "]");
  
            // Any first word other than F, such as "B" or "Z", takes the counter-clockwise branch.
            if( fOrB.equals("F") )
            {
              System.out.println("MOVE");
              for( int mm = 0 ; mm < numClicks ; mm ++ )
              {
                pinChannel.write(GPIO_ON);
                pinChannel.flush();
                // Requests 0 ms plus 150 ns high for a forward click.
                Thread.sleep( 0 , 150);

                pinChannel.write( GPIO_OFF );
                pinChannel.flush();
                Thread.sleep(sleepMillis);
              }
            }
            else
            {
              System.out.println("MOVE COUNTER CLOCKWISE ...");
              for( int mm = 0 ; mm < numClicks ; mm ++ )
              {
                pinChannel.write(GPIO_ON);
                pinChannel.flush();
                // Requests 2 ms plus 1000 ns high for a counter-clockwise click.
                Thread.sleep( 2 , 1000);
                
                pinChannel.write( GPIO_OFF );
                pinChannel.flush();
                Thread.sleep(sleepMillis);
              }
            }
          }
        }
      }
    }
    catch(Exception t)
    {
      t.printStackTrace();
    }
    finally
    {
    }
  }
}
