/*
 * Wraps a device registry class that is reached only by reflection. loadMethods looks up its two
 * static methods on the class held in type, and each public method invokes one and wraps what
 * comes back. type and Format.type must be set and loadMethods run first, or the Method fields are
 * still null.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class CaptureDeviceManager {

   static Class type;

   static Method m_getDeviceList;
   static Method m_getDevice;

   static void loadMethods() throws NoSuchMethodException
      {
      m_getDeviceList = type.getMethod("getDeviceList",new Class[]{Format.type});
      m_getDevice = type.getMethod("getDevice",new Class[]{String.class});
      }

   public static Vector getDeviceList(Format format)
      {
      try {
         Vector t = (Vector)m_getDeviceList.invoke(null,new Object[]{format.instance});
         Vector it = new Vector();
         // Each element of the returned Vector is wrapped in its own CaptureDeviceInfo, in the
         // same order.
         for (int i = 0; i < t.size(); i++)
            it.add(new CaptureDeviceInfo(t.get(i)));
         return it;
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }

   public static CaptureDeviceInfo getDevice(String name)
      {
      try {
         Object t = m_getDevice.invoke(null,new Object[]{name});
         // A null lookup result stays null instead of being wrapped.
         return t == null ? null : new CaptureDeviceInfo(t);
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }
}
