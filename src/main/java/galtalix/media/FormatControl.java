/*
 * Wraps a library format control. Callers set a format with a wrapper and get the returned format
 * back, wrapped again.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FormatControl extends MediaObject {

   static Class type;

   static Method m_setFormat;

   static void loadMethods() throws NoSuchMethodException, NoSuchFieldException
      {
      m_setFormat = type.getMethod("setFormat",new Class[]{Format.type});
      }

   FormatControl(Object x) { super(x); }

   public Format setFormat(Format format)
      {
      try {
         // Passes the wrapped library object, so a null format throws NullPointerException here.
         // The result goes through Format.create, so a returned RGB format comes back as an
         // RGBFormat.
         return Format.create(m_setFormat.invoke(instance, new Object[]{format.instance}));
         }
      catch(IllegalAccessException e)
        { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
        { throw new RuntimeException(e); }
      }
}
