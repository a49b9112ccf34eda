package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RGBFormat extends VideoFormat {

   static Class type;

   static Method m_getBitsPerPixel;
   static Method m_getLineStride;

    /**
     * Hides VideoFormat.loadMethods; both still run, since MediaLoader looks up the declared
     * method in each class separately.
     */
    static void loadMethods() throws NoSuchMethodException {
      m_getBitsPerPixel = type.getMethod("getBitsPerPixel",MediaLoader.no_parms);
      m_getLineStride = type.getMethod("getLineStride",MediaLoader.no_parms);

    }

   RGBFormat(Object x)
     { super(x); }

   public RGBFormat()
      {
      super(null);
      try {
         instance = type.newInstance();
      } catch(Exception e) { throw new RuntimeException(e); }
      }

   public int getBitsPerPixel()
      {
      try {
         // invoke returns the int result boxed as Integer, so it is unboxed here.
         return ((Integer) (m_getBitsPerPixel.invoke(instance,MediaLoader.no_args))).intValue();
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

   public int getLineStride()
      {
      try {
         return ((Integer) (m_getLineStride.invoke(instance,MediaLoader.no_args))).intValue();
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
