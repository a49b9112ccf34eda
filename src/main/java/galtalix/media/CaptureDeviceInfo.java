/*
 * Wraps a capture device description and turns the library's formats, locator and name into
 * wrapper types through reflection. Formats go through Format.create, so each one comes back as
 * its most specific wrapper subclass.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CaptureDeviceInfo extends MediaObject{

   static Class type;

   static Method m_getFormats;
   static Method m_getLocator;
   static Method m_getName;

   static void loadMethods() throws NoSuchMethodException
      {
      // If one lookup fails, the fields after it stay null, because MediaLoader only logs the
      // NoSuchMethodException and moves on.
      m_getFormats = type.getMethod("getFormats",MediaLoader.no_parms);
      m_getLocator = type.getMethod("getLocator",MediaLoader.no_parms);
      m_getName = type.getMethod("getName",MediaLoader.no_parms);
      }

   CaptureDeviceInfo(Object x) { super(x); }

   public Format[] getFormats()
      {
      try {
         // For example, a library array holding an RGB format and a plain format becomes
         // {RGBFormat, Format}.
         Object[] t = (Object[])m_getFormats.invoke(instance,MediaLoader.no_args);
         Format[] it = new Format[t.length];
         for (int i = 0; i < t.length; i++)
            it[i] = Format.create(t[i]);
         return it;
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }

   public MediaLocator getLocator()
      {
      try {
         // The locator is wrapped with no null check, so a null result becomes a MediaLocator that
         // holds null.
         return new MediaLocator(
               m_getLocator.invoke(instance,MediaLoader.no_args));
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }

   public String getName()
      {
      try {
         // Cast with no conversion, so the library method must return a String or this throws
         // ClassCastException.
         return (String)(m_getName.invoke(instance,MediaLoader.no_args));
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }
}
