/*
 * Forwards getFormat and read to an object held in instance, through reflective Method handles
 * shared by every wrapper; loadMethods must run after type is set and before either method is
 * called.
 */
package galtalix.media;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PushBufferStream extends MediaObject {

   static Class type;

   static Method m_getFormat;
   static Method m_read;

   static void loadMethods() throws NoSuchMethodException
      {
      m_getFormat = type.getMethod("getFormat",MediaLoader.no_parms);
      // Buffer.type must be loaded before this lookup, since it is the parameter type.
      m_read = type.getMethod("read",new Class[]{Buffer.type});
      }

   PushBufferStream(Object x) { super(x); }

   public Format getFormat()
      {
      try {
         // The raw result is wrapped by Format.create before it is returned.
         return Format.create(m_getFormat.invoke(instance,MediaLoader.no_args));
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }

   public void read(Buffer buffer) throws IOException
      {
      try {
         // The buffer's underlying instance is passed, not the Buffer wrapper itself.
         m_read.invoke(instance,new Object[]{buffer.instance});
         }
      catch(IllegalAccessException e)
         {
         throw new RuntimeException(e);
         }
      catch(InvocationTargetException e)
         {
         Throwable t = e.getTargetException();
         // An IOException from the underlying read is rethrown as is, matching the declared
         // throws; any other failure becomes a RuntimeException.
         if (t instanceof IOException)
            throw (IOException)t;
         throw new RuntimeException(e);
         }
      }
}
