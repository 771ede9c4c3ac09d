/*
 * Finds an Action in an array by its Action.NAME value using a Hashtable; when names repeat, the
 * last one wins, and a name with no match gives null.
 */
import java.util.Hashtable;

import javax.swing.Action;

class TextUtilities
{
  private TextUtilities()
  {
    //stops instantiation
  }


  public static Action findAction( Action[] list, String name )
  {
    Hashtable introspectTable = new Hashtable();
    for( int z = 0; z < list.length; z++ )
    {
      Action action = list[z];
      introspectTable.put( action.getValue( Action.NAME ), action );
    }
    return (Action) introspectTable.get( name );
  }


}
