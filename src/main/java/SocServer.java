/*
 * Sets GPIO pins 1, 4, 5 and 6 to output mode through the external gpio command, then serves
 * clients on port 8666 one at a time. Each line is split on "_". A first part of "moving" writes
 * 1, and anything else writes 0, to the pin chosen by the direction: forward or any unknown word
 * selects 1, backward 4, left 5, right 6. A direction of "all" writes 0 to all four pins. "END",
 * end of stream or any read error ends the client, and the next accept follows only after that.
 */
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocServer
{
  static Runtime rt = Runtime.getRuntime();
  
  public static void main( String [] args )
  {
    System.out.println("Setting pins to output...");
    try
    {
      // waitFor makes each mode change finish before the next starts; any failure aborts startup
      // before the socket opens.
      rt.exec("gpio mode 1 1").waitFor();
      rt.exec("gpio mode 4 1").waitFor();
      rt.exec("gpio mode 5 1").waitFor();
      rt.exec("gpio mode 6 1").waitFor();
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      System.err.println("ERROR setting pin modes");
      return;
    }

    ServerSocket servSock;
    try
    {
      servSock = new ServerSocket( 8666 );
      while( true )
      {
        System.out.println("waiting for new client...");
        // Blocks until a client connects; no other client is served until this one's loop ends.
        Socket client = servSock.accept();
        System.out.println("...Got new client");
        DataInputStream dis = new DataInputStream( client.getInputStream() );
        PrintStream ps = new PrintStream(client.getOutputStream() );
        String cmdFromClient;
        try
        {
          System.out.println("...waiting for cmd...");
          while( true )
          {
            cmdFromClient = dis.readLine();
            if( cmdFromClient == null )
            {
              System.out.println("null, assume client hung up");
              break;
            }
            System.out.println("...rread [" + cmdFromClient + "]");
            if( cmdFromClient.startsWith( "END" ) )
            {
              System.out.println("Client finished");
              break;
            }
            else
            {
              // "moving_left" splits into ["moving", "left"], giving action "1" and pin "5" and
              // running "gpio write 5 1". A line without "_" makes commands[1] throw, and the
              // outer catch then ends this client.
              String [] commands = cmdFromClient.split("_");
              String action;
              String pinNum;
              if( commands[0].equals("moving" ) )
              {
                action = "1";
              }
              else
              {
                action = "0";
              }
              // direction name to gpio pin number, forward is pin 1
              pinNum = "1";
              if( commands[1].equals("backward") )
              {
                pinNum = "4";
              }
              if( commands[1].equals("left") )
              {
                pinNum = "5";
              }
              if( commands[1].equals("right") )
              {
                pinNum = "6";
              }
              
              // The state part is ignored here, so both "clear_all" and "moving_all" write 0 to
              // every pin.
              if( commands[1].equals("all") )
              {
                try
                {
                  rt.exec("gpio write 1 0").waitFor();
                  rt.exec("gpio write 4 0").waitFor();
                  rt.exec("gpio write 5 0").waitFor();
                  rt.exec("gpio write 6 0").waitFor();
                  System.out.println("shut down all pins");
                }
                catch( Throwable t )
                {
                  t.printStackTrace();
                  System.err.println("ERROR CLEARING ALL");
                }
              }
              else
              {
                try
                {
                  String cmd = "gpio write " + pinNum + " " + action;
                  System.out.println("executing [" + cmd + "]");
                  // Waiting for the process keeps pin writes in the same order as the commands
                  // that were received.
                  rt.exec( cmd ).waitFor();
                  System.out.println("sent " + action + " to pin " + pinNum );
                }
                catch( Throwable t )
                {
                  t.printStackTrace();
                  System.err.println("ERROR SETTING PIN");
                }
              }
            }
          }
        }
        catch( Throwable t )
        {
          // Any exception inside the command loop lands here, and the finally block then closes
          // the client.
          System.out.println("Client Horked during readLine " + t.getMessage() );
        }
        finally
        {
          System.out.println("Closing client socket");
          try
          {
            client.close();
          }
          catch( Throwable t )
          {
          }
        }
      }
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      System.err.println("Horkage with SERVERSOCKET" + t.getMessage() );
    }
  }
  
  /**
   * Only logs the content it is given.
   */
  protected void doCmd( String content )
  {
    System.out.println("About to perform [" + content + "]");
  }
}
