/*
 * Wraps a YUV video format reached by reflection, reading its strides, plane offsets and YUV type
 * through getInt on the methods loadMethods looks up. loadMethods also copies the public static
 * YUV_420 constant, so that field reads 0 until loadMethods has run.
 */
package galtalix.media;

import java.lang.reflect.Method;

public class YUVFormat extends VideoFormat {

   static Class type;
   static public int YUV_420;

   static Method m_getStrideY;
   static Method m_getStrideUV;
   static Method m_getOffsetY;
   static Method m_getOffsetU;
   static Method m_getOffsetV;
   static Method m_getYuvType;

    static void loadMethods() throws NoSuchMethodException,
                                     NoSuchFieldException {
      m_getStrideY = type.getMethod("getStrideY",MediaLoader.no_parms);
      m_getStrideUV = type.getMethod("getStrideUV",MediaLoader.no_parms);
      m_getOffsetY = type.getMethod("getOffsetY",MediaLoader.no_parms);
      m_getOffsetU = type.getMethod("getOffsetU",MediaLoader.no_parms);
      m_getOffsetV = type.getMethod("getOffsetV",MediaLoader.no_parms);
      m_getYuvType = type.getMethod("getYuvType",MediaLoader.no_parms);
      try {
         // getInt(null) reads the static field. A missing field throws NoSuchFieldException out of
         // loadMethods, while an access failure is wrapped.
         YUV_420 = type.getField("YUV_420").getInt(null);
         }
      catch (IllegalAccessException e)
         {
         throw new RuntimeException(e);
         }
    }

   YUVFormat(Object x)
     { super(x); }

   public YUVFormat()
      {
      // The superclass gets null here; instance is then set to a new object built by the class's
      // no-argument constructor, and any failure becomes a RuntimeException.
      super(null);
      try {
         instance = type.newInstance();
      } catch(Exception e) { throw new RuntimeException(e); }
      }

   public int getStrideY() { return getInt(m_getStrideY); }

   public int getStrideUV() { return getInt(m_getStrideUV); }

   public int getOffsetY() { return getInt(m_getOffsetY); }

   public int getOffsetU() { return getInt(m_getOffsetU); }

   public int getOffsetV() { return getInt(m_getOffsetV); }

   public int getYuvType() { return getInt(m_getYuvType); }
}
