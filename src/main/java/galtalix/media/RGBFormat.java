/*
 * RGB video format wrapper. It reads bits per pixel and line stride through VideoFormat.getInt,
 * and it can also build a new library RGB format with the no-argument constructor.
 */
package galtalix.media;

import java.lang.reflect.Method;

public class RGBFormat extends VideoFormat {

   static Class type;

   static Method m_getBitsPerPixel;
   static Method m_getLineStride;

    static void loadMethods() throws NoSuchMethodException {
      m_getBitsPerPixel = type.getMethod("getBitsPerPixel",MediaLoader.no_parms);
      // If getBitsPerPixel is missing, this line never runs and m_getLineStride stays null.
      m_getLineStride = type.getMethod("getLineStride",MediaLoader.no_parms);

    }

   RGBFormat(Object x)
     { super(x); }

   public RGBFormat()
      {
      super(null);
      try {
         // Any failure to build the object, including a missing accessible constructor, is
         // rethrown unchecked.
         instance = type.newInstance();
      } catch(Exception e) { throw new RuntimeException(e); }
      }

   /**
    * getInt unboxes the Integer that the library method returns.
    */
   public int getBitsPerPixel() { return getInt(m_getBitsPerPixel); }

   public int getLineStride() { return getInt(m_getLineStride); }
}
