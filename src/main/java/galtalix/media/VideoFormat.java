/*
 * Video format wrapper that exposes the frame size. It also provides getInt, which subclasses use
 * to read int-valued library properties through a cached Method.
 */
package galtalix.media;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VideoFormat extends Format {

   static Class type;

   static Method m_getSize;

    static void loadMethods() throws NoSuchMethodException,
                                     NoSuchFieldException {
      m_getSize = type.getMethod("getSize",MediaLoader.no_parms);

    }

   VideoFormat(Object x)
     { super(x); }

   public Dimension getSize()
      {
      try {
         // Cast straight to java.awt.Dimension; the result is not wrapped.
         return (Dimension)m_getSize.invoke(instance,MediaLoader.no_args);
         }
      catch(IllegalAccessException e)
         {
         throw new RuntimeException(e);
         }
      catch(InvocationTargetException e)
         {
         throw new RuntimeException(e);
         }
      }

   /** Reads an int property of the library format through m. */
   int getInt(Method m)
      {
      try {
         // The invoked method must return an Integer, which is cast and unboxed, so a null result
         // throws NullPointerException. m must belong to this instance's library class; for
         // example, RGBFormat passes m_getBitsPerPixel.
         return ((Integer) (m.invoke(instance,MediaLoader.no_args))).intValue();
         }
      catch(IllegalAccessException e)
         {
         // Reflective failures are rethrown unchecked, the same way as in getSize.
         throw new RuntimeException(e);
         }
      catch(InvocationTargetException e)
         {
         throw new RuntimeException(e);
         }
      }
}
