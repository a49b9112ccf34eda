/*
 * Wraps a capture-device data source, which DataSource.create picks when the library object
 * matches type. Its only operation returns the device's format controls as wrappers. Its lookup is
 * named loadCDMethods, and MediaLoader calls it on its own after its main loop.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CaptureDevice extends DataSource {

   static Class type;

   static Method m_getFormatControls;

   static void loadCDMethods() throws NoSuchMethodException
      {
      m_getFormatControls = type.getMethod("getFormatControls",MediaLoader.no_parms);
      }

   CaptureDevice(Object x) { super(x); }

   public FormatControl[] getFormatControls()
      {
      try {
         // Wraps each library control one-to-one and in the same order, so an empty array gives an
         // empty result.
         Object[] t = (Object[])m_getFormatControls.invoke(instance,MediaLoader.no_args);
         FormatControl[] it = new FormatControl[t.length];
         for (int i = 0; i < it.length; i++)
            it[i] = new FormatControl (t[i]);
         return it;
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
}
