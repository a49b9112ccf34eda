/*
 * Wraps a media controller. When methods are loaded, it copies the library's static Realized
 * constant into a public static int.
 */
package galtalix.media;

public class Controller extends MediaObject {

   static Class type;
   static public int Realized;

   static void loadMethods() throws NoSuchMethodException,
                                    NoSuchFieldException
      {
      try {
         // Reads a static field, so the receiver is null. Until this runs, Realized keeps its
         // default of 0.
         Realized = type.getField("Realized").getInt(null);
         }
      catch (IllegalAccessException e)
         {
         throw new RuntimeException(e);
         }
      }

   Controller(Object x) { super(x); }

}
