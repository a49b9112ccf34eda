/*
 * Wraps a library data source and connects or disconnects it through reflection. create returns
 * the most specific wrapper for a library object.
 */
package galtalix.media;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataSource extends MediaObject {

   static Class type;

   static Method m_connect;
   static Method m_disconnect;

   static void loadMethods() throws NoSuchMethodException
      {
      m_connect = type.getMethod("connect",MediaLoader.no_parms);
      m_disconnect = type.getMethod("disconnect",MediaLoader.no_parms);
      }

   static DataSource create(Object x)
     {
     // The capture-device check comes first, so an object that is both kinds becomes a
     // CaptureDevice and has no getStreams.
     if(CaptureDevice.type.isInstance(x))
        return new CaptureDevice(x);
     if(PushBufferDataSource.type.isInstance(x))
        return new PushBufferDataSource(x);
     return new DataSource(x);
     }

   DataSource(Object x) { super(x); }

   public void connect() throws IOException
      {
      try {
         m_connect.invoke(instance,MediaLoader.no_args);
         }
      catch(IllegalAccessException e)
         {
         throw new RuntimeException(e);
         }
      catch(InvocationTargetException e)
         {
         // Unwraps the library's own exception so an I/O failure reaches the caller as the
         // original IOException. Every other failure is wrapped unchecked.
         Throwable t = e.getTargetException();
         if (t instanceof IOException)
            throw (IOException)t;
         throw new RuntimeException(e);
         }
      }

   public void disconnect()
      {
      try {
         // Unlike connect, disconnect reports every failure unchecked.
         m_disconnect.invoke(instance,MediaLoader.no_args);
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }
}
